/*
 * Removes the owner's getting-track-info dialog and shows a long toast saying the track info
 * couldn't be fetched.
 */
package com.fentera.newdidikempot2019;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio510128	owner;

	UnableToGetTrackInfoRunnable(Audio510128 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()

	{
		owner.removeDialog(Audio510128.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
