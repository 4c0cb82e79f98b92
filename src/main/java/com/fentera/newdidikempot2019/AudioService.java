/*
 * Keeps the one running instance in a static field, so playlist managers on worker threads can
 * hand over playlists; these are posted to the main thread. A PLAY that names a playlist not held
 * fires the load PendingIntent and parks the id and index until playlistArrived. Otherwise
 * playTrack picks the index and either resumes the same track or lets prepareCurrentTrack replace
 * the MediaPlayer and prepare it asynchronously. The player callbacks ignore any player that is no
 * longer mediaPlayer. Every state change goes through setState, which mirrors it into the playlist
 * and broadcasts it.
 */
package com.fentera.newdidikempot2019;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player the audio screens bind. It holds the playlist a screen hands over with setPlaylist
 * and plays its current track with a MediaPlayer: an asset of the playlist's folder through an
 * AssetFileDescriptor, a remote file or a live stream by its URL, or a remote file's downloaded
 * copy from the audio cache.
 *
 * The screens drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and follow it
 * through local broadcasts: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Its name() is what STATE_CHANGED carries in EXTRA_STATE, so receivers compare against these
     * exact names.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.fentera.newdidikempot2019.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fentera.newdidikempot2019.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fentera.newdidikempot2019.audio.action.STOP";
    private static final String ACTION_NEXT = "com.fentera.newdidikempot2019.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.fentera.newdidikempot2019.audio.action.PREVIOUS";

    private static final String EXTRA_PLAYER_TYPE = "com.fentera.newdidikempot2019.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.fentera.newdidikempot2019.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.fentera.newdidikempot2019.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fentera.newdidikempot2019.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.fentera.newdidikempot2019.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.fentera.newdidikempot2019.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fentera.newdidikempot2019.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.fentera.newdidikempot2019.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.fentera.newdidikempot2019.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.fentera.newdidikempot2019.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fentera.newdidikempot2019.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fentera.newdidikempot2019.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.broadcast.ERROR";

    /** The running service, for the playlist managers' static calls. Main thread only. */
    private static AudioService instance;

    /**
     * Where (ms) the next track that is loaded starts. Used once, then back to 0. A play that
     * resumes the paused current track keeps its position.
     */
    public int startPosition;
    /**
     * Set by setStartPaused, or by pause while a track is still preparing; onPrepared or a resume
     * in playTrack reads it and clears it.
     */
    private boolean startPaused;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until releasePlayer. The getters and seekTo check it because a
     * MediaPlayer can only report a duration or position, or seek, once prepared.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private String trackTitle = "";
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Replaced by EXTRA_PLAYER_TYPE whenever a start intent carries it, kept otherwise, and sent
     * with every STATE_CHANGED.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    // A PLAY for a playlist this service does not hold waits here until the manager loads it.
    private String pendingPlaylistId;
    /**
     * -1 asks playTrack to keep the playlist's current index.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy only while it still points to this service, so an old
        // instance ending can't wipe out a newer one.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read before the action, so even a PAUSE or an unknown action can change the player type
        // sent with later state broadcasts.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // advance returns false when there is no next track, and then the current track goes
            // on untouched.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepareCurrentTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                prepareCurrentTrack();
            }
        }
        // The START action (used to bind) plays nothing.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread once it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        // Posting to the main looper keeps all field access on the main thread; if no service is
        // running when the Runnable runs, the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    /**
     * A playlist from a manager either starts the PLAY that waited for it, or replaces the held
     * playlist of the same id, keeping the current track.
     */
    private void playlistArrived(Playlist newPlaylist) {
        // A playlist without an id can match neither a parked PLAY nor the held playlist, so it is
        // ignored.
        if ((newPlaylist == null) || (newPlaylist.id == null)) {
            return;
        }
        if (newPlaylist.id.equals(pendingPlaylistId)) {
            // Example: a PLAY for playlist "b" at index 3 arrives while "a" is held. The load is
            // sent and "b"/3 parked; when "b" arrives here it becomes the held playlist and track
            // 3 plays.
            int index = pendingTrackIndex;
            setPlaylist(newPlaylist);
            playTrack(index);
        } else if ((playlist != null) && (playlist != newPlaylist) && newPlaylist.id.equals(playlist.id)) {
            AudioItem item = (currentItem != null) ? currentItem : playlist.getCurrentItem();
            int index = (item != null) ? newPlaylist.indexOfUri(item.uri) : -1;
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = playbackState;
            playlist = newPlaylist;
        }
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a playlist id the PLAY is for the held playlist.
        if ((playlistId != null) && ((playlist == null) || ! playlistId.equals(playlist.id))) {
            // Not held: have the manager load it, and play once it arrives.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    // The id and index are parked only once the send succeeded; a cancelled or
                    // absent load intent ends in the no-playlist error.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    return;
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        playTrack(index);
    }

    /**
     * Plays the track at index (an invalid index keeps the playlist's current track). The paused
     * current track resumes where it was.
     */
    private void playTrack(int index) {
        // Any PLAY clears a parked request, so a playlist that arrives later for it no longer
        // starts playback.
        pendingPlaylistId = null;
        if ((playlist == null) || (playlist.size() == 0)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: index -1 with current index 2 keeps track 2; if the current index is invalid as
        // well, playback begins at track 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if ( ! playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        // A player exists only while preparing, playing or paused, so the same track is not
        // reloaded: a paused one resumes from its position, and a playing one only rebroadcasts
        // Playing.
        if ((mediaPlayer != null) && AudioItem.areSameTrack(currentItem, playlist.getCurrentItem())) {
            if (playbackState == PlaybackState.Paused) {
                // startPosition and startPaused are used up here too, so they can't carry over to
                // the next track that gets prepared.
                boolean stayPaused = startPaused;
                startPosition = 0;
                startPaused = false;
                if ( ! stayPaused) {
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                }
            } else if (playbackState == PlaybackState.Playing) {
                setState(PlaybackState.Playing);
            }
            // While Preparing, onPrepared starts it.
            return;
        }
        prepareCurrentTrack();
    }

    private void prepareCurrentTrack() {
        // The old player goes first, so its late callbacks no longer match mediaPlayer and are
        // ignored.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Set before the player is built, so it names the track even if preparing fails.
        currentItem = item;
        if ((item.title != null) && (item.title.length() != 0)) {
            trackTitle = item.title;
        } else {
            trackTitle = (item.uri != null) ? item.uri : "";
        }
        // Receivers get TRACK_CHANGED, then the now-playing text, then STATE_CHANGED with
        // Preparing.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle));
        setState(PlaybackState.Preparing);

        MediaPlayer player = new MediaPlayer();
        // Stored before the listeners and data source are set, because each callback checks that
        // its player is still mediaPlayer.
        mediaPlayer = player;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                String folder = playlist.folder;
                // Example: folder "music" and uri "song1.mp3" open the asset "music/song1.mp3";
                // without a folder the uri is the asset path.
                if ((folder != null) && (folder.length() != 0)) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned; the finally block closes it even when that call throws.
                    afd.close();
                }
            } else {
                // A downloaded copy in the audio cache the screens make current plays in place of the URL.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                String cached = ((cache != null) && cache.hasCachedFile(item.uri)) ? cache.getPath(item.uri) : "";
                // The cached path is used only when it names an existing file. Otherwise the uri
                // itself goes to the player, which covers remote files, live streams and any other
                // non-asset source.
                player.setDataSource(new File(cached).isFile() ? cached : item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failTrack();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that was since released or replaced is ignored.
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        // The stored start position is applied before start, so a track seeked to while preparing
        // begins there.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        boolean stayPaused = startPaused;
        startPosition = 0;
        startPaused = false;
        if (stayPaused) {
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        // TRACK_END keeps the track with ONE_TRACK, wraps with ALL_TRACKS and gives false at
        // the end with OFF.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            prepareCurrentTrack();
        } else {
            // With no next track, playback ends the same way a STOP would.
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a stale player are handled too: returning true for them means they end
        // nothing.
        if (mp == mediaPlayer) {
            failTrack();
        }
        // Handled: no onCompletion follows.
        return true;
    }

    private void failTrack() {
        // The message is formatted with the failing track's title; the player is released and
        // Stopped is broadcast before ERROR.
        String message = getString(R.string.error_playing_track, trackTitle);
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(message);
    }

    private void pause() {
        // Only a playing track can pause at once. A preparing one is marked to stay paused when
        // ready, and in other states PAUSE is ignored.
        if ((playbackState == PlaybackState.Playing) && (mediaPlayer != null)) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            startPaused = true;
        }
    }

    /**
     * currentItem and trackTitle stay, so the screens can still show the last track.
     */
    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // While a screen is bound the service stays; otherwise it ends here.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // Cleared before reset and release, so no later callback from this player matches.
            // reset can throw IllegalStateException in some player states, and catching it still
            // lets release run.
            mediaPlayer = null;
            prepared = false;
            try {
                player.reset();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored into the playlist, so a playlist swapped in by playlistArrived carries the
            // state on.
            playlist.playbackState = state;
        }
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swaps the playlist without touching the player or currentItem; the next play picks its
        // track from the new list.
        this.playlist = playlist;
    }

    /** Whether the next track that is loaded stays paused when it is ready. Used once. */
    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    /** The track loaded last (it stays after a stop); null before the first play. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is loaded in the player (preparing, playing or paused). */
    public boolean hasTrack() {
        return mediaPlayer != null;
    }

    /** The now-playing text: the current track's title, or its uri when it has none. */
    public String getTrackTitle() {
        return trackTitle;
    }

    /** The current track plays from the network: a remote file or a live stream. */
    public boolean isStreaming() {
        // Decided from the uri, so a remote track that plays from its cached copy still counts.
        return (currentItem != null) && currentItem.isRemote();
    }

    /** Duration in ms of the loaded track; -1 when unknown (nothing ready, or a live stream). */
    public int getDuration() {
        if ((mediaPlayer != null) && prepared) {
            int duration = mediaPlayer.getDuration();
            // A zero or negative duration, which a live stream can report, becomes -1.
            return (duration > 0) ? duration : -1;
        }
        return -1;
    }

    /** Position in ms in the loaded track; -1 when nothing is ready. */
    public int getPosition() {
        if ((mediaPlayer != null) && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Moves to position ms and broadcasts POSITION_CHANGED. A track still preparing starts there.
     */
    public void seekTo(int position) {
        if (mediaPlayer == null) {
            return;
        }
        if (prepared) {
            // Only a prepared player seeks and broadcasts. While preparing, the position is kept
            // for onPrepared, and with no player the call is dropped.
            mediaPlayer.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else {
            startPosition = position;
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode has no effect.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings are private, so the screens build their control intents from these
     * getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
