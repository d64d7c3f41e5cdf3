/*
 * Handles the result of a track-info lookup for one AudioItem: the item supplies title and
 * description, the lookup supplies artist, album and year, and then the owner's list is refreshed
 * and its dialog opened.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Fills the owner's track info fields and shows the track info dialog once the lookup for one track returns.
 */
final class TrackInfoCallbackForTrack implements TrackInfoCallback {
  TrackInfoCallbackForTrack(Audio370252 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(Audio370252.DIALOG_WEB_PROGRESS);
        this.owner.resetBlinkingIndicator();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so nothing from a previous track is left in
        // them.
        if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
        } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistAdapter();
        // Every track info field is assigned before trackInfoShowing is set and showDialog is
        // called.
        this.owner.trackInfoShowing = true;
        this.owner.startRefreshAnimation();
        this.owner.showDialog(Audio370252.DIALOG_TRACK_INFO);
	}
	
  final Audio370252 owner;
  final AudioItem item;
}
