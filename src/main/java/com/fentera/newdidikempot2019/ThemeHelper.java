/*
 * Finds a screen's theme resource and a display name from the package manager's activity info.
 * Both methods fetch that info only for an Activity context and otherwise fall back to the
 * application's info.
 */
package com.fentera.newdidikempot2019;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The theme a screen runs with, and the name shown for it.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The theme resource of the screen (its manifest theme, else the app's), 0 when none.
     */
    public static int getThemeIndex(Context context) {
        ActivityInfo info = getActivityInfo(context);
        if (info != null) {
            // getThemeResource gives the activity's own theme or, when it sets none, the
            // application's theme.
            return info.getThemeResource();
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The label of the screen running with the given theme, else the app's label.
     */
    public static String getThemeName(Context context, int themeIndex) {
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo info = getActivityInfo(context);
        // A themeIndex of 0, or one that differs from the screen's theme, yields the app label.
        if (info != null && themeIndex != 0 && info.getThemeResource() == themeIndex) {
            return info.loadLabel(packageManager).toString();
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    private static ActivityInfo getActivityInfo(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        try {
            return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
