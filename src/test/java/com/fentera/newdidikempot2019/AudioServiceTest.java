/*
 * Drives AudioService only through what a user touches on the screens and checks both the
 * service's state and the views it updates. Every ShadowMediaPlayer answers with the same duration
 * and preparation delay, and time moves only when elapse advances the main looper, so preparation,
 * track end and UI refreshes happen at exact points. Each helper delivers the started intents
 * through ServiceHost before returning, and players collects every created player in order, so its
 * size shows how many tracks were really started.
 */
package com.fentera.newdidikempot2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through the screens: rows, controls, seek bar and menus drive the bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final int DURATION = 2000;
    /**
     * Milliseconds the shadow player spends preparing; tests elapse exactly this to reach Playing.
     */
    private static final int PREPARE = 100;
    private final ServiceHost host = new ServiceHost();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private StandInStreamServer server;
    /**
     * Controller of the most recently opened screen, kept so a test can pause and stop it.
     */
    private ActivityController<? extends Activity> opened;

    @Before
    public void mediaInfo() {
        // Every track (asset descriptor or URL) lasts DURATION and prepares in PREPARE ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        opened = Robolectric.buildActivity(screen).setup();
        T activity = screen.cast(opened.get());
        host.runStartedServices();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measuring and laying the list out at 480 by 1600 gives it bound rows before any row is
        // clicked.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        return activity;
    }

    private void tap(Activity activity, int index) throws Exception {
        ServiceHost.row(activity, index).performClick();
        host.runStartedServices();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.runStartedServices();
    }

    private void elapse(int ms) {
        // Advances the paused main looper's clock and runs every message due by then, such as the
        // end of preparation or the next UI tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(Activity activity, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title, service().getCurrentItem().title);
        assertEquals(title, text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
    }

    @Test
    public void tappedRowPreparesThenPlays() throws Exception {
        Audio510124 screen = open(Audio510124.class);
        tap(screen, 1);
        // Right after the tap the player is still preparing, yet the title and pause button
        // already show the tapped track.
        assertEquals(AudioService.PlaybackState.Preparing, service().getPlaybackState());
        assertEquals("Still Evening", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        // Total time stays "0:00" until preparation reports the length.
        assertEquals("0:00", text(screen, R.id.time_total));

        elapse(PREPARE);
        assertPlaying(screen, "Still Evening");
        assertTrue(players.get(players.size() - 1).isReallyPlaying());
        // 2000 ms formats as "0:02", and the seek bar's range is the track length in milliseconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void controlsPlayPauseResumeNextPreviousAndStop() throws Exception {
        Audio510125 screen = open(Audio510125.class);
        click(screen, R.id.play);
        elapse(PREPARE);
        assertPlaying(screen, "Quiet Morning");
        elapse(500);

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(players.get(0).isReallyPlaying());
        // Position at the pause, compared with the position after resuming.
        int pausedAt = service().getPosition();
        elapse(500);
        assertFalse("the time blinks while paused", shown(screen, R.id.time_current));
        elapse(500);
        assertTrue(shown(screen, R.id.time_current));

        click(screen, R.id.play);
        assertPlaying(screen, "Quiet Morning");
        // Resuming reuses the first player; a restart would have created a second one.
        assertEquals("resumed, not restarted", 1, players.size());
        assertTrue(service().getPosition() >= pausedAt);
        elapse(500);
        assertTrue("no blinking while playing", shown(screen, R.id.time_current));

        // next and prev each load a new track, so preparation must elapse before it plays.
        click(screen, R.id.next);
        elapse(PREPARE);
        assertPlaying(screen, "Still Evening");
        click(screen, R.id.prev);
        elapse(PREPARE);
        assertPlaying(screen, "Quiet Morning");

        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // Stop leaves the last player in END, the state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    @Test
    public void aRefreshedPlaylistKeepsThePlayingTrack() throws Exception {
        Audio510125 screen = open(Audio510125.class);
        tap(screen, 2);
        elapse(PREPARE);
        Playlist before = service().getPlaylist();
        menu(screen, R.id.refresh);
        // refresh installs a new Playlist object in the service, checked by identity.
        assertTrue(before != service().getPlaylist());
        assertPlaying(screen, "Calm Night");
        // Only one player was ever created, so the refresh did not restart the playing track.
        assertEquals(1, players.size());
        click(screen, R.id.next);
        elapse(PREPARE);
        // next still follows the refreshed list's order after "Calm Night".
        assertPlaying(screen, "Second Remote Song");
    }

    @Test
    public void seekBarMovesThePlayer() throws Exception {
        Audio510128 screen = open(Audio510128.class);
        tap(screen, 1);
        elapse(PREPARE);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag would, moving to 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        // A zero elapse runs the work the seek posted to the main thread without moving time.
        elapse(0);
        assertEquals(1500, service().getPosition());
        assertEquals(1500, seekBar.getProgress());
        // 1500 ms truncates to one second, so the label is "0:01".
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        Audio510128 screen = open(Audio510128.class);
        menu(screen, R.id.repeat_mode_single);
        tap(screen, 1);
        elapse(PREPARE);
        // Prepare, play to the end, then prepare again: the single-track mode replays the same row
        // with a fresh player, hence two players.
        elapse(DURATION);
        elapse(PREPARE);
        assertPlaying(screen, "Calm Night");
        assertEquals(2, players.size());

        menu(screen, R.id.repeat_mode_all);
        tap(screen, 2);
        elapse(PREPARE);
        elapse(DURATION);
        elapse(PREPARE);
        // Row 2 is the last track of this list, so ALL wraps to the first, "Live Radio".
        assertPlaying(screen, "Live Radio");

        menu(screen, R.id.repeat_mode_off);
        tap(screen, 2);
        elapse(PREPARE);
        elapse(DURATION);
        // With repeat off, the end of the last track stops playback but keeps it as the current
        // item.
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("Third Remote Song", service().getCurrentItem().title);
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void aTrackThatFailsToPrepareEndsStoppedWithTheError() throws Exception {
        Audio510125 screen = open(Audio510125.class);
        tap(screen, 3);
        // The player reports an error while it is still preparing the track.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        elapse(0);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("Unable to play Second Remote Song", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        // The failed track is dropped, so the service holds no track.
        assertFalse(service().hasTrack());
    }

    @Test
    public void playForAPlaylistTheServiceDoesNotHoldLoadsItFirst() throws Exception {
        // Started here because the download-and-play request fetches the remote file from it.
        server = new StandInStreamServer(StandInStreamServer.DEFAULT_PORT);
        server.start();
        Audio510128 radio = open(Audio510128.class);
        tap(radio, 1);
        elapse(PREPARE);
        opened.pause().stop();
        // The service keeps playing the radio's playlist while this screen asks to download and
        // play its "Second Remote Song": the PLAY comes once the file is in.
        Audio510125 screen = open(Audio510125.class);
        ContextMenuBuilder menu = ServiceHost.longPress(screen, 3);
        // Group 11, the same download-and-play entry AudioCacheTest uses.
        screen.onContextItemSelected(findGroup(menu, 11));
        // Polls up to 100 rounds of 50 ms, about 5 seconds, delivering intents each time, until
        // the playlist id leaves the Audio510128 prefix.
        for (int i = 0; i < 100 && service().getPlaylist().id.startsWith("Audio510128/"); i++) {
            Thread.sleep(50);
            host.runStartedServices();
        }
        assertTrue(service().getPlaylist().id.startsWith("Audio510125/"));
        // The radio's player, the first one created, was released when the new playlist took over.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        elapse(PREPARE);
        assertPlaying(screen, "Second Remote Song");
    }

    private static MenuItem findGroup(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Fails the test naming the group rather than passing a null item on.
        throw new AssertionError("no item in group " + group);
    }
}
