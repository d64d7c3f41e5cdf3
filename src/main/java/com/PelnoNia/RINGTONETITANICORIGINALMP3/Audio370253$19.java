package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.widget.Toast;

final class Audio370253$19
  implements Runnable
{
  final Audio370253 this$0;

  Audio370253$19(Audio370253 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Removes the progress dialog before the toast; a duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
