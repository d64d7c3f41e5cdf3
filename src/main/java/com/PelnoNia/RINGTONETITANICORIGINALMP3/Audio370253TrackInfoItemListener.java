/*
 * Passes the track-info result for one item to the owner's showTrackInfo. For error status -3 or
 * -1 it stores the message as the owner's lastFailedUrl, and it ignores any other status.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370253TrackInfoItemListener
  implements ShoutcastInfoTask.ItemListener
{
  final Audio370253 owner;
  final AudioItem item;

  Audio370253TrackInfoItemListener(Audio370253 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int status)
  {
    if ((status == -3) || (status == -1))
    {
      this.owner.lastFailedUrl = message;
      return;
    }

  }
}
