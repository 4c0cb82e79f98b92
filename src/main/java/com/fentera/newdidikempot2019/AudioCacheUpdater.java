/*
 * Applies one SET_DOWNLOADED request. It reads the index file name, key and path from the intent,
 * and takes the map to change from AudioCacheService's registry, from the file, or new when the
 * file doesn't exist yet. It then updates the key's entry and writes the whole map back under that
 * file name. The outcome goes out as a SAVED or ERROR broadcast through the base class's send.
 */
package com.fentera.newdidikempot2019;

import android.content.Intent;

import com.fentera.newdidikempot2019.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an index file that is not the current one: SET_DOWNLOADED marks
 * the key cached, with its path, in the map registered under that file name, or else in the file
 * itself, and saves the file. It is started with startForegroundService, so it runs in the
 * foreground from API 26.
 */
public class AudioCacheUpdater extends AudioCacheIndexService {
        public static final String ACTION_SET_DOWNLOADED = "com.fentera.newdidikempot2019.AudioCacheUpdater.action.SET_DOWNLOADED";
        public static final String BROADCAST_SAVED = "com.fentera.newdidikempot2019.AudioCacheUpdater.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCacheUpdater.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCacheUpdater.broadcast.ERROR";
        public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fentera.newdidikempot2019.extra.AUDIO_CACHE_FILENAME";
        public static final String EXTRA_AC_KEY = "com.fentera.newdidikempot2019.extra.KEY";
        public static final String EXTRA_AC_PATH = "com.fentera.newdidikempot2019.extra.PATH";

        public AudioCacheUpdater() {
                // Hands the base class its name, this service's notification id and the action it
                // uses for CANCELLED.
                super("AudioCacheUpdater", R.id.audio_cache_updater_notification, BROADCAST_CANCELLED);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                // When take turns the intent down, or the action is any other, nothing is done and
                // nothing is reported.
                if (!take(intent) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
                        return;
                }
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                String key = intent.getStringExtra(EXTRA_AC_KEY);
                String path = intent.getStringExtra(EXTRA_AC_PATH);
                try {
                        // A registered map is the newest copy of the file, and would be saved over
                        // it later, so it takes the change too.
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                        if (map == null) {
                                try {
                                        map = AudioCacheMap.load(this, filename);
                                } catch (FileNotFoundException ex) {
                                        // A missing file is not an error: the entry goes into an
                                        // empty map, and that map is saved under the file name.
                                        map = new AudioCacheMap(null);
                                }
                        }
                        // Path, cached flag and DOWNLOADED state are all set before the single
                        // save, so one save writes all three.
                        map.setPath(key, path);
                        map.setCached(key, true);
                        map.setState(key, CacheState.DOWNLOADED);
                        map.save(this, filename);
                        send(intent, BROADCAST_SAVED, null);
                } catch (IOException ex) {
                        // Only load and save failures land here, and the exception's text becomes
                        // the ERROR broadcast's message.
                        send(intent, BROADCAST_ERROR, ex.toString());
                }
        }
}
