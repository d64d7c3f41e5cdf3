/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying that track info could
 * not be obtained.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio370255 owner;

	TrackInfoErrorTask(Audio370255 owner)
	{
		this.owner=owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
