package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Listener for a Shoutcast info lookup on the given item; shows the result in the activity.
 */
final class Audio370254TrackInfoItemListener implements ShoutcastInfoTask.ItemListener {

	final Audio370254 activity;
	final AudioItem item;
	
	Audio370254TrackInfoItemListener(final Audio370254 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final ItemResult result) {
		// The item given at construction goes along with the result, so showTrackInfo knows which
		// lookup this answers.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Only for response codes -3 and -1 is the returned HTML kept in lastFailedUrl; other errors
		// are dropped.
		if (responseCode == -3 || responseCode == -1)
			activity.lastFailedUrl = html;
	}

}
