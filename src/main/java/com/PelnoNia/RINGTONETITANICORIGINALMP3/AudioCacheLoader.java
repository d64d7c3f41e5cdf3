/*
 * IntentService that reads the app-private cache index named by the FILENAME extra, publishes it
 * through AudioCacheService.putCacheMap and then sends one local broadcast: CANCELLED,
 * FILE_NOT_FOUND, LOADED or ERROR. Every broadcast echoes the FILENAME and MERGE_AND_DELETE extras
 * so the receiver can match it to its request; this service only passes MERGE_AND_DELETE on.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads an app-private audio cache file and publishes its map with AudioCacheService.putCacheMap
 * before it reports the result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.MERGE_AND_DELETE", false);
        if ((filename == null) || (filename.length() == 0)) {
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            return;
        }
        // getFileStreamPath resolves the name in the app's private files folder, where
        // AudioCacheMap.save writes.
        final File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }
        try {
            // The map is published before LOADED goes out, so a receiver of LOADED can fetch it by
            // name; a file of another version or with an unknown state name ends as ERROR.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME", filename);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
