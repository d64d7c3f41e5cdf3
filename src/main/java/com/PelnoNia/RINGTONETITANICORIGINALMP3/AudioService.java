package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays the current track of its playlist with MediaPlayer, moves
 * on at the end of a track as the repeat and shuffle modes say, and reports its state by local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Player state; the STATE broadcast carries name(). */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.PelnoNia.RINGTONETITANICORIGINALMP3.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running instance, so a manager's worker thread can hand it a reloaded list. */
    private static volatile AudioService running;

    /** Position (ms) the next PLAY starts its track from; 0 = from the beginning. */
    public int startPosition;

    private boolean autoResume;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private int seekOnPrepare;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Track and position of the last STOP, resumed by a later PLAY of it when auto-resume is on. */
    private String stoppedUri;
    private int stoppedPosition;
    private LocalBroadcastManager broadcastManager;

    /**
     * A manager loaded a saved list (worker thread). A running service whose list isSameAs it
     * adopts it, keeping its current track and modes.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        // Service fields are touched on the main thread, so the worker thread's list is handed
        // over by a post to the main looper instead of being adopted directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read once. It is null when no service is running or when the service was
                // destroyed before the post ran; the loaded list is then dropped.
                AudioService service = running;
                if (service != null) {
                    service.adopt(p);
                }
            }
        });
    }

    /**
     * A manager finished an EXPAND (worker thread). A running service whose list isSameAs the
     * expanded one adopts it, as it does a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Clears the slot only if it still names this instance, so a newer instance created in
        // between stays registered.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // -1 is never a valid index, so a PLAY without an index plays the current track, or
            // the first one in play order.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // startTrack needs an item, and on an empty list getCurrentItem() would be null.
            if (playlist != null && playlist.size() != 0) {
                playlist.previous();
                startTrack(playlist.getCurrentItem(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // After the last track without repeat-all, advance leaves no current track, so
                // NEXT ends playback.
                playOrEnd(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    public void setAutoResume(boolean on) {
        autoResume = on;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null
                && (currentItem.type == AudioItem.TrackType.URL || currentItem.type == AudioItem.TrackType.STREAM);
    }

    public int getDuration() {
        // MediaPlayer reports a duration only once prepared; -1 means "not known yet".
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // A seek before preparation is dropped and is not broadcast.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays track index of the list (an invalid index means the current track, or the first one
     * in play order). A PLAY of the track already loaded resumes it when paused and leaves it
     * playing otherwise.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                // From -1 the advance lands on play-order position 0: the first track in sequence,
                // or order[0] when shuffling.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (player != null && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        int from = startPosition;
        // An explicit startPosition wins. Auto-resume applies only when it is 0 and the track is
        // the one last stopped.
        if (from == 0 && autoResume && item.uri.equals(stoppedUri)) {
            from = stoppedPosition;
        }
        startTrack(item, from);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves the track paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position can be read only from a prepared player. A stop during preparation keeps
        // the earlier stop record.
        if (prepared) {
            stoppedUri = currentItem.uri;
            stoppedPosition = player.getCurrentPosition();
        }
        endPlayback();
    }

    private void playOrEnd(AudioItem item) {
        if (item != null) {
            startTrack(item, 0);
        } else {
            endPlayback();
        }
    }

    /**
     * Opens item in a new player (an asset through openFd(folder/uri), a file by its path, a URL
     * or stream by its address) and plays it from position from once prepared.
     */
    private void startTrack(AudioItem item, int from) {
        // Only one player exists at a time. release() also clears prepared, so duration and
        // position read -1 until the new player prepares.
        release();
        currentItem = item;
        nowPlayingText = (item.title != null) ? item.title : "";
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(text);
        // Set before prepareAsync so onPrepared starts playback. A PAUSE in between turns this
        // into Paused.
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetName(playlist.folder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Stored only after the data source was accepted. It is read by onPrepared.
            seekOnPrepare = from;
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        // If PAUSE arrived during preparation, the track stays prepared but silent, and a later
        // PLAY of it calls start().
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * End of a track: repeat one plays it again; otherwise the list advances in play order
     * (wrapping when repeating all) and playback ends after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Replays on the same player without rebuilding it, so no TRACK_CHANGED or Preparing
            // broadcast is sent.
            mp.start();
            return;
        }
        if (playlist != null) {
            // The end of a track moves the list the same way a NEXT does.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playOrEnd(playlist.getCurrentItem());
        } else {
            endPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then reports that item could not be played (after Stopped, which clears the title). */
    private void fail(AudioItem item) {
        // Item is passed in because endPlayback clears currentItem.
        endPlayback();
        // The URI is used when the title is null or empty.
        String name = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void endPlayback() {
        release();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // Ends the started service. Bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Adopts a reloaded copy of the list it plays, keeping the current track and the modes. */
    private void adopt(Playlist p) {
        // Ignored without a list, for the very same object, or for a different logical list.
        if (playlist == null || playlist == p || !playlist.isSameAs(p)) {
            return;
        }
        // Finds the playing track in the new list by URI. If it is gone the index is -1, and the
        // next PLAY falls back to the first track.
        p.setCurrentIndex((currentItem != null) ? p.indexOf(currentItem.uri) : playlist.getCurrentIndex());
        p.repeatMode = playlist.repeatMode;
        p.shuffleMode = playlist.shuffleMode;
        // setState writes the state into the list, so the new list must start with the current
        // one.
        p.playbackState = state;
        playlist = p;
    }

    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            playlist.playbackState = s;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, s.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' filters must accept CATEGORY_DEFAULT for these broadcasts to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
