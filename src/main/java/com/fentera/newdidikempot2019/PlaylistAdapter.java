/*
 * Binds a Playlist to RecyclerView rows and builds each track's context-menu entries. Every count
 * and bind reads the playlist field afresh, so replacing it through setPlaylist rebinds all rows
 * at once. Each row holder passes taps and long presses to the two listeners with its current
 * adapter position. After a tap the whole list is rebound, so the activated, bold row follows the
 * playlist's current index. addCacheMenuItems is static and needs no adapter: it turns cache and
 * player state into menu entries whose group id names the action and whose item id carries the row
 * position.
 */
package com.fentera.newdidikempot2019;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each from the given layout: the title in R.id.title and,
 * where the row has that view, the description in R.id.description. The current track's row is
 * activated and its title bold. A tap selects the track; a long press opens the row's context
 * menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be -1 while the row is being removed,
     * as for taps.
     */
    public interface ContextMenuListener {
        /**
         * Fills the context menu of the row at position.
         */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        /**
         * The row at position was tapped; -1 when the row is no longer in the list.
         */
        void onTrackSelected(int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    private final int rowLayoutRes;
    /**
     * May be null. getItemCount then gives 0, so onBindViewHolder, which calls the playlist
     * without a check, never runs while it is null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
            ItemClickListener itemClickListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Replaces the list wholesale and rebinds every row; null shows an empty list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise Playlist.getItem decides what an out-of-range
     * position gives.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Adds a row's cache and playback entries, in the groups 11–19 that the screens'
     * onContextItemSelected reads back, on the rows where they act: download and play (11) and
     * download (12) for a remote file that is not a live stream and is neither cached nor
     * downloading, cancel (13) while it is, play (14, or 15 from the cache) unless the row is
     * playing, pause (16) while it plays, stop (17) while it is started, play from the start (18)
     * then or once the cache knows the track, and delete (19) once cached.
     *
     * @param currentTrack  The player holds the screen's playlist with this row as its current
     *                      track.
     */
    static void addCacheMenuItems(ContextMenu menu, int position, AudioItem item,
            AudioCacheService cache, AudioService player, boolean currentTrack) {
        // Every cache query is skipped when cache is null, so no cache service means state NONE
        // and only the play entries.
        boolean known = (cache != null) && cache.containsItem(item.uri);
        boolean cached = known && cache.hasCachedFile(item.uri);
        CacheItem.CacheState state = known ? cache.getItem(item.uri).state : CacheItem.CacheState.NONE;
        boolean downloading = (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
        // player is dereferenced only when currentTrack is true, so a caller with a null player
        // must pass false.
        boolean started = currentTrack && ! player.isStopped();
        boolean playing = started && player.isPlaying();
        // Example: a remote, non-live file with no cache entry gets 11, 12 and 14. Once downloaded
        // it gets 15, 18 (the cache now knows it, given a player) and 19 instead.
        if (item.isRemote() && ! item.source.isLive() && ! cached && ! downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.pause);
        } else {
            // Exactly one play entry, 14 or 15, appears whenever the row is not playing.
            menu.add(cached ? 15 : 14, position, 0, cached ? R.string.audio_context_menu_play_from_cache : R.string.play);
        }
        if (started) {
            menu.add(17, position, 0, R.string.stop);
        }
        // The null check is needed here because known can be true while currentTrack is false.
        if ((player != null) && (started || known)) {
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is non-null here because the item count is 0 without it.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.title : null);
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(item != null ? item.description : null);
        }
    }

    /**
     * An inner class, not a static one, so it can reach the adapter's listeners and
     * notifyDataSetChanged.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            // Either view may be absent from the row layout; findViewById then gives null and
            // binding skips that view.
            titleView = (TextView) row.findViewById(R.id.title);
            descriptionView = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onTrackSelected(getAdapterPosition());
                // The listener moves the playlist's current track; rebind to mark it.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // Without a listener the long press builds no entries.
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
