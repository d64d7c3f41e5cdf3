package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (asset name, file path or URL, also the cache key), its kind
 * and its texts.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, written in lower case in the track-types arrays.
     */
    public enum TrackType {
        /** a file packaged in assets/, opened with openFd(folder/uri) */
        ASSET,
        /** a path on the device */
        FILE,
        /** a remote file over HTTP */
        URL,
        /** a live SHOUTCAST/Icecast stream */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Placeholder returned by empty(). isSameAs treats it as matching nothing, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Name of this asset track in assets/, inside folder unless folder is null or "". */
    public String assetName(String folder) {
        // Folder "audio" with uri "t.mp3" gives "audio/t.mp3"; a null or "" folder gives "t.mp3".
        return (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
    }

    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean isUrlShareable() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /**
     * Same track means same uri; the empty placeholder matches nothing.
     */
    public boolean isSameAs(AudioItem other) {
        // Items whose uri is null never match.
        return other != null && this != EMPTY && other != EMPTY
                && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false rather than throwing.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must equal the read order in CREATOR.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels as its enum name or null. In CREATOR, valueOf throws
        // IllegalArgumentException for a name that is no TrackType.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Always a new item, never EMPTY, so an EMPTY that went through a parcel matches like
            // any other item.
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = (typeName != null) ? TrackType.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
