/*
 * Passes a ShoutcastInfoTask result for one AudioItem on to the owner's showTrackInfo, and on some
 * errors stores the failed value on the owner.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class TrackItemListener implements ShoutcastInfoTask.ItemListener {
  TrackItemListener(Audio370252 audio , AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ItemResult result) {
        this.owner.showTrackInfo(item, result);
	}

  @Override
  public final void onError(final String html, int statusCode) {
        // Only status codes -3 and -1 store html in lastFailedUrl; any other code is ignored.
        if ((statusCode != -3) && (statusCode != -1))
                return;
        this.owner.lastFailedUrl = html;
	}
	
  final Audio370252 owner;
  final AudioItem item;
}
