/*
 * Drives the Audio370254 screen through a ScreenHarness under Robolectric the way a user would,
 * then checks both the on-screen player bar and the AudioService state reached through h.audio.
 * Each test taps buttons, list rows, options-menu items or context items. A new harness is built
 * before every test, and ScreenHarness.closeAll runs after each one. Media playback, tag lookup,
 * permissions, storage state and the main looper's clock are faked through Robolectric shadows,
 * which the helpers set up before the screen acts on them.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Audio370254 driven as a user drives it: player bar, rows, menus, context items and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio370254Test {

    /**
     * Storage permission that the sound-setting flows request, kept in one constant so the deny,
     * grant and request checks all name the same permission.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Harness giving access to the screen (h.screen), the application (h.app) and the player
     * service (h.audio); open() rebuilds it for each test.
     */
    private ScreenHarness<Audio370254> h;
    /**
     * Track titles read from the screen's own string array, so assertions compare against
     * resources; index i matches list row i.
     */
    private String[] titles;

    @Before
    public void open() {
        // Building the harness launches the screen, which already shows its rows and plays track 0
        // when the first test line runs.
        h = new ScreenHarness<>(Audio370254.class);
        titles = h.app.getResources().getStringArray(R.array.Audio370254_track_titles);
    }

    @After
    public void close() {
        ScreenHarness.closeAll();
    }

    /**
     * Returns the row's state label, or an empty string when the label is not visible, so an idle
     * row compares equal to "" rather than to leftover text.
     */
    private String rowState(int row) {
        TextView state = h.list().getChildAt(row).findViewById(R.id.row_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private String sharedText() {
        // Takes the next started activity from the shadow's queue, so each call consumes one
        // launched intent and fails if that intent is not a send.
        Intent sent = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void idle(long millis) {
        // Moves the main looper's fake clock forward by millis and runs what was scheduled up to
        // then, which is how the bar's timed updates and the pause blink fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SharedPreferences modes() {
        // Preferences where the screen keeps the shuffle and repeat modes under PLAYLIST_MODE and
        // REPEAT_MODE; read to check that a mode change is saved and not only applied.
        return h.app.getSharedPreferences("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity", 0);
    }

    @Test
    public void opensWithItsTitleAndRowsAndPlaysTheFirstTrack() {
        assertEquals("Titanic Ringtones 4", h.screen.getTitle().toString());
        String[] descriptions = h.app.getResources().getStringArray(R.array.Audio370254_track_descriptions);
        assertEquals(3, h.list().getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = h.list().getChildAt(i);
            assertEquals(titles[i] + descriptions[i], ((TextView) row.findViewById(R.id.row_title)).getText()
                    + ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        }
        // Launch starts row 0 without any tap: the bar shows 0:00 of a 0:10 track and offers pause
        // instead of play.
        assertEquals("Playing", rowState(0));
        assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
        assertEquals(titles[0], h.text(R.id.track_title));
        assertEquals("0:00", h.text(R.id.time_current));
        assertEquals("0:10", h.text(R.id.time_total));
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));
    }

    @Test
    public void transportControlsDriveTheServiceAndThePlayerBarFollows() {
        SeekBar bar = h.screen.findViewById(R.id.seekbar);
        idle(3500); // the bar follows the player once a second
        assertEquals("0:03", h.text(R.id.time_current));
        // The clock shows whole seconds, so 3500 ms reads 0:03; progress is in milliseconds and
        // may be anywhere from 3000 to 3500, because the bar only refreshes on its once-a-second
        // tick.
        assertTrue(bar.getProgress() >= 3000 && bar.getProgress() <= 3500);

        h.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, h.audio.getPlaybackState());
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
        assertEquals("Paused", rowState(0));
        // Half a second of paused time is enough to reach the hidden phase of the blink.
        idle(500);
        assertFalse(h.shown(R.id.time_current)); // the clock blinks while paused

        h.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
        assertTrue(h.shown(R.id.pause) && h.shown(R.id.time_current));

        h.click(R.id.next);
        assertEquals(titles[1], h.text(R.id.track_title));
        assertEquals("Playing", rowState(1));

        // Prev from track 1 returns to track 0, checked in both the service's current item and the
        // bar.
        h.click(R.id.prev);
        assertEquals(titles[0], h.audio.getCurrentItem().title);
        assertEquals(titles[0], h.text(R.id.track_title));

        // Stop is reached only through the options menu, and h.menu reports whether the item was
        // handled; afterwards progress and clock are back at zero and row 0 shows no state.
        assertTrue(h.menu(R.id.stop));
        assertEquals(AudioService.PlaybackState.Stopped, h.audio.getPlaybackState());
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", h.text(R.id.time_current));
        assertEquals("", rowState(0));

        // Play after stop starts the first track again.
        h.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
        assertEquals(titles[0], h.text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndDraggingTheSeekBarSeeks() {
        // Row 2 is tapped through the list's own click handling; h.run lets the resulting work
        // finish before the service and bar are checked.
        h.list().getChildAt(2).performClick();
        h.run();
        assertEquals(titles[2], h.audio.getCurrentItem().title);
        assertEquals(titles[2], h.text(R.id.track_title));
        assertEquals("Playing", rowState(2));

        SeekBar bar = h.screen.findViewById(R.id.seekbar);
        // Drags from 30% to 70% of the bar's width at mid-height; on the 10-second track 70% is
        // about 7000 ms, and the accepted range 6000 to 8000 leaves room for the bar's padding.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.3f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.7f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, y, 0));
        h.run();
        assertTrue(bar.getProgress() > 6000 && bar.getProgress() < 8000);
        // The service position must agree with the bar within 100 ms, and the clock must show the
        // same value through TimeFormatter, so the seek reached the player and not only the
        // widget.
        assertEquals(bar.getProgress(), h.audio.getPosition(), 100);
        assertEquals(TimeFormatter.format(bar.getProgress()), h.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetTheModesAndKeepThem() {
        // Each shuffle tap toggles between SHUFFLE and SEQUENTIAL, shows a toast and saves the
        // mode's name.
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        // Repeat taps step through RepeatMode in declaration order: tap i gives values()[(i + 1) %
        // 3], so starting at index 0 the modes go 1, 2, 0. The saved string is the enum name.
        for (int i = 0; i < 3; i++) {
            h.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], h.audio.getRepeatMode());
            assertEquals(h.audio.getRepeatMode().name(), modes().getString("REPEAT_MODE", null));
        }

        // The submenu items set the same modes as the buttons; the shuffle item's handled flag
        // goes unchecked, but both modes are checked right after.
        h.menu(R.id.shuffle_mode_on);
        assertTrue(h.menu(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());

        // A screen opened later checks the kept modes in its submenus.
        h.rotate();
        // A throwaway PopupMenu supplies a menu for the screen to fill. Calling create and then
        // prepare follows the system's order, and prepare is where the kept modes should set the
        // checks.
        Menu menu = new PopupMenu(h.screen, null).getMenu();
        h.screen.onCreateOptionsMenu(menu);
        h.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    /** An asset as the player and the lookup see it, keyed by its offset. */
    private DataSource asset(String name) throws IOException {
        // Robolectric identifies file-descriptor sources by a string. This transform makes the
        // player and the tag lookup both see an asset as "asset@" plus its start offset, so the
        // key built below matches the source the screen builds from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to read its start offset; try-with-resources closes the
        // descriptor before the key is returned.
        try (AssetFileDescriptor afd = h.app.getAssets().openFd(name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorInTheBar() throws IOException {
        // Registering the exception under that key makes the shadow player fail when row 1's asset
        // becomes its source.
        ShadowMediaPlayer.addException(asset("audio370254_2.wav"), new IOException("unreadable"));
        h.list().getChildAt(1).performClick();
        h.run();
        // The failed track leaves the service stopped, and the title slot reports the failure with
        // the track name, with play offered again.
        assertEquals(AudioService.PlaybackState.Stopped, h.audio.getPlaybackState());
        assertEquals("Unable to play " + titles[1], h.text(R.id.track_title));
        assertTrue(h.shown(R.id.play));
    }

    /** "Track info" on row 1, whose asset the lookup reads with this title, or fails to read (null). */
    private Dialog trackInfo(String tagTitle) throws Exception {
        DataSource source = asset("audio370254_2.wav");
        // A non-null title is served as the asset's title tag; null makes the lookup throw
        // instead, which covers the failure path.
        if (tagTitle != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tagTitle);
        } else {
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        }
        h.contextItem(1, R.string.audio_context_menu_track_info);
        // The progress dialog is expected as the second shown dialog and must carry the waiting
        // message before the lookup result arrives.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        // The description comes from the track's resources whichever way the lookup went, so it is
        // checked here once for both callers.
        Dialog info = h.awaitTrackInfo();
        assertEquals("A short 988 Hz placeholder tone.", shownText(info, R.id.description_text));
        return info;
    }

    @Test
    public void trackInfoShowsWhatTheLookupRead() throws Exception {
        String nl = System.lineSeparator();
        // The title line joins the resource title and the tag title with one blank line, using the
        // platform line separator.
        assertEquals(titles[1] + nl + nl + "Nearer My God", shownText(trackInfo("Nearer My God"), R.id.title_text));
    }

    @Test
    public void trackInfoShowsThePlainInfoWhenTheLookupFails() throws Exception {
        Dialog info = trackInfo(null);
        // When the lookup fails, the title is the resource title alone and the shoutcast line is
        // hidden, so shownText returns null.
        assertEquals(titles[1], shownText(info, R.id.title_text));
        assertNull(shownText(info, R.id.shoutcast_text));
    }

    private void setUpDevice() {
        // Device state shared by the sound tests: sound storage prepared, write-settings refused
        // and storage denied, so each test grants only what its path needs.
        ScreenHarness.soundStorage();
        h.allowWriteSettings(false);
        shadowOf(h.app).denyPermissions(STORAGE);
    }

    /** Answers the storage permission request the screen made, as the system does. */
    private void answerStorageRequest(boolean grant) {
        // The last request the shadow recorded must be for storage; its request code is sent back
        // so the screen can match the answer to its request.
        PermissionsRequest request = shadowOf(h.screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // The grant is applied before the result is delivered, so a permission check the screen
        // repeats agrees with the answer.
        if (grant) {
            shadowOf(h.app).grantPermissions(STORAGE);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the answer through the activity-result path the platform uses for permission
        // requests, with names and grant results packed in the intent.
        shadowOf(h.screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        h.run();
    }

    /** Allows or refuses "modify system settings" on the settings screen the screen opened. */
    private void answerWriteSettings(boolean allow) {
        // Accepting the explanation makes the screen open the system's manage-write-settings
        // screen, which is then taken from the started-activity queue.
        h.confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The setting is changed while the settings screen is open, and the result comes back as
        // CANCELED, as that screen returns it; the storage request that follows shows the screen
        // goes by the setting and not by the result code.
        h.allowWriteSettings(allow);
        shadowOf(h.screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        h.run();
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetOnceBothPermissionsAreGranted() {
        setUpDevice();
        // The ringtone on row 0 needs write-settings first and storage second; only after both
        // answers does the default ringtone carry track 0's title.
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        answerWriteSettings(true);
        answerStorageRequest(true);
        assertEquals(titles[0], h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));

        // With both permissions now held, the notification sound is set at once with no dialog.
        h.contextItem(1, R.string.audio_context_menu_notification_sound);
        assertEquals(titles[1], h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));

        // Storage is withdrawn and the rationale flag set, so the alarm item first shows the
        // explanation, and only its positive button leads to the system request.
        shadowOf(h.app).denyPermissions(STORAGE);
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        h.confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(true);
        assertEquals(titles[2], h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));
        // Setting the alarm leaves the ringtone set earlier in place.
        assertEquals(titles[0], h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusedPermissionsOrNoStorageSetNoSound() {
        setUpDevice();
        // The refusals in turn: the explanation declined, a return from settings without the
        // permission, storage denied, and the storage rationale declined.
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        h.confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        h.contextItem(0, R.string.audio_context_menu_ringtone);
        answerWriteSettings(false);

        h.allowWriteSettings(true);
        h.contextItem(1, R.string.audio_context_menu_notification_sound);
        answerStorageRequest(false);

        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        h.confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);

        shadowOf(h.app).grantPermissions(STORAGE);
        // Storage is granted but external storage is removed, so the alarm item stops at a toast
        // instead of writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        h.contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

        // None of the refusal paths set any of the three default sounds.
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharingARowAndNowPlayingSendsText() {
        // Sharing a row sends that row's title; sharing from the options menu sends the track now
        // playing, which is still row 0.
        h.contextItem(2, R.string.audio_context_menu_share);
        assertEquals("Listening to " + titles[2], sharedText());

        assertTrue(h.menu(R.id.share));
        assertEquals("Listening to " + titles[0], sharedText());
    }

    @Test
    public void theStateSurvivesARotation() {
        // Repeat is set to ONE_TRACK, then row 2 is picked and paused, so the rotation must keep
        // the mode, the track, the pause state and the row label.
        h.click(R.id.indicator_repeat);
        h.list().getChildAt(2).performClick();
        h.run();
        h.click(R.id.pause);

        h.rotate();

        assertEquals(AudioService.PlaybackState.Paused, h.audio.getPlaybackState());
        assertEquals(titles[2], h.audio.getCurrentItem().title);
        assertEquals(titles[2], h.text(R.id.track_title));
        assertEquals("0:10", h.text(R.id.time_total));
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
        assertEquals("Paused", rowState(2));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());

        // Play after rotation resumes through the recreated screen.
        h.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
        assertEquals("Playing", rowState(2));
    }

    @Test
    public void aFreshLaunchLeavesAnotherPlayingListPlaying() {
        // Stopping first leaves this screen's list idle before the other screen is opened.
        assertTrue(h.menu(R.id.stop));
        h.open(Audio370251.class).open(Audio370254.class); // the first screen plays its own list
        assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
        // The current item is still the first asset of Audio370251's list.
        assertEquals("audio370251_1.wav", h.audio.getCurrentItem().uri);
    }
}
