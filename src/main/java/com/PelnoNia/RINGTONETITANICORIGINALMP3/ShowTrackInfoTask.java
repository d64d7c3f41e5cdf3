/*
 * Runnable that closes the owner's dialog 3, stops blinking, fills the track info with the item's
 * title and description, empties the other fields, refreshes the list and opens dialog 2.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class ShowTrackInfoTask implements Runnable
{
	final AudioItem item;
	final Audio370255 owner;

	ShowTrackInfoTask(Audio370255 owner, AudioItem item)
	{
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.updateRefreshItem();
		owner.trackInfoTitle=item.title;
		owner.trackInfoArtist=owner.trackInfoAlbum=owner.trackInfoYear=owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;

		owner.refreshList();
		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}
}
