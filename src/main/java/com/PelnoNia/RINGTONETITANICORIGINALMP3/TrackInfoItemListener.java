package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class TrackInfoItemListener implements ShoutcastInfoTask.ItemListener
{
	final AudioItem item;
	final Audio370255 owner;

	TrackInfoItemListener(Audio370255 owner, AudioItem item)
	{
		this.owner=owner;
		this.item=item;
	}

	@Override
	final public void onError(String html, int error)
	{
		// Only error codes -3 and -1 store the html in lastFailedUrl; other codes leave it unchanged.
		if(error==-3 || error==-1)
		{
			owner.lastFailedUrl=html;
		}
	}

	@Override
	final public void onResult(ItemResult shoutcastItemResult)
	{
		// A result is handed to the owner's showTrackInfo together with this item.
		owner.showTrackInfo(item, shoutcastItemResult);
	}
}
