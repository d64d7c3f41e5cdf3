/*
 * Runnable that shows track info for an item using only its title and description. It blanks the
 * artist, album, year and shoutcast fields, closes dialog 3 and opens dialog 2.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370254TrackInfoFallbackTask implements Runnable {

	final Audio370254 activity;
	final AudioItem item;
	
	Audio370254TrackInfoFallbackTask(final Audio370254 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		// Unlike Audio370254TrackInfoLoadedCallback, views refresh right after the reset and before
		// the new values are set.
		activity.startRefreshAnimation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		// The flag is set before showDialog(2), so the dialog is built in track-info mode.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
