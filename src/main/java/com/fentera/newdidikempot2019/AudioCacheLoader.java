package com.fentera.newdidikempot2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an audio cache index file of the app's files directory into an AudioCacheMap, off the
 * main thread, and registers the map with AudioCacheService under the file's name before it
 * broadcasts LOADED. Items of a map already registered under that name are kept, as the newer.
 */
public class AudioCacheLoader extends IntentService {
        public static final String BROADCAST_LOADED = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.LOADED";
        public static final String BROADCAST_FILE_NOT_FOUND = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        public static final String BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.ERROR";
        public static final String EXTRA_FILENAME = "com.fentera.newdidikempot2019.extra.FILENAME";
        public static final String EXTRA_MERGE_AND_DELETE = "com.fentera.newdidikempot2019.extra.MERGE_AND_DELETE";
        public static final String EXTRA_ERROR_MESSAGE = "com.fentera.newdidikempot2019.extra.ERROR_MESSAGE";

        private Handler mainHandler;
        private LocalBroadcastManager localBroadcastManager;
        /**
         * Requests not handled yet; those left when the service ends are answered CANCELLED.
         */
        private final List<Intent> waiting = new ArrayList<Intent>();
        private boolean stopped;

        public AudioCacheLoader() {
                super("AudioCacheLoader");
        }

        @Override
        public void onCreate() {
                super.onCreate();
                mainHandler = new Handler(Looper.getMainLooper());
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        synchronized (waiting) {
                                waiting.add(intent);
                        }
                }
                return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                synchronized (waiting) {
                        if (intent == null || stopped) {
                                return;
                        }
                        waiting.remove(intent);
                }
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (filename == null || filename.length() == 0) {
                        post(BROADCAST_ERROR, filename, mergeAndDelete, null, null);
                        return;
                }
                try {
                        post(BROADCAST_LOADED, filename, mergeAndDelete, null, AudioCacheMap.load(this, filename));
                } catch (FileNotFoundException ex) {
                        post(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete, null, null);
                } catch (IOException ex) {
                        post(BROADCAST_ERROR, filename, mergeAndDelete, ex.toString(), null);
                }
        }

        /**
         * Registers the loaded map, if any, and sends the broadcast, both on the main thread where
         * AudioCacheService uses the registry.
         */
        private void post(final String action, final String filename, final boolean mergeAndDelete, final String message, final AudioCacheMap map) {
                mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                                if (map != null) {
                                        map.mergeFrom(AudioCacheService.getCacheMap(filename));
                                        AudioCacheService.registerCacheMap(filename, map);
                                }
                                Intent intent = new Intent(action);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_FILENAME, filename);
                                intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
                                if (message != null) {
                                        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
                                }
                                localBroadcastManager.sendBroadcast(intent);
                        }
                });
        }

        @Override
        public void onDestroy() {
                synchronized (waiting) {
                        stopped = true;
                        for (Intent intent : waiting) {
                                post(BROADCAST_CANCELLED, intent.getStringExtra(EXTRA_FILENAME), intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false), null, null);
                        }
                        waiting.clear();
                }
                super.onDestroy();
        }
}
