/*
 * Checks the playlist managers from the outside, the way the screens use them: a request intent is
 * started, ServiceHost delivers it, and the broadcasts it caused are compared as flat strings
 * together with the status the manager keeps. Each manager holds a static current playlist that
 * tests stage with setCurrentPlaylist before EXPAND or SAVE and read back with getCurrentPlaylist,
 * and an AudioService holding a playlist with the same id is expected to receive the expanded one.
 * The later tests use Playlist directly for repeat modes, shuffling and the loader.
 */
package com.fentera.newdidikempot2019;

import static com.fentera.newdidikempot2019.Audio510124_PlaylistManager.createLoadIntent;
import static com.fentera.newdidikempot2019.Audio510124_PlaylistManager.getCurrentPlaylist;
import static com.fentera.newdidikempot2019.Audio510124_PlaylistManager.getStatus;
import static com.fentera.newdidikempot2019.Audio510124_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' requests, with the status and broadcasts that come back; the Playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extras that every manager here reads and writes.
     */
    private static final String EXTRA = "com.fentera.newdidikempot2019.PlaylistManager.extra.";
    private final ServiceHost host = new ServiceHost();
    /**
     * Broadcasts in arrival order as flattened strings, cleared by each run.
     */
    private final List<String> heard = new ArrayList<>();

    private static String prefix(Class<?> manager) throws Exception {
        // Each manager class exposes a static getActionPrefix, fetched by reflection so one helper
        // serves all of them.
        return (String) manager.getMethod("getActionPrefix").invoke(null);
    }

    /** Records the manager's broadcasts as "ACTION STATUS PLAYLIST_ID FILENAME". */
    private void listen(Class<?> manager) throws Exception {
        String prefix = prefix(manager);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra becomes the text "null", so "PLAYLIST_NOT_LOADED NOT_FOUND null
                // x.json" means no playlist id was sent.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID")
                        + " " + intent.getStringExtra(EXTRA + "FILENAME"));
            }
        }, filter);
    }

    /** Starts the request as the screens do and returns the broadcasts it gave. */
    private List<String> run(Intent request) throws Exception {
        heard.clear();
        host.app.startService(request);
        host.runStartedServices();
        // Copied so broadcasts heard by a later request cannot alter the returned list.
        return new ArrayList<>(heard);
    }

    private Intent request(Class<?> manager, String action, String file) throws Exception {
        // An explicit intent to that manager class, with action prefix plus "action." plus name,
        // and the file name as an extra.
        return new Intent(prefix(manager) + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    private int array(String screen, String kind) {
        // getIdentifier gives 0 when the screen has no array of that name.
        return host.app.getResources().getIdentifier(screen + "_track_" + kind, "array", host.app.getPackageName());
    }

    /** EXPAND of the screen's four arrays, saved to file unless it is null. */
    private Intent expand(Class<?> manager, String file, String screen) throws Exception {
        // With a null file no FILENAME is sent and saving is switched off, so only the EXPANDED
        // broadcast is expected.
        return request(manager, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", file != null);
    }

    private Intent expand24(String file) throws Exception {
        return expand(Audio510124_PlaylistManager.class, file, "Audio510124");
    }

    /** The reference playlist a screen stages before EXPAND: an id and no tracks. */
    private Playlist reference(String id) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = id;
        // A playlist with only an id, which EXPAND fills from the arrays.
        return builder.build();
    }

    /** The service holds another copy of the playlist with this id. */
    private AudioService serviceHolding(String id) {
        AudioService service = host.get(AudioService.class);
        // The service gets its own object with the same id, so assertSame later proves the manager
        // replaced it with the expanded playlist.
        service.setPlaylist(reference(id));
        return service;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // One "uri title source" string per item, so lists compare by those three fields only.
            uris.add(playlist.getItem(i).uri + " " + playlist.getItem(i).title + " " + playlist.getItem(i).source);
        }
        return uris;
    }

    private Playlist tracks(String screen) {
        // Builds the screen's playlist straight from its arrays, as a baseline independent of any
        // manager.
        return new Playlist.Builder(host.app).withResources(host.app, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types")).build();
    }

    private Playlist radio(Playlist.RepeatMode repeatMode, int current) {
        Playlist playlist = tracks("Audio510128");
        playlist.repeatMode = repeatMode;
        // Audio510128's list, whose index 2 is its last track, with the given repeat mode and
        // current index.
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void audio510124ManagerFindsNoFileThenExpandsSavesAndLoadsItBack() throws Exception {
        String id = "Audio510124/playlist", file = "Audio510124_playlist.json";
        listen(Audio510124_PlaylistManager.class);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND null " + file + "]",
                run(createLoadIntent(host.app, file)).toString());
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(host.app));

        AudioService service = serviceHolding(id);
        setCurrentPlaylist(reference(id));
        // One EXPAND with saving gives two broadcasts in order, EXPANDED with the id and then
        // SAVED with the file name.
        assertEquals("[PLAYLIST_EXPANDED null " + id + " null, PLAYLIST_SAVED null null " + file + "]",
                run(expand24(file)).toString());
        assertEquals(PlaylistStatus.SAVED, getStatus(host.app));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(uris(tracks("Audio510124")), uris(expanded));
        // The service is handed the expanded playlist, not the reference that was staged.
        assertSame(expanded, service.getPlaylist());

        assertEquals("[PLAYLIST_LOADED null " + id + " " + file + "]",
                run(createLoadIntent(host.app, file)).toString());
        // A file just saved loads as FRESH, and the loaded object, not the expanded one, is handed
        // to the service.
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(uris(expanded), uris(loaded));
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void audio510124ManagerSavesReportsStaleFilesAndErrors() throws Exception {
        String file = "Audio510124_playlist.json";
        listen(Audio510124_PlaylistManager.class);
        setCurrentPlaylist(reference("Audio510124/playlist"));
        assertEquals("[PLAYLIST_SAVED null null " + file + "]",
                run(request(Audio510124_PlaylistManager.class, "SAVE", file)).toString());

        // Sleeping 30 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS of the next
        // LOAD, so it reports STALE.
        Thread.sleep(30);
        assertEquals("[PLAYLIST_NOT_LOADED STALE null " + file + "]", run(request(Audio510124_PlaylistManager.class,
                "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)).toString());
        assertEquals(PlaylistStatus.STALE, getStatus(host.app));

        setCurrentPlaylist(null);
        // With no current playlist, SAVE fails with ERROR_SAVING and EXPAND with ERROR_EXPANDING,
        // the latter sending neither id nor file.
        assertEquals("[ERROR ERROR_SAVING null " + file + "]",
                run(request(Audio510124_PlaylistManager.class, "SAVE", file)).toString());
        assertEquals("[ERROR ERROR_EXPANDING null null]", run(expand24(file)).toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(host.app));
    }

    @Test
    public void audio510124ManagerCancelTurnsLoadAndExpandIntoCancelled() throws Exception {
        String id = "Audio510124/playlist", file = "Audio510124_playlist.json";
        listen(Audio510124_PlaylistManager.class);
        // CANCEL acts on arrival, on the main thread, not in the request queue.
        host.get(Audio510124_PlaylistManager.class).onStartCommand(
                new Intent(Audio510124_PlaylistManager.ACTION_CANCEL, null, host.app, Audio510124_PlaylistManager.class), 0, 1);
        // That one CANCEL makes both following requests fail: LOAD with CANCELLED_LOADING and the
        // file name, EXPAND with CANCELLED_EXPANDING and the playlist id.
        assertEquals("[ERROR CANCELLED_LOADING null " + file + "]",
                run(createLoadIntent(host.app, file)).toString());
        setCurrentPlaylist(reference(id));
        assertEquals("[ERROR CANCELLED_EXPANDING " + id + " null]", run(expand24(file)).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(host.app));
        // Saving was asked for, yet no file was written.
        assertFalse(host.app.getFileStreamPath(file).exists());
    }

    @Test
    public void audio510125ManagerExpandsItsM3uEntryInPlaceAndKeepsItsFields() throws Exception {
        String id = "Audio510125/playlist", file = "Audio510125_playlist.json";
        listen(Audio510125_PlaylistManager.class);
        AudioService service = serviceHolding(id);
        Playlist staged = reference(id);
        staged.author = "An author";
        staged.imageUrl = "http://localhost:8765/cover.png";
        Audio510125_PlaylistManager.setCurrentPlaylist(staged);
        assertEquals("[PLAYLIST_EXPANDED null " + id + " null, PLAYLIST_SAVED null null " + file + "]",
                run(expand(Audio510125_PlaylistManager.class, file, "Audio510125")).toString());
        Playlist expanded = Audio510125_PlaylistManager.getCurrentPlaylist();
        // Expected order and source of each entry: three ASSET tracks, then a REMOTE file and a
        // LIVE stream.
        assertEquals("[silence1.wav Quiet Morning ASSET, silence2.wav Still Evening ASSET, silence3.wav Calm Night ASSET, "
                + "http://localhost:8765/audio/remote2.wav Second Remote Song REMOTE, http://localhost:8765/stream Live Radio LIVE]",
                uris(expanded).toString());
        // author and imageUrl staged on the reference survive expansion.
        assertEquals("An author http://localhost:8765/cover.png", expanded.author + " " + expanded.imageUrl);
        assertSame(expanded, service.getPlaylist());

        assertEquals("[PLAYLIST_LOADED null " + id + " " + file + "]",
                run(Audio510125_PlaylistManager.createLoadIntent(host.app, file)).toString());
        assertEquals(uris(expanded), uris(Audio510125_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void audio510128ManagerPassesItsFieldsUnderItsOwnNames() throws Exception {
        String id = "Audio510128/playlist";
        listen(Audio510128_PlaylistManager.class);
        AudioService service = serviceHolding(id);
        Playlist staged = reference(id);
        staged.iconUrl = "http://localhost:8765/icon.png";
        staged.themeColor = 0xff3366cc;
        staged.sortOrder = 2;
        staged.lastModified = 1234L;
        Audio510128_PlaylistManager.setCurrentPlaylist(staged);
        assertEquals("[PLAYLIST_EXPANDED null " + id + " null]",
                run(expand(Audio510128_PlaylistManager.class, null, "Audio510128")).toString());
        Playlist expanded = Audio510128_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://localhost:8765/icon.png " + 0xff3366cc + " 2 1234",
                expanded.iconUrl + " " + expanded.themeColor + " " + expanded.sortOrder + " " + expanded.lastModified);
        assertSame(expanded, service.getPlaylist());
    }

    @Test
    public void audio510121ManagerLoadsWhatItExpandedAndSaved() throws Exception {
        String id = "Audio510121/playlist", file = "Audio510121_playlist.json";
        listen(Audio510121_PlaylistManager.class);
        AudioService service = serviceHolding(id);
        Audio510121_PlaylistManager.setCurrentPlaylist(reference(id));
        assertEquals("[PLAYLIST_EXPANDED null " + id + " null, PLAYLIST_SAVED null null " + file + "]",
                run(expand(Audio510121_PlaylistManager.class, file, "Audio510125")).toString());
        Playlist expanded = Audio510121_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());

        assertEquals("[PLAYLIST_LOADED null " + id + " " + file + "]",
                run(Audio510121_PlaylistManager.createLoadIntent(host.app, file)).toString());
        assertEquals(uris(expanded), uris(Audio510121_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void advanceAndPreviousStopWrapOrStayByRepeatMode() {
        Playlist off = radio(Playlist.RepeatMode.OFF, 2);
        // OFF at the last track: neither a track end nor a manual next moves on, and the index
        // stays 2.
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_END));
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        // previous from 2 goes to 1 under OFF, but at 0 it fails and stays.
        assertTrue(off.previous());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = radio(Playlist.RepeatMode.ONE_TRACK, 2);
        // ONE_TRACK replays on a track end without moving, refuses a manual next at the end and
        // previous at 0, while a manual next from 0 moves to 1.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));
        one.setCurrentIndex(0);
        assertFalse(one.previous());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        Playlist all = radio(Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps both ways: a track end at 2 goes to 0, and previous at 0 goes back to
        // 2.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = tracks("Audio510124");
        List<String> before = uris(playlist);
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            // Ten shuffles in a row must keep the very same item object current.
            assertSame(current, playlist.getCurrentItem());
        }
        List<String> after = uris(playlist);
        // Mutual containsAll shows the same entries remain; it does not check how often each
        // appears.
        assertTrue(after.containsAll(before) && before.containsAll(after));
    }

    @Test
    public void loaderRoundTripsEveryFieldAndTellsMissingFromBadFiles() throws Exception {
        Playlist playlist = tracks("Audio510124");
        playlist.id = "Audio510124/playlist";
        playlist.name = "Songs";
        playlist.folder = "music";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // Item 1 gets all four tags, so the loader must round-trip item tags as well as playlist
        // fields.
        AudioItem tagged = playlist.getItem(1);
        tagged.album = "Album";
        tagged.artist = "Artist";
        tagged.year = "2019";
        tagged.trackNumber = "7";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        // save writes the playlist to the app's private file round.json; the loader below reads it
        // back into a new Playlist.
        saver.save(host.app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "round.json");
        Playlist loaded = loader.readPlaylist(host.app);
        assertTrue(loaded.isEqualTo(playlist));
        // The saver's timestamp survives the round trip unchanged.
        assertEquals(saver.timestampMillis, loader.timestampMillis);
        assertEquals("Songs music ALL_TRACKS SHUFFLE " + uris(playlist), loaded.name + " " + loaded.folder + " "
                + loaded.repeatMode + " " + loaded.shuffleMode + " " + uris(loaded));
        AudioItem item = loaded.getItem(1);
        assertEquals("Another asset track Album Artist 2019 7",
                item.description + " " + item.album + " " + item.artist + " " + item.year + " " + item.trackNumber);

        try {
            // A missing file must be told apart from a broken one: FileNotFoundException here, a
            // plain IOException below.
            new Playlist.PlaylistLoader().load(host.app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // An unknown repeatMode value makes the file unreadable even though the text is well
        // formed.
        write("bad.json", "{\"repeatMode\":\"SOMETIMES\"}");
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(host.app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
        assertTrue(loader.hasFailed());
    }

    private void write(String file, String text) throws Exception {
        OutputStream out = host.app.openFileOutput(file, Context.MODE_PRIVATE);
        // Raw UTF-8 text into the app's private files, where the loader and the managers look for
        // their files.
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void aCorruptPlaylistFileEndsErrorLoadingAndTheScreenLoadsItsRowsAgain() throws Exception {
        String file = "Audio510125_playlist.json";
        listen(Audio510125_PlaylistManager.class);
        write(file, "this is not a playlist");
        // Text that is not a playlist gives ERROR_LOADING, reported through NOT_LOADED rather than
        // ERROR.
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING null " + file + "]",
                run(Audio510125_PlaylistManager.createLoadIntent(host.app, file)).toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio510125_PlaylistManager.getStatus(host.app));

        Audio510125 screen = Robolectric.buildActivity(Audio510125.class).setup().get();
        host.runStartedServices();
        // After the failed load the screen still shows its five rows, built again from its
        // resource arrays.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
