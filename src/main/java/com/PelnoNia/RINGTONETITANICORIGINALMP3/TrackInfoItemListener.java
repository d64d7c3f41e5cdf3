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
	final public void onError(String shoutcastStreamTitle, int error)
	{
		// Only error codes -3 and -1 keep the stream title; other codes leave it unchanged.
		if(error==-3 || error==-1)
		{
			owner.lastBadHtml=shoutcastStreamTitle;
		}
	}

	@Override
	final public void onResult(ItemResult shoutcastItemResult)
	{
		// A result is handed to the owner's static showTrackInfo together with this item.
		owner.showTrackInfo(item, shoutcastItemResult);
	}
}
