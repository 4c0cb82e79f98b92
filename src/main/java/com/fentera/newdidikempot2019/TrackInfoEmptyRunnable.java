/*
 * Shows track info for an AudioItem when no details are available: it clears the pending dialog,
 * fills the owner's fields with the item's title and description and empty strings for the rest,
 * then shows the ready dialog.
 */
package com.fentera.newdidikempot2019;

final class TrackInfoEmptyRunnable implements Runnable
{
	final Audio510128	owner;
	final AudioItem		item;

	TrackInfoEmptyRunnable(Audio510128 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()

	{
		// This matches the null-trackInfo path of TrackInfoCallbackListener, except prepareTrackInfoDialog
		// runs before the fields are filled.
		owner.removeDialog(Audio510128.GETTING_TRACK_INFO_DIALOG);
		owner.dismissTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio510128.TRACK_INFO_READY_DIALOG);
	}
}
