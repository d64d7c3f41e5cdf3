package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen with their play order, current index and repeat/shuffle modes; built by
 * PlaylistBuilder and saved or read by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current index moves. */
    public enum AdvanceReason { MANUAL }

    /** How the list was made. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String category;
    public PlaylistSource source;
    /** Assets sub-folder of the asset tracks; null or "" = the assets root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** Identity key given by the builder; see isSameAs. */
    String path;

    /**
     * Kept as passed in, not copied; build() hands in its own copy.
     */
    private final List<AudioItem> items;
    /** Shuffled play order: order[k] is the index of the k-th track to play when shuffling. */
    private final int[] order;
    /**
     * -1 means no current track. advance from -1 goes to play-order position 0.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    /**
     * order starts as the identity. It is shuffled only by shuffle(), which build() calls in
     * SHUFFLE mode.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when some track is a url entry naming an .m3u list, which the manager's EXPAND step
     * replaces by the URIs the list holds.
     */
    public static boolean isExpandable(Context ctx, int trackTypesArrayId, int trackFilesArrayId) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(trackFilesArrayId);
        for (int i = 0; i < types.length; i++) {
            // The arrays are parallel: files must be at least as long as types.
            if (parseType(types[i]) == AudioItem.TrackType.URL && isM3u(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a list is handed to the service; the list keeps no state that needs syncing.
     */
    public static void syncState() {
    }

    /**
     * Same logical list: same owner id, and the same builder path when both lists have one (a list
     * made by the manager's expansion builder has none).
     */
    public boolean isSameAs(Playlist other) {
        if (other == null || id == null || !id.equals(other.id)) {
            return false;
        }
        // A missing path on either side counts as a match. Lists with the same id and paths "a"
        // and null are the same; paths "a" and "b" are not.
        return path == null || other.path == null || path.equals(other.path);
    }

    public boolean matches(Object other) {
        // Identity only; an equal copy does not match.
        return other == this;
    }

    /**
     * True when both lists would play the same tracks in the same shuffled order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares through order[] whatever shuffleMode is.
        for (int k = 0; k < order.length; k++) {
            String uri = items.get(order[k]).uri;
            String otherUri = other.items.get(other.order[k]).uri;
            // Two null URIs count as equal.
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new shuffled play order; the current track leads it, so every other track follows
     * once before the list repeats.
     */
    public void shuffle() {
        // Fisher–Yates: each position i swaps with a random j in 0..i, so every order is equally
        // likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to the front. Order [2,0,1] with current track 1 becomes
        // [1,0,2]. With no current track (-1), or the track already first, nothing moves.
        int pos = orderPosition(currentIndex);
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        // Null outside 0..size-1.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Not range-checked. An invalid value behaves like "no current track".
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even a null item uri.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order; before the first one it wraps to
     * the last when repeating all tracks, otherwise it stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track, pos is -2, so previous goes to the last track with repeat-all or
        // to the first otherwise.
        int pos = orderPosition(currentIndex) - 1;
        if (pos < 0) {
            pos = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(pos);
    }

    /**
     * Moves to the next track in play order (a manual move leaves a repeated single track). After
     * the last one it wraps to the first when repeating all tracks, otherwise no track is current
     * (-1).
     */
    public void advance(AdvanceReason reason) {
        int pos = orderPosition(currentIndex) + 1;
        // With 3 tracks in sequence and current 2, pos 3 wraps to 0 with ALL_TRACKS, else becomes
        // -1. An empty list always gives -1.
        if (pos >= items.size()) {
            pos = (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) ? 0 : -1;
        }
        currentIndex = (pos >= 0) ? trackAt(pos) : -1;
    }

    /** Track index at play-order position pos. */
    private int trackAt(int pos) {
        // In sequence the play-order position equals the track index.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[pos] : pos;
    }

    /** Play-order position of track index i, -1 if i is not a track. */
    private int orderPosition(int i) {
        if (!isValidIndex(i)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return i;
        }
        // Linear search, so each move costs O(n) while shuffling.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == i) {
                return k;
            }
        }
        return -1;
    }

    static AudioItem.TrackType parseType(String type) {
        // Case-insensitive. Locale.ROOT keeps "url" from mis-casing under locales such as Turkish.
        // An unknown name throws IllegalArgumentException.
        return AudioItem.TrackType.valueOf(type.toUpperCase(Locale.ROOT));
    }

    static boolean isM3u(String file) {
        // The query is dropped first: "list.M3U?x=1" counts, ".m3u8" does not.
        String lower = file.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        return (query >= 0 ? lower.substring(0, query) : lower).endsWith(".m3u");
    }

    /**
     * Makes a Playlist from the parallel track arrays of a screen. A manager's worker thread runs
     * addTracks while cancel() may come from the main thread, hence the volatile state.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** Class name of the owning screen; becomes Playlist.id. */
        public String ownerClassName;
        public String description;
        public String category;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so the worker's loops see a cancel() made on the main thread.
         */
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context ctx) {
            // No id or title; build() then takes the id from ownerClassName.
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per index of the four string arrays, as they are.
         */
        public PlaylistBuilder fromResources(Context ctx, int filesArr, int titlesArr, int descriptionsArr,
                int typesArr) {
            Resources resources = ctx.getResources();
            String[] files = resources.getStringArray(filesArr);
            String[] titles = resources.getStringArray(titlesArr);
            String[] descriptions = resources.getStringArray(descriptionsArr);
            String[] types = resources.getStringArray(typesArr);
            // Moves only PENDING to RUNNING; a cancelled builder stays cancelled.
            start();
            for (int i = 0; i < files.length; i++) {
                // titles, descriptions and types must be at least as long as files.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per index; a url entry naming an .m3u list is fetched and each URI it
         * lists is added as a url track. Stops early once cancelled; a failed fetch makes build()
         * return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            start();
            // The state is checked per entry, so a cancel or a failed fetch stops the remaining
            // entries.
            for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                AudioItem.TrackType type = parseType(types[i]);
                if (type == AudioItem.TrackType.URL && isM3u(files[i])) {
                    try {
                        addListEntries(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // FAILED ends the loop, and build() then returns null.
                        finish(BuildState.FAILED);
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        private void addListEntries(String listUrl, String title, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // 15 s limits, so a stalled server cannot hold the worker thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                // The state is checked per line, so a cancel also cuts a long list short.
                while ((line = reader.readLine()) != null && state == BuildState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:seconds,Title" names the entry that follows
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Song" gives "Song". Without a comma it gives null, and the
                        // list's own title is used.
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        String itemTitle = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : title;
                        items.add(new AudioItem(uri, itemTitle, description, AudioItem.TrackType.URL));
                        // An #EXTINF title names only the URI right after it.
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The list, or null if the builder was cancelled or a fetch failed.
         */
        public Playlist build() {
            // PENDING or RUNNING becomes DONE. A cancelled or failed build returns null, while a
            // builder never filled gives an empty list.
            if (!finish(BuildState.DONE)) {
                return null;
            }
            // A copy, so the built list does not change with later additions.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // ownerClassName, when set, wins over the constructor id.
            playlist.id = (ownerClassName != null) ? ownerClassName : id;
            playlist.title = title;
            playlist.path = path;
            playlist.source = source;
            playlist.description = description;
            playlist.category = category;
            // A null mode keeps the Playlist default (OFF or SEQUENTIAL).
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // currentIndex is still -1 here, so no track is pulled to the front.
                    playlist.shuffle();
                }
            }
            return playlist;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /**
         * Synchronized with start and finish, so state moves one at a time. Only PENDING or
         * RUNNING can be cancelled.
         */
        public synchronized void cancel() {
            if (state == BuildState.PENDING || state == BuildState.RUNNING) {
                state = BuildState.CANCELLED;
            }
        }

        private synchronized void start() {
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
        }

        /** Ends a pending or running build; false if it was already cancelled or failed. */
        private synchronized boolean finish(BuildState end) {
            // DONE, FAILED and CANCELLED are final; a later call leaves them as they are.
            if (state == BuildState.PENDING || state == BuildState.RUNNING) {
                state = end;
            }
            return state == BuildState.DONE;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, with the time it was written.
     */
    public static class PlaylistLoader {

        /**
         * A loader refuses new work only once CANCELLED, so a finished loader can load or save
         * again.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Epoch ms when the file was written. */
        public long timestamp;
        /** The managers set CANCELLED from the main thread. */
        public volatile LoadState state = LoadState.PENDING;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException if it is missing, isFailed()
         * if it is not a playlist file.
         */
        public void load(Context ctx, String fileName) throws IOException {
            // A cancelled loader does nothing and throws nothing.
            if (!begin()) {
                return;
            }
            try {
                // A missing file is an IOException: the state becomes FAILED, then the exception
                // is rethrown.
                InputStream in = new FileInputStream(new File(ctx.getFilesDir(), fileName));
                String text;
                try {
                    text = new String(readAll(in), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
                JSONObject read = new JSONObject(text);
                // A missing key or bad JSON throws JSONException, which sets FAILED without
                // throwing; callers check isFailed().
                timestamp = read.getLong("timestamp");
                json = read.getJSONObject("playlist");
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The Playlist read by load.
         */
        public Playlist toPlaylist(Context ctx) throws IOException {
            // Works only after a successful load. Before one, or after a parse failure, json is
            // null.
            if (json == null) {
                throw new IOException("no playlist was loaded");
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // save omits null fields, since put with null removes the key, so optString
                    // falls back to null for them.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.path = json.optString("path", null);
                p.folder = json.optString("folder", null);
                // Optional, since save drops a null source.
                if (json.has("source")) {
                    p.source = PlaylistSource.valueOf(json.getString("source"));
                }
                // A missing or unknown mode also makes the file unreadable.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Not range-checked against the items.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // The length comes from the items. A shorter "order" array throws JSONException;
                // extra entries are ignored.
                for (int k = 0; k < p.order.length; k++) {
                    p.order[k] = order.getInt(k);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf with an unknown enum name.
                throw new IOException("not a playlist file", e);
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the current time.
         */
        public void save(Context ctx, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("title", playlist.title);
                p.put("description", playlist.description);
                p.put("category", playlist.category);
                p.put("path", playlist.path);
                p.put("folder", playlist.folder);
                // A null source removes the key, which toPlaylist treats as absent.
                p.put("source", (playlist.source != null) ? playlist.source.name() : null);
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("shuffleMode", playlist.shuffleMode.name());
                p.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int k : playlist.order) {
                    order.put(k);
                }
                p.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                p.put("items", items);
                long now = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", now);
                file.put("playlist", p);

                // Replaces any earlier file of that name.
                OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), fileName));
                try {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Set only after the write succeeded.
                timestamp = now;
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private synchronized boolean begin() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        /** Records the outcome unless the managers cancelled meanwhile. */
        private synchronized void end(LoadState outcome) {
            // A cancel made while running wins over the outcome.
            if (state != LoadState.CANCELLED) {
                state = outcome;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
