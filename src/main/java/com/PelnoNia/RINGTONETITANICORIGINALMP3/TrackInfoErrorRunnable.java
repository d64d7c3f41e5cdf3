package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio370256 owner;

	TrackInfoErrorRunnable(final Audio370256 audio370256)
	{
		this.owner = audio370256;
	}

	public final void run()
	{
		this.owner.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
