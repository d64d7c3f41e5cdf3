/*
 * Runnable that fills the owner's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast empty, then calls setupAdapter and shows dialog 2.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370253TrackInfoFallbackTask
  implements Runnable
{
  final Audio370253 owner;
  final AudioItem item;

  Audio370253TrackInfoFallbackTask(Audio370253 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.startBlinking();
    this.owner.startRefreshAnimation();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Runs only after every field is set, so it reads this item's texts.
    this.owner.setupAdapter();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
