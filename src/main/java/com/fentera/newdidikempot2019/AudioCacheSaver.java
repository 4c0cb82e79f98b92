package com.fentera.newdidikempot2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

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
        /**
         * The channel AudioCacheService creates for its download notification.
         */
        private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

        public AudioCacheSaver() {
                super("AudioCacheSaver", R.id.audio_cache_saver_notification, BROADCAST_CANCELLED);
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
        protected void onHandleIntent(Intent intent) {
                if (!take(intent)) {
                        return;
                }
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                        send(intent, BROADCAST_ERROR, "No audio cache is registered as " + filename);
                        return;
                }
                try {
                        map.save(this, filename);
                        send(intent, BROADCAST_SAVED, null);
                } catch (IOException ex) {
                        send(intent, BROADCAST_ERROR, ex.toString());
                }
        }

        @Override
        void putExtras(Intent request, Intent broadcast) {
                broadcast.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        }
}
