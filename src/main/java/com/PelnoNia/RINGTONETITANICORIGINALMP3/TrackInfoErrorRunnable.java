/*
 * When run, closes dialog 3 on the owning Audio370256 and shows a long toast that track info could
 * not be fetched.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio370256 owner;

	TrackInfoErrorRunnable(final Audio370256 owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
