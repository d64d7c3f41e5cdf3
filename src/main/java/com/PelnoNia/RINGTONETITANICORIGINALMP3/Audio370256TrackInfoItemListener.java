package com.PelnoNia.RINGTONETITANICORIGINALMP3;

final class Audio370256TrackInfoItemListener implements ShoutcastInfoTask.ItemListener {
    final Audio370256 owner;
    final AudioItem item;

    Audio370256TrackInfoItemListener(Audio370256 threadLocal, AudioItem audioItem) {
        this.owner = threadLocal;
        this.item = audioItem;
    }

    public final void onResult(ItemResult track) {
        this.owner.showTrackInfo(this.item, track);
    }

    public final void onError(String name, int retries) {
        // Only the error codes -3 and -1 record the name as the last failed URL; other codes are
        // ignored.
        if (retries == -3 || retries == -1) {
            this.owner.lastFailedUrl = name;
        }
    }
}
