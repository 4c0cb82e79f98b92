/*
 * IntentService that saves the map registered under a request's EXTRA_FILENAME and answers SAVED,
 * ERROR or, if the service ends first, CANCELLED.
 */
package com.fentera.newdidikempot2019;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that index file
 * of the app's files directory. It is started with startForegroundService, so it runs in the
 * foreground from API 26.
 */
public class AudioCacheSaver extends AudioCacheIndexService {
        public static final String BROADCAST_SAVED = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.ERROR";
        public static final String EXTRA_FILENAME = "com.fentera.newdidikempot2019.extra.FILENAME";

        public AudioCacheSaver() {
                // The notification id is nonzero, so from API 26 the base class calls
                // startForeground for each request.
                super("AudioCacheSaver", R.id.audio_cache_saver_notification, BROADCAST_CANCELLED);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                if (!take(intent)) {
                        return;
                }
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                        // When no map is registered under that name, the request is answered as
                        // ERROR and no file is written.
                        send(intent, BROADCAST_ERROR, "No audio cache is registered as " + filename);
                        return;
                }
                try {
                        // save copies the map's items before writing, so the main thread may keep
                        // changing the map; the file holds the state at that copy.
                        map.save(this, filename);
                        send(intent, BROADCAST_SAVED, null);
                } catch (IOException ex) {
                        send(intent, BROADCAST_ERROR, ex.toString());
                }
        }
}
