/*
 * Shows track info for one AudioItem on Audio510128: it removes the pending dialog, takes the
 * title and description from the item, fills artist, album and year from the result or with empty
 * strings when it is null, refreshes the views and shows the ready dialog.
 */
package com.fentera.newdidikempot2019;

final class TrackInfoCallbackListener implements TrackInfoCallback
{
	final Audio510128	owner;
	final AudioItem		item;

	TrackInfoCallbackListener(Audio510128 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(Audio510128.GETTING_TRACK_INFO_DIALOG);
		owner.dismissTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio510128.TRACK_INFO_READY_DIALOG);
	}
}
