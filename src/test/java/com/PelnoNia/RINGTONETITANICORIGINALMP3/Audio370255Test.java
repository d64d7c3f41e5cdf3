/*
 * Drives the Audio370255 screen through ScreenHarness under Robolectric as a user would, checking
 * the player bar, list rows, menus, permission flows and dialogs against both the views and the
 * AudioService in h.audio. Expected text is read from resources through s() and the track arrays,
 * so assertions follow the resources rather than literal strings. Each test gets a new harness,
 * and afterwards ScreenHarness.closeAll runs and DataSource.reset undoes the descriptor transform
 * that assetSource installs. One test serves a stream's status page from a local HTTP server built
 * by TrackInfoLookupTest and counts how often it is fetched.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.PelnoNia.RINGTONETITANICORIGINALMP3.ScreenHarness.shownText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio370255 driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio370255Test {

    /**
     * Harness for this screen; setUp rebuilds it for every test.
     */
    private ScreenHarness<Audio370255> h;
    private String[] titles;
    /**
     * Row descriptions, aligned by index with titles and with the list rows.
     */
    private String[] descriptions;

    @Before
    public void setUp() {
        h = new ScreenHarness<>(Audio370255.class);
        titles = h.app.getResources().getStringArray(R.array.Audio370255_track_titles);
        descriptions = h.app.getResources().getStringArray(R.array.Audio370255_track_descriptions);
    }

    @After
    public void tearDown() {
        ScreenHarness.closeAll();
        // Resets the descriptor transform so a later test's data sources are keyed the default
        // way.
        DataSource.reset();
    }

    private String s(int id, Object... args) {
        // Resolves a string resource with format arguments, for example s(R.string.listening_to,
        // title) for the expected share text.
        return h.app.getString(id, args);
    }

    private String rowState(int row) {
        // A hidden state label yields null here, by shownText's rule that a hidden line reads as
        // null; the check after stop relies on this.
        return shownText(h.list().getChildAt(row), R.id.row_state);
    }

    /**
     * Checks the title, the clock and which transport button shows: exactly one of pause and play
     * is visible, and pause means playing.
     */
    private void assertBar(String title, String clock, boolean playing) {
        assertEquals(title, h.text(R.id.track_title));
        assertEquals(clock, h.text(R.id.time_current));
        assertEquals(playing, h.shown(R.id.pause));
        assertEquals(!playing, h.shown(R.id.play));
    }

    private static void idle(long millis) {
        // Runs the main looper forward by millis of fake time, which fires the bar's timed
        // updates.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void opensWithTitleAndRowsAndPlaysTheFirstTrack() {
        assertEquals(s(R.string.Audio370255_activity_title), h.screen.getTitle().toString());
        RecyclerView list = h.list();
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], shownText(list.getChildAt(i), R.id.row_title));
            assertEquals(descriptions[i], shownText(list.getChildAt(i), R.id.row_description));
        }
        // The loaded asset's name confirms which item the service started on launch.
        assertEquals("audio370255_1.wav", h.audio.getCurrentItem().uri);
        assertBar(titles[0], "0:00", true);
        assertEquals("0:10", h.text(R.id.time_total));
        assertEquals(s(R.string.row_state_playing), rowState(0));
    }

    @Test
    public void transportButtonsDriveTheServiceAndTheBarFollows() {
        idle(3500);
        assertBar(titles[0], "0:03", true);
        // Progress is in milliseconds, and dividing by 1000 gives 3 for anything from 3000 to
        // 3999, in line with the 0:03 clock.
        assertEquals(3, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getProgress() / 1000);

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        // Pausing keeps the position, so the clock still reads 0:03 and play replaces pause.
        assertBar(titles[0], "0:03", false);
        assertEquals(s(R.string.row_state_paused), rowState(0));
        idle(500);
        assertFalse("the clock blinks while paused", h.shown(R.id.time_current));

        h.click(R.id.play);
        assertTrue(h.audio.isPlaying());
        // Resuming continues from 0:03 instead of starting over.
        assertBar(titles[0], "0:03", true);

        h.click(R.id.next);
        assertEquals("audio370255_2.wav", h.audio.getCurrentItem().uri);
        // Next starts track 1 from 0:00.
        assertBar(titles[1], "0:00", true);
        assertEquals(s(R.string.row_state_playing), rowState(1));

        h.click(R.id.prev);
        assertEquals("audio370255_1.wav", h.audio.getCurrentItem().uri);
        assertBar(titles[0], "0:00", true);

        assertTrue(h.menu(R.id.stop));
        assertTrue(h.audio.isStopped());
        // After stop the bar shows no title and row 0's state label is hidden.
        assertBar("", "0:00", false);
        assertNull(rowState(0));
    }

    @Test
    public void rowTapPlaysThatRowAndTheSeekBarSeeks() {
        h.list().getChildAt(2).performClick();
        h.run();
        assertEquals("audio370255_3.wav", h.audio.getCurrentItem().uri);
        assertBar(titles[2], "0:00", true);
        assertEquals(s(R.string.row_state_playing), rowState(2));

        // A tap on the middle of the seek bar's track
        SeekBar seekBar = h.screen.findViewById(R.id.seekbar);
        // The middle of the track between the paddings is left padding plus half the padded width,
        // which works out to (width + left - right) / 2; on the 10-second track that is 5000 ms,
        // checked within 100 ms.
        float x = (seekBar.getWidth() + seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        h.run();
        assertEquals(5000, seekBar.getProgress(), 100);
        assertEquals(seekBar.getProgress(), h.audio.getPosition(), 50); // it plays on meanwhile
        assertBar(titles[2], "0:05", true);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndSubmenusAreKept() {
        // The preferences file is named from the package name plus ".AudioActivity", the file the
        // shuffle and repeat modes are saved to.
        SharedPreferences prefs = h.app.getSharedPreferences(h.app.getPackageName() + ".AudioActivity", 0);
        h.click(R.id.indicator_shuffle);
        assertEquals(s(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        h.click(R.id.indicator_shuffle);
        assertEquals(s(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());

        // Expected order of the repeat taps, starting from OFF: ONE_TRACK, ALL_TRACKS, then OFF
        // again, each with its own toast and its saved enum name.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            h.click(R.id.indicator_repeat);
            assertEquals(s(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], h.audio.getRepeatMode().name());
        }

        // The submenu items set the modes directly, starting from SEQUENTIAL and OFF, where the
        // loops above ended.
        h.menu(R.id.shuffle_mode_on);
        h.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        // Opened again, the menu checks the modes kept in the preferences.
        Menu menu = new PopupMenu(h.screen, h.list()).getMenu();
        // Goes through the panel callbacks with the options-panel feature, as the window calls
        // them; prepare is where the kept modes should check the two items.
        h.screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        h.screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** null = line hidden */
    private static void assertInfo(Dialog dialog, String title, String artist, String year, String description) {
        // Every line is looked up inside the info dialog's scroll view, and the album line is
        // expected hidden for every track tested here.
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals(title, shownText(info, R.id.title_text));
        assertEquals(artist, shownText(info, R.id.artist_text));
        assertNull(shownText(info, R.id.album_text));
        assertEquals(year, shownText(info, R.id.year_text));
        assertEquals(description, shownText(info, R.id.description_text));
    }

    /** Keys asset lookups by their offset; returns the key of track. */
    private DataSource assetSource(int track) throws IOException {
        // Keys descriptor sources by the asset's start offset, so a source registered here matches
        // the one the lookup builds from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // track is zero-based while the assets are numbered from 1, so track 0 opens
        // audio370255_1.wav.
        try (AssetFileDescriptor afd = h.app.getAssets().openFd("audio370255_" + (track + 1) + ".wav")) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    @Test
    public void trackInfoShowsTheLookedUpTags() throws Exception {
        DataSource source = assetSource(0);
        // Three tags are registered for track 0's asset; with no album tag, that line stays
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "My Heart Will Go On");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Celine Dion");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1997");

        h.contextItem(0, R.string.audio_context_menu_track_info);
        String nl = System.lineSeparator();
        // The title line joins the resource title and the tag title with one blank line; artist
        // and year come straight from the tags.
        assertInfo(h.awaitTrackInfo(), titles[0] + nl + nl + "My Heart Will Go On", "Celine Dion", "1997",
                descriptions[0]);
    }

    @Test
    public void trackInfoShowsThePlainInfoWhenTheLookupFails() throws Exception {
        // A throwing lookup for track 1 leaves only the resource title and description, with
        // artist and year hidden.
        ShadowMediaMetadataRetriever.addException(assetSource(1), new IllegalArgumentException("unreadable"));

        h.contextItem(1, R.string.audio_context_menu_track_info);
        assertInfo(h.awaitTrackInfo(), titles[1], null, null, descriptions[1]);
    }

    @Test
    public void streamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // Counts the requests that reach the server, to show the failed status page is fetched
        // only once.
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = TrackInfoLookupTest.serveStatusPage(404, "<html><body><h1>404 Not Found</h1></body></html>", asked);
        try {
            // Row 0's item becomes a stream pointing at the local server, so its track info takes
            // the network path.
            AudioItem item = h.audio.getPlaylist().getItem(0);
            item.type = AudioItem.TrackType.STREAM;
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort();
            // Two info requests in a row, each showing the plain info; dismissing and running
            // between them lets the second request start from a closed dialog.
            for (int i = 0; i < 2; i++) {
                h.contextItem(0, R.string.audio_context_menu_track_info);
                Dialog info = h.awaitTrackInfo();
                assertInfo(info, titles[0], null, null, descriptions[0]);
                info.dismiss();
                h.run();
            }
            // One fetch for two lookups: the failure from the first was remembered, and the second
            // did not ask again.
            assertEquals(1, asked.get());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    private void answer(int button) {
        // Presses a button on the most recent alert dialog and lets the work it causes run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        h.run();
    }

    /** Answers the storage request as the system reports the user's choice. */
    private void answerStorageRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(h.screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A grant is applied to the shadow app before the result is delivered, so a check the
        // screen repeats agrees with the answer.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(h.app).grantPermissions(request.requestedPermissions);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Uses the platform's result path for permission answers, and the request code ties the
        // answer to the screen's request.
        shadowOf(h.screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        h.run();
    }

    @Test
    public void soundsAreSetThroughTheGrantedPermissionFlows() {
        ScreenHarness.soundStorage();
        // Ringtone: allowed in the system settings, then storage
        h.allowWriteSettings(false);
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        h.confirm(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
        // The settings screen is started for a result, so it is taken from the for-result queue;
        // its intent comes back with RESULT_OK once write-settings is allowed.
        ShadowActivity.IntentForResult settings = shadowOf(h.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        h.allowWriteSettings(true);
        shadowOf(h.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        h.run();
        // Only after storage is granted as well is the ringtone set to track 0.
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(titles[0], h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));

        // Alarm: storage withdrawn meanwhile; the request is explained
        shadowOf(h.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(h.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set, the alarm item shows the explanation first, which is
        // accepted here, before the system request.
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        h.confirm(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(titles[2], h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));

        // Notification: both permissions held
        h.contextItem(1, R.string.audio_context_menu_notification_sound);
        // With both permissions held, the notification sound is set without any dialog.
        assertEquals(titles[1], h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedPermissionsSetNothing() {
        ScreenHarness.soundStorage();
        h.allowWriteSettings(false);
        // Declined before going to the settings
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        // Declining the explanation must not start the settings screen at all.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(h.screen).getNextStartedActivityForResult());
        // Back from the settings without the permission
        h.contextItem(1, R.string.audio_context_menu_notification_sound);
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(h.screen).getNextStartedActivityForResult();
        // A canceled return with write-settings still refused ends the flow, and no storage
        // request follows.
        shadowOf(h.screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        h.run();
        assertNull(shadowOf(h.screen).getLastRequestedPermission());
        // Storage refused
        h.allowWriteSettings(true);
        // Write-settings is now allowed, so the alarm item goes straight to the storage request,
        // which is refused.
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);

        // None of the refusals set any default sound.
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    private String shared() {
        Intent intent = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Share intents are plain text, and the body is the formatted listening_to string.
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesARowAndTheTrackNowPlaying() {
        h.contextItem(1, R.string.audio_context_menu_share);
        // The row share uses row 1's title, while the menu share uses the current track, which is
        // still row 0.
        assertEquals(s(R.string.listening_to, titles[1]), shared());

        assertTrue(h.menu(R.id.share));
        assertEquals(s(R.string.listening_to, titles[0]), shared());
    }

    @Test
    public void stateSurvivesARotation() throws Exception {
        h.list().getChildAt(2).performClick();
        h.run();
        // 2.5 s into track 2, so after the pause and the rotation the clock reads 0:02.
        idle(2500);
        h.click(R.id.pause);
        // The info dialog is opened for row 1 before rotating, so the restored dialog can be
        // checked against row 1 and not the paused row 2.
        h.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog before = h.awaitTrackInfo();

        h.rotate();

        assertTrue(h.audio.isPaused());
        assertEquals("audio370255_3.wav", h.audio.getCurrentItem().uri);
        assertBar(titles[2], "0:02", false);
        assertEquals(s(R.string.row_state_paused), rowState(2));
        // The platform restores the open info dialog (id 2); Robolectric keeps managed dialogs
        // out of the saved state, so that restore (create, prepare, show) is made here.
        h.screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(before, info);
        // The restored dialog is a new instance but still describes row 1, the row it was opened
        // for.
        assertInfo(info, titles[1], null, null, descriptions[1]);
    }

    @Test
    public void aFreshLaunchLeavesAnotherPlayingListPlaying() {
        // Stopping first leaves this screen's list idle before the other screen starts its own.
        assertTrue(h.menu(R.id.stop));
        h.open(Audio370251.class).open(Audio370255.class); // the first screen plays its own list
        assertTrue(h.audio.isPlaying());
        // The current item is still the first asset of Audio370251's list.
        assertEquals("audio370251_1.wav", h.audio.getCurrentItem().uri);
    }
}
