package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Routes a Shoutcast lookup for one item back to Audio370256, together with that item.
 */
final class Audio370256TrackInfoItemListener implements ShoutcastInfoTask.ItemListener {
    final Audio370256 owner;
    final AudioItem item;

    Audio370256TrackInfoItemListener(Audio370256 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onResult(ItemResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    public final void onError(String html, int code) {
        // Only the error codes -3 and -1 record the answer as the last failed URL; other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.lastFailedUrl = html;
        }
    }
}
