/*
 * IntentService that handles only the SET_DOWNLOADED action: it marks entry KEY of the cache index
 * AUDIO_CACHE_FILENAME as downloaded at PATH, saves that index and answers by local broadcast. A
 * missing or empty extra gives CANCELLED and a read or write failure gives ERROR, both carrying
 * only KEY; success gives SAVED with KEY, PATH and the AUTOPLAY flag and PendingIntent passed
 * through from the request.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the current one: the entry is
 * marked downloaded at its path and the file is saved. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground under its own notification id, with the same notification as
        // AudioCacheSaver.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.KEY");
        final String path = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PATH");
        if ((filename == null) || (filename.length() == 0) || (key == null) || (key.length() == 0)
                || (path == null) || (path.length() == 0)) {
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.CANCELLED", key);
            return;
        }
        try {
            // The map in memory is the one that AudioCacheService would use again, so it is
            // updated when there is one; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                if (getFileStreamPath(filename).exists()) {
                    map = AudioCacheMap.load(this, filename);
                } else {
                    // With neither a published map nor a file, a new map starts the index, so save
                    // creates the file with this one entry.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath keeps only the file's name, which getFilePath resolves in the cache folder;
            // setStatus comes last because it notifies the map's status listener, which then finds
            // path and downloaded flag already set.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Saving writes the whole map, so a published map's other entries are written too.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.ERROR", key);
            return;
        }
        final Intent saved = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.KEY", key);
        saved.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PATH", path);
        saved.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY",
                intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", false));
        // The PendingIntent is copied as received; it is null when the request has none.
        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT");
        saved.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }

    private void broadcast(String action, String key) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
