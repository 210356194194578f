package com.garvevik.gong;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /** The chosen playback mode (a PlaybackMode name in the default preferences), STREAM if none. */
    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
