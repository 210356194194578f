/*
 * Runs on the IntentService worker thread, one intent at a time, so loads queue in arrival order.
 * A map is registered only after the whole file has been read. The broadcast is the only report,
 * and its receiver decides what the echoed merge flag means.
 */
package com.garvevik.gong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME, and
 * echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheMap.getDirectory takes its context from ConnectivityChecker.getContext, so
        // this runs before any map is built.
        ConnectivityChecker.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.garvevik.gong.extra.FILENAME");
        // Not used for loading; it only travels back in the broadcast.
        boolean merge = intent.getBooleanExtra("com.garvevik.gong.extra.MERGE_AND_DELETE", false);
        String result;
        File file = getFileStreamPath(name);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // There is no delete callback, so if the file holds more entries than
                // defaultCacheSize, the evictions during read delete the eldest entries' files
                // without a report.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.read(file);
                AudioCacheService.putCacheMap(name, map);
                result = "LOADED";
            } catch (Exception e) {
                // A corrupt stream, an unknown class or an I/O failure all end here, and nothing
                // is registered.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garvevik.gong.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.gong.extra.FILENAME", name);
        broadcast.putExtra("com.garvevik.gong.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
