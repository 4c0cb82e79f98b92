/*
 * Exercises the audio cache service end to end: each test opens a screen with Robolectric, picks
 * context-menu entries on its rows, then polls until the cache item for a URL reaches the expected
 * state. The local StandInStreamServer on port 8765 serves the files, a receiver records the
 * cache's broadcasts, and ServiceHost delivers the intents the screens and the cache start. Tests
 * rely on setUp's order: server up, cache registry cleared, AsyncTasks inline, Wi-Fi connected,
 * receiver registered.
 */
package com.fentera.newdidikempot2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fentera.newdidikempot2019.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The audio cache, driven from the screens' context menus against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String SERVER = "http://localhost:8765/";
    private static final String REMOTE1 = SERVER + "audio/remote1.wav"; // Audio510124 row 2
    private static final String REMOTE2 = SERVER + "audio/remote2.wav"; // Audio510125 row 3
    private static final String REMOTE3 = SERVER + "audio/remote3.wav"; // Audio510128 row 2
    /**
     * Common prefix of the cache's broadcast actions; the filter and lastBroadcast append
     * DOWNLOADED, DELETED or ERROR.
     */
    private static final String BROADCAST = "com.fentera.newdidikempot2019.AudioCache.broadcast.";
    /**
     * Index file name passed to registerCacheMap and looked for among the app's private files to
     * see whether the index has been saved.
     */
    private static final String INDEX = "audio_cache.dat";

    private ServiceHost host = new ServiceHost();
    private final StandInStreamServer server = new StandInStreamServer(8765);
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The registry is static: the map of an earlier test's service would be taken up again.
        AudioCacheService.registerCacheMap(INDEX, null);
        // AsyncTasks run inline on the thread that executes them, so tag lookups a screen starts
        // finish before control returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Download requests see a connected network unless a test switches it with setNetwork.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "DELETED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** -1 is no network at all. */
    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; otherwise a connected, available network of
        // that type with subtype 0 is installed.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ActivityController<? extends Activity> start(Class<? extends Activity> screen) throws Exception {
        // setup takes the screen through create, start and resume, so the services it starts are
        // pending before runStartedServices delivers them.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.runStartedServices();
        return controller;
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    /** Long-presses the row as Android does and picks the entry of that group, if offered. */
    private boolean pick(Activity activity, int row, int group) {
        ContextMenuBuilder menu = ServiceHost.longPress(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are told apart by group id only; the first item in the group is chosen, and
            // a missing group gives false with nothing selected.
            if (item.getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(item));
                return true;
            }
        }
        return false;
    }

    /** Delivers started intents until done holds, waiting (bounded) for FileDownloader's worker. */
    private void await(BooleanSupplier done) throws Exception {
        host.runStartedServices();
        // At most 400 rounds of 25 ms, about 10 seconds, delivering intents between sleeps so work
        // posted by the download worker reaches the service.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            host.runStartedServices();
        }
        // Checked once more so a condition that never held fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private void download(Activity activity, int row, String url) throws Exception {
        assertTrue(pick(activity, row, 12));
        // Group 12 is the entry this helper treats as download; it then waits until the item for
        // url is flagged cached.
        await(() -> cache().getItem(url).cached);
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                // Keeps overwriting, so the newest matching intent wins; null when none arrived,
                // which makes a caller's getStringExtra throw.
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadFromMenuStoresTheFileInTheCache() throws Exception {
        Activity activity = start(Audio510124.class).get();
        assertFalse(pick(activity, 3, 12)); // a live stream is not offered for download
        download(activity, 2, REMOTE1);
        File file = new File(cache().getCachePath(REMOTE1));
        // The cached file is named after the URL's last path segment inside the audio_cache folder
        // of the app's files directory.
        assertEquals(new File(host.app.getFilesDir(), "audio_cache/remote1.wav"), file);
        assertTrue(file.length() > 44);
        assertEquals(CacheState.DOWNLOADED, cache().getItem(REMOTE1).state);
        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertEquals(REMOTE1, downloaded.getStringExtra("com.fentera.newdidikempot2019.extra.FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra("com.fentera.newdidikempot2019.extra.TO_PATH"));
        assertFalse(pick(activity, 2, 12)); // cached now: no second download
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        // Only the downloaded file can be played, not the URL.
        String path = new File(host.app.getFilesDir(), "audio_cache/remote2.wav").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity activity = start(Audio510125.class).get();
        // Group 11 queues the download, and the player stays idle until the file is in, which the
        // next lines check.
        assertTrue(pick(activity, 3, 11));
        AudioService player = host.get(AudioService.class);
        assertFalse(player.isPlaying());
        await(() -> player.isPlaying());
        assertEquals(REMOTE2, player.getCurrentItem().uri);
        // The player's current item still reports the remote URL, although the audio comes from
        // the cached copy.
        assertTrue(cache().getItem(REMOTE2).cached);
    }

    @Test
    public void playFromCachePlaysTheCachedFileWithTheServerGone() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer shadow created, so the last one is the player that took the
        // cached path.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity activity = start(Audio510124.class).get();
        download(activity, 2, REMOTE1);
        server.stop();
        String path = cache().getCachePath(REMOTE1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Group 15 plays row 2 from its cached file; success means the last player's data source
        // is that path.
        assertTrue(pick(activity, 2, 15));
        AudioService player = host.get(AudioService.class);
        await(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void cancellingAQueuedDownloadStoresNothing() throws Exception {
        Activity activity = start(Audio510128.class).get();
        // The live stream keeps the downloader's one worker busy, so the next download waits.
        String stream = SERVER + "stream";
        cache().download(stream);
        // Waiting for DOWNLOADING ensures the stream holds the worker before REMOTE3 is requested,
        // so REMOTE3 is QUEUED rather than started.
        await(() -> cache().getItem(stream).state == CacheState.DOWNLOADING);
        assertTrue(pick(activity, 2, 12));
        host.runStartedServices();
        assertEquals(CacheState.QUEUED, cache().getItem(REMOTE3).state);
        // Group 13 cancels the download of row 2 while it is still waiting in the queue.
        assertTrue(pick(activity, 2, 13));
        host.runStartedServices();
        // Freeing the worker lets the queue reach REMOTE3, which must then end CANCELLED without
        // anything being stored.
        cache().cancelDownload(stream);
        await(() -> cache().getItem(REMOTE3).state == CacheState.CANCELLED);
        assertFalse(cache().getItem(REMOTE3).cached);
        assertFalse(new File(host.app.getFilesDir(), "audio_cache/remote3.wav").exists());
        // With the queued download cancelled, the cancel entry is no longer offered.
        assertFalse(pick(activity, 2, 13));
        assertTrue(pick(activity, 2, 12)); // and it can be asked for again
    }

    @Test
    public void deleteFromCacheRemovesTheFile() throws Exception {
        Activity activity = start(Audio510124.class).get();
        download(activity, 2, REMOTE1);
        File file = new File(cache().getCachePath(REMOTE1));
        // Group 19 deletes the cached copy; the next delivery of started intents carries it out.
        assertTrue(pick(activity, 2, 19));
        host.runStartedServices();
        assertFalse(file.exists());
        assertFalse(cache().getItem(REMOTE1).cached);
        assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra("com.fentera.newdidikempot2019.extra.TO_PATH"));
        assertFalse(pick(activity, 2, 19));
        assertTrue(pick(activity, 2, 12));
    }

    @Test
    public void theSavedIndexIsLoadedByANewService() throws Exception {
        ActivityController<? extends Activity> screen = start(Audio510128.class);
        download(screen.get(), 2, REMOTE3);
        // The index is written some time after the download, so the test waits for the file rather
        // than assuming it.
        await(() -> host.app.getFileStreamPath(INDEX).exists());
        screen.pause().stop().destroy();
        cache().onDestroy(); // as the system does once its last client is gone
        host.runStartedServices();
        // Clearing the static registry again makes the fresh service read the saved index file
        // instead of reusing the old service's map.
        AudioCacheService.registerCacheMap(INDEX, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Naming the index is what makes the fresh service load it; the result is polled since it
        // need not be there at once.
        fresh.setCurrentFilename(INDEX);
        await(() -> fresh.getItem(REMOTE3).cached);
        assertEquals(new File(host.app.getFilesDir(), "audio_cache/remote3.wav").getPath(), fresh.getCachePath(REMOTE3));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        start(Audio510125.class);
        String page = SERVER + "error.html";
        // download accepts the request up front; the refusal only appears later as the ERROR
        // state.
        assertTrue(cache().download(page));
        await(() -> cache().getItem(page).state == CacheState.ERROR);
        assertFalse(cache().getItem(page).cached);
        assertFalse(new File(host.app.getFilesDir(), "audio_cache/error.html").exists());
        Intent error = lastBroadcast("ERROR");
        assertEquals(page, error.getStringExtra("com.fentera.newdidikempot2019.extra.FILE"));
        assertTrue(error.getStringExtra("com.fentera.newdidikempot2019.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cacheSyncClearsTheFlagOfAFileThatIsGone() throws Exception {
        ActivityController<? extends Activity> screen = start(Audio510125.class);
        download(screen.get(), 3, REMOTE2);
        // The file is removed behind the service's back, leaving the index still saying cached.
        assertTrue(new File(cache().getCachePath(REMOTE2)).delete());
        // Cycling the screen through stop and start makes it resync with the cache, which notices
        // the file is gone.
        screen.pause().stop().start().resume();
        host.runStartedServices();
        assertFalse(cache().getItem(REMOTE2).cached);
        assertTrue(pick(screen.get(), 3, 12));
    }

    @Test
    public void aDownloadAskedForOfflineDoesNotHoldTheNotification() throws Exception {
        Activity activity = start(Audio510124.class).get();
        setNetwork(-1);
        assertTrue(pick(activity, 2, 12));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        download(activity, 2, REMOTE1);
        host.runStartedServices();
        // stopForeground has been called on the cache, so the offline request did not keep its
        // notification, and the index was saved.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertTrue(host.app.getFileStreamPath(INDEX).exists());
    }
}
