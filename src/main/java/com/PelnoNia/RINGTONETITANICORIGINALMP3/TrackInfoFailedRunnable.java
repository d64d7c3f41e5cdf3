package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {
  TrackInfoFailedRunnable(Audio370252 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
	
  final Audio370252 owner;
}
