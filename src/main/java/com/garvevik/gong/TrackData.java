package com.garvevik.gong;

/**
 * What a stream server's status page says about a live stream. empty() is the one instance that
 * means "no stream data": the screen compares against it by reference.
 */
public class TrackData {
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    // Arguments in the order of the fields of the 7.html status page
    public TrackData(int currentListeners, int status, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static TrackData empty() {
        return EMPTY;
    }
}
