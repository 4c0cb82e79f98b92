/*
 * Holds the cache record of each url behind the map's own lock. The setters create a record on
 * first use through itemFor, while the getters answer unknown urls with defaults. load and save
 * read and write index files under one static lock, taken only after the map's lock is released.
 * mergeFrom settles what an index read from disk and a map already in use disagree on. Paths are
 * never stored whole: they are rebuilt from each item's file name and the directory given to
 * setBaseDirectory.
 */
package com.fentera.newdidikempot2019;

import android.content.Context;

import com.fentera.newdidikempot2019.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contents of one audio cache index file: a thread-safe map from url to CacheItem. State
 * changes go to statusListener; files the map deletes itself go to cacheDeleteListener.
 *
 * An index file, in the app's files directory, holds DataOutputStream records:
 * int FORMAT_VERSION, int count, then per item UTF url, UTF filename, boolean cached,
 * UTF state name, int progress. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater all read
 * and write it through load and save.
 */
public class AudioCacheMap {
        /**
         * Told when the map deleted the file of a url, with the file's path.
         */
        public interface CacheDeleteListener {
                void onDelete(String key, String path, boolean success);
        }

        public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

        static final String CACHE_DIRECTORY_NAME = "audio_cache";
        /**
         * load rejects, with an IOException, a file whose first int differs from this number.
         */
        private static final int FORMAT_VERSION = 1;
        /**
         * Index files are read and written one at a time.
         */
        private static final Object FILE_LOCK = new Object();
        /**
         * Set by AudioCacheService.onCreate, so maps made before a Context exists know it too.
         */
        private static volatile String cacheDirectory = "";

        /**
         * Both listeners are volatile, and each use reads the field once into a local, so a
         * listener cleared from another thread between the check and the call cannot cause a
         * NullPointerException.
         */
        volatile CacheDeleteListener cacheDeleteListener;
        volatile StatusListener statusListener;
        /**
         * Guarded by this. LinkedHashMap keeps insertion order, so save writes items in the order
         * they were first added, and load restores that order.
         */
        private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

        public AudioCacheMap(CacheDeleteListener cacheDeleteListener) {
                this.cacheDeleteListener = cacheDeleteListener;
        }

        /**
         * Cached files are kept in an "audio_cache" folder of the given directory.
         */
        static void setBaseDirectory(File baseDirectory) {
                // Example: base directory d gives d/audio_cache. The value is static and shared by
                // every map.
                cacheDirectory = new File(baseDirectory, CACHE_DIRECTORY_NAME).getAbsolutePath();
        }

        public String getCacheDirectory() {
                return cacheDirectory;
        }

        public synchronized boolean hasItem(String key) {
                return items.containsKey(key);
        }

        /**
         * A copy of the item, or an empty item for an unknown url; never null.
         */
        public synchronized CacheItem getItem(String key) {
                CacheItem item = items.get(key);
                return item != null ? item.copy() : CacheItem.empty();
        }

        public synchronized CacheState getState(String key) {
                CacheItem item = items.get(key);
                // An unknown url reads as NONE without creating an item.
                return item != null ? item.state : CacheState.NONE;
        }

        public void setState(String key, CacheState state) {
                synchronized (this) {
                        // Unlike the getters, the setters create the item through itemFor, so
                        // setting any field of an unknown url adds that url to the map.
                        itemFor(key).state = state;
                }
                // The listener is called after the lock is released, so it may call back into the
                // map. It hears of every call, even one that leaves the state unchanged.
                StatusListener listener = statusListener;
                if (listener != null) {
                        listener.onStatusChanged(key, state);
                }
        }

        public synchronized void setCached(String key, boolean cached) {
                itemFor(key).cached = cached;
        }

        /**
         * True when the url is flagged cached and has a file name; the file may still be gone.
         */
        public synchronized boolean hasCachedFile(String key) {
                CacheItem item = items.get(key);
                return item != null && item.cached && item.filename.length() > 0;
        }

        /**
         * The full path of the url's file, "" when it has none; never null.
         */
        public synchronized String getPath(String key) {
                CacheItem item = items.get(key);
                return item != null ? pathOf(item.filename) : "";
        }

        /**
         * Only the file name is kept: cached files always live in the cache directory.
         */
        public synchronized void setPath(String key, String path) {
                // Example: ".../audio_cache/song.mp3" is stored as "song.mp3". Any directory part
                // of the path is dropped, even one outside the cache directory.
                itemFor(key).filename = new File(path).getName();
        }

        public synchronized void setProgress(String key, int progress) {
                itemFor(key).progress = progress;
        }

        /**
         * A path in the cache directory named after the url's last segment, with a number added
         * when a file or another item already has that name.
         */
        public synchronized String createPath(String url) {
                // A null url is treated as an empty one, which ends as the name "audio".
                String name = url != null ? url : "";
                int end = name.length();
                int query = name.indexOf('?');
                if (query >= 0) {
                        end = query;
                }
                // Whichever of '?' and '#' comes first ends the name, so "a/b.mp3#t?x" and
                // "a/b.mp3?x#t" both give "b.mp3".
                int fragment = name.indexOf('#');
                if (fragment >= 0 && fragment < end) {
                        end = fragment;
                }
                // lastIndexOf searches back from end - 1, so slashes past the end are ignored;
                // with end 0 it finds nothing. Example: "a/b/My Song.mp3?x=1" gives "My Song.mp3",
                // then "My_Song.mp3" on the next line. A url ending in "/" gives "", which becomes
                // "audio".
                name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
                name = name.replaceAll("[^A-Za-z0-9._-]", "_");
                // Names made only of dots, or empty, become "audio", so ".", ".." and "" are never
                // used as file names.
                if (name.replace(".", "").length() == 0) {
                        name = "audio";
                }
                int dot = name.lastIndexOf('.');
                // A dot at index 0 is not taken as the start of an extension: ".mp3" gets
                // extension "" and is numbered as ".mp3-1".
                String base = dot > 0 ? name.substring(0, dot) : name;
                String extension = dot > 0 ? name.substring(dot) : "";
                String candidate = name;
                // The loop counts up until the name is free both on disk and among the items' file
                // names. With song.mp3 and song-1.mp3 taken, the result is song-2.mp3.
                for (int number = 1; new File(cacheDirectory, candidate).exists() || isFilenameInUse(candidate); number++) {
                        candidate = base + "-" + number + extension;
                }
                return pathOf(candidate);
        }

        /**
         * Takes in the items of a newer map. Its item replaces this map's, except that a cached
         * file here is kept over one that is neither cached nor downloading there; the newer state
         * still applies then. When both have a cached file under different names, the replaced
         * one is deleted and reported to cacheDeleteListener.
         */
        public void mergeFrom(AudioCacheMap other) {
                if (other == null || other == this) {
                        return;
                }
                // Deletions are gathered while the lock is held and carried out after it is
                // released, so no file work and no listener call runs under the map's lock.
                List<String> deletedKeys = new ArrayList<String>();
                List<String> deletedPaths = new ArrayList<String>();
                // The other map is copied under its own lock before this one is taken. The two
                // locks are never held together, so two maps merging into each other cannot
                // deadlock.
                Map<String, CacheItem> newer = other.snapshot();
                synchronized (this) {
                        for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                                CacheItem theirs = entry.getValue();
                                CacheItem mine = items.get(entry.getKey());
                                if (mine == null) {
                                        items.put(entry.getKey(), theirs);
                                } else if (mine.cached && !theirs.cached
                                        && theirs.state != CacheState.QUEUED && theirs.state != CacheState.DOWNLOADING) {
                                        // Example: if mine is cached and theirs is not cached with
                                        // state NONE, mine is left whole. If theirs has any other
                                        // non-download state, mine takes that state and progress
                                        // but keeps its file name and cached flag.
                                        if (theirs.state != CacheState.NONE) {
                                                mine.state = theirs.state;
                                                mine.progress = theirs.progress;
                                        }
                                } else {
                                        // Every other case takes the newer item. When both are
                                        // cached under different names, nothing refers to mine's
                                        // file after the replace, so it is deleted.
                                        if (mine.cached && theirs.cached && mine.filename.length() > 0
                                                && !mine.filename.equals(theirs.filename)) {
                                                deletedKeys.add(entry.getKey());
                                                deletedPaths.add(pathOf(mine.filename));
                                        }
                                        items.put(entry.getKey(), theirs);
                                }
                        }
                }
                // Each deletion runs in its own FileDeleteTask. It reports to whatever
                // cacheDeleteListener is set when the task finishes, not the one set when it
                // started.
                for (int i = 0; i < deletedKeys.size(); i++) {
                        final String key = deletedKeys.get(i);
                        final String path = deletedPaths.get(i);
                        new FileDeleteTask(new FileDeleteTask.FileDeleteTaskListener() {
                                @Override
                                public void onResult(boolean success) {
                                        CacheDeleteListener listener = cacheDeleteListener;
                                        if (listener != null) {
                                                listener.onDelete(key, path, success);
                                        }
                                }
                        }).execute(path);
                }
        }

        /**
         * Reads an index file of the app's files directory. A missing file throws
         * FileNotFoundException.
         */
        static AudioCacheMap load(Context context, String filename) throws IOException {
                AudioCacheMap map = new AudioCacheMap(null);
                synchronized (FILE_LOCK) {
                        // openFileInput throws FileNotFoundException for a missing file before the
                        // try, so finally only closes a stream that was opened.
                        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                        try {
                                if (in.readInt() != FORMAT_VERSION) {
                                        throw new IOException("Unknown audio cache index format in " + filename);
                                }
                                // A negative count reads no items. A file that ends early throws
                                // EOFException, so a partial map is never returned.
                                int count = in.readInt();
                                for (int i = 0; i < count; i++) {
                                        String key = in.readUTF();
                                        CacheItem item = new CacheItem();
                                        item.filename = in.readUTF();
                                        item.cached = in.readBoolean();
                                        // Items are put in file order. A url repeated in the file
                                        // keeps its last record but its first position.
                                        item.state = stateOf(in.readUTF());
                                        item.progress = in.readInt();
                                        map.items.put(key, item);
                                }
                        } finally {
                                in.close();
                        }
                }
                return map;
        }

        /**
         * Writes this map to an index file of the app's files directory, through a temporary file
         * so a failed write leaves the old index.
         */
        void save(Context context, String filename) throws IOException {
                // The items are copied before FILE_LOCK is taken, so the map's lock is not held
                // during file I/O and callers may change the map while it is written.
                Map<String, CacheItem> contents = snapshot();
                synchronized (FILE_LOCK) {
                        // Example: "main.idx" is first written as "main.idx.tmp" and then renamed
                        // onto "main.idx".
                        String tempName = filename + ".tmp";
                        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
                        try {
                                out.writeInt(FORMAT_VERSION);
                                out.writeInt(contents.size());
                                for (Map.Entry<String, CacheItem> entry : contents.entrySet()) {
                                        CacheItem item = entry.getValue();
                                        out.writeUTF(entry.getKey());
                                        out.writeUTF(item.filename);
                                        out.writeBoolean(item.cached);
                                        out.writeUTF(item.state.name());
                                        out.writeInt(item.progress);
                                }
                        } finally {
                                out.close();
                        }
                        File target = context.getFileStreamPath(filename);
                        if (!context.getFileStreamPath(tempName).renameTo(target)) {
                                // When the rename fails, the temporary file is removed and the
                                // IOException names the target path.
                                context.deleteFile(tempName);
                                throw new IOException("Unable to write " + target);
                        }
                }
        }

        /**
         * A download that was running when the index was saved is queued again on load.
         */
        private static CacheState stateOf(String name) {
                try {
                        CacheState state = CacheState.valueOf(name);
                        return state == CacheState.DOWNLOADING ? CacheState.QUEUED : state;
                } catch (IllegalArgumentException ex) {
                        // A name that is not a CacheState constant reads as NONE rather than
                        // failing the whole load.
                        return CacheState.NONE;
                }
        }

        /**
         * The result is a new map, so iterating it needs no lock even while this map changes.
         */
        private synchronized Map<String, CacheItem> snapshot() {
                Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        copy.put(entry.getKey(), entry.getValue().copy());
                }
                return copy;
        }

        /**
         * Callers hold the map's lock. A new item has CacheItem's defaults until the caller sets
         * its field.
         */
        private CacheItem itemFor(String key) {
                CacheItem item = items.get(key);
                if (item == null) {
                        item = new CacheItem();
                        items.put(key, item);
                }
                return item;
        }

        private boolean isFilenameInUse(String filename) {
                for (CacheItem item : items.values()) {
                        if (filename.equals(item.filename)) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * The path of a file name in the cache directory, "" for no name.
         */
        static String pathOf(String filename) {
                // Both null and an empty name give "", which getPath passes on for an item without
                // a file.
                return filename != null && filename.length() > 0 ? new File(cacheDirectory, filename).getPath() : "";
        }
}
