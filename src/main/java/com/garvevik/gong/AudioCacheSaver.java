package com.garvevik.gong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's files folder. Broadcasts SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        AudioCacheUpdater.foreground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.garvevik.gong.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(name));
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garvevik.gong.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.gong.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
