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
		// This matches the null-trackInfo path of TrackInfoCallbackListener, except access$4700
		// runs before the fields are filled.
		owner.removeDialog(3);
		Audio510128.access$4500(owner);
		Audio510128.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio510128.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
