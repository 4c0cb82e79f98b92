package com.fentera.newdidikempot2019;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that index file
 * of the app's files directory. It is started with startForegroundService, so it runs in the
 * foreground from API 26.
 */
public class AudioCacheSaver extends IntentService {
        public static final String BROADCAST_SAVED = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.ERROR";
        public static final String EXTRA_FILENAME = "com.fentera.newdidikempot2019.extra.FILENAME";
        public static final String EXTRA_ERROR_MESSAGE = "com.fentera.newdidikempot2019.extra.ERROR_MESSAGE";
        /**
         * The channel AudioCacheService creates for its download notification.
         */
        private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

        private LocalBroadcastManager localBroadcastManager;
        /**
         * Requests not handled yet; those left when the service ends are answered CANCELLED.
         */
        private final List<Intent> waiting = new ArrayList<Intent>();
        private boolean stopped;

        public AudioCacheSaver() {
                super("AudioCacheSaver");
        }

        /**
         * Puts a service started with startForegroundService in the foreground, as API 26 and
         * later require, with a quiet notification on the audio cache channel.
         */
        static void startInForeground(Service service, int notificationId) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                service.getString(R.string.audio_manager_notification_channel),
                                NotificationManager.IMPORTANCE_LOW));
                        Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                                .setContentTitle(service.getString(R.string.audio_cache_updating))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_notify_sync)
                                .setOnlyAlertOnce(true)
                                .setShowWhen(false)
                                .build();
                        service.startForeground(notificationId, notification);
                }
        }

        @Override
        public void onCreate() {
                super.onCreate();
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                startInForeground(this, R.id.audio_cache_saver_notification);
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
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                        send(BROADCAST_ERROR, filename, "No audio cache is registered as " + filename);
                        return;
                }
                try {
                        map.save(this, filename);
                        send(BROADCAST_SAVED, filename, null);
                } catch (IOException ex) {
                        send(BROADCAST_ERROR, filename, ex.toString());
                }
        }

        private void send(String action, String filename, String message) {
                Intent intent = new Intent(action);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                if (message != null) {
                        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
                }
                localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onDestroy() {
                synchronized (waiting) {
                        stopped = true;
                        for (Intent intent : waiting) {
                                send(BROADCAST_CANCELLED, intent.getStringExtra(EXTRA_FILENAME), null);
                        }
                        waiting.clear();
                }
                super.onDestroy();
        }
}
