package com.garvevik.gong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Opens an asset track with MediaMetadataRetriever. A track file has no stream data, so a track
 * the retriever can read gives TrackData.empty() and the screen shows its title and description;
 * one it cannot read goes to onError.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackData.empty();
        } catch (Exception e) {
            return fail(e);
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (Exception ignored) {
            }
        }
    }
}
