/*
 * Callback that copies a loaded TrackInfo's artist, album and year into the owner (empty strings
 * when none came back), takes title and description from the item, then calls setupAdapter and
 * shows dialog 2.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370253TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio370253 owner;
  final AudioItem item;

  Audio370253TrackInfoLoadedCallback(Audio370253 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.startBlinking();
    this.owner.trackInfoTitle = this.item.title;

    // A null trackInfo still shows the dialog, with blank tag fields.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.setupAdapter();
    this.owner.showingTrackInfo = true;
    this.owner.startRefreshAnimation();
    this.owner.showDialog(2);
  }
}
