package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory index of one audio cache file: an entry per track URL. Several services share a map,
 * so every method that touches the entries is synchronized.
 */
public class AudioCacheMap {
    /**
     * Shared instance with no MapListener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Version written at the head of an index file. */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * setStatus reads it once per call, outside the lock.
     */
    StatusListener statusListener;
    MapListener mapListener;

    public interface MapListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    public AudioCacheMap(MapListener listener) {
        mapListener = listener;
    }

    /**
     * Creates the entry on first write. Callers must hold the lock, since HashMap is not
     * thread-safe.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the entries of another map into this one; an entry of the other map replaces this
     * map's entry for the same key.
     */
    void merge(AudioCacheMap other) {
        // Entries are copied under other's lock and stored under this lock, never holding both.
        // Two maps merging into each other at once therefore cannot deadlock, and later changes to
        // other do not reach this map.
        final Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), copy(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private static CacheItem copy(CacheItem from) {
        final CacheItem item = new CacheItem();
        item.downloaded = from.downloaded;
        item.fileName = from.fileName;
        item.state = from.state;
        item.progress = from.progress;
        return item;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener runs after the lock is released, so a slow listener does not hold up other
        // threads using the map.
        final StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        final CacheItem item = items.get(key);
        // An untracked key reads as NONE and creates no entry.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * The cache folder, in this app's folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.PelnoNia.RINGTONETITANICORIGINALMP3/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder for a download of url, named after the URL's file, that neither
     * an existing file nor another entry uses yet.
     */
    synchronized String createTempPath(String url) {
        final String base = URLUtil.guessFileName(url, null, null);
        final File directory = new File(getDirectory());
        String name = base;
        // Tries song.mp3, then 1_song.mp3, 2_song.mp3 and so on, always prefixing the base name. A
        // name counts as taken once a file exists or setPath has stored it for an entry.
        for (int n = 1; new File(directory, name).exists() || isNameInUse(name); n++)
            name = n + "_" + base;
        return new File(directory, name).getAbsolutePath();
    }

    private boolean isNameInUse(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName))
                return true;
        }
        return false;
    }

    /**
     * Stores the file of the entry; only its name is kept, since every cached file lies in the
     * cache folder.
     */
    synchronized void setPath(String key, String path) {
        // Any folder part is dropped, e.g. "/x/cache/audio/1_song.mp3" is kept as "1_song.mp3";
        // getFilePath rebuilds it under getDirectory().
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * Absolute path of the file of an entry, or "" if it has none. A key that is not a tracked URL
     * but a plain file name (an entry's fileName) is resolved in the cache folder too.
     */
    synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        final String name = (item != null) ? item.fileName : key;
        // Rejects a name with a folder part such as "a/b" or "../x", so a returned path always
        // lies directly in the cache folder.
        if ((name == null) || (name.length() == 0) || !name.equals(new File(name).getName()))
            return "";
        return new File(getDirectory(), name).getAbsolutePath();
    }

    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Unknown keys give CacheItem.empty(), never null.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Writes the entries as the app-private index file of that name.
     */
    synchronized void save(Context ctx, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ctx.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            writeTo(out);
        } finally {
            out.close();
        }
    }

    private void writeTo(DataOutputStream out) throws IOException {
        // Layout: version, count, then for each entry its key, fileName, downloaded, state name
        // and progress. readFrom reads in the same order, so the two must change together.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            // The state is stored by enum name, so renaming a CacheState constant makes older
            // files fail to load.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads the app-private index file written by save; the new map has no listeners.
     */
    static AudioCacheMap load(Context ctx, String filename) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(filename)));
        try {
            return readFrom(in);
        } finally {
            in.close();
        }
    }

    private static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final int version = in.readInt();
        // A file of any other version is refused rather than read as version 1.
        if (version != FILE_VERSION)
            throw new IOException("Unknown audio cache file version " + version);
        final AudioCacheMap map = new AudioCacheMap(null);
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException, so callers see a single failure
                // type for a bad file.
                throw new IOException("Bad audio cache entry for " + key, e);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
