/*
 * Runnable that opens the Audio510124 track info dialog from one AudioItem's title and
 * description, with artist, album, year and the shoutcast field emptied, after it closes the
 * loading dialog.
 */
package com.fentera.newdidikempot2019;

final class Audio510124_BasicTrackInfoRunnable implements Runnable {

    final Audio510124 activity;	
    final AudioItem item;

    Audio510124_BasicTrackInfoRunnable(final Audio510124 activity,final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without any lookup result: dialog 2 shows only the item's title and
        // description. Here the dialog is reset before the fields are set.
        activity.removeDialog(Audio510124.DIALOG_GETTING_TRACK_INFO);
        activity.dismissTrackInfoState();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = this.item.title;
        // These are empty strings rather than null, as in Audio510124_TrackInfoCallback when it
        // has no track info.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio510124.DIALOG_TRACK_INFO);
    }
    
}
