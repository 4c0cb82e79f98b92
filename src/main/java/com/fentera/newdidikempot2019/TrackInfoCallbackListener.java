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
		// Close dialog 3 before opening dialog 2 with the collected info.
		owner.removeDialog(3);
		Audio510128.access$4500(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so values from an earlier track are
		// never shown.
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
		// Title and description always come from the item, not from trackInfo.
		owner.trackInfoDescription = item.description;
		Audio510128.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio510128.access$4700(owner);
		owner.showDialog(2);
	}
}
