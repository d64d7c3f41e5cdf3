/*
 * Runs Audio370252 under Robolectric through ScreenHarness, which supplies the screen, the app,
 * the audio service and helpers for clicks, menus, context items and rotation. Each test builds a
 * fresh harness in setUp, and tearDown closes every harness and resets Robolectric's DataSource
 * mappings so that no metadata setup carries into the next test. Tests act as a user would, then
 * check both the service state and what the screen shows: the player bar, row labels, toasts,
 * dialogs, and the intents the screen starts. Shuffle and repeat modes are read back from the
 * screen's SharedPreferences file. Permission prompts and the write-settings screen are answered
 * by hand, in the order the screen asks for them.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.PelnoNia.RINGTONETITANICORIGINALMP3.ScreenHarness.shownText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Drives the screen Audio370252 as a user does: its player bar, rows, options and context menus,
 * the dialogs and permission prompts it opens, and a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370252Test {

    /**
     * Expected row titles in list order; the track-info tests pair each index with its
     * description.
     */
    private static final String[] TITLES = {"Tone 2.1 (330 Hz)", "Tone 2.2 (784 Hz)", "Tone 2.3 (880 Hz)"};
    /**
     * SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE; the Audio370253 tests read
     * the same file name.
     */
    private static final String PREFS = "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity";

    private ScreenHarness<Audio370252> h;

    @Before
    public void setUp() {
        h = new ScreenHarness<>(Audio370252.class);
    }

    @After
    public void tearDown() {
        ScreenHarness.closeAll();
        DataSource.reset();
    }

    /**
     * Gives null when the key was never written, so a missing mode fails the equality checks
     * instead of throwing.
     */
    private String prefs(String key) {
        return h.app.getSharedPreferences(PREFS, 0).getString(key, null);
    }

    /**
     * Checks the title and that exactly one of pause and play is visible: pause while playing,
     * play otherwise.
     */
    private void assertBar(String title, boolean playing) {
        assertEquals(title, h.text(R.id.track_title));
        assertEquals(playing, h.shown(R.id.pause));
        assertEquals(!playing, h.shown(R.id.play));
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrackAndPlaysTheFirst() {
        assertEquals("Titanic Ringtones 2", h.screen.getTitle().toString());
        // The list shows one child view per track, so the first loop reaches all three rows.
        assertEquals(TITLES.length, h.list().getChildCount());
        for (int i = 0; i < TITLES.length; i++) {
            TextView title = h.list().getChildAt(i).findViewById(R.id.row_title);
            assertEquals(TITLES[i], title.getText().toString());
        }
        // A fresh launch has already started the first track, so the bar shows its title with the
        // pause button.
        assertBar(TITLES[0], true);
        assertEquals("0:10", h.text(R.id.time_total));
        assertEquals(TITLES[0], h.audio.getCurrentItem().title);
    }

    @Test
    public void playerButtonsDriveTheServiceAndTheBarFollows() {
        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertBar(TITLES[0], false);

        h.click(R.id.play);
        assertTrue(h.audio.isPlaying());
        assertBar(TITLES[0], true);

        h.click(R.id.next);
        assertEquals(TITLES[1], h.audio.getCurrentItem().title);
        assertBar(TITLES[1], true);

        h.click(R.id.prev);
        assertEquals(TITLES[0], h.audio.getCurrentItem().title);
        assertBar(TITLES[0], true);

        assertTrue(h.menu(R.id.stop));
        assertTrue(h.audio.isStopped());
        // Stopping clears the bar's title and resets the elapsed clock to 0:00.
        assertBar("", false);
        assertEquals("0:00", h.text(R.id.time_current));
    }

    @Test
    public void rowTapPlaysThatRowAndSeekBarSeeks() {
        // A row click is followed by h.run() before the service and bar are checked.
        h.list().getChildAt(2).performClick();
        h.run();
        assertEquals(TITLES[2], h.audio.getCurrentItem().title);
        assertBar(TITLES[2], true);
        TextView state = h.list().getChildAt(2).findViewById(R.id.row_state);
        assertEquals("Playing", state.getText().toString());

        SeekBar bar = h.screen.findViewById(R.id.seekbar);
        // The bar's range is the track length in milliseconds, the same value shown as the 0:10
        // total.
        assertEquals(ScreenHarness.DURATION, bar.getMax());
        // Calls the listener directly with fromUser true, as a drag would, asking for a seek to
        // 4000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        h.run();
        // Integer division to whole seconds lets the position be a few milliseconds off 4000.
        assertEquals(4, h.audio.getPosition() / 1000);
        assertEquals(4000, bar.getProgress());
        assertEquals("0:04", h.text(R.id.time_current));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the bar ticks while playing
        // Playback continues from the seek point, so 4 s plus the 2 s idled gives 6 s.
        assertEquals(6, bar.getProgress() / 1000);
        assertEquals("0:06", h.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusAreKept() {
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The toggle is persisted as the enum name, and the service mode changes with it.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // Starting from repeat off, each click advances OFF to ONE_TRACK to ALL_TRACKS and back to
        // OFF, so three clicks end where they began.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            h.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs("REPEAT_MODE"));
            assertEquals(modes[i], h.audio.getRepeatMode().name());
        }

        assertTrue(h.menu(R.id.repeat_mode_all));
        h.menu(R.id.shuffle_mode_on); // handled, though the screen returns false for it
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());

        // After the rotation a menu is built and prepared as the system would, so the checked
        // items come from kept state, not from the earlier clicks.
        h.rotate();
        MenuBuilder menu = new MenuBuilder(h.screen);
        h.screen.onCreateOptionsMenu(menu);
        h.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
    }

    // Robolectric's showDialog prepares a dialog only when it first creates it, so each screen
    // shows the info dialog once.
    @Test
    public void trackInfoShowsTheLookedUpTitleAndTheDescription() throws Exception {
        // Every file-descriptor data source is mapped to the key "asset", so the metadata
        // registered below is what the retriever returns for the tapped row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "My Heart Will Go On");
        h.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = h.awaitTrackInfo();
        // A successful lookup appends the looked-up title to the row's title after a blank line.
        assertEquals(TITLES[1] + "\n\nMy Heart Will Go On", shownText(info, R.id.title_text));
        assertEquals("A short 784 Hz placeholder tone.", shownText(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsThePlainInfoWhenTheLookupFails() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The retriever throws for this source, so the dialog falls back to the row's own title
        // and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("bad"));
        h.contextItem(2, R.string.audio_context_menu_track_info);
        Dialog info = h.awaitTrackInfo();
        assertEquals(TITLES[2], shownText(info, R.id.title_text));
        assertEquals("A short 880 Hz placeholder tone.", shownText(info, R.id.description_text));
    }

    @Test
    public void streamWhoseStatusPageFailsShowsThePlainInfoAndClosesTheProgress() throws Exception {
        // A local server answers the stream's status page with 404, and the test stops it in the
        // finally block even if an assertion fails.
        HttpServer server = TrackInfoLookupTest.serveStatusPage(404, "<html><body><h1>404 Not Found</h1></body></html>");
        try {
            AudioItem item = h.audio.getPlaylist().getItem(0);
            // Turning the first item into a stream pointed at the local port makes the info lookup
            // go over HTTP instead of reading a file.
            item.type = AudioItem.TrackType.STREAM;
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort();
            h.contextItem(0, R.string.audio_context_menu_track_info);
            Dialog info = h.awaitTrackInfo();
            assertEquals(TITLES[0], shownText(info, R.id.title_text));
            assertEquals("A short 330 Hz placeholder tone.", shownText(info, R.id.description_text));
            // The screen removed its progress dialog (Robolectric's removeDialog forgets it without
            // dismissing it, where a device also dismisses it).
            assertNull(shadowOf(h.screen).getDialogById(Audio370252.DIALOG_WEB_PROGRESS));
        } finally {
            server.stop(0);
        }
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        h.run();
    }

    /** The system answers the screen's storage permission request. */
    private void answerStorageRequest(int expectedCode, boolean grant) {
        // Robolectric records the permission request as a started activity; taking it here keeps
        // later getNextStartedActivity checks from seeing it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(h.screen).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(h.screen).getLastRequestedPermission();
        assertEquals(expectedCode, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant) {
            // The grant is applied before the callback so the app's permission state matches the
            // result the screen receives.
            shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Delivers the answer straight to the screen's callback with the code it asked with.
        h.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        h.run();
    }

    private void deviceWithStorage(boolean canWrite) {
        // Each test sets up sound storage and chooses whether the app may change system settings.
        ScreenHarness.soundStorage();
        h.allowWriteSettings(canWrite);
    }

    @Test
    public void ringtoneAfterGrantingSystemSettingsThenStorage() {
        deviceWithStorage(false);
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        // Without write-settings access the screen first explains the need in a dialog; the
        // message is compared with the string resource.
        assertEquals(h.screen.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package via a "package:" URI.
        assertEquals("package:" + h.app.getPackageName(), settings.getDataString());

        h.allowWriteSettings(true);
        shadowOf(h.screen).receiveResult(settings, Activity.RESULT_OK, null);
        h.run();
        // Even with settings allowed, the ringtone is not yet set because the storage permission
        // is still missing; it is asked with code 1.
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        answerStorageRequest(1, true);
        assertEquals(TITLES[0], h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmWithPermissionsGivenOrRefused() {
        deviceWithStorage(true);
        // With both permissions in place the notification sound is set directly, with no dialog or
        // request.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.contextItem(1, R.string.audio_context_menu_notification_sound);
        assertEquals(TITLES[1], h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));

        // Storage refused after the screen's explanation: no alarm is set.
        shadowOf(h.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a rationale due, the screen shows its storage explanation before asking; the alarm
        // request uses code 3.
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(h.screen.getString(R.string.file_save_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        answerStorageRequest(3, false);
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));

        // System settings refused: declined at the prompt, or not switched on in the settings screen.
        h.allowWriteSettings(false);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // Declining the write-settings prompt opens nothing.
        assertNull(shadowOf(h.screen).getNextStartedActivity());
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A cancelled return from the settings screen ends the flow.
        shadowOf(h.screen).receiveResult(shadowOf(h.screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        h.run();
        assertNull(shadowOf(h.screen).getNextStartedActivity()); // no storage request follows
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharingARowAndNowPlayingSendsText() {
        h.contextItem(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is "Listening to " followed by the long-pressed row's title, not the
        // playing track's.
        assertEquals("Listening to " + TITLES[1], sent.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(h.menu(R.id.share));
        // The options-menu share uses the track now playing, the first one.
        assertEquals("Listening to " + TITLES[0], shadowOf(h.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        h.list().getChildAt(2).performClick();
        h.menu(R.id.stop);
        h.menu(R.id.share); // stopped: the list's current track
        assertEquals("Listening to " + TITLES[2], shadowOf(h.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stateSurvivesARotation() {
        // Plays the second row and pauses it so the rotation has a non-default track and a paused
        // state to keep.
        h.list().getChildAt(1).performClick();
        h.run();
        h.click(R.id.pause);

        h.rotate();
        // The service keeps the paused second track across the rotation, and the rebuilt bar and
        // row reflect it.
        assertTrue(h.audio.isPaused());
        assertEquals(TITLES[1], h.audio.getCurrentItem().title);
        assertBar(TITLES[1], false);
        assertEquals("0:10", h.text(R.id.time_total));
        assertEquals(TITLES.length, h.list().getChildCount());
        TextView state = h.list().getChildAt(1).findViewById(R.id.row_state);
        assertEquals("Paused", state.getText().toString());

        // Play after the rotation resumes the same track instead of restarting from the first.
        h.click(R.id.play);
        assertTrue(h.audio.isPlaying());
        assertEquals(TITLES[1], h.audio.getCurrentItem().title);
    }
}
