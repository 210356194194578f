package com.garvevik.gong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens a track given by url or path with MediaMetadataRetriever. As for assets, a readable track
 * gives TrackData.empty() (no stream data) and an unreadable one goes to onError.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackData.empty();
        } catch (Exception e) {
            return fail(e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
