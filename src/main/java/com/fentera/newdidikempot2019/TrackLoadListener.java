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
		owner.loadTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorType)

	{
		// Only error types -3 and -1 keep the HTML on owner. Any other type is ignored.
		if (errorType == -3)
		{
			owner.lastBadHtml = html;
		}
		else if (errorType == -1)
			owner.lastBadHtml = html;
	}
}
