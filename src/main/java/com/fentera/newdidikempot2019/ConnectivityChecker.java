/*
 * Keeps one Context in a static field and asks ConnectivityManager for the active network on every
 * call, so each answer reflects the network at that moment.
 */
package com.fentera.newdidikempot2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that have no Context at hand. The screens (through AndromoActivity)
 * and AudioCacheService call init with their context; the application context is kept. Before
 * init the network counts as unavailable.
 */
public final class ConnectivityChecker {

    /**
     * volatile, so an init on one thread is seen by checks on others.
     */
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // The application context lives as long as the process, so keeping it holds no screen
        // alive; the given context is kept only when it has none.
        appContext = app != null ? app : context;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only the active network counts: a Wi-Fi link that is not the active network reads as
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
