/*
 * Runnable that ends a failed track info lookup on an Audio510124 screen; unlike the other
 * outcomes, it needs no AudioItem.
 */
package com.fentera.newdidikempot2019;

import android.widget.Toast;

final class Audio510124_TrackInfoErrorRunnable implements Runnable {

    final Audio510124 activity;	

    Audio510124_TrackInfoErrorRunnable( final Audio510124 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and shows a long toast; no info dialog follows.
        activity.removeDialog(Audio510124.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
