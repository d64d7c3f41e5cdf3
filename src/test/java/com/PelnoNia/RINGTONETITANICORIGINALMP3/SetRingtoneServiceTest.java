/*
 * Each test builds the intent the screens send, carrying an AudioItem, a folder and a ringtone
 * type as extras under the service's prefix. It runs SetRingtoneService synchronously through
 * Robolectric, then idles the main looper so local broadcasts reach the receiver registered in
 * setUp. A content provider under the "media" authority keeps the inserted rows, so assertDefault
 * can follow the default URI in Settings back to a row, its file and its flags. Action names
 * collect in arrival order, so tests compare whole sequences.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts SetRingtoneService with the intent the screens send and checks the default sound it
 * leaves and the broadcast the screens' filter receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of every extra key and action name, so P + "ERROR" gives the full action
     * string; any mismatch with the service's names leaves extras unread and the receiver silent.
     */
    private static final String P = "com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.";

    /**
     * Test-only stand-in for the device's MediaStore as a targetSdk 28 app sees it (legacy
     * storage, _data accepted): keeps the inserted rows and answers their mime type. Robolectric's
     * own FakeMediaProvider models scoped storage and refuses _data.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows keyed by the id insert hands out, starting at 1; package-private so tests can count
         * inserts.
         */
        final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids come from the current row count, and delete removes nothing, so they stay
            // unique: the first insert gets 1, the second 2.
            long id = rows.size() + 1;
            // Stores a copy, so later changes by the caller to values do not alter the kept row.
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            // Looks the row up by the numeric id at the end of the URI; an unknown id gives a null
            // mime type.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return (row != null) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has the asked columns but stays empty for an unknown id, so
            // moveToFirst in assertDefault returns false and the failure message shows the URI.
            MatrixCursor cursor = new MatrixCursor(projection);
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row != null) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    Object value = row.get(projection[i]);
                    // MatrixCursor.getInt parses a non-Number's string form, so a stored Boolean
                    // would fail on "true" without this conversion.
                    values[i] = (value instanceof Boolean) ? ((Boolean) value ? 1 : 0) : value; // as SQLite
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows, so rows holds exactly what was
            // inserted.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * assertDefault reads by index in this order: 0 path, 1 title, 2 mime type, 3 ringtone, 4
     * notification and 5 alarm flag.
     */
    private static final String[] COLUMNS = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names only, in delivery order, reset per test because each test gets a new instance.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The screens' filter
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records only the action, which is all the tests compare.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Runs the service's intent handling on the test thread, then idles the main looper, because
     * LocalBroadcastManager delivers through the main thread; without the idle, broadcasts would
     * stay empty.
     */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it and returns
     * every byte read.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Checks that the default of type is a MediaStore sound of that type holding bytes. */
    private void assertDefault(int type, String directory, String title, byte[] bytes) throws IOException {
        // The default URI comes from Settings; the provider set up in setUp answers the query on
        // it.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        Cursor row = context.getContentResolver().query(uri, COLUMNS, null, null, null);
        assertTrue(String.valueOf(uri), row.moveToFirst());
        // Column 0 is the _data path, so the file must sit directly in the public directory for
        // the type.
        File file = new File(row.getString(0));
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        assertArrayEquals(bytes, read(new FileInputStream(file)));
        assertEquals(title, row.getString(1));
        assertTrue(row.getString(2).startsWith("audio/"));
        // Exactly one flag must be set, matching type: for TYPE_NOTIFICATION the expected flags
        // are 0, 1 and 0.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getInt(3) != 0);
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getInt(4) != 0);
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getInt(5) != 0);
        row.close();
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() throws IOException {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        // Both a null and an empty folder are expected to lead to the type's public directory.
        String[] folders = {null, "", null};
        for (int i = 0; i < types.length; i++) {
            // Names run audio370251_1.wav to audio370251_3.wav; each expected content is read from
            // that same asset.
            String name = "audio370251_" + (i + 1) + ".wav";
            setSound(new AudioItem(name, "Track " + i, null, AudioItem.TrackType.ASSET), folders[i], types[i]);
            assertDefault(types[i], directories[i], "Track " + i, read(context.getAssets().open(name)));
        }
        // One row per call, three calls.
        assertEquals(3, mediaStore.rows.size());
        assertEquals(List.of(P + "RINGTONE_SET", P + "RINGTONE_SET", P + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void fileTrackBecomesNotification() throws IOException {
        // A three-byte file in the app's files directory, expected to be copied byte for byte into
        // the Notifications directory.
        File track = new File(context.getFilesDir(), "chime.mp3");
        FileOutputStream out = new FileOutputStream(track);
        out.write(new byte[] {7, 8, 9});
        out.close();

        setSound(new AudioItem(track.getAbsolutePath(), "Chime", null, AudioItem.TrackType.FILE), null,
                RingtoneManager.TYPE_NOTIFICATION);

        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Chime",
                new byte[] {7, 8, 9});
        assertEquals(List.of(P + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingAssetGivesErrorAndKeepsTheDefault() {
        // Written straight into Settings so the test can check that a failed copy leaves the old
        // ringtone, inserts no row and sends only ERROR.
        String previous = "content://media/external/audio/media/99";
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, previous);

        setSound(new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET), null,
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(previous, Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(0, mediaStore.rows.size());
        assertEquals(List.of(P + "ERROR"), broadcasts);
    }
}
