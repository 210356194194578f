package com.garvevik.gong;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The MediaPlayer behind an AudioService. It plays one item, an asset of the app, a local file or
 * an address, and reports back through the service's MediaPlayer listeners.
 */
class Playback {

    enum Capability { SEEK_TO, PAUSE }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean liveStream;

    Playback(AudioService service) {
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
    }

    // Sets the item as data source and prepares it; the service's onPrepared then starts it.
    void prepare(Context context, String assetFolder, AudioItem item) throws IOException {
        liveStream = item.trackType.isLiveStream();
        if (item.isAsset()) {
            String path = TextUtils.isEmpty(assetFolder) ? item.uri : assetFolder + "/" + item.uri;
            AssetFileDescriptor fd = context.getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            // a local file path or an address
            mediaPlayer.setDataSource(item.uri);
        }
        mediaPlayer.prepareAsync();
    }

    // A live stream can neither seek nor pause.
    boolean supports(Capability capability) {
        return !liveStream;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void release() {
        mediaPlayer.release();
    }
}
