/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.widget.Toast;

final class Audio370254TrackInfoErrorTask implements Runnable {

	final Audio370254 activity;
	
	Audio370254TrackInfoErrorTask(final Audio370254 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
		Toast.LENGTH_LONG).show();
	}

}
