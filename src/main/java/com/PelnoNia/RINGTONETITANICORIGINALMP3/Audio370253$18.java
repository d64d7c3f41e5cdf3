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
    this.this$0.stopBlink();
    this.this$0.startRefreshAnimation();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Artist, album, year and Shoutcast fields are blanked so nothing from a previous track
    // remains.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.setupAdapter();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
