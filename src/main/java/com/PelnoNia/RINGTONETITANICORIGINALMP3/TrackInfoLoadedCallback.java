/*
 * Receives the looked-up info for an item, closes dialog 3, stops blinking, fills the owner's
 * track info fields, then refreshes the list and opens dialog 2.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audio370255 owner;

	TrackInfoLoadedCallback(Audio370255 owner, AudioItem item)
	{
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopBlinking();

		owner.trackInfoTitle=item.title;
		// A null trackInfo leaves artist, album and year as empty strings, never null.
		if(trackInfo!=null)
		{
			owner.trackInfoArtist=trackInfo.artist;
			owner.trackInfoAlbum=trackInfo.album;
			owner.trackInfoYear=trackInfo.year;
		}
		else { owner.trackInfoArtist=owner.trackInfoAlbum=owner.trackInfoYear=""; }
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;

		owner.refreshList();
		owner.showingTrackInfo=true;
		owner.updateRefreshItem();
		owner.showDialog(2);
	}
}
