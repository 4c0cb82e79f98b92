/*
 * Tracks audio downloads in an in-memory cache map keyed by URL, and persists that map by starting
 * separate saver, loader and updater services. Requests arrive through onStartCommand actions or
 * direct calls on the bound service. Results come back as local broadcasts, which four inner
 * receivers catch to update the map and send this service's own broadcasts. A download counter and
 * a set of pending URLs keep the service in the foreground while downloads run and trigger a save
 * when the last one ends. Maps are shared between cache filenames through a static registry.
 */
package com.fentera.newdidikempot2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fentera.newdidikempot2019.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onStartCommand and receivers registered with LocalBroadcastManager run on the main thread, so
 * the fields they share (currentFilename, the pending names, the counter and the pending set) are
 * read and written there. Every broadcast this class sends carries CATEGORY_DEFAULT and goes only
 * to receivers in the same process.
 */
public class AudioCacheService extends Service implements AudioCacheStatusReporter {
        /**
         * Handles FileDownloader broadcasts for DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
         * ERROR. Each branch ignores a null or empty URL. Each branch also ignores a URL that
         * neither belongs to the current cache file nor appears as a key in the current cacheMap.
         */
        public class FileDownloaderReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                        // startDownload and cancelDownload stamp currentFilename into
                        // EXTRA_AUDIO_CACHE_FILENAME, so this is true only while the same cache
                        // file is still current. Example: a download started under "a.cache"
                        // reports isForeground true while "a.cache" is current, and false once
                        // setCurrentFilename has switched to "b.cache".
                        final boolean isForeground = filename != null && filename.equals(currentFilename);
                        // File download in progress
                        if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                                // The URL is the key used everywhere in cacheMap and in
                                // pendingDownloads.
                                String url = intent.getStringExtra(EXTRA_FROM_URI);
                                // A URL from another cache file is still tracked here if the
                                // current map happens to hold the same key.
                                if (url != null && url.length() > 0 && (isForeground || cacheMap.hasItem(url))) {
                                        String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                                        cacheMap.setState(url, CacheState.DOWNLOADING);
                                        // Adding the URL here means a download this service did
                                        // not start itself still reaches the counter decrement
                                        // when it ends. That decrement clamps at zero, so the
                                        // counter cannot go negative.
                                        addPendingDownload(url);
                                        // Re-broadcasts the event under this service's own action,
                                        // so clients need to listen only to this service.
                                        AudioCacheService.this.notifyDownloading(url, toFile);
                                }
                        }
                        // File download complete
                        if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                                // The completion branch does two separate jobs. It updates the
                                // current map when the URL concerns it, and it forwards the result
                                // to the updater when the download belongs to another cache file.
                                String url = intent.getStringExtra(EXTRA_FROM_URI);
                                if (url != null && url.length() > 0) {
                                        // Update the item status and notify if it was requested by this service or part of the current tree.
                                        if (isForeground || cacheMap.hasItem(url)) {
                                                String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                                                // Marks the file as present on disk, which
                                                // startDownload later checks through hasCachedFile
                                                // before downloading again.
                                                cacheMap.setCached(url, true);
                                                cacheMap.setState(url, CacheState.DOWNLOADED);
                                                // The autoplay flag and PendingIntent come back
                                                // unchanged from the extras startDownload put on the
                                                // downloader intent.
                                                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                                                if (autoplay) {
                                                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                                                        if (autoplayIntent != null) {
                                                                try {
                                                                        // A cancelled PendingIntent throws
                                                                        // CanceledException, which is swallowed so that the
                                                                        // bookkeeping below still runs.
                                                                        autoplayIntent.send();
                                                                } catch (PendingIntent.CanceledException ex) {
                                                                }
                                                        }
                                                }
                                                // Evaluated before the URL is removed from
                                                // pendingDownloads, because isPending reads that
                                                // same set and would return false afterwards.
                                                boolean isAnyPending = isForeground || isPending(url);
                                                if (pendingDownloads != null) {
                                                        pendingDownloads.remove(url);
                                                        if (pendingDownloads.isEmpty()) {
                                                                // The set is dropped when empty. isPending treats
                                                                // null as empty, and addPendingDownload recreates
                                                                // the set on demand.
                                                                pendingDownloads = null;
                                                        }
                                                }
                                                // Listeners get the final path taken from the
                                                // downloader's broadcast, not from the map.
                                                AudioCacheService.this.notifyDownloaded(url, toFile);
                                                // The counter goes down only for downloads this
                                                // service was tracking. That keeps it balanced with
                                                // the increment in startDownload.
                                                if (isAnyPending) {
                                                        activeDownloadCount--;
                                                        // Once the last tracked download ends, unsaved map
                                                        // changes are written first, and then the foreground
                                                        // state and its notification are dropped. Example:
                                                        // two downloads running give a count of 2; the first
                                                        // completion gives 1 and nothing stops; the second
                                                        // gives 0, which saves and stops the foreground
                                                        // state.
                                                        if (activeDownloadCount <= 0) {
                                                                activeDownloadCount = 0;
                                                                saveIfChanged();
                                                                stopForeground(true /* remove notification  */);
                                                        }
                                                }
                                        }
                                        // Let the Updater add it to an unloaded audio cache (if any)
                                        if (!isForeground) {
                                                // Runs for any download started under a different
                                                // cache filename, even when the current map also
                                                // holds the key. The other file's stored cache is
                                                // then updated by AudioCacheUpdater instead of by
                                                // this map.
                                                String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                                                // All three strings must be non-empty, because the
                                                // updater needs the cache file, the key and the
                                                // path.
                                                if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && toFile != null && !toFile.isEmpty()) {
                                                        // An explicit intent addressed to AudioCacheUpdater,
                                                        // with the SET_DOWNLOADED action.
                                                        Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                                                        if (intent != null) {
                                                                // All extras of the broadcast, including the
                                                                // autoplay ones, are copied first. The three puts
                                                                // below then override any keys with the same names.
                                                                updaterIntent.putExtras(intent.getExtras());
                                                        }
                                                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                                        updaterIntent.putExtra(EXTRA_AC_KEY, url);
                                                        updaterIntent.putExtra(EXTRA_AC_PATH, toFile);
                                                        // ContextCompat calls startForegroundService on API
                                                        // 26 and above and startService below that.
                                                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                                }
                                        }
                                }
                        }
                        // File download progress
                        if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                                // Progress only refreshes the notification. It never changes the
                                // map, the counter or the pending set.
                                String url = intent.getStringExtra(EXTRA_FROM_URI);
                                if (url != null && url.length() > 0 && (isForeground || cacheMap.hasItem(url))) {
                                        long bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                                        String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                                        // The notification shows only the last path segment, and
                                        // "" when no path was sent.
                                        String fileName = "";
                                        if (fullPath != null) {
                                                // Example: "/files/cache/x.mp3" gives "x.mp3". The
                                                // backslash is tried only when no '/' is present, so
                                                // "C:\a\y.mp3" gives "y.mp3". A string with neither
                                                // separator is used whole.
                                                int lastSlash = fullPath.lastIndexOf('/');
                                                if (lastSlash < 0) {
                                                        lastSlash = fullPath.lastIndexOf('\\');
                                                }
                                                if (lastSlash >= 0) {
                                                        fileName = fullPath.substring(lastSlash + 1);
                                                } else {
                                                        fileName = fullPath;
                                                }
                                        }
                                        // The builder is shared with startDownload, so the content
                                        // text set here stays on it until startDownload resets it
                                        // to "".
                                        NotificationCompat.Builder builder = getNotificationBuilder();
                                        builder.setContentText(fileName);
                                        // Both byte counts are cast to int for the progress bar's
                                        // max and current value, and the bar is determinate.
                                        Notification notification = builder.setProgress((int) total, (int) bytes, false /* indeterminate */).build();
                                        // Uses the same id that startForeground uses, so this
                                        // replaces the foreground notification instead of adding a
                                        // second one.
                                        notificationManager.notify(R.id.audio_download_notification, notification);
                                }
                        }
                        // File download cancelled
                        if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                                // A cancellation sends no broadcast of its own to clients. Clients
                                // see it only through the map's status change to CANCELLED.
                                String url = intent.getStringExtra(EXTRA_FROM_URI);
                                if (url != null && url.length() > 0 && (isForeground || cacheMap.hasItem(url))) {
                                        cacheMap.setState(url, CacheState.CANCELLED);
                                        // The bookkeeping matches the completion branch: remove
                                        // the URL, decrement the counter, and save and leave the
                                        // foreground at zero.
                                        if (isForeground || isPending(url)) {
                                                if (pendingDownloads != null) {
                                                        pendingDownloads.remove(url);
                                                        if (pendingDownloads.isEmpty()) {
                                                                pendingDownloads = null;
                                                        }
                                                }
                                                activeDownloadCount--;
                                                if (activeDownloadCount <= 0) {
                                                        activeDownloadCount = 0;
                                                        saveIfChanged();
                                                        stopForeground(true /* remove notification  */);
                                                }
                                        }
                                }
                        }
                        // File download failed
                        if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                                // A failed download sets the ERROR state and always sends a
                                // BROADCAST_ERROR, either with the message or without it.
                                String url = intent.getStringExtra(EXTRA_FROM_URI);
                                if (url != null && url.length() > 0 && (isForeground || cacheMap.hasItem(url))) {
                                        cacheMap.setState(url, CacheState.ERROR);
                                        String errMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                                        // A non-empty message is sent under EXTRA_ERROR_MESSAGE,
                                        // with the url as EXTRA_FILE. Without a message,
                                        // notifyError sends an empty file name.
                                        if (errMessage != null && errMessage.length() > 0) {
                                                Intent errorIntent = new Intent();
                                                errorIntent.setAction(BROADCAST_ERROR);
                                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errMessage);
                                                errorIntent.putExtra(EXTRA_FILE, url);
                                                localBroadcastManager.sendBroadcast(errorIntent);
                                        } else {
                                                AudioCacheService.this.notifyError();
                                        }
                                        // Same bookkeeping as after a completion or a
                                        // cancellation, so a failed download also releases its
                                        // share of the foreground state.
                                        if (isForeground || isPending(url)) {
                                                if (pendingDownloads != null) {
                                                        pendingDownloads.remove(url);
                                                        if (pendingDownloads.isEmpty()) {
                                                                pendingDownloads = null;
                                                        }
                                                }
                                                activeDownloadCount--;
                                                if (activeDownloadCount <= 0) {
                                                        activeDownloadCount = 0;
                                                        saveIfChanged();
                                                        stopForeground(true /* remove notification  */);
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * Handles AudioCacheSaver results. Only a result whose filename equals pendingSaveName is
         * acted on, and results for other names are ignored. Every accepted outcome clears
         * pendingSaveName, so startSaving can issue a new save for that name, and then starts any
         * load waiting in queuedLoadName.
         */
        public class AudioCacheSaverReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        if (SAVER_BROADCAST_SAVED.equals(action)) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // The equality check also drops results that arrive after
                                // onDestroy, because onDestroy resets pendingSaveName to "".
                                if (filename != null && filename.equals(pendingSaveName)) {
                                        // lastSaveTime moves forward only on success. After a
                                        // cancelled or failed save, hasUnsavedChanges stays true
                                        // and the next saveIfChanged tries again.
                                        lastSaveTime = System.currentTimeMillis();
                                        AudioCacheService.this.notifySaved(filename);
                                        pendingSaveName = "";
                                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                                                // startLoading clears queuedLoadName itself when the
                                                // names match. The assignment after it clears the
                                                // field in every case.
                                                startLoading(queuedLoadName);
                                                queuedLoadName = "";
                                        }
                                }
                        } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);

                                // A cancelled save leaves lastSaveTime unchanged, so the map still
                                // counts as unsaved.
                                if (filename != null && filename.equals(pendingSaveName)) {
                                        AudioCacheService.this.notifyCancelled(filename);
                                        pendingSaveName = "";
                                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                                                startLoading(queuedLoadName);
                                                queuedLoadName = "";
                                        }
                                }
                        } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // A failed save is reported through the generic notifyError, which
                                // names no file.
                                if (filename != null && filename.equals(pendingSaveName)) {
                                        AudioCacheService.this.notifyError();
                                        pendingSaveName = "";
                                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                                                startLoading(queuedLoadName);
                                                queuedLoadName = "";
                                        }
                                }
                        }
                }
        }

        /**
         * Handles AudioCacheLoader results in two modes chosen by EXTRA_MERGE_AND_DELETE. Merge
         * mode answers loadAndMerge: it folds another cache file into the current one and deletes
         * that file. Full mode answers startLoading: it makes the loaded map the current map.
         */
        public class AudioCacheLoaderReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        if (LOADER_BROADCAST_LOADED.equals(action)) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                if (filename != null && filename.length() > 0) {
                                        // A missing extra defaults to false, which means a full
                                        // load.
                                        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false /* false = full load  */);
                                        if (mergeAndDelete) {
                                                boolean merged = false;
                                                // Merge mode never applies to the current file
                                                // itself. It looks up the map registered under
                                                // filename, and if none is registered nothing
                                                // changes and no loaded broadcast is sent.
                                                if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                                                        AudioCacheMap map = getCacheMap(filename);
                                                        if (map != null) {
                                                                merged = true;
                                                                // The loaded map takes over this service's listeners
                                                                // before it becomes current, so its status changes
                                                                // and deletions report here.
                                                                if (map != null) {
                                                                        // Merge the current map into the loaded map.
                                                                        map.cacheDeleteListener = cacheDeleteListener;
                                                                        map.statusListener = statusListener;
                                                                        if (map != cacheMap && cacheMap != null) {
                                                                                // The current map is merged into the loaded one. The
                                                                                // identity check keeps a map from being merged into
                                                                                // itself.
                                                                                map.mergeFrom(cacheMap);
                                                                        }
                                                                        // Switch to the new map.
                                                                        cacheMap = map;
                                                                        // The merged map is registered under the current
                                                                        // filename, so the other file's entries now live
                                                                        // under the current cache name.
                                                                        registerCacheMap(currentFilename, cacheMap);
                                                                }
                                                                // getFileStreamPath resolves the name inside the
                                                                // app's private files directory. The file is deleted
                                                                // in the background, and the result is not used.
                                                                File targetFile = getFileStreamPath(filename);
                                                                if (targetFile.exists()) {
                                                                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteTaskListener() {
                                                                                @Override
                                                                                public void onResult(boolean success) {

                                                                                }
                                                                        });
                                                                        deleter.execute(targetFile.getAbsolutePath());
                                                                }
                                                                // Once the name is marked as not found, loadAndMerge
                                                                // reads the flag and never asks the loader for this
                                                                // file again.
                                                                markNotFound(AudioCacheService.this, filename);
                                                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                                                        // The merged-away name is removed from the static
                                                                        // registry so that getCacheMap no longer returns it.
                                                                        cacheMaps.remove(filename);
                                                                }
                                                        }
                                                }
                                                // Only an actual merge counts as a change.
                                                if (merged) {
                                                        // Moving lastChangeTime forward makes
                                                        // hasUnsavedChanges true, so the next saveIfChanged
                                                        // writes the merged map under the current filename.
                                                        lastChangeTime = System.currentTimeMillis();
                                                        AudioCacheService.this.notifyLoaded(filename);
                                                }
                                        } else // Full load
                                        {
                                                // A full load is applied only if the file is still
                                                // current. A result for a file the service has
                                                // switched away from is ignored here.
                                                if (filename.equals(currentFilename)) {
                                                        // switchCurrent picks up the map registered under
                                                        // filename and merges the pre-load entries into it.
                                                        // If no map is registered, switchCurrent calls
                                                        // startLoading, but pendingLoadName still equals
                                                        // filename at this point, so that call returns
                                                        // without starting a second load.
                                                        switchCurrent(filename, true);
                                                        if (filename.equals(queuedLoadName)) {
                                                                queuedLoadName = "";
                                                        }
                                                        lastChangeTime = System.currentTimeMillis();
                                                        AudioCacheService.this.notifyLoaded(filename);
                                                        // Cleared only after switchCurrent, for the reason
                                                        // described above.
                                                        pendingLoadName = "";
                                                }
                                        }
                                }
                        } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);

                                // A cancellation matters only for the load still recorded as
                                // pending. Clearing the name lets startLoading try that file
                                // again.
                                if (filename != null && filename.equals(pendingLoadName)) {
                                        AudioCacheService.this.notifyCancelled(filename);
                                        pendingLoadName = "";
                                }
                        } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false/* false = full load */);
                                // In merge mode a missing file is only flagged, so loadAndMerge
                                // skips it from then on. Clients are not told.
                                if (mergeAndDelete) {
                                        markNotFound(AudioCacheService.this, filename);
                                } else {
                                        // In full mode a missing file is reported as an error, but
                                        // only for the pending load.
                                        if (filename != null && filename.equals(pendingLoadName)) {
                                                AudioCacheService.this.notifyError();
                                                pendingLoadName = "";
                                        }
                                }
                        } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false/* false = full load */);
                                // Errors in merge mode are not reported. In full mode they are
                                // reported and the pending load name is released.
                                if (!mergeAndDelete) {
                                        if (filename != null && filename.equals(pendingLoadName)) {
                                                AudioCacheService.this.notifyError();
                                                pendingLoadName = "";
                                        }
                                }
                        }
                }
        }

        /**
         * Handles AudioCacheUpdater results. The key and path arrive in EXTRA_AC_KEY and
         * EXTRA_AC_PATH, unlike the downloader's URI and path extras.
         */
        public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        if (UPDATER_BROADCAST_SAVED.equals(action)) {
                                String url = intent.getStringExtra(EXTRA_AC_KEY);
                                // An empty or missing key ignores the whole broadcast.
                                if (url != null && url.length() > 0) {
                                        String cachePath = intent.getStringExtra(EXTRA_AC_PATH);
                                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                                        // Autoplay runs only if the updater's broadcast carries
                                        // the autoplay flag and a PendingIntent.
                                        if (autoplay) {
                                                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                                                if (autoplayIntent != null) {
                                                        try {
                                                                autoplayIntent.send();
                                                        } catch (PendingIntent.CanceledException ex) {
                                                        }
                                                }
                                        }
                                        // Both branches send notifyDownloaded. Only a URL this
                                        // service still tracks as pending also releases its share
                                        // of the counter and of the foreground state.
                                        if (!isPending(url)) {
                                                AudioCacheService.this.notifyDownloaded(url, cachePath);
                                        } else {
                                                if (pendingDownloads != null) {
                                                        pendingDownloads.remove(url);
                                                        if (pendingDownloads.isEmpty()) {
                                                                pendingDownloads = null;
                                                        }
                                                }
                                                AudioCacheService.this.notifyDownloaded(url, cachePath);
                                                activeDownloadCount--;
                                                if (activeDownloadCount <= 0) {
                                                        activeDownloadCount = 0;
                                                        saveIfChanged();
                                                        stopForeground(true /* remove notification  */);
                                                }
                                        }
                                }
                        } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                                String url = intent.getStringExtra(EXTRA_AC_KEY);
                                if (url != null && url.length() > 0) {
                                        // A cancelled update only releases the pending entry and
                                        // the counter, and sends nothing to clients.
                                        if (isPending(url)) {
                                                if (pendingDownloads != null) {
                                                        pendingDownloads.remove(url);
                                                        if (pendingDownloads.isEmpty()) {
                                                                pendingDownloads = null;
                                                        }
                                                }
                                                activeDownloadCount--;
                                                if (activeDownloadCount <= 0) {
                                                        activeDownloadCount = 0;
                                                        saveIfChanged();
                                                        stopForeground(true /* remove notification  */);
                                                }
                                        }
                                }
                        } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                                String url = intent.getStringExtra(EXTRA_AC_KEY);
                                if (url != null && url.length() > 0) {
                                        // An update error is handled in the same way as a
                                        // cancellation, with no broadcast to clients.
                                        if (isPending(url)) {
                                                if (pendingDownloads != null) {
                                                        pendingDownloads.remove(url);
                                                        if (pendingDownloads.isEmpty()) {
                                                                pendingDownloads = null;
                                                        }
                                                }
                                                activeDownloadCount--;
                                                if (activeDownloadCount <= 0) {
                                                        activeDownloadCount = 0;
                                                        saveIfChanged();
                                                        stopForeground(true /* remove notification  */);
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * The work of the constructor is done by the instance initializer blocks at the end of the
         * class. They create both listeners and an initial cacheMap.
         */
        public AudioCacheService() {

        }

        /**
         * The order matters. localBroadcastManager must exist before any receiver is registered or
         * broadcast is sent. The base directory is set before any map builds paths.
         */
        @Override
        public void onCreate() {
                super.onCreate();
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
                AudioCacheMap.setBaseDirectory(getFilesDir());
                // ConnectivityChecker is initialised here because startDownload and
                // deleteFromCache read its connection state.
                ConnectivityChecker.init(this);
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only on API 26 and above, and startForeground there
                // needs the channel to exist before the first notification is posted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                getString(R.string.audio_manager_notification_channel),
                                NotificationManager.IMPORTANCE_LOW);
                        // The channel is hidden on the lock screen, low importance (no sound),
                        // with no badge, lights or vibration, so the download progress stays
                        // quiet.
                        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                        channel.setShowBadge(false);
                        channel.enableLights(false);
                        channel.enableVibration(false);
                        notificationManager.createNotificationChannel(channel);
                }
                // The instance initializer has already created a map. A new one replaces it only
                // when the field is null or is the EMPTY sentinel.
                if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
                        cacheMap = new AudioCacheMap(cacheDeleteListener);
                }
                // The statusListener is attached here because the instance initializer creates the
                // map before the statusListener block assigns that field.
                cacheMap.statusListener = statusListener;
                // Each receiver is registered at most once, because of the null check. onDestroy
                // unregisters the receivers and sets the fields back to null.
                if (downloaderReceiver == null) {
                        IntentFilter receiverFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
                        receiverFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
                        receiverFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
                        receiverFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
                        receiverFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
                        // Senders add CATEGORY_DEFAULT, and an intent matches a filter only if the
                        // filter holds all of the intent's categories.
                        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaderReceiver = new FileDownloaderReceiver();
                        localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
                }
                if (saverReceiver == null) {
                        IntentFilter receiverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
                        receiverFilter.addAction(SAVER_BROADCAST_CANCELLED);
                        receiverFilter.addAction(SAVER_BROADCAST_ERROR);
                        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        saverReceiver = new AudioCacheSaverReceiver();
                        localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
                        // The pending names start as null fields. They become "" here so the
                        // equality checks in the receivers work as expected.
                        pendingSaveName = "";
                }
                if (loaderReceiver == null) {
                        IntentFilter receiverFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
                        receiverFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
                        receiverFilter.addAction(LOADER_BROADCAST_CANCELLED);
                        receiverFilter.addAction(LOADER_BROADCAST_ERROR);
                        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        loaderReceiver = new AudioCacheLoaderReceiver();
                        localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                        pendingLoadName = "";
                }
                if (updaterReceiver == null) {
                        IntentFilter receiverFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
                        receiverFilter.addAction(UPDATER_BROADCAST_CANCELLED);
                        receiverFilter.addAction(UPDATER_BROADCAST_ERROR);
                        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        updaterReceiver = new AudioCacheUpdaterReceiver();
                        localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
                }
        }

        /**
         * Each action is taken from the starting intent. ACTION_START only brings the service up,
         * so onCreate registers the receivers.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                String action = intent.getAction();
                if (action.equals(ACTION_START)) {
                        // Nothing to do here.
                } else if (action.equals(ACTION_SAVE_CACHE)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Fall back to the current filename when none is given.
                        if ((filename == null || filename.length()==0) && currentFilename != null && currentFilename.length()>0) {
                                filename = currentFilename;
                        }
                        // With EXTRA_ONLY_IF_CHANGED set, the save happens only when a change is
                        // newer than the last successful save. Without it, the save always
                        // happens, subject to startSaving's checks.
                        final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                        if (!onlyIfChanged || hasUnsavedChanges()) {
                                saveFile(filename);
                        }
                } else if (action.equals(ACTION_LOAD_CACHE)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Fall back to the current filename when none is given.
                        if ((filename == null || filename.length()==0) && currentFilename != null && currentFilename.length()>0) {
                                filename = currentFilename;
                        }
                        // startLoading skips a null or empty name, and a name whose load is
                        // already pending.
                        startLoading(filename);
                } else if (action.equals(ACTION_SET_ITEM)) {
                        // Not handled.
                } else if (action.equals(ACTION_DOWNLOAD)) {
                        // Download a file and track the download in the current cache map.
                        startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                                intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals(ACTION_DELETE)) {
                        // Delete a single file from the audio cache
                        deleteFromCache(intent.getStringExtra(EXTRA_FROM_URI));
                }

                // After the system kills the service, it is not recreated unless a new start
                // request arrives.
                return START_NOT_STICKY;
        }

        /**
         * notifyDownloading and the methods below send this service's own events to clients as
         * in-process broadcasts.
         */
        final void notifyDownloading(String from, String to) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, to);
                localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Carries the source URL and the destination path, the same pair as the DOWNLOADING event.
         */
        final void notifyDownloaded(String from, String to) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, to);
                localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Sent after both a merge load and a full load, with the name of the file that was loaded.
         */
        final void notifyLoaded(String filename) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
        }

        final void notifySaved(String filename) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Shared by the saver and loader receivers, so the action alone does not say whether a
         * save or a load was cancelled.
         */
        final void notifyCancelled(String filename) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_CANCELLED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
        }

        final void notifyDeleted(String from, String to) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DELETED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, to);
                localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Uses the same action as notifyErrorMessage, but without a message and with an empty file
         * extra.
         */
        final void notifyError() {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILE, "");
                localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Sent when a file deletion fails. The file extra carries the cache key and the message
         * carries the text.
         */
        final void notifyErrorMessage(String file, String message) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_ERROR_MESSAGE, message);
                intent.putExtra(EXTRA_FILE, file);
                localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Returning true asks the system to call onRebind when clients bind again after all have
         * unbound.
         */
        @Override
        public boolean onUnbind(Intent intent) {
                return true;
        }

        @Override
        public IBinder onBind(Intent intent) {
                // Each bind returns a new binder wrapping this service, so clients can call its
                // public methods directly.
                return new ServiceBinder<AudioCacheService>(this);
        }

        @Override
        public void onTaskRemoved(Intent intent) {
                super.onTaskRemoved(intent);
        }

        @Override
        public void onLowMemory() {
                super.onLowMemory();
        }

        /**
         * Receivers are unregistered first, so no results arrive while the state is being torn
         * down.
         */
        @Override
        public void onDestroy() {
                if (downloaderReceiver != null) {
                        localBroadcastManager.unregisterReceiver(downloaderReceiver);
                        downloaderReceiver = null;
                }
                if (saverReceiver != null) {
                        localBroadcastManager.unregisterReceiver(saverReceiver);
                        saverReceiver = null;
                        pendingSaveName = "";
                }
                if (loaderReceiver != null) {
                        localBroadcastManager.unregisterReceiver(loaderReceiver);
                        loaderReceiver = null;
                        pendingLoadName = "";
                }
                if (updaterReceiver != null) {
                        localBroadcastManager.unregisterReceiver(updaterReceiver);
                        updaterReceiver = null;
                }
                // The save must start before cacheMap is nulled. startSaving registers the map in
                // the static registry under currentFilename, so the map stays reachable after this
                // service drops it.
                saveIfChanged();
                if (cacheMap != null) {
                        // The map can outlive the service in the static registry, so its listeners
                        // are cleared to stop callbacks into the destroyed service.
                        cacheMap.statusListener = null;
                        cacheMap.cacheDeleteListener = null;
                }
                cacheMap = null;
                super.onDestroy();
        }

        /**
         * The static registry is shared by all service instances for the life of the process. A
         * null or empty filename is ignored, and a null map removes the entry.
         */
        public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
                if (filename == null || filename.length() == 0) {
                        return;
                }
                if (cacheMaps == null) {
                        // Created lazily. ConcurrentHashMap rejects null keys and null values,
                        // which is why a null map becomes a remove instead of a put.
                        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
                }
                if (cacheMap == null) {
                        cacheMaps.remove(filename);
                } else {
                        cacheMaps.put(filename, cacheMap);
                }
        }

        /**
         * Returns null for a null or empty name, before any map was registered, or when the name
         * is not registered.
         */
        public static AudioCacheMap getCacheMap(String filename){
                if (filename != null && filename.length()>0 && cacheMaps != null) {
                        return cacheMaps.get(filename);
                }
                return null;
        }

        /**
         * Asks the loader to read another cache file in merge mode. The result is handled by the
         * merge branch of AudioCacheLoaderReceiver, which merges the file into the current map and
         * then deletes it.
         */
        public final void loadAndMerge(String filename) {
                if (filename.length() > 0) {
                        // Reads the not-found flag written by markNotFound. For "old.cache" the
                        // key is NOT_FOUND_PREFIX + "old.cache", and a missing key reads as false.
                        final boolean notFound = filename.length()>0
                                ? (getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE) != null
                                        ? getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE)
                                          .getBoolean(NOT_FOUND_PREFIX + filename, false)
                                        : false)
                                : false;
                        // Files already flagged as not found, and the current file itself, are
                        // never sent to the loader.
                        if (!notFound && !filename.equals(currentFilename)) {
                                Intent intent = new Intent(this, AudioCacheLoader.class);
                                intent.putExtra(EXTRA_FILENAME, filename);
                                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                                // This uses startService, not startForegroundService as
                                // startSaving does.
                                startService(intent);
                        }
                }
        }

        /**
         * Makes the map registered under filename the current one. If none is registered, a fresh
         * empty map is created, registered and filled later by an asynchronous load, which arrives
         * in the full-load branch of the loader receiver.
         */
        private void switchCurrent(String filename, boolean mergeIfAvailable) {
                AudioCacheMap map = getCacheMap(filename);
                if (map == null) {
                        cacheMap = new AudioCacheMap(cacheDeleteListener);
                        cacheMap.statusListener = statusListener;
                        registerCacheMap(filename, cacheMap);
                        startLoading(filename);
                } else {
                        // A map reused from the registry may carry listeners from an earlier
                        // service instance or none at all, so they are set again.
                        map.cacheDeleteListener = cacheDeleteListener;
                        map.statusListener = statusListener;
                        // Merging copies the outgoing map into the incoming one before the switch,
                        // so entries recorded before the switch are kept.
                        if (mergeIfAvailable && cacheMap != null && map != cacheMap) {
                                map.mergeFrom(cacheMap);
                        }
                        cacheMap = map;
                }
                // currentFilename is set last, and from then on startDownload stamps the new name
                // onto downloads.
                currentFilename = filename;
        }

        // Sets the current filename and switches to its cache map, saving the previous one first.
        public final void setCurrentFilename(String filename) {
                // An empty name is ignored. Example: with current "" and some unsaved entries,
                // switching to "a" merges those entries into the map for "a". With current "a",
                // switching to "b" saves the map for "a" first and then switches without merging.
                if (filename.length() > 0) {
                        if (cacheMap != null) {
                                // Switching to the current file does nothing.
                                if (filename.equals(currentFilename)) {
                                        // No change
                                        return;
                                } else if (currentFilename == null || currentFilename.length() <= 0) {
                                        // Direct switch, merging the current map into the new one.
                                        switchCurrent(filename, true);
                                        // With no previous file, there is nothing to save, so the
                                        // current entries are merged into the new map instead.
                                        return;
                                } else {
                                        // Save the previous cache before switching.
                                        registerCacheMap(currentFilename, cacheMap);
                                        // saveFile reads cacheMap at call time, so it saves the
                                        // outgoing map under the outgoing name before
                                        // switchCurrent replaces it.
                                        saveFile(currentFilename);
                                }
                        }
                        // Also reached when cacheMap is null, in which case no save or merge
                        // happens.
                        switchCurrent(filename, false);
                }
        }

        /**
         * Both times are in epoch milliseconds and start at 0, so nothing counts as unsaved until
         * a status change, a merge or a load moves lastChangeTime forward.
         */
        private boolean hasUnsavedChanges() {
                return lastChangeTime > lastSaveTime;
        }


        /**
         * Saves under currentFilename. startSaving drops the request when the name is empty.
         */
        private void saveIfChanged() {
                if (hasUnsavedChanges()) {
                        startSaving(currentFilename, cacheMap);
                }
        }

        /**
         * Saves unconditionally, without checking for changes, but still goes through
         * startSaving's duplicate check.
         */
        private void saveFile(String filename) {
                startSaving(filename, cacheMap);
        }

        /**
         * At most one save is outstanding per name. A second request for the name in
         * pendingSaveName returns early until the saver's broadcast clears it.
         */
        private void startSaving(String filename, AudioCacheMap map) {
                if (filename != null && filename.length() > 0 && map != null) {
                        if (filename.equals(pendingSaveName)) {
                                return;
                        }
                        Intent intent = new Intent(this, AudioCacheSaver.class);
                        // The intent carries only the filename, so the map is placed in the static
                        // registry under that name before the saver starts.
                        registerCacheMap(filename, map);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        pendingSaveName = filename;
                        ContextCompat.startForegroundService(this, intent);
                }
        }

        /**
         * Follows the same pattern as startSaving, keyed on pendingLoadName, which the loader
         * receiver clears when a result arrives.
         */
        final void startLoading(String filename) {
                if (filename != null && filename.length() > 0) {
                        if (filename.equals(pendingLoadName)) {
                                return;
                        }
                        Intent intent = new Intent(this, AudioCacheLoader.class);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        pendingLoadName = filename;
                        startService(intent);
                        // A load that starts directly satisfies any queued request for the same
                        // name.
                        if (filename.equals(queuedLoadName)) {
                                queuedLoadName = "";
                        }
                }
        }


        /**
         * The set is created lazily and holds each URL once, so a repeated add changes nothing.
         */
        private void addPendingDownload(String url) {
                if (pendingDownloads == null) {
                        pendingDownloads = new ArraySet<>();
                }
                pendingDownloads.add(url);
        }

        /**
         * Null-safe for both the set and the URL.
         */
        final boolean isPending(String url) {
                return pendingDownloads != null && url != null && pendingDownloads.contains(url);
        }

        /**
         * A shortcut with no overwrite, no autoplay and no PendingIntent. It returns the same
         * result as startDownload.
         */
        public final boolean download(String from) {
                return this.startDownload(from, false, false, null);
        }

        /**
         * One builder is cached so startForeground and the progress updates share the same
         * notification. setOnlyAlertOnce stops each update from alerting again, and setOngoing
         * stops the user from dismissing it.
         */
        private NotificationCompat.Builder getNotificationBuilder() {
                if (notificationBuilder == null) {
                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
                }
                return notificationBuilder;
        }

        /**
         * Returns true when the URL is already pending, already cached on disk, or a download was
         * started. Returns false when there is no map, the URL is null or empty, or the device is
         * offline.
         */
        public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
                if (isPending(from)) {
                        return true;
                }

                if (cacheMap != null && from != null && from.length() > 0) {
                        // The cached flag alone is not enough: the file must also exist on disk.
                        // If the flag is set but the file is missing, the method goes on to
                        // download it again.
                        if (!overwrite && cacheMap.hasCachedFile(from)) {
                                String path = cacheMap.getPath(from);
                                if (new File(path).exists()) {
                                        // File exists and overwrite not requested
                                        cacheMap.setState(from, CacheState.READY);
                                        Intent intent = new Intent();
                                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(EXTRA_FROM_URI, from);
                                        intent.putExtra(EXTRA_TO_PATH, path);
                                        localBroadcastManager.sendBroadcast(intent);
                                        return true;
                                }
                        }

                        if (ConnectivityChecker.isConnected()) {
                                NotificationCompat.Builder builder = getNotificationBuilder();
                                Notification notification = builder.setContentText("").build();
                                // Each started download adds exactly one to the counter. The
                                // receivers subtract one when a pending URL finishes, is cancelled
                                // or fails.
                                activeDownloadCount++;
                                // Enters the foreground with the shared notification, its text
                                // cleared of any earlier file name.
                                startForeground(R.id.audio_download_notification, notification);
                                cacheMap.setState(from, CacheState.QUEUED);
                                // Makes sure the cache directory exists before the downloader
                                // writes into it. The mkdirs result is not checked.
                                new File(cacheMap.getCacheDirectory()).mkdirs();
                                // A new path is created and stored for the key, and then read
                                // back, so the downloader gets the path the map holds.
                                String cachePath = cacheMap.createPath(from);
                                cacheMap.setPath(from, cachePath);
                                Intent intent = new Intent(this, FileDownloader.class);
                                String to = cacheMap.getPath(from);
                                intent.putExtra(EXTRA_FROM_URI, from);
                                intent.putExtra(EXTRA_TO_PATH, to);
                                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                                // Stamps the current cache filename. The downloader receiver
                                // compares it later to decide whether the download is still in the
                                // foreground.
                                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                                if (autoPlayIntent != null) {
                                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                }
                                // The downloader is always told not to overwrite. The overwrite
                                // parameter here only decides whether the already-cached check
                                // above is skipped.
                                intent.putExtra(EXTRA_OVERWRITE, false);
                                // Lists text/html as an unacceptable MIME type for the downloader.
                                ArrayList<String> unacceptable = new ArrayList<String>();
                                unacceptable.add("text/html");
                                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                                startService(intent);
                                // Marked as pending after the service start, so a repeat call for
                                // the same URL returns early at the top of this method.
                                addPendingDownload(from);
                                return true;
                        }
                }
                return false;
        }

        /**
         * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's later CANCELLED
         * broadcast updates the map, the counter and the foreground state.
         */
        public final void cancelDownload(String key) {
                if (cacheMap != null) {
                        if (key != null && key.length()>0) {
                                CacheState state = cacheMap.getState(key);
                                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                                        Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                                        intent.putExtra(EXTRA_FROM_URI, key);
                                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                                        // Sends the current filename so the cancellation broadcast
                                        // can be matched as foreground.
                                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                                        startService(intent);
                                }
                        }
                }
        }

        /**
         * Returns false when there is no map, the key is null or empty, the device is offline or
         * the key has no cached file. Otherwise it returns true before any deletion has finished.
         */
        public final boolean deleteFromCache(String key) {
                if (cacheMap == null || key == null || key.length()==0 || !ConnectivityChecker.isConnected() || !cacheMap.hasCachedFile(key)) {
                        return false;
                }
                String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                        boolean fileExists = new File(path).exists();
                        // A file that is already gone only has its flags reset, and no DELETED
                        // broadcast is sent.
                        if (!fileExists) {
                                cacheMap.setCached(key, false);
                                cacheMap.setState(key, CacheState.READY);
                        } else {
                                // The listener captures key and path and applies the map update
                                // and the broadcast once the background delete reports back.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteTaskListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                                if (success) {
                                                        cacheMap.setCached(key, false);
                                                        cacheMap.setState(key, CacheState.READY);
                                                        AudioCacheService.this.notifyDeleted(key, path);
                                                } else {
                                                        AudioCacheService.this.notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                                }
                                        }
                                });
                                task.execute(path);
                        }
                }
                return true;
        }

        /**
         * Writes the not-found flag that loadAndMerge reads. apply() writes to disk in the
         * background but updates the in-memory preferences at once.
         */
        private static void markNotFound(Context context, String filename) {
                if (filename == null || filename.length()==0) {
                        return;
                }
                SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
                if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                                editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                                editor.apply();
                        }
                }
        }

        /**
         * Falls back to CacheItem.empty() while there is no map, for example after onDestroy.
         */
        public final CacheItem getItem(String key) {
                if (cacheMap != null) {
                        return cacheMap.getItem(key);
                } else {
                        return CacheItem.empty();
                }
        }

        /**
         * containsItem, hasCachedFile and getCachePath below all fall back to false or "" when
         * there is no map.
         */
        public final boolean containsItem(String key) {
                return cacheMap != null
                        ? cacheMap.hasItem(key)
                        : false;
        }

        public final boolean hasCachedFile(String key) {
                return cacheMap != null
                        ? cacheMap.hasCachedFile(key)
                        : false;
        }

        /**
         * The setters below do nothing when there is no map.
         */
        public final void setCachedFlag(String key, boolean isCached) {
                if (cacheMap != null) {
                        cacheMap.setCached(key, isCached);
                }
        }

        public final void setProgress(String key, int progress) {
                if (cacheMap != null) {
                        cacheMap.setProgress(key, progress);
                }
        }

        public final void setStatus(String key, CacheState state) {
                if (cacheMap != null) {
                        cacheMap.setState(key, state);
                }
        }

        public final String getCachePath(String key) {
                return cacheMap != null
                        ? cacheMap.getPath(key)
                        : "";
        }

        /**
         * The path of a cached file's name (CacheItem.filename) in the cache directory. Returns ""
         * for an empty name.
         */
        public final String getCacheFilePath(String fileName) {
                return AudioCacheMap.pathOf(fileName);
        }

        /**
         * "" means no current cache file. setCurrentFilename never stores an empty name.
         */
        private String currentFilename = "";
        /**
         * null until onCreate sets it to "". It holds the name of the save in progress.
         */
        private String pendingSaveName;
        private String pendingLoadName;
        /**
         * Set to "" wherever it is read, after the load it names has started.
         */
        private String queuedLoadName = "";
        /**
         * lastChangeTime moves forward on status changes, merges and loads. lastSaveTime moves
         * forward only when the saver reports success.
         */
        private long lastChangeTime, lastSaveTime;
        LocalBroadcastManager localBroadcastManager;

        /**
         * null whenever no URL is pending.
         */
        private Set<String> pendingDownloads;
        private FileDownloaderReceiver downloaderReceiver;
        private AudioCacheSaverReceiver saverReceiver;
        private AudioCacheLoaderReceiver loaderReceiver;
        private AudioCacheUpdaterReceiver updaterReceiver;

        /**
         * Static, so maps outlive a service instance and survive until the process ends.
         */
        private static Map<String, AudioCacheMap> cacheMaps;
        /**
         * The map for currentFilename. It is null only after onDestroy.
         */
        private AudioCacheMap cacheMap;

        // Notifications
        private int activeDownloadCount;
        /**
         * Created on first use by getNotificationBuilder.
         */
        private NotificationCompat.Builder notificationBuilder;
        private NotificationManager notificationManager;
        /**
         * Shared by the channel created in onCreate and the notification builder.
         */
        private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

        // Intent actions, broadcasts and extras
        private static final String BROADCAST_LOADED = "com.fentera.newdidikempot2019.AudioCache.broadcast.LOADED";
        /**
         * The broadcasts, actions and extras below form the intent protocol between this service,
         * its clients and the helper services.
         */
        private static final String BROADCAST_SAVED = "com.fentera.newdidikempot2019.AudioCache.broadcast.SAVED";
        private static final String BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCache.broadcast.CANCELLED";
        private static final String BROADCAST_DOWNLOADING = "com.fentera.newdidikempot2019.AudioCache.broadcast.DOWNLOADING";
        private static final String BROADCAST_DOWNLOADED = "com.fentera.newdidikempot2019.AudioCache.broadcast.DOWNLOADED";
        private static final String BROADCAST_DELETED = "com.fentera.newdidikempot2019.AudioCache.broadcast.DELETED";
        private static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCache.broadcast.ERROR";
        private static final String BROADCAST_ALREADY_IN_CACHE = "com.fentera.newdidikempot2019.AudioCache.broadcast.ALREADY_IN_CACHE";
        /**
         * Sent by statusListener on every item status change.
         */
        private static final String BROADCAST_STATUS_CHANGE = "com.fentera.newdidikempot2019.AudioCache.broadcast.STATUS_CHANGE";
        private static final String ACTION_START = "com.fentera.newdidikempot2019.AudioCache.action.START";
        private static final String ACTION_LOAD_CACHE = "com.fentera.newdidikempot2019.AudioCache.action.LOAD_CACHE";
        private static final String ACTION_SAVE_CACHE = "com.fentera.newdidikempot2019.AudioCache.action.SAVE_CACHE";
        private static final String ACTION_DOWNLOAD = "com.fentera.newdidikempot2019.AudioCache.action.DOWNLOAD";
        private static final String ACTION_SET_ITEM = "com.fentera.newdidikempot2019.AudioCache.action.SET_ITEM";
        private static final String ACTION_DELETE = "com.fentera.newdidikempot2019.AudioCache.action.DELETE";
        /**
         * Sent to FileDownloader by cancelDownload.
         */
        private static final String DOWNLOADER_ACTION_CANCEL = "com.fentera.newdidikempot2019.FileDownloader.action.CANCEL";
        private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.fentera.newdidikempot2019.FileDownloader.broadcast.DOWNLOADED";
        private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.fentera.newdidikempot2019.FileDownloader.broadcast.DOWNLOADING";
        private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.fentera.newdidikempot2019.FileDownloader.broadcast.PROGRESS";
        private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.FileDownloader.broadcast.CANCELLED";
        private static final String DOWNLOADER_BROADCAST_ERROR = "com.fentera.newdidikempot2019.FileDownloader.broadcast.ERROR";
        private static final String SAVER_BROADCAST_SAVED = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.SAVED";
        private static final String SAVER_BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.CANCELLED";
        private static final String SAVER_BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCacheSaver.broadcast.ERROR";
        private static final String LOADER_BROADCAST_LOADED = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.LOADED";
        private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        private static final String LOADER_BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.CANCELLED";
        private static final String LOADER_BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCacheLoader.broadcast.ERROR";
        private static final String UPDATER_BROADCAST_SAVED = "com.fentera.newdidikempot2019.AudioCacheUpdater.broadcast.SAVED";
        private static final String UPDATER_BROADCAST_CANCELLED = "com.fentera.newdidikempot2019.AudioCacheUpdater.broadcast.CANCELLED";
        private static final String UPDATER_BROADCAST_ERROR = "com.fentera.newdidikempot2019.AudioCacheUpdater.broadcast.ERROR";
        /**
         * Used only for the updater intent built in FileDownloaderReceiver.
         */
        private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.fentera.newdidikempot2019.AudioCacheUpdater.action.SET_DOWNLOADED";
        private static final String EXTRA_FILENAME = "com.fentera.newdidikempot2019.extra.FILENAME";
        private static final String EXTRA_FILE = "com.fentera.newdidikempot2019.extra.FILE";
        /**
         * Carries the CacheState enum name, for example "DOWNLOADED".
         */
        private static final String EXTRA_STATUS = "com.fentera.newdidikempot2019.extra.STATUS";
        private static final String EXTRA_FROM_URI = "com.fentera.newdidikempot2019.extra.FROM_URI";
        private static final String EXTRA_TO_PATH = "com.fentera.newdidikempot2019.extra.TO_PATH";
        private static final String EXTRA_ERROR_MESSAGE = "com.fentera.newdidikempot2019.extra.ERROR_MESSAGE";
        private static final String EXTRA_OVERWRITE = "com.fentera.newdidikempot2019.extra.OVERWRITE";
        private static final String EXTRA_AUTOPLAY = "com.fentera.newdidikempot2019.extra.AUTOPLAY";
        private static final String EXTRA_AUTOPLAY_INTENT = "com.fentera.newdidikempot2019.extra.AUTOPLAY_INTENT";
        private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fentera.newdidikempot2019.extra.AUDIO_CACHE_FILENAME";
        private static final String EXTRA_AC_KEY = "com.fentera.newdidikempot2019.extra.KEY";
        private static final String EXTRA_AC_PATH = "com.fentera.newdidikempot2019.extra.PATH";
        private static final String EXTRA_TIMESTAMP = "com.fentera.newdidikempot2019.extra.TIMESTAMP";
        private static final String EXTRA_ACCEPT_HEADER = "com.fentera.newdidikempot2019.extra.ACCEPT_HEADER";
        private static final String EXTRA_PROGRESS_BYTES = "com.fentera.newdidikempot2019.extra.PROGRESS_BYTES";
        private static final String EXTRA_TOTAL_BYTES = "com.fentera.newdidikempot2019.extra.TOTAL_BYTES";
        private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fentera.newdidikempot2019.extra.UNACCEPTABLE_MIME_TYPES";
        private static final String EXTRA_MERGE_AND_DELETE = "com.fentera.newdidikempot2019.extra.MERGE_AND_DELETE";
        private static final String EXTRA_ONLY_IF_CHANGED = "com.fentera.newdidikempot2019.extra.ONLY_IF_CHANGED";

        // Shared pref
        private static final String SHARED_PREFERENCES_TAG = "AudioCacheService";
        /**
         * Combined with a cache filename to form the preference key for files the loader reported
         * missing.
         */
        private static final String NOT_FOUND_PREFIX = "notfound_";

        /**
         * Shared by the current map and by every map that switchCurrent or a merge makes current.
         */
        private AudioCacheMap.CacheDeleteListener cacheDeleteListener;
        private StatusListener statusListener;
        /**
         * When non-null, it gets every status change after the broadcast has been sent.
         */
        private StatusListener externalStatusListener;

        {
                // Reports deletions started by the map itself, with the same broadcasts
                // deleteFromCache uses.
                cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
                        @Override
                        public void onDelete(String key, String path, boolean success) {
                                if (success) {
                                        AudioCacheService.this.notifyDeleted(key, path);
                                } else {
                                        AudioCacheService.this.notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                        }
                };
                // Instance initializers run in textual order. cacheDeleteListener is set first in
                // this block, so the map created here is built with it, while statusListener is
                // attached later in onCreate.
                cacheMap = new AudioCacheMap(cacheDeleteListener);
        }

        {
                // Every status change marks the map as unsaved, sends STATUS_CHANGE with the key
                // and the state name, and then forwards to externalStatusListener.
                statusListener = new StatusListener() {
                        @Override
                        public void onStatusChanged(String key, CacheState status) {
                                // This is how ordinary item updates cause saveIfChanged to write
                                // the map when the last download ends.
                                lastChangeTime = System.currentTimeMillis();
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_STATUS_CHANGE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_STATUS, status.name());
                                intent.putExtra(EXTRA_FILE, key);
                                localBroadcastManager.sendBroadcast(intent);
                                if (externalStatusListener != null) {
                                        externalStatusListener.onStatusChanged(key, status);
                                }
                        }
                };
        }

}
