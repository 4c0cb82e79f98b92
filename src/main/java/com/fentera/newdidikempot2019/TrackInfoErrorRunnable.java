package com.fentera.newdidikempot2019;

import android.widget.Toast;

/**
 * Runnable that reports that the media track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
    /**
     * The track info activity to run the runnable.
     */
    private final Audio510125 owner;

    /**
     * Sets the track info activity to run the media track info runnable.
     * 
     * @param owner  Track info activity.
     */
    TrackInfoErrorRunnable(Audio510125 owner) {
        this.owner = owner;
    }

    /**
     * Runs the runnable.
     */
    @Override // Runnable
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open after the failure. The
        // owner serves as the Context for the toast.
        owner.removeDialog(Audio510125.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
