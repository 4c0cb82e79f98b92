/*
 * Keeps an ordered list of tracks with a current index, which advance and previous move according
 * to the repeat mode. Builder copies resource arrays and settings into a new Playlist.
 * PlaylistExpander fills a Builder, replacing M3U entries with the tracks they list.
 * PlaylistLoader writes a playlist to JSON in private app storage and reads it back. The static
 * appContext, set by Builder(Context) or isExpandable, is what the expander uses to open asset M3U
 * files, so one of those calls must be made with a real context before an asset playlist is
 * expanded. Volatile flags on the loader and the expander let another thread cancel them while
 * they work.
 */
package com.fentera.newdidikempot2019;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position and the repeat and shuffle modes that move
 * it. The screens build it from their track arrays (Builder.withResources); when the arrays hold an
 * M3U entry, a playlist manager expands it (PlaylistExpander) and saves and loads it as JSON
 * (PlaylistLoader).
 */
public class Playlist {

    /**
     * OFF stops at either end of the list, ONE_TRACK holds the current track only on TRACK_END,
     * and ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Saved and loaded by its constant name, so renaming a constant makes older saved files fail
     * to load with an IOException.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Held only by Builder; build() does not copy it into the playlist.
     */
    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL always moves to another track; TRACK_END (a track has finished) stays on the track
     * when the repeat mode is ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * The application context, kept from the last Builder(Context) or isExpandable call. The
     * managers create their PlaylistExpander without a Context, and it needs one to read an M3U
     * file from the assets.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Fields that a playlist manager only passes through its expander.
    public String baseUrl, albumName, optionalPrefix, optionalSuffix;
    public String author, category, description, imageUrl;
    public String filesRoot, titlesRoot, descriptionsRoot, trackTypesRoot;
    public String iconUrl;
    public int themeColor;
    public int sortOrder;
    public long lastModified;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * A null context leaves the stored one unchanged, which matters because expand() passes the
     * stored, possibly null, context back into Builder. The application context is preferred so
     * that a screen's context is not the one retained.
     */
    private static void keepContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /**
     * True when an entry of the arrays is an M3U playlist file, so the playlist has to come from
     * the playlist manager, which expands it.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        keepContext(context);
        // Only entries whose type maps to PLAYLIST and whose file entry exists and is non-empty
        // count. For example, a PLAYLIST type paired with an empty file string, or with a files
        // array that is too short, gives false.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if ((AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) &&
                    (i < files.length) && ! TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare the service's playlist with theirs. Playlists
     * are compared on the calling thread with no preparation needed, so there is nothing to do.
     */
    public static void syncSupported() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < tracks.size());
    }

    /**
     * Null when the index is invalid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // An invalid index leaves no current track (-1).
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(5) on a three-track list gives -1, not 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 even when there is no current track, because -1 is never a valid index.
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return tracks.indexOf(item);
    }

    /**
     * Returns the first match only. TextUtils.equals treats two nulls as equal, so a null uri
     * matches a track whose uri is null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The cache key of a track: its uri.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new position.
     */
    public void shuffle() {
        // The current item is captured before shuffling because its index changes. When there is
        // no current track, the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks);
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    /**
     * Moves to the next track by the repeat mode. Returns false, leaving the index as it was, at
     * the last track unless the mode is ALL_TRACKS, which wraps to the first.
     */
    public boolean advance(AdvanceReason reason) {
        // With no valid current track, any advance starts at index 0 whatever the mode, so the
        // first call on a freshly built playlist selects the first track.
        if (tracks.isEmpty()) {
            return false;
        }
        if ( ! isValidIndex(currentIndex)) {
            currentIndex = 0;
            return true;
        }
        // The index is left unchanged and true is returned, so the caller replays the same track.
        // A MANUAL advance falls through and moves on.
        if ((reason == AdvanceReason.TRACK_END) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // Example with three tracks at index 2: OFF or ONE_TRACK returns false and stays at 2,
        // while ALL_TRACKS returns true at index 0.
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track. Returns false at the first track unless the repeat mode is
     * ALL_TRACKS, which wraps to the last.
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        // With no current track, previous also selects the first track, not the last.
        if ( ! isValidIndex(currentIndex)) {
            currentIndex = 0;
            return true;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = tracks.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * The same logical playlist: the same id. False for null.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even another playlist whose id is null.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * The very same content and position: same id, same tracks in the same order, same current
     * index.
     */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if ( ! (other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Names, folders and the repeat and shuffle modes are not compared. Two playlists at
        // different positions in the same tracks are not equal.
        return matches(playlist) && hasSameTracks(playlist) && (currentIndex == playlist.currentIndex);
    }

    /**
     * The same tracks (by uri) in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        if ((other == null) || (other.tracks.size() != tracks.size())) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if ( ! TextUtils.equals(tracks.get(i).uri, other.tracks.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    private static String valueAt(String[] values, int index) {
        // An array shorter than the files array yields null for the missing positions instead of
        // throwing.
        return ((values != null) && (index < values.length)) ? values[index] : null;
    }

    /**
     * Collects settings and tracks. build() copies them into a new Playlist, so the list of tracks
     * is not shared afterwards, although the AudioItem objects are.
     */
    public static class Builder {
        public String id;
        public String name;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String baseUrl, albumName, optionalPrefix, optionalSuffix;
        public String author, category, description, imageUrl;
        public String filesRoot, titlesRoot, descriptionsRoot, trackTypesRoot;
        public String iconUrl;
        public int themeColor;
        public int sortOrder;
        public long lastModified;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        // Set when an expansion could not read an M3U file; build() then gives null.
        private boolean failed;

        public Builder(Context context) {
            // Stores the application context for later expansions. withResources does not do this.
            keepContext(context);
        }

        /**
         * Adds one track for each entry of the files array, with the title, description and type
         * at the same position of the other arrays.
         */
        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the track count. Example: three files and two titles give a
            // third track with a null title.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.Source.fromType(valueAt(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // Set only by a failed expansion. A builder filled by withResources always builds.
            if (failed) {
                return null;
            }
            // The new playlist has no current track (-1), and its folder stays null because the
            // builder has no folder field.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.baseUrl = baseUrl;
            playlist.albumName = albumName;
            playlist.optionalPrefix = optionalPrefix;
            playlist.optionalSuffix = optionalSuffix;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.filesRoot = filesRoot;
            playlist.titlesRoot = titlesRoot;
            playlist.descriptionsRoot = descriptionsRoot;
            playlist.trackTypesRoot = trackTypesRoot;
            playlist.iconUrl = iconUrl;
            playlist.themeColor = themeColor;
            playlist.sortOrder = sortOrder;
            playlist.lastModified = lastModified;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory. The file
     * holds the time it was saved, which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {

        /**
         * load moves the state from LOADING to LOADED or FAILED, and save moves it from SAVING to
         * SAVED or FAILED. CANCELLED is set from outside, and finish never overwrites it.
         */
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load between tracks.
         */
        public volatile LoadState state = LoadState.IDLE;

        /**
         * When the loaded file was saved (System.currentTimeMillis()).
         */
        public long timestampMillis;

        /**
         * Replaced only by a load that completes without being cancelled.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * The file was read but did not hold a playlist.
         */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        // A cancel that came in meanwhile is kept.
        private void finish(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * The playlist read by load(), or the one given to the constructor.
         */
        public Playlist readPlaylist(Context context) {
            // Null when no playlist was passed to the constructor and no load has completed.
            return playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is not a saved
         * playlist throws IOException, as an unreadable file does.
         */
        public void load(Context context, String file) throws IOException {
            state = LoadState.LOADING;
            String text;
            try {
                // A missing file raises FileNotFoundException, a subclass of IOException, so it
                // takes this path: the state becomes FAILED and the exception is rethrown.
                text = readText(context.openFileInput(file));
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // Android's JSONObject.put omits null values, so fields saved as null are absent
                // from the file and come back as null through this fallback.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // The modes, savedAt and tracks are required. A missing key throws JSONException
                // and an unknown enum name throws IllegalArgumentException, and both are reported
                // as IOException below.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                long savedAt = json.getLong("savedAt");
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel returns without an exception or a state change, so the state stays
                    // CANCELLED and the previous playlist and timestamp are kept.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem track = new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Source.valueOf(item.getString("source")));
                    track.album = item.optString("album", null);
                    track.artist = item.optString("artist", null);
                    track.year = item.optString("year", null);
                    track.trackNumber = item.optString("trackNumber", null);
                    loaded.tracks.add(track);
                }
                // Validated against the loaded tracks. A saved index at or beyond the track count
                // becomes -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // Rechecked because a cancel can arrive after the last track has been read.
                if ( ! isCancelled()) {
                    playlist = loaded;
                    timestampMillis = savedAt;
                }
                finish(LoadState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
                throw new IOException("Not a saved playlist: " + file, e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its save time.
         */
        public void save(Context context, String file) throws IOException {
            // Throws before the state is touched, so an earlier state is kept.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoadState.SAVING;
            try {
                // The timestamp is taken before writing, but timestampMillis is set only after the
                // write succeeds.
                long savedAt = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // Saved as it is, -1 when there is no current track. load() revalidates it.
                json.put("currentIndex", playlist.currentIndex);
                json.put("savedAt", savedAt);
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem track = playlist.getItem(i);
                    JSONObject item = new JSONObject();
                    item.put("uri", track.uri);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("album", track.album);
                    item.put("artist", track.artist);
                    item.put("year", track.year);
                    item.put("trackNumber", track.trackNumber);
                    item.put("source", track.source.name());
                    items.put(item);
                }
                json.put("tracks", items);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    // The stream is closed even when the write fails. That IOException then
                    // reaches the handler below.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestampMillis = savedAt;
                finish(LoadState.SAVED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Collects every byte before decoding, so a multi-byte UTF-8 character split across two
         * reads still decodes correctly. The stream is always closed.
         */
        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from the track arrays with each "m3u" entry replaced, in place, by the
     * tracks of that M3U file (an asset path or a URL). The managers run it on their worker thread
     * and may cancel it from the main thread.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;

        // Passed through to the expanded playlist.
        public String baseUrl, albumName, optionalPrefix, optionalSuffix;
        public String author, category, description, imageUrl;
        public String filesRoot, titlesRoot, descriptionsRoot, trackTypesRoot;
        public String icon;
        public int color;
        public int sortOrder;
        public long lastModified;

        /**
         * Volatile because the worker thread writes these flags while the main thread reads or
         * sets them.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // expand() has been called.
        public boolean isStarted() {
            return started;
        }

        // expand() is running now.
        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Safe from any thread; expand() stops before the next entry or M3U line.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * Returns a builder of the expanded playlist. When an M3U file cannot be read, its build()
         * gives null.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is never reset. running is cleared in the finally block, even when an
            // exception escapes.
            started = true;
            running = true;
            // When no context has been stored, this passes null, and keepContext then leaves the
            // stored context as it is.
            Builder builder = new Builder(appContext);
            builder.id = id;
            builder.name = name;
            builder.baseUrl = baseUrl;
            builder.albumName = albumName;
            builder.optionalPrefix = optionalPrefix;
            builder.optionalSuffix = optionalSuffix;
            builder.author = author;
            builder.category = category;
            builder.description = description;
            builder.imageUrl = imageUrl;
            builder.filesRoot = filesRoot;
            builder.titlesRoot = titlesRoot;
            builder.descriptionsRoot = descriptionsRoot;
            builder.trackTypesRoot = trackTypesRoot;
            builder.iconUrl = icon;
            builder.themeColor = color;
            builder.sortOrder = sortOrder;
            builder.lastModified = lastModified;
            try {
                // A cancel ends the loop early. The returned builder then holds the tracks added
                // so far, and failed stays false.
                for (int i = 0; (i < files.length) && ! cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(valueAt(types, i));
                    if (source == AudioItem.Source.PLAYLIST) {
                        // The M3U entry's title is not used. Its description is given to every
                        // track read from that file.
                        readM3u(builder, files[i], valueAt(descriptions, i));
                    } else {
                        builder.tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), source));
                    }
                }
            } catch (IOException e) {
                // Any IOException, including an unreadable asset or URL or an invalid entry URL,
                // skips the remaining entries, and build() then returns null.
                e.printStackTrace();
                builder.failed = true;
            } finally {
                running = false;
            }
            return builder;
        }

        /**
         * Adds the tracks of an M3U file. A "#EXTINF:seconds,title" line gives the title of the
         * entry after it; otherwise the title is the entry's file name. Relative entries are
         * resolved against the M3U file's own location.
         */
        private void readM3u(Builder builder, String location, String description) throws IOException {
            // Network locations are read through URL.openStream. Anything else is treated as a
            // path in the app's assets, which needs the stored context.
            boolean remote = AudioItem.isNetworkUri(location);
            InputStream in;
            if (remote) {
                in = new URL(location).openStream();
            } else {
                Context context = appContext;
                if (context == null) {
                    throw new IOException("No context to open asset " + location);
                }
                in = context.getAssets().open(location);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                while ( ! cancelled && ((line = reader.readLine()) != null)) {
                    // Strips a byte-order mark, which can only start the first line, before
                    // trimming.
                    if ((line.length() > 0) && (line.charAt(0) == '\uFEFF')) {
                        line = line.substring(1);
                    }
                    line = line.trim();
                    // The title is the text after the first comma, so "#EXTINF:215,Song" gives
                    // "Song". Without a comma the title is null, and the file-name fallback
                    // applies to the next entry.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && ! line.startsWith("#")) {
                        String uri = resolve(location, line, remote);
                        if (TextUtils.isEmpty(title)) {
                            // The fallback is the text after the last slash. For example,
                            // "lists/a.mp3" gives "a.mp3", and a URL keeps any query after its
                            // last segment.
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        // The source depends on the resolved uri, so a relative entry in a remote
                        // list becomes REMOTE and one in an asset list becomes ASSET.
                        builder.tracks.add(new AudioItem(uri, title, description,
                                AudioItem.isNetworkUri(uri) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
                        // Cleared so that an EXTINF title applies to one entry only.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static String resolve(String base, String entry, boolean remoteBase) throws IOException {
            // Entries that are already network URIs are used as they are, whatever the base.
            if (AudioItem.isNetworkUri(entry)) {
                return entry;
            }
            if (remoteBase) {
                // Resolved by java.net.URL rules against the M3U URL's directory. A malformed
                // result throws MalformedURLException, an IOException that fails the whole
                // expansion.
                return new URL(new URL(base), entry).toString();
            }
            if (entry.startsWith("/")) {
                // A leading slash means the asset root, so "/b/c.mp3" gives "b/c.mp3".
                return entry.substring(1);
            }
            int slash = base.lastIndexOf('/');
            // Relative to the M3U file's folder: base "lists/x.m3u" and entry "a.mp3" give
            // "lists/a.mp3". A base with no slash leaves the entry unchanged.
            return (slash >= 0) ? base.substring(0, slash + 1) + entry : entry;
        }
    }
}
