/*
 * Runs Audio370253 under Robolectric through ScreenHarness, checking its player bar, blinking
 * clock, seek bar, modes, track info, sound settings and sharing. Each test starts from a fresh
 * harness, and tearDown closes all harnesses and resets DataSource mappings. Time is driven by
 * idling the main looper, which moves both playback and the on-screen clock. Context menu entries
 * are picked by menu group id: 1, 2 and 3 set the ringtone, notification and alarm sound, 4 shares
 * and 6 opens track info. Permission prompts and the write-settings screen are answered by hand,
 * and the tests check the request codes the screen uses.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.PelnoNia.RINGTONETITANICORIGINALMP3.ScreenHarness.shownText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Drives the Audio370253 screen as a user does, with its services run by ScreenHarness. */
@RunWith(RobolectricTestRunner.class)
public class Audio370253Test {

    /**
     * Same value as Manifest.permission.WRITE_EXTERNAL_STORAGE, written as a literal string.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private ScreenHarness<Audio370253> h;
    private String[] titles;

    @Before
    public void setUp() {
        h = new ScreenHarness<>(Audio370253.class);
        // Expected titles come from the screen's own string array, so a change to the resource
        // does not break the tests.
        titles = h.app.getResources().getStringArray(R.array.Audio370253_track_titles);
    }

    @After
    public void tearDown() {
        ScreenHarness.closeAll();
        DataSource.reset();
    }

    private void idleFor(long ms) {
        // Advances the main looper's clock by the given milliseconds and runs every task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the clock is both hidden and shown over two seconds. */
    private boolean clockBlinks() {
        // Samples the clock's visibility four times, 500 ms apart; only a set holding both true
        // and false, size 2, counts as blinking. A clock that is always shown leaves size 1. The 2
        // s idled also advance playback.
        Set<Boolean> seen = new HashSet<>();
        for (int tick = 0; tick < 4; tick++) {
            idleFor(500);
            seen.add(h.shown(R.id.time_current));
        }
        return seen.size() == 2;
    }

    /** Long-presses a row and picks the context menu entry of the group from the menu shown. */
    private void contextItem(int row, int group) {
        // The long press must be handled; the context menu then appears as an AlertDialog whose
        // list items are MenuItems.
        assertTrue(h.list().getChildAt(row).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Picks the first entry in the given group and fails with an AssertionError if the
            // menu has none.
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
                h.run();
                return;
            }
        }
        throw new AssertionError("no context entry of group " + group);
    }

    private Intent nextSent() {
        // Takes the next started activity off the queue, so each call checks a fresh send.
        Intent sent = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrackAndStartsTheFirst() {
        assertEquals("Titanic Ringtones 3", h.screen.getTitle().toString());
        assertEquals(3, h.list().getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) h.list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // A fresh launch plays the first track; the bar shows it.
        assertTrue(h.audio.isPlaying());
        assertEquals(titles[0], h.text(R.id.track_title));
        assertEquals("0:10", h.text(R.id.time_total));
        assertEquals(ScreenHarness.DURATION, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(h.shown(R.id.pause));
        assertFalse(h.shown(R.id.play));
    }

    @Test
    public void transportButtonsDriveTheServiceAndTheBarFollows() {
        // 3500 ms of playback shows as 0:03; the seek bar's progress also truncates to 3 whole
        // seconds.
        idleFor(3500);
        assertEquals("0:03", h.text(R.id.time_current));
        assertEquals(3, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getProgress() / 1000);

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));

        h.click(R.id.play);
        assertTrue(h.audio.isPlaying());
        assertTrue(h.shown(R.id.pause));

        h.click(R.id.next);
        assertEquals(titles[1], h.audio.getCurrentItem().title);
        assertEquals(titles[1], h.text(R.id.track_title));
        // Moving to the next track resets the elapsed clock to 0:00.
        assertEquals("0:00", h.text(R.id.time_current));

        h.click(R.id.prev);
        assertEquals(titles[0], h.audio.getCurrentItem().title);
        assertEquals(titles[0], h.text(R.id.track_title));

        assertTrue(h.menu(R.id.stop));
        assertTrue(h.audio.isStopped());
        assertEquals("", h.text(R.id.track_title));
        assertEquals("0:00", h.text(R.id.time_current));
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));
    }

    @Test
    public void clockBlinksWhilePausedAndStaysWhilePlaying() {
        // While playing the clock never hides, so the sampling sees only true.
        assertFalse(clockBlinks());
        assertTrue(h.shown(R.id.time_current));

        h.click(R.id.pause);
        assertTrue(clockBlinks());

        h.click(R.id.play);
        // Resuming shows the clock at once, even if pause left it hidden mid-blink.
        assertTrue(h.shown(R.id.time_current));
        assertFalse(clockBlinks());
    }

    @Test
    public void rowTapPlaysThatRow() {
        h.list().getChildAt(2).performClick();
        h.run();
        assertEquals(titles[2], h.audio.getCurrentItem().title);
        assertTrue(h.audio.isPlaying());
        assertEquals(titles[2], h.text(R.id.track_title));
        TextView state = h.list().getChildAt(2).findViewById(R.id.row_state);
        assertEquals(h.app.getString(R.string.row_state_playing), state.getText().toString());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        SeekBar bar = h.screen.findViewById(R.id.seekbar);
        // Touches the middle of the track area, between the paddings, at half height; a down and
        // up at the same point is a tap.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        h.run();
        // The midpoint maps to half the range, so 5000 ms of the 0:10 track, and the service seeks
        // there.
        assertEquals(5000, h.audio.getPosition());
        assertEquals(5000, bar.getProgress());
        assertEquals("0:05", h.text(R.id.time_current));
    }

    private String pref(String key) {
        // Private app preferences file in which the screen keeps its modes.
        return h.app.getSharedPreferences("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndKeepTheModes() {
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            // From repeat off, three clicks step through ONE_TRACK, ALL_TRACKS and back to OFF;
            // each step updates the toast, the service and the stored name.
            h.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], h.audio.getRepeatMode());
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
        }
    }

    @Test
    public void shuffleAndRepeatSubmenusKeepTheModesForTheNextOpening() {
        // Only the service mode and the stored value are checked for the shuffle item, not the
        // call's return value.
        h.menu(R.id.shuffle_mode_on);
        assertTrue(h.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));

        // Closes this screen through pause, stop and destroy, then opens a new one, so the checked
        // items come from stored modes.
        h.controller.pause().stop().destroy();
        h = new ScreenHarness<>(Audio370253.class);
        // The menu as the system builds it when the user opens it.
        Menu menu = new MenuBuilder(h.screen);
        h.screen.onCreateOptionsMenu(menu);
        h.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The newly opened screen still has the service repeating all tracks.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheLookedUpInfoOrThePlainInfo() throws InterruptedException {
        // Maps every file-descriptor source to "asset" so the title registered below is what the
        // lookup reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "My Heart Will Go On");
        // Group 6 is the track info entry, here for the first row.
        contextItem(0, 6);
        Dialog dialog = h.awaitTrackInfo();
        assertEquals(titles[0] + "\n\nMy Heart Will Go On", shownText(dialog, R.id.title_text));
        assertEquals("A short 392 Hz placeholder tone.", shownText(dialog, R.id.description_text));
        // Neither this dialog nor the failed one below has text in its artist or stream fields.
        assertNull(shownText(dialog, R.id.artist_text));
        // Cancels the dialog before the screen is replaced.
        dialog.cancel();

        // Robolectric prepares a managed dialog only when it creates it, so the failed lookup is
        // asked from a newly opened screen.
        h.controller.pause().stop().destroy();
        h = new ScreenHarness<>(Audio370253.class);
        // The newly opened screen's lookup now throws, so it falls back to the row's plain title
        // and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        contextItem(1, 6);
        dialog = h.awaitTrackInfo();
        assertEquals(titles[1], shownText(dialog, R.id.title_text));
        assertEquals("A short 880 Hz placeholder tone.", shownText(dialog, R.id.description_text));
        assertNull(shownText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultWhenAllowed() {
        ScreenHarness.soundStorage();
        // Storage is granted up front, so each entry sets its sound with no storage prompt.
        shadowOf(h.app).grantPermissions(STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Row i with group i + 1 makes row 0 the ringtone, row 1 the notification sound and
            // row 2 the alarm.
            contextItem(i, i + 1);
            assertEquals(titles[i], h.defaultSoundTitle(types[i]));
        }
    }

    /** The system's permission screen answers the pending storage request. */
    private void answerStoragePermission(boolean granted) {
        // Robolectric records the request as a started-for-result intent naming the permissions;
        // the first must be storage.
        Intent request = shadowOf(h.screen).getNextStartedActivityForResult().intent;
        assertEquals(STORAGE, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        if (granted) {
            // The grant is applied before the answer so the app's state matches the result
            // delivered.
            shadowOf(h.app).grantPermissions(STORAGE);
        }
        // Builds the reply the platform's permission screen returns, permission names paired with
        // grant results.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(h.screen).receiveResult(request, Activity.RESULT_OK, answer);
        h.run();
    }

    @Test
    public void permissionFlowsRefusedThenGranted() {
        ScreenHarness.soundStorage();
        // Write-settings access starts refused so the ringtone flow must pass through the system
        // settings screen.
        h.allowWriteSettings(false);
        ShadowActivity screen = shadowOf(h.screen);

        // Ringtone: the user is sent to the system's write-settings screen and comes back without allowing it.
        contextItem(1, 1);
        assertEquals(h.app.getString(R.string.write_settings_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.run();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The screen asks for the write-settings screen with request code 50.
        assertEquals(50, settings.requestCode);
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        h.run();
        // A cancelled return never leads to a storage request.
        assertNull(screen.getLastRequestedPermission());

        // Again, now allowed; then the storage permission is asked and refused.
        contextItem(1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.run();
        settings = screen.getNextStartedActivityForResult();
        // Access is allowed before the OK result so the screen's check on return succeeds.
        h.allowWriteSettings(true);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage request, code 1, is recorded as soon as the result is delivered, before any
        // h.run().
        assertEquals(1, screen.getLastRequestedPermission().requestCode);
        answerStoragePermission(false);
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));

        // Notification: the storage request is explained first, then granted.
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        contextItem(2, 2);
        assertEquals(h.app.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.run();
        assertEquals(2, screen.getLastRequestedPermission().requestCode);
        answerStoragePermission(true);
        assertEquals(titles[2], h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        // The ringtone stays unset because its storage request was refused earlier.
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheRowAndTheNowPlayingText() {
        // Group 4 shares the long-pressed second row.
        contextItem(1, 4);
        Intent sent = nextSent();
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to " + titles[1], sent.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(h.menu(R.id.share));
        // The options-menu share names the track now playing, still the first one.
        assertEquals("Listening to " + titles[0], nextSent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stateSurvivesARotation() {
        // Moves to the second track, plays 2 s, pauses and turns repeat to ONE_TRACK, so the
        // rotation has state to keep.
        h.click(R.id.next);
        idleFor(2000);
        h.click(R.id.pause);
        h.click(R.id.indicator_repeat);

        h.rotate();
        assertEquals(titles[1], h.text(R.id.track_title));
        // The elapsed 2 s survives the rotation, as does the paused row label.
        assertEquals("0:02", h.text(R.id.time_current));
        assertEquals("0:10", h.text(R.id.time_total));
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));
        assertEquals(3, h.list().getChildCount());
        TextView state = h.list().getChildAt(1).findViewById(R.id.row_state);
        assertEquals(h.app.getString(R.string.row_state_paused), state.getText().toString());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertTrue(h.audio.isPaused());
        // The rebuilt screen still treats the track as paused, so its clock blinks.
        assertTrue("the paused clock blinks", clockBlinks());
    }
}

