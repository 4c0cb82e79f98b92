package com.fentera.newdidikempot2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the services that read and write audio cache index files share: each request is kept until
 * it is handled, those left when the service ends are answered with the service's CANCELLED
 * broadcast, and each answer is a local broadcast that carries what the service puts in it.
 */
abstract class AudioCacheIndexService extends IntentService {
        public static final String EXTRA_ERROR_MESSAGE = "com.fentera.newdidikempot2019.extra.ERROR_MESSAGE";

        private final int notificationId;
        private final String cancelledAction;
        private LocalBroadcastManager localBroadcastManager;
        /**
         * Requests not handled yet; those left when the service ends are answered CANCELLED.
         */
        private final List<Intent> waiting = new ArrayList<Intent>();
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
                if (notificationId != 0) {
                        AudioCacheSaver.startInForeground(this, notificationId);
                }
                if (intent != null) {
                        synchronized (waiting) {
                                waiting.add(intent);
                        }
                }
                return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Takes a request off the waiting list at the top of onHandleIntent; false when there is
         * nothing to do, for no intent or once the service has ended.
         */
        boolean take(Intent intent) {
                synchronized (waiting) {
                        if (intent == null || stopped) {
                                return false;
                        }
                        waiting.remove(intent);
                        return true;
                }
        }

        /**
         * Puts what the broadcast that answers request with its action carries.
         */
        abstract void putExtras(Intent request, Intent broadcast);

        void send(Intent request, String action, String message) {
                Intent intent = new Intent(action);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                putExtras(request, intent);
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
                                send(intent, cancelledAction, null);
                        }
                        waiting.clear();
                }
                super.onDestroy();
        }
}
