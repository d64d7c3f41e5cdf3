/*
 * When run, closes dialog 3 and fills the owner's track info from the item alone, blanking artist,
 * album, year and shoutcast, before showing dialog 2.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class TrackInfoFallbackTask implements Runnable
{
	final AudioItem item;
	final Audio370256 owner;

	TrackInfoFallbackTask(final Audio370256 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		// Unlike Audio370256TrackInfoLoadedCallback, the refresh animation starts before the
		// fields are filled.
		this.owner.startRefreshAnimation();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshPlaylistView();
		// Set after the list refresh and before dialog 2, as in
		// Audio370256TrackInfoLoadedCallback.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
