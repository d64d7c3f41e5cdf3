/*
 * Callback that fills the activity's track info fields from a TrackInfo result and keeps the
 * item's own title and description. It then closes dialog 3 and opens dialog 2.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370254TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio370254 activity;
	final AudioItem item;
	
	Audio370254TrackInfoLoadedCallback(final Audio370254 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of failing, so the dialog still
		// opens showing the title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(2);
	}

}
