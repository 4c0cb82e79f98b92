/*
 * Base activity whose onCreate runs the subclass's setContentView hook, then installs the layout's
 * toolbar as the support action bar and shows the up arrow when isParentReachable says so.
 * onOptionsItemSelected closes the screen on that arrow, under the same check. Subclasses supply
 * their layout and the strings and flags the abstract methods return. ParentChecker stands apart
 * from onCreate: it answers by asking the package manager whether any name from
 * getParentClassNamesArray is an activity the app declares.
 */
package com.fentera.newdidikempot2019;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its layout through the
 * setContentView() hook, then makes the layout's Toolbar the action bar and shows the up arrow
 * when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen of this app can be reached from an activity.
     */
    public static class ParentChecker {
        /**
         * True when a class named by the activity's getParentClassNamesArray() is an activity
         * declared by this app. The navigation style does not change the answer.
         */
        public boolean isReachable(Activity activity, String navigation) {
            // Only AndromoActivity subclasses can name parents, so any other activity gets false.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String className : classNames) {
                // Null or empty names are skipped rather than passed to ComponentName, so an array
                // like {"", "x.Main"} still finds x.Main.
                if (className == null || className.length() == 0) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException when the manifest declares no
                    // such activity, so reaching the return means the first declared name wins.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with a colour swatch taken from an image: swatch is the background for the controls
     * below the toolbar and toolbarColor the colour of their icons and text; -1 means none. The
     * app takes no swatches (no palette), so the base never calls it; the screens apply their
     * toolbar theme's colours themselves at the end of onCreate.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int toolbarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        // The layout must be in place before findViewById runs, or the toolbar lookup finds
        // nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar in the layout, or isToolbarEnabled false, no action bar is installed
        // here and no up arrow is shown.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleRes) {
        // getSupportActionBar is null when onCreate installed no toolbar and the theme provides no
        // action bar; the activity title is set either way.
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * The screens inflate their own items and return through here. The base has no items of its
     * own (no screen asks for a share item: all pass false), so the menu is shown as built.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShareItem) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen, which returns to whatever is below it in the back
        // stack rather than starting a parent. When isParentReachable is false, the press goes to
        // the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the ad service when a banner may be loaded late. The ad service is not part of
     * the app (see AdManager), so the base has nothing of its own to load.
     */
    public void onDelayedAdLoad() {
    }
}
