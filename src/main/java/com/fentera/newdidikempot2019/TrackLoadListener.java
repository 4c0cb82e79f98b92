package com.fentera.newdidikempot2019;

final class TrackLoadListener implements StreamInfoTask.ResultListener
{
	final Audio510128					owner;
	final AudioItem						item;

	TrackLoadListener(Audio510128 owner, AudioItem item)

	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result)

	{
		// The loaded result is handed to owner together with the item this listener was created
		// for.
		owner.onTrackInfoReady(item, result);
	}

	@Override
	public final void onError(String streamUri, int code)

	{
		// Only ERROR_HTTP_STATUS and ERROR_NOT_STATISTICS keep the stream's URL on owner. Any other
		// code is ignored.
		if (code == StreamInfoTask.ERROR_HTTP_STATUS)
		{
			owner.lastBadHtml = streamUri;
		}
		else if (code == StreamInfoTask.ERROR_NOT_STATISTICS)
			owner.lastBadHtml = streamUri;
	}
}
