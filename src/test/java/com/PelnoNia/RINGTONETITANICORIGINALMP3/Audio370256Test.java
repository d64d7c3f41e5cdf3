/*
 * Robolectric tests that drive the Audio370256 screen the way a user would, through a
 * ScreenHarness. Each test clicks buttons, taps rows, picks menu and context items, or answers
 * settings and permission prompts. It then checks three things together: the AudioService playback
 * and mode state, the player bar views, and side effects such as kept preferences, default sound
 * titles and sent intents. Each test starts in setUp, which prepares sound storage, builds a fresh
 * harness and reads the track titles that rows and assertions are compared with. tearDown closes
 * the harness and resets DataSource so a metadata setup does not carry into the next test.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Drives the Audio370256 screen as a user does and checks what AudioService, the player bar and the defaults do. */
@RunWith(RobolectricTestRunner.class)
public class Audio370256Test {

    /**
     * The runtime permission the sound-setting flows request; storageAnswer checks that it is the
     * first entry of every request it answers.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ScreenHarness<Audio370256> h;
    /**
     * Track titles from resources, in row order: titles[i] is the text of list row i and the title
     * AudioService reports while that row's track plays.
     */
    private String[] titles;

    @Before
    public void setUp() {
        ScreenHarness.soundStorage();
        h = new ScreenHarness<>(Audio370256.class);
        // Read after the harness is built because the resources come from its application.
        titles = h.app.getResources().getStringArray(R.array.Audio370256_track_titles);
    }

    @After
    public void tearDown() {
        ScreenHarness.closeAll();
        // Clears the DataSource setup that the track-info tests register, so a later test does not
        // inherit their file-descriptor transform.
        DataSource.reset();
    }

    /** The system's answer to the storage request the screen made. */
    private void storageAnswer(int expectedCode, boolean granted) {
        // Robolectric keeps the last request the screen made; the expected code tells the flows
        // apart (the ringtone flow asks with 1, the alarm flow with 3).
        ShadowActivity.PermissionsRequest request = shadowOf(h.screen).getLastRequestedPermission();
        assertEquals(expectedCode, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // The grant goes into the shadow application before the callback, so any permission check
        // the screen makes while handling the result sees it held; a denial leaves the permission
        // as it was.
        if (granted) {
            shadowOf(h.app).grantPermissions(STORAGE);
        }
        h.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        h.run();
    }

    /**
     * The tests expect "Playing" or "Paused" for the current track's row and null for every other
     * row.
     */
    private String rowState(int row) {
        return shownText(h.list().getChildAt(row), R.id.row_state);
    }

    /**
     * Checks that the service and the bar agree: the state is Playing, the service item and the
     * bar title both match the track, and the pause button has replaced the play button.
     */
    private void assertPlaying(int track) {
        assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
        assertEquals(titles[track], h.audio.getCurrentItem().title);
        assertEquals(titles[track], h.text(R.id.track_title));
        assertTrue(h.shown(R.id.pause));
        assertFalse(h.shown(R.id.play));
    }

    @Test
    public void opensWithItsTitleOneRowPerTrackAndPlaysTheFirst() {
        assertEquals(h.screen.getString(R.string.Audio370256_activity_title), h.screen.getTitle().toString());
        RecyclerView list = h.list();
        // One child per title means every row is laid out, so getChildAt below can reach any track
        // by index.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // A fresh start plays the first track; the bar shows its length and the clock runs.
        assertPlaying(0);
        assertEquals("Playing", rowState(0));
        // The total is the track length the harness reports, shown as minutes:seconds.
        assertEquals("0:10", h.text(R.id.time_total));
        // Advances the fake main-looper clock by 3.5 s; the bar shows whole seconds, so it reads
        // "0:03", and the seekbar progress in milliseconds divided by 1000 gives 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", h.text(R.id.time_current));
        assertEquals(3, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheServiceAndTheBarFollows() {
        // Pause swaps the two buttons and the current row's state changes with it.
        h.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, h.audio.getPlaybackState());
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));
        assertEquals("Paused", rowState(0));

        h.click(R.id.play);
        assertPlaying(0);

        h.click(R.id.next);
        assertPlaying(1);
        assertEquals("Playing", rowState(1));
        // Moving to the next track clears the state label from the row that was playing.
        assertNull(rowState(0));
        h.click(R.id.next);
        assertPlaying(2);
        // From track 2, previous goes back to track 1, not to the start of the list.
        h.click(R.id.prev);
        assertPlaying(1);

        // menu() returns whether the item was handled; stop clears the title and puts the clock
        // and seekbar back to zero.
        assertTrue(h.menu(R.id.stop));
        assertEquals(AudioService.PlaybackState.Stopped, h.audio.getPlaybackState());
        assertEquals("", h.text(R.id.track_title));
        assertEquals("0:00", h.text(R.id.time_current));
        assertEquals(0, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));

        // Play starts the current track again.
        h.click(R.id.play);
        assertPlaying(1);
    }

    @Test
    public void aRowTapPlaysThatRow() {
        // A tap on the third row switches playback straight to that track; the first row loses its
        // label.
        h.list().getChildAt(2).performClick();
        h.run();
        assertPlaying(2);
        assertEquals("Playing", rowState(2));
        assertNull(rowState(0));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        // The decor view is measured and laid out at 480x800 by hand so the seekbar gets a real
        // width; with width 0 the touch below could not map to a position.
        View decor = h.screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        SeekBar bar = h.screen.findViewById(R.id.seekbar);
        // The bar's range is the track length, so progress is in milliseconds.
        assertEquals(ScreenHarness.DURATION, bar.getMax());
        // Touching the middle of the bar maps to half its range; with the 0:10 track that is 5000
        // ms.
        float x = bar.getWidth() / 2f;
        float y = bar.getHeight() / 2f;
        // A down and an up at the same spot, 10 ms apart, act as a tap on the bar that seeks
        // without a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        h.run();

        assertEquals(5000, bar.getProgress());
        // The service position follows the seek, and playback keeps going rather than pausing.
        assertEquals(5, h.audio.getPosition() / 1000);
        assertEquals("0:05", h.text(R.id.time_current));
        assertEquals(AudioService.PlaybackState.Playing, h.audio.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusChangeAndKeepTheModes() {
        // The modes are kept in the AudioActivity preferences file, not one named after this
        // screen.
        android.content.SharedPreferences prefs = h.app.getSharedPreferences(
                "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity", Context.MODE_PRIVATE);
        // Each click toggles shuffle, shows a toast and writes the new mode to PLAYLIST_MODE at
        // once.
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Repeat cycles ONE_TRACK, then ALL_TRACKS, then OFF, so after three clicks it is back
        // where it began, with a toast and a kept value at each step.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            h.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], h.audio.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }

        // The submenu items set a mode directly instead of cycling; only the repeat item's handled
        // result is checked.
        h.menu(R.id.shuffle_mode_on);
        assertTrue(h.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // Opening the options menu shows the kept modes checked in the submenus.
        Menu menu = new PopupMenu(h.screen, h.screen.findViewById(R.id.play)).getMenu();
        // The PopupMenu only supplies an empty Menu. Create and prepare are called in the order
        // the system uses, so the checked states reflect whatever either step sets.
        h.screen.onCreateOptionsMenu(menu);
        h.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** Picks "Track info" on the first row and returns the info dialog once the lookup ends. */
    private Dialog trackInfo() throws InterruptedException {
        h.contextItem(0, "Track info");
        return h.awaitTrackInfo();
    }

    @Test
    public void trackInfoShowsTheLookedUpTitleWithTheTrack() throws Exception {
        // Every asset file descriptor the retriever receives is mapped to the data source key
        // "asset", so the metadata registered under that key is what the lookup for track 0 finds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "My Heart Will Go On");
        Dialog dialog = trackInfo();
        // The expected title joins the row title and the looked-up title with a blank line, using
        // the platform line separator.
        String sep = System.getProperty("line.separator");
        assertEquals(titles[0] + sep + sep + "My Heart Will Go On", shownText(dialog, R.id.title_text));
        assertEquals(h.app.getResources().getStringArray(R.array.Audio370256_track_descriptions)[0],
                shownText(dialog, R.id.description_text));
        // With a title found, the stream line is filled in and starts with the offline text, while
        // the artist view stays unshown.
        assertTrue(shownText(dialog, R.id.shoutcast_text).startsWith("Stream is offline"));
        assertNull(shownText(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoShowsThePlainInfoWhenTheLookupFails() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The retriever throws for the asset, so the dialog falls back to the plain row title and
        // leaves the stream line out.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        Dialog dialog = trackInfo();
        assertEquals(titles[0], shownText(dialog, R.id.title_text));
        assertEquals(h.app.getResources().getStringArray(R.array.Audio370256_track_descriptions)[0],
                shownText(dialog, R.id.description_text));
        assertNull(shownText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneAsksForSystemSettingsThenStorageAndIsSet() {
        // Without the write-settings grant, the screen first explains the need in a dialog; the
        // positive button opens the system screen for this package.
        h.allowWriteSettings(false);
        h.contextItem(0, "Set as ringtone");
        h.confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(h.screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + h.app.getPackageName(), settings.getDataString());

        h.allowWriteSettings(true); // the user allows it there and comes back
        // The settings screen returns CANCELED, yet the flow goes on, so the screen goes by the
        // permission now held and not by the result code.
        shadowOf(h.screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        h.run();
        // Nothing is set until storage is granted as well.
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        storageAnswer(1, true);

        assertEquals(titles[0], h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        // Only the ringtone type changes; the other default sounds stay unset.
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void notificationWithGrantsHeldAndAlarmAfterTheStorageRationaleAreSet() {
        // With storage already held and no settings prompt in this test, the notification sound is
        // set at once, with no dialog or request.
        shadowOf(h.app).grantPermissions(STORAGE);
        h.contextItem(1, "Set as notification sound");
        assertEquals(titles[1], h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(h.app).denyPermissions(STORAGE);
        // When the system says a rationale should be shown, the file_save dialog comes first, and
        // its positive button leads to the request with code 3.
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        h.contextItem(2, "Set as alarm sound");
        h.confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        storageAnswer(3, true);
        assertEquals(titles[2], h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusedPermissionsSetNothing() {
        // System settings refused on the settings screen, then declined in the dialog.
        h.allowWriteSettings(false);
        h.contextItem(0, "Set as ringtone");
        h.confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // getNext (unlike peek) consumes the started intent, so the assertNull below sees only
        // activities started after this point.
        Intent settings = shadowOf(h.screen).getNextStartedActivityForResult().intent;
        shadowOf(h.screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        h.run();
        h.contextItem(1, "Set as notification sound");
        // Declining the settings dialog neither opens the settings screen nor asks for storage.
        h.confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(h.screen).getNextStartedActivityForResult());
        assertNull(shadowOf(h.screen).getLastRequestedPermission());

        // Storage refused by the system, then declined after the rationale.
        h.allowWriteSettings(true);
        h.contextItem(2, "Set as alarm sound");
        // A storage denial from the system sets nothing.
        storageAnswer(3, false);
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        h.contextItem(1, "Set as notification sound");
        // Declining after the rationale makes no new request, so the last request is still the
        // alarm's, with code 3.
        h.confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, shadowOf(h.screen).getLastRequestedPermission().requestCode);

        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(h.defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharingARowAndNowPlayingSendsText() {
        // Sharing a row sends plain text naming that row's track.
        h.contextItem(1, "Share");
        Intent row = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, row.getAction());
        assertEquals("text/plain", row.getType());
        assertEquals("Listening to " + titles[1], row.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share names the current track, which is track 0 because playback
        // started there.
        assertTrue(h.menu(R.id.share));
        Intent nowPlaying = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, nowPlaying.getAction());
        assertEquals("Listening to " + titles[0], nowPlaying.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theStateSurvivesARotation() {
        // Row 2 played, repeat clicked once (giving ONE_TRACK), then paused, so the rotation has a
        // non-default track, mode and state to keep.
        h.list().getChildAt(2).performClick();
        h.run();
        h.click(R.id.indicator_repeat);
        h.click(R.id.pause);

        h.rotate();

        assertEquals(AudioService.PlaybackState.Paused, h.audio.getPlaybackState());
        assertEquals(titles[2], h.audio.getCurrentItem().title);
        assertEquals(titles[2], h.text(R.id.track_title));
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));
        assertEquals(titles.length, h.list().getChildCount());
        assertEquals("Paused", rowState(2));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());

        // The new screen plays on from the same track.
        h.click(R.id.play);
        assertPlaying(2);
        // The next click gives ALL_TRACKS, which shows that the cycle goes on from the mode kept
        // across the rotation.
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAfterTheServiceDisconnectedReleasesTheBinding() {
        // The system reports the service gone; the binding stays until it is released.
        shadowOf(h.app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(h.app, AudioService.class));
        // Pausing and stopping the activity must still unbind, even though the system already
        // reported the service gone.
        h.controller.pause().stop();
        assertTrue(shadowOf(h.app).getBoundServiceConnections().isEmpty());
    }
}
