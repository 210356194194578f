package com.garvevik.gong;

/**
 * A track's own metadata as shown in the track info dialog.
 */
public class TrackMeta {
    public String artist;
    public String album;
    public String year;
}
