package com.fentera.newdidikempot2019;

/**
 * Implements the callback action to show the track info dialog.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
    /**
     * Track info activity.
     */
    private final Audio510125 owner;

    /**
     * Audio item about which the dialog is prepared.
     */
    private final AudioItem item;

    /**
     * Sets the audio item and the track info activity for callback action.
     * 
     * @param owner  Track info activity.
     * @param item   Audio item.
     */
    TrackInfoCallbackImpl(Audio510125 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills the track info fields from the track details and the current
     * audio item, then shows the track info dialog.
     * 
     * @param details  The audio item details, or null.
     */
    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo details) {
        // Dialog 3 is removed and the track info state is cleared before the new values are filled
        // in and dialog 2 is shown.
        owner.removeDialog(Audio510125.DIALOG_GETTING_TRACK_INFO);
        owner.dismissTrackInfoState();
        owner.trackInfoTitle = item.title;

        // Without details, artist, album and year are set to empty strings so values from an
        // earlier track are not shown.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;

        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is always cleared for an audio item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio510125.DIALOG_SHOW_TRACK_INFO);
    }
}
