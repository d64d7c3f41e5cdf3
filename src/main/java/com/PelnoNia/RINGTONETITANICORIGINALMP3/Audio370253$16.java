package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370253$16
  implements ShoutcastInfoTask.ItemListener
{
  final Audio370253 this$0;
  final AudioItem val$item;

  Audio370253$16(Audio370253 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    // Hands the result back to the enclosing screen together with the item it was requested for.
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String message, int status)
  {
    // Only statuses -3 and -1 are recorded as the last error; every other status is ignored.
    if ((status == -3) || (status == -1))
    {
      this.this$0.lastBadHtml = message;
      return;
    }

  }
}
