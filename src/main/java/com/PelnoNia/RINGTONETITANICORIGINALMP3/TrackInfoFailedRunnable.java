package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {
  TrackInfoFailedRunnable(Audio370252 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
        this.owner.removeDialog(Audio370252.DIALOG_WEB_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
  final Audio370252 owner;
}
