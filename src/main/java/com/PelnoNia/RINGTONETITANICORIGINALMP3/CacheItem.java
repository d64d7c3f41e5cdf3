package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * One entry of the audio cache index, keyed by the track's URL.
 */
public class CacheItem {
    /**
     * Returned for every missing key; changing its fields would change what every such lookup
     * sees.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    /** Name of the cached file inside the cache folder ("" when none). */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved play position; 0 plays the track from the start. */
    int progress;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The shared item handed out for a key that has no entry.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
