package com.garvevik.gong;

import java.io.Serializable;

/**
 * One entry of the audio cache: whether its file is cached, its state, its file name inside the
 * cache directory and its size.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public CacheItemState state = CacheItemState.NONE;
    // file name inside the cache directory; null when no file was given
    public String localFile;
    public long size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.localFile = localFile;
        item.size = size;
        return item;
    }

    boolean hasFile() {
        return localFile != null && localFile.length() > 0;
    }
}
