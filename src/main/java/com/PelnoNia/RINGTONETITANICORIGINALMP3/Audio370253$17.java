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
    Audio370253.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$item.title;

    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      // Empty strings rather than null, so the fields can be displayed when no track info came
      // back.
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    // The Shoutcast field is cleared, so no text from an earlier stream is left showing.
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio370253.access$5100(this.this$0);
    this.this$0.trackInfoShowing = true;
    Audio370253.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
