/*
 * Base for IntentServices that handle audio cache index requests one at a time on a worker thread.
 * onStartCommand records each request in waiting on the main thread. Subclasses call take at the
 * start of onHandleIntent to claim a request, and onDestroy answers whatever is still recorded
 * with the CANCELLED action. All answers go through send, which a subclass may override to choose
 * the thread the broadcast leaves from.
 */
package com.fentera.newdidikempot2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the services that read and write audio cache index files share: each request is kept until
 * it is handled, those left when the service ends are answered with the service's CANCELLED
 * broadcast, and each answer is a local broadcast that echoes the request's extras.
 */
abstract class AudioCacheIndexService extends IntentService {
        public static final String EXTRA_ERROR_MESSAGE = "com.fentera.newdidikempot2019.extra.ERROR_MESSAGE";
        /**
         * The channel AudioCacheService creates in its onCreate, before it starts any of these.
         */
        private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

        private final int notificationId;
        private final String cancelledAction;
        private LocalBroadcastManager localBroadcastManager;
        /**
         * Requests not handled yet; those left when the service ends are answered CANCELLED.
         */
        private final List<Intent> waiting = new ArrayList<Intent>();
        /**
         * Set under the waiting lock in onDestroy. From then on take refuses requests, so no
         * request is both answered CANCELLED and handled.
         */
        private boolean stopped;

        /**
         * @param notificationId the notification to go to the foreground with, as a service started
         *                       with startForegroundService must; 0 for a service started in the background
         */
        AudioCacheIndexService(String name, int notificationId, String cancelledAction) {
                super(name);
                this.notificationId = notificationId;
                this.cancelledAction = cancelledAction;
        }

        @Override
        public void onCreate() {
                super.onCreate();
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // From API 26, a service started with startForegroundService must call
                // startForeground soon after it starts. Calling it for every request keeps reusing
                // the same notification id.
                if (notificationId != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForeground(notificationId, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                                .setContentTitle(getString(R.string.audio_cache_updating))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_notify_sync)
                                .setOnlyAlertOnce(true)
                                .setShowWhen(false)
                                .build());
                }
                // The request is recorded before super.onStartCommand hands it to the worker, so
                // take always finds it. Recording it afterwards could leave an already handled
                // request in waiting, to be answered CANCELLED as well.
                synchronized (waiting) {
                        waiting.add(intent);
                }
                return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Takes a request off the waiting list at the top of onHandleIntent; false once the
         * service has ended.
         */
        boolean take(Intent intent) {
                synchronized (waiting) {
                        if (stopped) {
                                return false;
                        }
                        // remove(Object) compares with Intent.equals, which Intent does not
                        // override, so exactly the object recorded in onStartCommand is removed.
                        waiting.remove(intent);
                        return true;
                }
        }

        void send(Intent request, String action, String message) {
                Intent intent = new Intent(action);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copying the request's extras lets a receiver tell which request the answer
                // belongs to, for example by its file name extra.
                intent.putExtras(request);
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
                                // send is virtual, so a subclass that overrides it also routes
                                // these CANCELLED answers.
                                send(intent, cancelledAction, null);
                        }
                        waiting.clear();
                }
                super.onDestroy();
        }
}
