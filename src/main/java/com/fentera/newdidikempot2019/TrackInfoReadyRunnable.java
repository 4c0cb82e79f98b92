package com.fentera.newdidikempot2019;

/**
 * Shows the track info dialog with only the title and description of the
 * audio item.
 */
final class TrackInfoReadyRunnable implements Runnable {
    /**
     * The track info activity to run the runnable.
     */
    private final Audio510125 owner;

    /**
     * Audio item to which the runnable pertains.
     */
    private final AudioItem item;

    /**
     * Sets the audio item and the track info activity to run the
     * media track info runnable.
     * 
     * @param owner  Track info activity.
     * @param item   Audio item.
     */
    TrackInfoReadyRunnable(Audio510125 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Runs the runnable.
     */
    @Override // Runnable
    public final void run() {
        owner.removeDialog(Audio510125.DIALOG_GETTING_TRACK_INFO);
        owner.dismissTrackInfoState();
        // Unlike TrackInfoCallbackImpl, the dialog is prepared here before the fields are filled.
        // The views are refreshed once all fields are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Only title and description come from the item. The other fields are emptied so earlier
        // values do not remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio510125.DIALOG_SHOW_TRACK_INFO);
    }
}
