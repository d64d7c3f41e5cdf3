package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370253$17
  implements TrackInfoCallback
{
  final Audio370253 this$0;
  final AudioItem val$item;

  Audio370253$17(Audio370253 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is taken down before dialog 2 opens, so only one is shown at a time.
    this.this$0.removeDialog(3);
    this.this$0.stopBlink();
    this.this$0.trackInfoTitle = this.val$item.title;

    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Empty strings rather than null, so the fields can be displayed when no track info came
      // back.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is cleared, so no text from an earlier stream is left showing.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.setupAdapter();
    this.this$0.showingTrackInfo = true;
    this.this$0.startRefreshAnimation();
    this.this$0.showDialog(2);
  }
}
