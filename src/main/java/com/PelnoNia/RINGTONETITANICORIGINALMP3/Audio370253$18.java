package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370253$18
  implements Runnable
{
  final Audio370253 this$0;
  final AudioItem val$item;

  Audio370253$18(Audio370253 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // This is the fallback when no track info is fetched: only the item's own title and
    // description are shown.
    this.this$0.removeDialog(3);
    Audio370253.access$5300(this.this$0);
    Audio370253.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // Artist, album, year and Shoutcast fields are blanked so nothing from a previous track
    // remains.
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio370253.access$5100(this.this$0);
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
