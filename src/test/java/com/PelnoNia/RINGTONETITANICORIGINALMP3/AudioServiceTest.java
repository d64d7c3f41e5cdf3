package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService the way the screens do: bound through its ServiceBinder, handed a list,
 * then sent PLAY/PAUSE/STOP/PREVIOUS/NEXT intents; the screens' broadcast filter records what it
 * reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Ends with a dot, unlike the prefix in AudioCacheServiceTest.
     */
    private static final String P = "com.PelnoNia.RINGTONETITANICORIGINALMP3.";
    /**
     * Track length in milliseconds. Used both for the shadow players and to jump a whole track
     * ahead.
     */
    private static final int DURATION = 10000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;
    private String[] paths;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws IOException {
        // The device's files: three tracks of DURATION ms each, known to the player by their path.
        paths = new String[3];
        for (int i = 0; i < paths.length; i++) {
            File file = new File(context.getFilesDir(), "track" + i + ".mp3");
            FileOutputStream out = new FileOutputStream(file);
            // The shadow player plays from the MediaInfo registered for the path, not from these
            // bytes. The file only has to exist.
            out.write(new byte[] {1, 2, 3});
            out.close();
            paths[i] = file.getAbsolutePath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }

        // Holds the shadow of the player created last, which is the one the service is using.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // The service's broadcasts carry CATEGORY_DEFAULT, and the filter must list it to match
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    private Playlist list(String... types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio370251/playlist_test";
        builder.ownerClassName = "Audio370251";
        // Only types of "file" keep a real path. Any other type gets a name that exists on no
        // player.
        String[] files = Arrays.copyOf(paths, types.length);
        for (int i = 0; i < types.length; i++) {
            if (!"file".equals(types[i])) {
                files[i] = "missing" + i + ".mp3";
            }
        }
        return builder.addTracks(files, new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""}, types).build();
    }

    /** PLAY as the play button and a row tap send it: setPlaylist, startPosition 0, the index. */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.startPosition = 0;
        // Keeps the start position at 0, so the positions checked below count from the start of
        // the track.
        service.setAutoResume(false);
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void send(String action) {
        send(new Intent(action, null, context, service.getClass()));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs the work the start posted, so its effects can be checked right after send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(long ms) {
        // Moves the main looper's clock forward. The shadow player's position follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheGivenTrackOfTheList() {
        Playlist playlist = list("file", "file", "file");

        play(playlist, 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isPrepared());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED").hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(DataSource.toDataSource(paths[1]), player.getDataSource());
    }

    @Test
    public void pausesAndResumesWhereItPaused() {
        Playlist playlist = list("file", "file");
        play(playlist, 0);
        playFor(3000);

        send(service.getPauseAction());
        playFor(2000);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Still 3000 after two more seconds: a paused player does not advance.
        assertEquals(3000, service.getPosition());

        // The play button sends the list's current index.
        play(playlist, playlist.getCurrentIndex());
        playFor(1000);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // 3000 + 1000: playback resumed where it paused rather than at 0.
        assertEquals(4000, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void stopEndsPlayback() {
        play(list("file", "file"), 0);

        send(service.getStopAction());

        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        Playlist playlist = list("file", "file", "file");
        play(playlist, 0);

        send(service.getNextAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        send(service.getPreviousAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePositionAndReportsIt() {
        play(list("file"), 0);

        service.seekTo(7000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7000, service.getPosition());
        assertEquals(7000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void repeatOnePlaysTheTrackAgain() {
        Playlist playlist = list("file", "file");
        play(playlist, 0);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);

        playFor(DURATION + 500);

        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // 10,500 ms played minus one 10,000 ms pass, so 500 into the restarted track.
        assertEquals(500, service.getPosition());
    }

    @Test
    public void repeatAllWrapsAndRepeatOffStopsAfterTheLastTrack() {
        Playlist playlist = list("file", "file");
        // Starts on the last track, so the first end has to wrap around to index 0.
        play(playlist, 1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);

        playFor(DURATION);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(DURATION);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        playFor(DURATION);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheShuffledOrder() {
        Playlist playlist = list("file", "file", "file");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order;
        // Shuffles again until the order differs from 0, 1, 2, so the check can tell shuffled
        // playback from plain order.
        do {
            playlist.shuffle();
            order = new ArrayList<Integer>();
            for (int i = 0; i < playlist.size(); i++) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                order.add(playlist.getCurrentIndex());
            }
            // Back to no current track, so playback starts at the head of the shuffled order.
            playlist.setCurrentIndex(-1);
        } while (order.equals(Arrays.asList(0, 1, 2)));

        // The play button of a list with no current track sends -1.
        play(playlist, -1);
        List<Integer> played = new ArrayList<Integer>();
        while (service.isPlaying()) {
            played.add(playlist.indexOf(service.getCurrentItem()));
            playFor(DURATION);
        }

        assertEquals(order, played);
        assertNotEquals(Arrays.asList(0, 1, 2), played);
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesTheErrorBroadcast() {
        // An asset that the app does not hold: openFd fails.
        play(list("asset"), 0);

        assertTrue(service.isStopped());
        assertEquals("Unable to play One", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());

        // A file the player gives up on while playing.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // An error 1000 ms into the track, with what 1 and extra 0.
        broken.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[1]), broken);
        // Cleared, so the checks below only see the second case.
        broadcasts.clear();
        play(list("file", "file"), 1);
        // 2000 ms, past the 1000 ms at which the error is scheduled.
        playFor(2000);

        assertTrue(service.isStopped());
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aReloadedCopyOfTheListIsAdoptedWithItsCurrentTrack() throws IOException {
        Playlist playlist = list("file", "file", "file");
        play(playlist, 2);
        new Playlist.PlaylistLoader(playlist).save(context, "service.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "service.json");
        Playlist reloaded = loader.toPlaylist(context);
        // A different index than the one playing. The service must put its own index 2 back.
        reloaded.setCurrentIndex(0);

        // Called on a manager's worker thread; the service takes it on the main thread.
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playbackState);

        Playlist other = list("file");
        // A list with another id must not replace the one playing.
        other.id = "Audio370252";
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
    }
}
