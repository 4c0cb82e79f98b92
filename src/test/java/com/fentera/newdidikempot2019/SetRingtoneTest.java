/*
 * Drives three playlist screens under Robolectric: each test launches a screen, long-presses a
 * row, picks a sound entry from the context menu and then inspects what the app left behind. A
 * successful choice must point RingtoneManager's default for that type at a MediaStore row flagged
 * for the type, whose file lies in the matching public folder and is byte for byte as long as the
 * source track, from the assets or the local server. Refusals, by denied permission or because the
 * row is a live stream, must leave the default unset.
 */
package com.fentera.newdidikempot2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** Setting a track as ringtone, notification or alarm sound from a screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * JUnit creates a fresh test object for every test method, so each test works with its own
     * host.
     */
    private final ServiceHost host = new ServiceHost();

    @Before
    public void mountStorage() {
        // Runs before every test; the copies that assertDefaultSound looks for sit under the
        // external storage directory, so it is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Activity start(Class<? extends Activity> screen, boolean grantStorage) throws Exception {
        if (grantStorage) {
            // Granted on the application before the activity is built, so the screen already holds
            // it when created; passing false is how refusedStoragePermissionSetsNothing reaches
            // the permission request.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.runStartedServices();
        return activity;
    }

    /** Builds the row's context menu as a long press does and picks the entry with that title. */
    private void pick(Activity activity, int row, int title) {
        ContextMenuBuilder menu = ServiceHost.longPress(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title))) {
                // The first entry whose title equals the resource text is used, and it must report
                // that it handled the selection.
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(title));
    }

    /** The default sound of that type is a MediaStore row whose file, a copy of the track, is in the type's folder. */
    private void assertDefaultSound(int type, String folder, String name, String flag, boolean asset)
            throws Exception {
        // The menu choice may have started services; they are run first so the checks below see
        // their results.
        host.runStartedServices();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(sound);
        File file;
        // A null projection, selection and sort order read every column of the one row the URI
        // names; the block closes the cursor.
        try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)).startsWith("audio/"));
            file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        // Only prefix and extension are fixed, so silence1 followed by any suffix and .wav passes;
        // the message shows the actual name on failure.
        assertTrue(file.getName(), file.getName().startsWith(name) && file.getName().endsWith(".wav"));
        long size = 0;
        // The source is read a byte at a time only to count it: the asset of that name, or the
        // same name over HTTP from the local server, which answers any /audio/NAME.wav path.
        try (InputStream in = asset ? host.app.getAssets().open(name + ".wav")
                : new URL("http://localhost:8765/audio/" + name + ".wav").openStream()) {
            while (in.read() != -1) {
                size++;
            }
        }
        // A non-zero size keeps an empty source and an empty copy from matching; equal lengths
        // show the whole track was copied.
        assertTrue(size > 0);
        assertEquals(size, file.length());
    }

    @Test
    public void audio510124SetsAnAssetAsRingtone() throws Exception {
        Activity activity = start(Audio510124.class, true);
        pick(activity, 0, R.string.audio_context_menu_ringtone);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "silence1",
                MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
    }

    @Test
    public void audio510125SetsARemoteFileAsNotificationSound() throws Exception {
        // The remote track is fetched from localhost:8765, so the server must listen before the
        // screen starts; finally stops it even when an assertion fails, freeing the port for later
        // tests.
        StandInStreamServer server = new StandInStreamServer(8765);
        server.start();
        try {
            Activity activity = start(Audio510125.class, true);
            pick(activity, 3, R.string.audio_context_menu_notification_sound);
            assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    "remote2", MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        } finally {
            server.stop();
        }
    }

    @Test
    public void audio510128SetsAnAssetAsAlarmSound() throws Exception {
        Activity activity = start(Audio510128.class, true);
        pick(activity, 1, R.string.audio_context_menu_alarm_sound);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "silence3",
                MediaStore.Audio.AudioColumns.IS_ALARM, true);
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws Exception {
        Activity activity = start(Audio510125.class, false);
        pick(activity, 0, R.string.audio_context_menu_ringtone);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the grant, choosing Ringtone must first ask for external-storage write access;
        // denying it must leave the ringtone default null.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.runStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsRefusedWithAToast() throws Exception {
        Activity activity = start(Audio510128.class, true);
        // Row 0 of this screen is a live stream: the choice is refused at once with a toast naming
        // the sound type, and after the services run the notification default is still unset.
        pick(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        host.runStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
