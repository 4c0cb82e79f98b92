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
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
