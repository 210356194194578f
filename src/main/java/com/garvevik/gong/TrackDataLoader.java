package com.garvevik.gong;

/**
 * Loads track data for a file; results come back through FileCallback.
 */
public interface TrackDataLoader {

    interface FileCallback {
        void onTrackData(TrackData trackData);

        void onError(String content, int code);
    }
}
