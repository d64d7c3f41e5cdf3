/*
 * A Runnable that, when run, removes the owner's dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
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
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
