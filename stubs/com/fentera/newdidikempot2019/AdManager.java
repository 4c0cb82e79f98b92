package com.fentera.newdidikempot2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens show a banner from. The ad service is not part of this
 * project and is not rebuilt: this class shows no ad and leaves the banner area empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Where the ad service would place its banner; the stand-in keeps the area empty.
     */
    public static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * Where the ad service would fetch a new banner; the stand-in has none to fetch.
     */
    public static void refresh() {
    }
}
