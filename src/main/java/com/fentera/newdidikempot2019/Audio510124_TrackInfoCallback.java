/*
 * TrackInfoCallback for one AudioItem of an Audio510124 screen. It combines the lookup's artist,
 * album and year with the item's own title and description into the activity's track info fields.
 */
package com.fentera.newdidikempot2019;

/**
 * Fills the activity's track info fields for one item, then replaces the loading dialog (3) with
 * the track info dialog (2).
 */
final class Audio510124_TrackInfoCallback implements TrackInfoCallback {
    
    final Audio510124 activity;	
    final AudioItem item;

    Audio510124_TrackInfoCallback(final Audio510124 activity,final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The loading dialog is removed, not just dismissed, so the next
        // showDialog(DIALOG_GETTING_TRACK_INFO) builds it anew through onCreateDialog.
        activity.removeDialog(Audio510124.DIALOG_GETTING_TRACK_INFO);
        activity.dismissTrackInfoState();
        activity.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings. Title and description
        // always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, so no value left from an earlier display
        // carries over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio510124.DIALOG_TRACK_INFO);
    }

}
