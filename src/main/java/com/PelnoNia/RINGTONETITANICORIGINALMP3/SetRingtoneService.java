/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent copies
 * the track into the public storage folder for the requested sound type, inserts the copy into
 * MediaStore with the matching IS_RINGTONE, IS_NOTIFICATION or IS_ALARM flag, then makes the
 * returned content URI the system default for that type. copy, register and
 * setActualDefaultRingtoneUri run in that order because each step needs the previous step's
 * result. The outcome goes out as a local broadcast: RINGTONE_SET on success, or ERROR when any
 * step throws an IOException or RuntimeException.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it (an asset or a
 * file) to the shared folder of that type, registers the copy with MediaStore and makes it the
 * default, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the type falls back to TYPE_RINGTONE, so an intent that carries only
        // the item and folder sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and switches only after the default has been set, so a throw at any
        // earlier step reports failure.
        String result = BROADCAST_ERROR;
        try {
            // A null item, an unreadable source or a refused insert all end up in the catch below
            // and are reported as ERROR; nothing is rethrown.
            Uri uri = register(copy(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // result stays ERROR
        }
        Intent broadcast = new Intent(result);
        // A receiver's IntentFilter must also list CATEGORY_DEFAULT, because filter matching
        // requires every category the intent carries.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered with LocalBroadcastManager in this app process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the shared storage folder of type and returns the copy.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Assets are opened through the AssetManager under a name built from folder; any other
        // item is read as a file path taken from item.uri.
        if (item.isAsset()) {
            in = getAssets().open(item.assetName(folder));
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
            // mkdirs runs only when the directory is missing; if it fails, the resulting
            // IOException leads to an ERROR broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The copy takes the last path segment of item.uri as its name, e.g. a/b/track.mp3
            // gives track.mp3; FileOutputStream overwrites an existing file with that name.
            File file = new File(dir, new File(item.uri).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closed in finally so a failed read or write does not leave the output open; the
                // outer finally closes the input.
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * Adds file to MediaStore as a sound of type and returns its content URI.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String name = file.getName();
        // Takes the text after the last dot and lower-cases it, e.g. Track.MP3 gives mp3. A name
        // with no dot yields the whole name because lastIndexOf returns -1, and the MIME lookup
        // may then return null.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For each of the three known types exactly one flag is true; any other type value sets
        // all three to false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null result means the provider added no row; it becomes an IOException so the caller
        // broadcasts ERROR.
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        return uri;
    }

    /**
     * Any type other than notification or alarm falls back to the ringtones folder.
     */
    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
