package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.media.MediaMetadataRetriever;

/**
 * Result of a track-info lookup: the tags of a file or the status of a live stream.
 */
public class ItemResult {
    /**
     * Every field is "". Callers tell "no data" apart by identity, not by contents.
     */
    private static final ItemResult EMPTY = new ItemResult("", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Stream fields stay 0 for file results.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    ItemResult(String title, String artist, String album, String year) {
        // Null becomes "", so the getters never return null.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** The one shared "no data" result; the screens compare with {@code ==}. */
    public static ItemResult empty() {
        return EMPTY;
    }

    /** Title, artist, album and year of the retriever's source, or {@link #empty()} if it has none. */
    static ItemResult fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // EMPTY only when all four tags are missing. Any single tag gives a new result, with the
        // missing ones as "".
        if (title == null && artist == null && album == null && year == null) {
            return EMPTY;
        }
        return new ItemResult(title, artist, album, year);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
