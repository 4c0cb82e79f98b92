/*
 * Runs downloads on one worker thread while the list of queued and running ones is kept on the
 * main thread. onStartCommand adds a Download to that list and to the executor. Each Download
 * posts its own removal back to the main thread when done, and the service stops once the list is
 * empty. Cancelling only sets a volatile flag that the worker checks before starting and between
 * reads. Every outcome is a broadcast, not an exception, so a requester waits for DOWNLOADED,
 * CANCELLED or ERROR.
 */
package com.fentera.newdidikempot2019;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads urls over HTTP for AudioCacheService, one at a time in the order asked. Each file is
 * written to a temporary file beside its target and renamed once complete, and an existing
 * target is never overwritten unless EXTRA_OVERWRITE says so. The CANCEL action stops the queued
 * or running downloads of its url that were asked for before it. Every step goes out as a local
 * broadcast that echoes the requester's EXTRA_AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends Service {
        public static final String ACTION_CANCEL = "com.fentera.newdidikempot2019.FileDownloader.action.CANCEL";
        public static final String BROADCAST_DOWNLOADING = "com.fentera.newdidikempot2019.FileDownloader.broadcast.DOWNLOADING";
        public static final String BROADCAST_PROGRESS = "com.fentera.newdidikempot2019.FileDownloader.broadcast.PROGRESS";
        public static final String BROADCAST_DOWNLOADED = "com.fentera.newdidikempot2019.FileDownloader.broadcast.DOWNLOADED";
        public static final String BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.FileDownloader.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.FileDownloader.broadcast.ERROR";
        public static final String EXTRA_FROM_URI = "com.fentera.newdidikempot2019.extra.FROM_URI";
        public static final String EXTRA_TO_PATH = "com.fentera.newdidikempot2019.extra.TO_PATH";
        public static final String EXTRA_ACCEPT_HEADER = "com.fentera.newdidikempot2019.extra.ACCEPT_HEADER";
        public static final String EXTRA_AUTOPLAY = "com.fentera.newdidikempot2019.extra.AUTOPLAY";
        public static final String EXTRA_AUTOPLAY_INTENT = "com.fentera.newdidikempot2019.extra.AUTOPLAY_INTENT";
        public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fentera.newdidikempot2019.extra.AUDIO_CACHE_FILENAME";
        public static final String EXTRA_TIMESTAMP = "com.fentera.newdidikempot2019.extra.TIMESTAMP";
        public static final String EXTRA_OVERWRITE = "com.fentera.newdidikempot2019.extra.OVERWRITE";
        public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fentera.newdidikempot2019.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String EXTRA_PROGRESS_BYTES = "com.fentera.newdidikempot2019.extra.PROGRESS_BYTES";
        public static final String EXTRA_TOTAL_BYTES = "com.fentera.newdidikempot2019.extra.TOTAL_BYTES";
        public static final String EXTRA_ERROR_MESSAGE = "com.fentera.newdidikempot2019.extra.ERROR_MESSAGE";

        private static final int BUFFER_SIZE = 16 * 1024;
        private static final long PROGRESS_INTERVAL_MS = 500;
        private static final int CONNECT_TIMEOUT_MS = 15000;
        /**
         * The read timeout also bounds how long a cancel can wait on a stalled read.
         */
        private static final int READ_TIMEOUT_MS = 30000;

        /**
         * One requested download. The worker thread reads cancelled while it copies.
         */
        private final class Download implements Runnable {
                final Intent request;
                final String from;
                final String to;
                /**
                 * From EXTRA_TIMESTAMP, 0 when absent; a cancel compares its own timestamp with
                 * it.
                 */
                final long timestamp;
                /**
                 * Set on the main thread by cancel and onDestroy and read by the worker, hence
                 * volatile.
                 */
                volatile boolean cancelled;

                Download(Intent request) {
                        this.request = request;
                        this.from = request.getStringExtra(EXTRA_FROM_URI);
                        this.to = request.getStringExtra(EXTRA_TO_PATH);
                        this.timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
                }

                @Override
                public void run() {
                        try {
                                // Cancelled while still queued: it answers CANCELLED without
                                // opening a connection.
                                if (cancelled) {
                                        sendCancelled(this);
                                } else {
                                        download(this);
                                }
                        } finally {
                                // Removal is posted because downloads is changed only on the main
                                // thread. It runs whatever the outcome, so the service can stop
                                // once the last download ends.
                                mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                                downloads.remove(Download.this);
                                                stopIfIdle();
                                        }
                                });
                        }
                }
        }

        private ExecutorService executor;
        private Handler mainHandler;
        private LocalBroadcastManager localBroadcastManager;
        /**
         * Queued and running downloads; changed on the main thread only.
         */
        private final List<Download> downloads = new ArrayList<Download>();
        /**
         * stopSelf with the newest start id does nothing if another start has arrived since, so a
         * request that came in meanwhile keeps the service alive.
         */
        private int lastStartId;

        @Override
        public void onCreate() {
                super.onCreate();
                // A single thread runs the downloads one at a time, in the order they were asked.
                executor = Executors.newSingleThreadExecutor();
                mainHandler = new Handler(Looper.getMainLooper());
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                lastStartId = startId;
                if (ACTION_CANCEL.equals(intent.getAction())) {
                        cancel(intent);
                } else {
                        Download download = new Download(intent);
                        // Listed before it is queued, so a cancel that comes right after finds it.
                        downloads.add(download);
                        executor.execute(download);
                }
                // After a new download the list isn't empty, so this only stops the service after
                // a cancel that left nothing to do.
                stopIfIdle();
                return START_NOT_STICKY;
        }

        /**
         * Cancels the downloads of the url asked for up to the cancel's timestamp. A url with no
         * download here is answered CANCELLED at once, so its requester stops waiting.
         */
        private void cancel(Intent intent) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel without a timestamp covers every download of the url. Example:
                // downloads stamped 100 and 300 and a cancel stamped 200 cancel only the first,
                // and the later request goes on.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
                boolean known = false;
                for (Download download : downloads) {
                        if (from.equals(download.from)) {
                                known = true;
                                // A url that is known but has only newer downloads gets no
                                // CANCELLED at all.
                                if (download.timestamp <= timestamp) {
                                        download.cancelled = true;
                                }
                        }
                }
                if (!known) {
                        // Built from the cancel intent, so the broadcast echoes the cancel's url
                        // and index file name.
                        Download unknown = new Download(intent);
                        sendCancelled(unknown);
                }
        }

        private void stopIfIdle() {
                if (downloads.isEmpty()) {
                        stopSelf(lastStartId);
                }
        }

        private void download(Download download) {
                File target = new File(download.to);
                boolean overwrite = download.request.getBooleanExtra(EXTRA_OVERWRITE, false);
                // Checked before any network work; the error names the path.
                if (target.exists() && !overwrite) {
                        sendError(download, getString(R.string.download_error_file_exists, download.to));
                        return;
                }
                sendBroadcast(download, BROADCAST_DOWNLOADING, true);
                // The partial file sits beside the target, so the final rename stays in one
                // directory and the target only ever appears complete.
                File temp = new File(download.to + ".part");
                HttpURLConnection connection = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                        connection = (HttpURLConnection) new URL(download.from).openConnection();
                        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                        connection.setReadTimeout(READ_TIMEOUT_MS);
                        String accept = download.request.getStringExtra(EXTRA_ACCEPT_HEADER);
                        if (accept != null && accept.length() > 0) {
                                connection.setRequestProperty("Accept", accept);
                        }
                        // This call sends the request. Only 2xx codes go on, so a 404 becomes an
                        // ERROR with the code and the server's message.
                        int code = connection.getResponseCode();
                        if (code < 200 || code >= 300) {
                                sendError(download, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                                return;
                        }
                        String type = baseMimeType(connection.getContentType());
                        ArrayList<String> unacceptable = download.request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                        // With no content type the check is skipped. Example: a response typed
                        // "text/html; charset=utf-8" is refused when the list holds "TEXT/HTML",
                        // as both reduce to "text/html".
                        if (type.length() > 0 && unacceptable != null) {
                                for (String refused : unacceptable) {
                                        if (type.equals(baseMimeType(refused))) {
                                                sendError(download, getString(R.string.download_error_unacceptable_type, type));
                                                return;
                                        }
                                }
                        }
                        // -1 when the server gives no length.
                        long total = connection.getContentLength();
                        in = connection.getInputStream();
                        out = new FileOutputStream(temp);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        long bytes = 0;
                        long lastProgressTime = SystemClock.uptimeMillis();
                        // A first PROGRESS at 0 goes out before any bytes are read.
                        sendProgress(download, 0, total);
                        int count;
                        // The flag is checked before each read, so a cancel stops the copy within
                        // one buffer, or within the read timeout when the server stalls.
                        while (!download.cancelled && (count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                                bytes += count;
                                long now = SystemClock.uptimeMillis();
                                // Progress goes out at most every 500 ms, timed on uptime, which
                                // is monotonic.
                                if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                                        lastProgressTime = now;
                                        sendProgress(download, bytes, total);
                                }
                        }
                        // Closed here, before the checks and the rename, so the file is complete
                        // on disk; nulling it keeps finally from closing it twice.
                        out.close();
                        out = null;
                        if (download.cancelled) {
                                temp.delete();
                                sendCancelled(download);
                                return;
                        }
                        // Example: 1000 bytes declared with only 800 received deletes the part
                        // file and reports 800 of 1000. With an unknown length any amount is
                        // accepted.
                        if (total >= 0 && bytes < total) {
                                temp.delete();
                                sendError(download, getString(R.string.download_error_incomplete, bytes, total));
                                return;
                        }
                        // When the length was unknown, the last PROGRESS uses bytes as the total,
                        // so it always shows complete.
                        sendProgress(download, bytes, total >= 0 ? total : bytes);
                        if (!temp.renameTo(target)) {
                                temp.delete();
                                sendError(download, getString(R.string.download_error_write, download.to));
                                return;
                        }
                        sendBroadcast(download, BROADCAST_DOWNLOADED, true);
                } catch (IOException ex) {
                        // Any I/O failure removes the part file; when the flag was set meanwhile,
                        // the failure is reported as CANCELLED instead of ERROR.
                        temp.delete();
                        if (download.cancelled) {
                                sendCancelled(download);
                        } else {
                                sendError(download, ex.toString());
                        }
                } finally {
                        // Quiet closing covers early returns and exceptions alike, and the
                        // connection is let go last.
                        close(out);
                        close(in);
                        if (connection != null) {
                                connection.disconnect();
                        }
                }
        }

        /**
         * "Text/HTML; charset=utf-8" gives "text/html"; null gives "".
         */
        private static String baseMimeType(String contentType) {
                if (contentType == null) {
                        return "";
                }
                int semicolon = contentType.indexOf(';');
                if (semicolon >= 0) {
                        contentType = contentType.substring(0, semicolon);
                }
                return contentType.trim().toLowerCase(Locale.US);
        }

        private static void close(java.io.Closeable closeable) {
                if (closeable != null) {
                        try {
                                // A failure to close is dropped, since every outcome has already
                                // been broadcast by then.
                                closeable.close();
                        } catch (IOException ex) {
                        }
                }
        }

        private Intent newBroadcast(Download download, String action) {
                Intent intent = new Intent(action);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, download.from);
                // Every broadcast carries the url and the requester's index file name, whatever
                // the action.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, download.request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
                return intent;
        }

        /**
         * DOWNLOADING and DOWNLOADED name the target; DOWNLOADED also hands the autoplay request
         * back, for the requester to act on.
         */
        private void sendBroadcast(Download download, String action, boolean withPath) {
                Intent intent = newBroadcast(download, action);
                if (withPath) {
                        intent.putExtra(EXTRA_TO_PATH, download.to);
                }
                if (BROADCAST_DOWNLOADED.equals(action)) {
                        // AUTOPLAY defaults to false, and the PendingIntent is passed on only when
                        // the request had one.
                        intent.putExtra(EXTRA_AUTOPLAY, download.request.getBooleanExtra(EXTRA_AUTOPLAY, false));
                        PendingIntent autoplayIntent = download.request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                }
                localBroadcastManager.sendBroadcast(intent);
        }

        private void sendProgress(Download download, long bytes, long total) {
                Intent intent = newBroadcast(download, BROADCAST_PROGRESS);
                intent.putExtra(EXTRA_TO_PATH, download.to);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                // An unknown length goes out as 0, which shows no progress bar.
                intent.putExtra(EXTRA_TOTAL_BYTES, total >= 0 ? total : 0);
                localBroadcastManager.sendBroadcast(intent);
        }

        private void sendCancelled(Download download) {
                // CANCELLED carries no target path.
                sendBroadcast(download, BROADCAST_CANCELLED, false);
        }

        private void sendError(Download download, String message) {
                Intent intent = newBroadcast(download, BROADCAST_ERROR);
                // A null message leaves the extra out.
                if (message != null) {
                        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
                }
                localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Downloads still here when the service is stopped end as CANCELLED.
         */
        @Override
        public void onDestroy() {
                // Only flags are set here. shutdown still lets queued downloads run, and each sees
                // its flag and answers CANCELLED, while a running one stops at its next read.
                for (Download download : downloads) {
                        download.cancelled = true;
                }
                executor.shutdown();
                super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
                // Started only, never bound.
                return null;
        }
}
