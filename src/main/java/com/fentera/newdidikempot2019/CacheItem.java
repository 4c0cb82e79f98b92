/*
 * Holds a url's cache record in public fields, with defaults that describe a url never seen: state
 * NONE, not cached, no filename and position 0.
 */
package com.fentera.newdidikempot2019;

/**
 * One record of an audio cache index: what is known about a url's download. The file itself
 * lives in the cache directory under filename.
 */
public class CacheItem {
        /**
         * Download and play states of a cached url. The name is what an index file stores.
         */
        public enum CacheState {
                NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
        }

        public CacheState state = CacheState.NONE;
        /**
         * True once the whole file is stored under filename.
         */
        public boolean cached;
        /**
         * Name of the file in the cache directory, "" when none was assigned yet.
         */
        public String filename = "";
        /**
         * The stored play position.
         */
        public int progress;

        /**
         * A fresh item for a url the cache does not know.
         */
        public static CacheItem empty() {
                return new CacheItem();
        }

        /**
         * A field-by-field copy, so the copy's state, flag and position change on their own. The
         * filename string is shared, and strings are immutable.
         */
        final CacheItem copy() {
                CacheItem item = new CacheItem();
                item.state = state;
                item.cached = cached;
                item.filename = filename;
                item.progress = progress;
                return item;
        }
}
