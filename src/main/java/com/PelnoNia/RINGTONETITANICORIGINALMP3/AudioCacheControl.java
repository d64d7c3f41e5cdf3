package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Read access to the audio cache index, as AudioCacheService offers it.
 */
public interface AudioCacheControl {
    /**
     * Keys are track uris, which AudioItem also uses as cache keys.
     */
    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
