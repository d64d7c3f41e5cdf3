package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Told the tags of a track when their lookup has finished.
 */
public interface TrackInfoCallback {
    /**
     * The fields of trackInfo may be null individually.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
