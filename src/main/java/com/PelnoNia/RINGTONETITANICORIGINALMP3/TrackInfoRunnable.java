package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Shows dialog 2 with only the item's title and description, blanking every looked-up field.
 */
final class TrackInfoRunnable implements Runnable {
  TrackInfoRunnable(Audio370252 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetBlinkingIndicator();
        this.owner.startRefreshAnimation();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.refreshPlaylistAdapter();
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
	}
	
  final Audio370252 owner;
  final AudioItem item;
}
