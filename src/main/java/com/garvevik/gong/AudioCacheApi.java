package com.garvevik.gong;

/**
 * What a holder of the audio cache offers: the cache entry of a key, and a listener for
 * entry state changes.
 */
public interface AudioCacheApi {

    CacheItem getCacheItem(String key);

    interface AudioCacheListener {
        void onStateChanged(String name, CacheItem.CacheItemState state);
    }
}
