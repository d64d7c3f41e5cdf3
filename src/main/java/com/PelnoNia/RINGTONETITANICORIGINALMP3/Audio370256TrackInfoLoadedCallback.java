package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Fills Audio370256's track info fields from a lookup, blanking the missing tags, then opens
 * dialog 2.
 */
final class Audio370256TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audio370256 owner;

	Audio370256TrackInfoLoadedCallback(final Audio370256 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	public final void onTrackInfo(final TrackInfo audioInfo)
	{
		// This dismisses dialog 3 and stops the current time blinking before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.trackInfoTitle = this.item.title;

		if (audioInfo != null)
		{
			this.owner.trackInfoArtist = audioInfo.artist;
			this.owner.trackInfoAlbum = audioInfo.album;
			this.owner.trackInfoYear = audioInfo.year;
		} 
		else
		{
			// Missing tags are shown as empty strings instead of null.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		// Always blanked on this path, so text from an earlier stream does not stay on screen.
		this.owner.trackInfoShoutcast = "";
		// Title and description always come from the item, not from the lookup.
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshPlaylistView();
		this.owner.showingTrackInfo = true;
		// The refresh animation starts only after the list is refreshed and the flag is set, and
		// just before dialog 2 is shown.
		this.owner.startRefreshAnimation();
		
		this.owner.showDialog(2);
	}
}
