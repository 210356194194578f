package com.garvevik.gong;

/**
 * Receives a track's own metadata.
 */
public interface TrackInfoCallback {
    void onTrackMeta(TrackMeta trackMeta);
}
