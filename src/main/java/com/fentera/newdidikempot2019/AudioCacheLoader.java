/*
 * IntentService that gives each load request exactly one answer: LOADED with the map registered,
 * FILE_NOT_FOUND, ERROR with the exception text, or CANCELLED if the service ends first. The file
 * is read on the worker thread. Registering and broadcasting are posted to the main thread through
 * mainHandler.
 */
package com.fentera.newdidikempot2019;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index file of the app's files directory into an AudioCacheMap, off the
 * main thread, and registers the map with AudioCacheService under the file's name before it
 * broadcasts LOADED. Items of a map already registered under that name are kept, as the newer.
 */
public class AudioCacheLoader extends AudioCacheIndexService {
        public static final String BROADCAST_LOADED = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.LOADED";
        public static final String BROADCAST_FILE_NOT_FOUND = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        public static final String BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.ERROR";
        public static final String EXTRA_FILENAME = "com.fentera.newdidikempot2019.extra.FILENAME";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public AudioCacheLoader() {
                // With notification id 0, the loader never goes to the foreground.
                super("AudioCacheLoader", 0, BROADCAST_CANCELLED);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                if (!take(intent)) {
                        return;
                }
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                try {
                        post(intent, BROADCAST_LOADED, null, AudioCacheMap.load(this, filename));
                } catch (FileNotFoundException ex) {
                        send(intent, BROADCAST_FILE_NOT_FOUND, null);
                } catch (IOException ex) {
                        send(intent, BROADCAST_ERROR, ex.toString());
                }
        }

        @Override
        void send(Intent request, String action, String message) {
                // Every answer goes through the main thread, so answers keep the order they were
                // posted in, including the CANCELLED answers that onDestroy sends after a LOADED.
                post(request, action, message, null);
        }

        /**
         * Registers the loaded map, if any, and sends the broadcast, both on the main thread where
         * AudioCacheService uses the registry.
         */
        private void post(final Intent request, final String action, final String message, final AudioCacheMap map) {
                mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                                if (map != null) {
                                        String filename = request.getStringExtra(EXTRA_FILENAME);
                                        // The registered map passed to mergeFrom is the newer
                                        // side, so its items win over the file's. When nothing is
                                        // registered, getCacheMap gives null and mergeFrom returns
                                        // at once.
                                        map.mergeFrom(AudioCacheService.getCacheMap(filename));
                                        AudioCacheService.registerCacheMap(filename, map);
                                }
                                // The qualified super call reaches AudioCacheIndexService.send. A
                                // plain send would land in the override and post again without
                                // end.
                                AudioCacheLoader.super.send(request, action, message);
                        }
                });
        }
}
