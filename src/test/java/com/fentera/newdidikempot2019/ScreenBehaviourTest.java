/*
 * Drives the three player screens as a user would, by tapping and long-pressing rows, choosing
 * menu items and toggling the shuffle and repeat indicators. It then checks both the views and the
 * AudioService the screens bind. Robolectric delivers no started service intent by itself, so each
 * test calls runStartedServices after every action that reaches the service.
 */
package com.fentera.newdidikempot2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** What the screens do with rows, menus and modes once they are up. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBehaviourTest {
    /**
     * JUnit builds a new instance for each test, so the service cache and the broadcast manager
     * reset never carry over between tests.
     */
    private final ServiceHost host = new ServiceHost();

    @Before
    public void everyTrackPlays() {
        // Robolectric's media player rejects a data source it has no info for; this provider gives
        // every source a 60000 ms duration and no preparation delay, so any track can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        // setup takes the activity through create, start, resume and visible; the service intents
        // it started only run on the next line.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        host.runStartedServices();
        return controller;
    }

    /** Long-presses the row as a user does and returns the context menu dialog Android shows. */
    private static AlertDialog longPress(Activity activity, int position) {
        // performLongClick returns whether the press was handled, so a row with no context menu
        // fails here rather than at the cast below.
        assertTrue(ServiceHost.row(activity, position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog menu, int titleRes) {
        ListAdapter items = menu.getListView().getAdapter();
        String title = menu.getContext().getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                // Clicking through the shadow fires the dialog's item listener, and idling then
                // runs whatever that choice posted before the caller asserts.
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static String sharedText(Activity activity) {
        // Each call takes one started activity off Robolectric's queue; if nothing was started,
        // getAction fails on null.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Menu optionsMenu(Activity activity) {
        // Idles first so that work the screen posted has run before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String rowTitle(Activity activity, int position) {
        return ((TextView) ServiceHost.row(activity, position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void audio510124TappedRowBecomesTheMarkedCurrentTrack() throws Exception {
        // This screen lists Quiet Morning, Still Evening, Remote Song and Live Radio, so tapping
        // row 1 and then row 2 must move both the playing index and the activated row.
        Activity screen = start(Audio510124.class).get();
        AudioService service = host.get(AudioService.class);
        for (int tapped : new int[] {1, 2}) {
            ServiceHost.row(screen, tapped).performClick();
            host.runStartedServices();
            assertTrue(service.isPlaying());
            assertEquals(tapped, service.getPlaylist().getCurrentIndex());
            // Exactly one row is activated at a time: after row 2 is tapped, row 1 must be cleared
            // again.
            for (int i = 0; i < 4; i++) {
                assertEquals(i == tapped, ServiceHost.row(screen, i).isActivated());
            }
        }
        // Row 2 was tapped last, so its title is the one the player must show.
        assertEquals("Remote Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void audio510128LongPressOffersTheRowsMenuAndItsShareDescribesThatRow() throws Exception {
        Activity screen = start(Audio510128.class).get();
        AlertDialog menu = longPress(screen, 2);
        ListAdapter items = menu.getListView().getAdapter();
        assertTrue(items.getCount() > 0);
        for (int i = 0; i < items.getCount(); i++) {
            // Every item in the row's menu must carry the long-pressed position, 2, as its item
            // id.
            assertEquals(2, ((MenuItem) items.getItem(i)).getItemId());
        }
        pick(menu, R.string.audio_context_menu_share);
        assertEquals("Listening to Third Remote Song http://localhost:8765/audio/remote3.wav", sharedText(screen));
    }

    @Test
    public void audio510125IndicatorsAndSubmenusSetTheModesThatARestartedScreenKeeps() throws Exception {
        ActivityController<Audio510125> controller = start(Audio510125.class);
        Activity screen = controller.get();
        AudioService service = host.get(AudioService.class);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button's colour filter is the reference for an active tint, and both indicators
        // must start without it.
        Object active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(active, shuffle.getColorFilter());
        assertNotEquals(active, repeat.getColorFilter());

        shuffle.performClick();
        repeat.performClick();
        // One click each turns shuffle on and sets repeat to a single track.
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(active, repeat.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The rows show the shuffled order, so a tapped row plays the track it shows.
        for (int i = 0; i < service.getPlaylist().size(); i++) {
            // Checking every position shows that the rows come from the service's shuffled
            // playlist.
            assertEquals(service.getPlaylist().getItem(i).title, rowTitle(screen, i));
        }
        ServiceHost.row(screen, 4).performClick();
        host.runStartedServices();
        // Row 4 is checked against its shown title, because which track lands there depends on the
        // shuffle.
        assertEquals(rowTitle(screen, 4), service.getCurrentItem().title);

        Menu menu = optionsMenu(screen);
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        // Repeat-all still counts as active while shuffle-off clears its indicator.
        assertNotEquals(active, shuffle.getColorFilter());
        assertEquals(active, repeat.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The fresh screen gets no saved instance state, so the modes it shows must come from
        // elsewhere.
        controller.pause().stop().destroy();
        Activity again = start(Audio510125.class).get();
        active = ((ImageView) again.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
        menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void audio510128OptionsMenuStopsThenSharesAndReportsNoCurrentTrack() throws Exception {
        Activity screen = start(Audio510128.class).get();
        AudioService service = host.get(AudioService.class);
        ServiceHost.row(screen, 2).performClick();
        host.runStartedServices();
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Nothing plays now, so share describes the screen's current row.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Third Remote Song http://localhost:8765/audio/remote3.wav", sharedText(screen));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With the service stopped, asking for the current track yields the no_current_track toast
        // instead.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio510128LaunchTrackPlaysOnceAndARecreatedScreenLeavesItPaused() throws Exception {
        // The AutoPlayTrack extra makes the screen play position 2 on start.
        Intent launch = new Intent(host.app, Audio510128.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio510128> controller = Robolectric.buildActivity(Audio510128.class, launch).setup();
        host.runStartedServices();
        AudioService service = host.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        controller.get().findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(service.isPaused());
        // recreate reuses the launch intent with its extra, so staying paused shows that the
        // launch track plays only once.
        controller.recreate();
        host.runStartedServices();
        assertTrue(service.isPaused());
    }

    @Test
    public void audio510124RecreatedScreenShowsTheOpenTrackInfoAgain() throws Exception {
        ActivityController<Audio510124> controller = start(Audio510124.class);
        pick(longPress(controller.get(), 0), R.string.audio_context_menu_track_info);
        Dialog info = null;
        // Polls every 10 ms for up to five seconds, until the latest dialog is a showing one with
        // the info layout.
        for (long end = System.currentTimeMillis() + 5000; info == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // the asset's tags are read on the task's worker thread
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            info = latest.isShowing() && latest.findViewById(R.id.title_text) != null ? latest : null;
        }
        assertNotNull(info);
        assertEquals("Quiet Morning", text(info, R.id.title_text));
        assertEquals("An asset track", text(info, R.id.description_text));

        // Robolectric's showDialog keeps its dialogs out of the activity's managed ones, so the
        // test puts the open dialog's state where Android saves it (Activity.saveManagedDialogs).
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Bundle dialogs = new Bundle();
        // Activity restores only the dialog ids listed in this array, each from the bundle stored
        // under its own key.
        dialogs.putIntArray("android:savedDialogIds", new int[] {2});
        dialogs.putBundle("android:dialog_2", info.onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // The bundle reaches onRestoreInstanceState, where Activity rebuilds each listed dialog
        // through the screen's own onCreateDialog.
        Robolectric.buildActivity(Audio510124.class).setup(state);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        // A different instance shows that the new screen built the dialog itself.
        assertNotSame(info, again);
        assertTrue(again.isShowing());
        assertEquals("Quiet Morning", text(again, R.id.title_text));
        assertEquals("An asset track", text(again, R.id.description_text));
        assertEquals(View.GONE, again.findViewById(R.id.artist_text).getVisibility());
    }
}
