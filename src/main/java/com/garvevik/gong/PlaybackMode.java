package com.garvevik.gong;

/** How remote tracks are played: streamed, or downloaded first. */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
