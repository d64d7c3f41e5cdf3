package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map published under a file name to the app-private file of that name.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after
        // starting, so it is done once here rather than per intent.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    /**
     * The notification of a cache file service in the foreground (this one and AudioCacheUpdater).
     * The "audio_cache" channel is created by AudioCacheService, which starts them.
     */
    static Notification foregroundNotification(Context ctx) {
        return new NotificationCompat.Builder(ctx.getApplicationContext(), "audio_cache")
                .setContentTitle(ctx.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
        // The published map is saved as it stands now. Writers using its synchronized methods wait
        // until save finishes.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            // Nothing is published under that name, so there is nothing to save.
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        try {
            map.save(this, filename);
            // SAVED is sent only after the file has been written and closed.
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    /**
     * The file name is echoed, so receivers can tell which file the result is for.
     */
    private void broadcast(String action, String filename) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
