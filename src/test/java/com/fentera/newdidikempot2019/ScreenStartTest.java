/*
 * Checks that each launcher screen starts with the expected toolbar title, rows in order and
 * player controls. The start helper builds the screen from a launcher intent aimed at its class
 * and runs the service intents it started. It then reads the laid-out rows.
 */
package com.fentera.newdidikempot2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Each screen starts from its launcher entry with its title, its rows and its controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    private final ServiceHost host = new ServiceHost();

    private Activity start(Class<? extends Activity> screen, String title, String... rows) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        // The package must declare exactly three launcher activities.
        assertEquals(3, entries.size());
        // setClassName aims the package-wide launcher intent at this screen, so the activity
        // receives what a launcher would send.
        Activity activity = Robolectric.buildActivity(screen, launcher.setClassName(host.app, screen.getName()))
                .setup().get();
        host.runStartedServices();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The counts must match first, so an extra or a missing row fails before any title is
        // compared.
        assertEquals(rows.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            TextView row = ServiceHost.row(activity, i).findViewById(R.id.title);
            assertEquals(rows[i], row.getText().toString());
        }
        // Every screen must carry the same player controls, whatever its list holds.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertNotNull(activity.findViewById(id));
        }
        return activity;
    }

    @Test
    public void audio510124Starts() throws Exception {
        start(Audio510124.class, "Songs", "Quiet Morning", "Still Evening", "Remote Song", "Live Radio");
    }

    @Test
    public void audio510125StartsWithItsPlaylistExpanded() throws Exception {
        start(Audio510125.class, "Playlist", "Quiet Morning", "Still Evening", "Calm Night",
                "Second Remote Song", "Live Radio");
    }

    @Test
    public void audio510128Starts() throws Exception {
        start(Audio510128.class, "Radio", "Live Radio", "Calm Night", "Third Remote Song");
    }
}
