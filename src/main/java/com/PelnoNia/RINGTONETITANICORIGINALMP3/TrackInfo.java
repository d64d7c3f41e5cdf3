package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Tags of one track handed to a {@link TrackInfoCallback}; any of them may be null.
 */
public class TrackInfo {
    /**
     * No constructor sets these, so a new instance starts with all three null.
     */
    public String artist;
    public String album;
    public String year;
}
