/*
 * Does the same job as TrackInfoCallbackForTrack without any lookup result: it removes the
 * progress dialog and resets the indicator before filling the fields.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Shows the track info dialog with only the item's title and description, blanking every looked-up field.
 */
final class TrackInfoRunnable implements Runnable {
  TrackInfoRunnable(Audio370252 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
        this.owner.removeDialog(Audio370252.DIALOG_WEB_PROGRESS);
        this.owner.resetBlinkingIndicator();
        // Unlike TrackInfoCallbackForTrack, this starts the refresh animation before the fields
        // are filled and the adapter is refreshed.
        this.owner.startRefreshAnimation();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.refreshPlaylistAdapter();
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(Audio370252.DIALOG_TRACK_INFO);
	}
	
  final Audio370252 owner;
  final AudioItem item;
}
