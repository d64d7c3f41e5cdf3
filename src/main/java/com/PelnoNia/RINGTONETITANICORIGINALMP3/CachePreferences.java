package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.os.Environment;

/**
 * What the audio cache may do now. The cache lives on external storage, so each answer follows
 * the state of that storage.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * Cached files can be read: external storage is mounted, even read-only.
     */
    public static boolean isCachingEnabled() {
        final String state = Environment.getExternalStorageState();
        // Reading needs only a mount, so a read-only mount counts.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads may start on their own whenever a download could be stored.
     */
    public static boolean isAutoDownloadEnabled() {
        // The same rule as canDownload, so no download starts that could not be stored.
        return canDownload();
    }

    /**
     * Files can be written to and deleted from the cache: external storage is mounted writable.
     */
    public static boolean canDownload() {
        // Only MEDIA_MOUNTED is writable; a read-only mount refuses downloads and deletes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
