/*
 * Checks the Track info dialog of the playlist screens. Each test registers tags with
 * Robolectric's metadata retriever shadow or starts the local stream server, opens a screen, picks
 * Track info on a row and waits: the lookup reports back through the main looper, so the tests run
 * that looper until the activity's showingTrackInfo flag turns true. The result is then read from
 * dialog 2 section by section, with dialog 3 expected gone. The server and DataSource state are
 * torn down after every test.
 */
package com.fentera.newdidikempot2019;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/** "Track info" in a row's context menu looks the track up and shows what it found. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The local server's stream URL; lastBadHtml is expected to hold exactly this after the
     * statistics page answered 404.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    private final ServiceHost host = new ServiceHost();
    /**
     * Set only by serve, so it stays null in tests that need no server; tearDown checks for that.
     */
    private StandInStreamServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // DataSource keeps its descriptor transform in static state; resetting it keeps the asset
        // keying of one test out of the next.
        DataSource.reset();
    }

    private <T extends Activity> T start(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.runStartedServices();
        return activity;
    }

    private void serve(boolean statistics) throws Exception {
        // Always the default port, which STREAM and the remote track URLs use; with statistics
        // false, /7.html answers 404 with an HTML page.
        server = new StandInStreamServer(StandInStreamServer.DEFAULT_PORT, statistics);
        server.start();
    }

    /** Long-presses row {@code position} and picks "Track info" from the menu it builds. */
    private void pickTrackInfo(Activity activity, int position) {
        ContextMenuBuilder menu = ServiceHost.longPress(activity, position);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                trackInfo = menu.getItem(i);
            }
        }
        assertTrue(activity.onContextItemSelected(trackInfo));
    }

    /** Runs the main looper until the lookup's worker thread has reported (bounded). */
    private void await(Callable<Boolean> done) throws Exception {
        // The condition is tested before each round, so nothing waits when it already holds;
        // otherwise up to 500 rounds of idling and 20 ms sleeps give the worker about ten seconds
        // before the final assertion fails.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The track-info dialog (2) now on screen; the progress dialog (3) is removed. */
    private Dialog infoDialog(Activity activity) {
        // Idling first lets posted show and dismiss calls run before the dialogs are looked up by
        // id.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a section, or null when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // GONE and INVISIBLE both count as hidden, which lets tests check hiding with assertNull.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Each opening gives a new descriptor: key them all alike, as one asset is read here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The key is built from the same string the transform returns, so tags added to it answer
        // whatever descriptor the app opens for the asset.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Asset Album");
        // Without a year tag the year comes from the date.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_DATE, "19990101T000000.000Z");
        final Audio510124 activity = start(Audio510124.class);
        pickTrackInfo(activity, 0);
        await(() -> activity.showingTrackInfo);
        Dialog dialog = infoDialog(activity);
        // No title tag is registered, yet a title is expected, so this one does not come from the
        // tags.
        assertEquals("Quiet Morning", section(dialog, R.id.title_text));
        assertEquals("Asset Artist", section(dialog, R.id.artist_text));
        assertEquals("Asset Album", section(dialog, R.id.album_text));
        assertEquals("1999", section(dialog, R.id.year_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        assertEquals("An asset track", section(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        String uri = "http://localhost:8765/audio/remote3.wav";
        // Tags are keyed by the URL string; the shadow retriever answers from this table, so this
        // test starts no server.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Remote Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_CD_TRACK_NUMBER, "3");
        final Audio510128 activity = start(Audio510128.class);
        pickTrackInfo(activity, 2);
        await(() -> activity.showingTrackInfo);
        Dialog dialog = infoDialog(activity);
        // TrackInfoCallbackListener shows the item's own title and the album as tagged.
        assertEquals("Third Remote Song", section(dialog, R.id.title_text));
        assertEquals("Remote Artist", section(dialog, R.id.artist_text));
        assertEquals("Remote Album", section(dialog, R.id.album_text));
        assertEquals("2019", section(dialog, R.id.year_text));
        // Once the dialog is up the activity must no longer hold the item it looked up.
        assertNull(activity.trackInfoItem);
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        serve(true);
        final Audio510125 activity = start(Audio510125.class);
        pickTrackInfo(activity, 4);
        await(() -> activity.showingTrackInfo);
        Dialog dialog = infoDialog(activity);
        String n = System.getProperty("line.separator");
        // Title section: the item's name, an empty line, then the song title the server reports,
        // joined with the platform line separator.
        assertEquals("Live Radio" + n + n + StandInStreamServer.SONG_TITLE, section(dialog, R.id.title_text));
        // Traced from statisticsPage: the expected zeros mean no client is on /stream when the
        // page is read, so CURRENT, UNIQUE and PEAK are 0; MAX is MAX_LISTENERS 32 and the bitrate
        // BITRATE_KBPS 128.
        assertEquals("Stream is online" + n + "0 listeners (0 unique)" + n + "Peak: 0 listeners" + n
                + "Maximum: 32 listeners" + n + "Bitrate: 128 kbps", section(dialog, R.id.shoutcast_text));
        assertNull(section(dialog, R.id.artist_text));
        assertEquals("A live stream", section(dialog, R.id.description_text));
    }

    @Test
    public void aSecondRequestShowsTheSecondTracksInfo() throws Exception {
        serve(true);
        // Both sources are prepared up front because one activity is asked twice: row 0 is the
        // asset, row 3 the live stream.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Asset Artist");
        final Audio510124 activity = start(Audio510124.class);
        pickTrackInfo(activity, 0);
        await(() -> activity.showingTrackInfo);
        assertEquals("Asset Artist", section(infoDialog(activity), R.id.artist_text));
        // The first dialog is cancelled and the looper idled so the activity has finished with it
        // before the second request starts.
        infoDialog(activity).cancel();
        shadowOf(Looper.getMainLooper()).idle();

        pickTrackInfo(activity, 3);
        await(() -> activity.showingTrackInfo);
        Dialog dialog = infoDialog(activity);
        String n = System.getProperty("line.separator");
        assertEquals("Live Radio" + n + n + StandInStreamServer.SONG_TITLE, section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.artist_text));
        assertTrue(section(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals("A live stream", section(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatisticsShowsBasicInfoAndIsNotAskedAgain() throws Exception {
        serve(false);
        final Audio510124 activity = start(Audio510124.class);
        pickTrackInfo(activity, 3);
        await(() -> activity.showingTrackInfo);
        // With /7.html answering 404, the activity records the stream URL as the one whose
        // statistics page was unusable.
        assertEquals(STREAM, activity.lastBadHtml);
        Dialog dialog = infoDialog(activity);
        assertEquals("Live Radio", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling must clear the flag, or the later check could not show that the second
        // request set it again.
        assertFalse(activity.showingTrackInfo);
        // Now the server has statistics, but the stream is not asked again: the basic info shows
        // at once, without a worker thread.
        server.stop();
        serve(true);
        pickTrackInfo(activity, 3);
        // One idle instead of await: the flag must already be set, and a null pendingTask shows no
        // lookup task was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingTask);
        assertNull(section(infoDialog(activity), R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedGivesTheNoInfoToast() throws Exception {
        final Audio510125 activity = start(Audio510125.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = "missing.wav";
        pickTrackInfo(activity, 0);
        // Waits on the toast rather than the flag, since on failure showingTrackInfo is never set.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
        // Neither the progress dialog (3) nor the info dialog (2) may remain after the failure.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
