package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Told of every status change of an audio cache entry.
 */
public interface StatusListener {
    /**
     * key names the entry whose state changed; state is the value it now has.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
