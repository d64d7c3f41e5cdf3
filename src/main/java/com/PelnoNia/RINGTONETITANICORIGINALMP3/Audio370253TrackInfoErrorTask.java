package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.widget.Toast;

final class Audio370253TrackInfoErrorTask
  implements Runnable
{
  final Audio370253 owner;

  Audio370253TrackInfoErrorTask(Audio370253 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Removes the progress dialog before the toast; a duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
