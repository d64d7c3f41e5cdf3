/*
 * Drives the Audio370251 screen through a ScreenHarness and checks both the visible views and the
 * service state reached through h.audio. Each test builds a fresh harness in setUp, then acts
 * through the harness's helpers: clicks, options menu items, row context menu items and rotation.
 * tearDown closes every harness and resets Robolectric's DataSource, because several tests install
 * a file descriptor transform, player exceptions and metadata keyed by the "asset" data source.
 * The tests cover the playback buttons and seek bar, keeping shuffle and repeat in preferences,
 * the track info dialog, setting sounds behind write-settings and storage permissions, sharing,
 * rotation, and unbinding.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.PelnoNia.RINGTONETITANICORIGINALMP3.ScreenHarness.shownText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The first audio screen driven as a user drives it, with a real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio370251Test {

    /**
     * The one permission that the storage request asks for; used both to grant or deny it and as
     * the names extra of the answered result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Reassigned in the middle of a test when a second screen is opened.
     */
    private ScreenHarness<Audio370251> h;

    @Before
    public void setUp() {
        h = new ScreenHarness<>(Audio370251.class);
    }

    @After
    public void tearDown() {
        ScreenHarness.closeAll();
        // Clears the static file descriptor transform and any registered exceptions, so the next
        // test resolves its data sources from scratch.
        DataSource.reset();
    }

    /**
     * Resolves a string, with format arguments, against the screen's resources.
     */
    private String str(int id, Object... args) {
        return h.screen.getString(id, args);
    }

    /**
     * Expected row and player titles come from the same resource array the screen lists.
     */
    private String[] titles() {
        return h.screen.getResources().getStringArray(R.array.Audio370251_track_titles);
    }

    /**
     * getChildAt counts the laid-out children, which match adapter positions while the three-row
     * list is unscrolled.
     */
    private String rowText(int row, int id) {
        return ((TextView) h.list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Exactly one of pause and play is shown: pause while playing, play otherwise.
     */
    private void assertPlayer(String title, boolean playing) {
        assertEquals(title, h.text(R.id.track_title));
        assertEquals(playing, h.shown(R.id.pause));
        assertEquals(!playing, h.shown(R.id.play));
    }

    @Test
    public void opensWithItsTitleOneRowPerTrackAndPlaysTheFirst() {
        assertEquals("Titanic Ringtones 1", h.screen.getTitle().toString());
        assertEquals(3, h.list().getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles()[i], rowText(i, R.id.row_title));
        }
        assertPlayer(titles()[0], true);
        // TimeFormatter gives 0:10 for any value from 10000 to 10999 ms, so that is the range
        // DURATION must fall in.
        assertEquals("0:10", h.text(R.id.time_total));
        assertEquals(ScreenHarness.DURATION, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getMax());
        // Row 0 is current and playing, so its label reads row_state_playing.
        assertEquals(str(R.string.row_state_playing), rowText(0, R.id.row_state));
    }

    @Test
    public void playerButtonsDriveTheServiceAndTheBarFollows() {
        SeekBar seekBar = h.screen.findViewById(R.id.seekbar);
        // Advances main-looper time by three seconds; the check asks for only 2000 ms of progress,
        // leaving slack below the 3000 ms that passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), h.text(R.id.time_current));

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertPlayer(titles()[0], false);
        // Half a second after pausing, the clock is INVISIBLE, which is the hidden phase of its
        // blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, h.screen.findViewById(R.id.time_current).getVisibility()); // blinks

        h.click(R.id.play);
        assertTrue(h.audio.isPlaying());
        assertPlayer(titles()[0], true);
        assertTrue(h.shown(R.id.time_current));

        h.click(R.id.next);
        assertEquals(titles()[1], h.audio.getCurrentItem().title);
        assertPlayer(titles()[1], true);
        // Changing track restarts the clock at 0:00.
        assertEquals("0:00", h.text(R.id.time_current));

        h.click(R.id.prev);
        assertEquals(titles()[0], h.audio.getCurrentItem().title);
        assertPlayer(titles()[0], true);

        assertTrue(h.menu(R.id.stop));
        assertTrue(h.audio.isStopped());
        assertPlayer("", false); // the screen blanks the title on Stopped
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", h.text(R.id.time_current));

        // From here on, every file descriptor data source maps to the key "asset", so the
        // IOException registered for that key fails the next track. The player stops and the title
        // area shows audio_error_playing with that track's title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("unreadable"));
        h.click(R.id.next);
        assertTrue(h.audio.isStopped());
        assertPlayer(str(R.string.audio_error_playing, titles()[1]), false);
    }

    @Test
    public void rowTapPlaysThatRowAndDraggingTheSeekBarSeeks() {
        // Tapping row 2 goes through the adapter's click listener and makes that track current.
        h.list().getChildAt(2).performClick();
        h.run();
        assertEquals(titles()[2], h.audio.getCurrentItem().title);
        assertPlayer(titles()[2], true);

        SeekBar seekBar = h.screen.findViewById(R.id.seekbar);
        int left = seekBar.getPaddingLeft();
        // x lies 40 % of the way across the track between the paddings; against the 0:10 duration
        // that is about 4000 ms, hence the 3000 to 5000 window below.
        float x = left + 0.4f * (seekBar.getWidth() - left - seekBar.getPaddingRight()); // 40 %
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x is a tap, which moves the thumb there and ends the touch.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        h.run();
        int progress = seekBar.getProgress();
        assertTrue(progress > 3000 && progress < 5000);
        // The seek reaches the service: its position equals the bar's progress exactly.
        assertEquals(progress, h.audio.getPosition());
        assertEquals(TimeFormatter.format(progress), h.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndKeepThemInPreferences() {
        // The screen keeps its modes in a preferences file named after the package plus
        // .AudioActivity.
        SharedPreferences prefs = h.app.getSharedPreferences(h.app.getPackageName() + ".AudioActivity", 0);
        h.click(R.id.indicator_shuffle);
        assertEquals(str(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        h.click(R.id.indicator_shuffle);
        assertEquals(str(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());

        // Repeat cycles through its three values. After the click with index i, the mode is
        // values()[(i + 1) % 3]: i = 0, 1, 2 give values()[1], values()[2], values()[0], ending
        // back at the first, and each click shows its own toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            h.click(R.id.indicator_repeat);
            assertEquals(str(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], h.audio.getRepeatMode());
            assertEquals(h.audio.getRepeatMode().name(), prefs.getString("REPEAT_MODE", null));
        }

        // Menu items set a mode directly rather than toggling it; shuffle is SEQUENTIAL just
        // before this call.
        h.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertTrue(h.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // A PopupMenu supplies an empty Menu; onCreateOptionsMenu and onPrepareOptionsMenu fill it
        // and set the check marks from the current modes.
        Menu options = new PopupMenu(h.screen, h.list()).getMenu(); // built as the platform opens the menu
        assertTrue(h.screen.onCreateOptionsMenu(options) && h.screen.onPrepareOptionsMenu(options));
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());

        // A screen opened later takes the saved modes.
        h.controller.pause().stop().destroy();
        // The previous screen has been paused, stopped and destroyed; the new screen's service
        // must report the modes that were written to preferences.
        h = new ScreenHarness<>(Audio370251.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
    }

    /** Opens "Track info" on the first row and waits for the info dialog. */
    private Dialog trackInfo() throws InterruptedException {
        // Chooses the track info item on row 0, then waits for the dialog to appear.
        h.contextItem(0, R.string.audio_context_menu_track_info);
        return h.awaitTrackInfo();
    }

    @Test
    public void trackInfoShowsTheLookupOrThePlainInfo() throws InterruptedException {
        // Every file descriptor source resolves to the "asset" key, so the metadata added below is
        // what the lookup reads for the first track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "My Heart Will Go On");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Celine Dion");

        Dialog dialog = trackInfo();
        // The title text is the list title, a blank line, then the title tag read from the file.
        assertEquals(titles()[0] + System.lineSeparator() + System.lineSeparator() + "My Heart Will Go On", shownText(dialog, R.id.title_text));
        String description = h.screen.getResources().getStringArray(R.array.Audio370251_track_descriptions)[0];
        assertEquals(description, shownText(dialog, R.id.description_text));
        assertTrue(shownText(dialog, R.id.shoutcast_text).startsWith(str(R.string.metadata_status_offline)));
        assertNull(shownText(dialog, R.id.artist_text)); // the screen shows no artist, album or year
        // button1 is the dialog's positive button; pressing it closes the dialog.
        dialog.findViewById(android.R.id.button1).performClick();
        h.run();
        assertFalse(dialog.isShowing());

        // Now the metadata read throws, so the dialog falls back to the list title and description
        // and shows no status text.
        ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("unreadable"));
        // A device prepares a reused dialog again on showDialog; Robolectric's shadow does not.
        h.screen.removeDialog(2);
        dialog = trackInfo();
        assertEquals(titles()[0], shownText(dialog, R.id.title_text));
        assertEquals(description, shownText(dialog, R.id.description_text));
        assertNull(shownText(dialog, R.id.shoutcast_text));
    }

    /** Answers the storage permission request as the system's permission screen does. */
    private void answerStorage(int requestCode, int result) {
        // The permission request appears as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS, and its request code must be the expected one.
        ShadowActivity.IntentForResult request = shadowOf(h.screen).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // Granting in the shadow application before the result arrives makes later permission
        // checks see the permission as held.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(h.app).grantPermissions(STORAGE);
        }
        // The result intent carries the permission names and grant results in the same extras the
        // platform sends.
        shadowOf(h.screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        h.run();
    }

    @Test
    public void soundsAreSetOnceBothPermissionsAreGranted() {
        ScreenHarness.soundStorage();
        // Without write-settings, choosing a sound first shows an explanation and then opens the
        // system settings screen.
        h.allowWriteSettings(false);
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        h.confirm(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(h.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        h.allowWriteSettings(true);
        shadowOf(h.screen).receiveResult(settings, Activity.RESULT_OK, null);
        // With write-settings now allowed, storage is requested next with code 1; granting it lets
        // row 0 become the ringtone.
        answerStorage(1, PackageManager.PERMISSION_GRANTED);
        assertEquals(titles()[0], h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));

        h.contextItem(1, R.string.audio_context_menu_notification_sound); // both granted already
        assertEquals(titles()[1], h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));

        // Storage is revoked and a rationale is due, so the alarm request passes through an
        // explanation dialog first; the expected request code here is 3.
        shadowOf(h.app).denyPermissions(STORAGE);
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        h.confirm(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
        answerStorage(3, PackageManager.PERMISSION_GRANTED);
        assertEquals(titles()[2], h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedPermissionsOrMissingStorageSetNothing() {
        SetRingtoneServiceTest.MediaStoreStandIn store = ScreenHarness.soundStorage();
        h.allowWriteSettings(false);
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        // Declining the write-settings explanation starts nothing.
        h.confirm(R.string.write_settings_permission_request, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(h.screen).getNextStartedActivityForResult());

        h.contextItem(0, R.string.audio_context_menu_ringtone);
        h.confirm(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
        // Returning from the settings screen with write-settings still refused ends the flow.
        shadowOf(h.screen).receiveResult(shadowOf(h.screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(h.screen).getNextStartedActivityForResult()); // no storage request

        h.allowWriteSettings(true);
        h.contextItem(1, R.string.audio_context_menu_notification_sound);
        // Storage is denied at the system prompt, so the notification sound is not set.
        answerStorage(2, PackageManager.PERMISSION_DENIED);

        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        // Declining the storage explanation sends no request.
        h.confirm(R.string.file_save_permission_request, AlertDialog.BUTTON_NEGATIVE);

        shadowOf(h.app).grantPermissions(STORAGE);
        // With the permission held but storage unmounted, the screen shows a toast naming the
        // sound type instead of copying.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(str(R.string.unable_to_set_no_external_storage, str(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        assertEquals(0, store.rows.size()); // no sound copied, none made a default
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrackAsText() {
        // Sharing from a row sends that row's title; sharing from the options menu below sends the
        // current track, which is row 0.
        h.contextItem(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(h.app).getNextStartedActivity();
        // Action and type are compared as one string, so a failure shows both.
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertEquals(str(R.string.listening_to, titles()[1]), send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(h.menu(R.id.share));
        send = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(str(R.string.listening_to, titles()[0]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTrackPlayerAndTrackInfo() throws InterruptedException {
        // Moves to the second track first, so a restart from the first track would be visible
        // after rotation.
        h.click(R.id.next);
        Dialog dialog = trackInfo();
        String info = shownText(dialog, R.id.title_text);

        // Rotation recreates the screen; the service must keep its track and keep playing, and the
        // rebuilt list must mark row 1.
        h.rotate();
        assertEquals(titles()[1], h.audio.getCurrentItem().title); // not restarted from the first track
        assertTrue(h.audio.isPlaying());
        assertPlayer(titles()[1], true);
        assertEquals(3, h.list().getAdapter().getItemCount());
        assertEquals(str(R.string.row_state_playing), rowText(1, R.id.row_state));
        // The platform reopens managed dialogs after a rotation; Robolectric's showDialog does not.
        h.screen.showDialog(2);
        // Dialog id 2 is the track info dialog, the same id removed in
        // trackInfoShowsTheLookupOrThePlainInfo.
        assertEquals(info, shownText(shadowOf(h.screen).getDialogById(2), R.id.title_text));
    }

    @Test
    public void leavingBeforeTheServiceConnectsReleasesTheBinding() {
        // Leaves the screen so that the restart below binds again.
        h.controller.pause().stop();
        // Takes a snapshot of the bound connections before the quick return.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(h.app).getBoundServiceConnections());
        h.controller.restart().stop(); // back, and away again before the service connects
        // An unchanged list means the binding made on restart was released on stop, even though
        // the service never connected.
        assertEquals(bound, shadowOf(h.app).getBoundServiceConnections());
    }
}
