package com.garvevik.gong;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED records KEY's downloaded file PATH as cached and DOWNLOADED in the map of the
 * cache file AUDIO_CACHE_FILENAME (the registered map, else the one read from that file, else a
 * new one) and saves that file. Broadcasts SAVED, CANCELLED (nothing to record) or ERROR with
 * KEY, PATH and the autoplay extras it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        foreground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garvevik.gong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.gong.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.gong.extra.PATH");
        String result;
        if (isEmpty(fileName) || isEmpty(key) || isEmpty(path)) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (file.exists()) {
                        map.read(file);
                    }
                    AudioCacheService.putCacheMap(fileName, map);
                }
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garvevik.gong.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.gong.extra.AUDIO_CACHE_FILENAME", fileName);
        broadcast.putExtra("com.garvevik.gong.extra.KEY", key);
        broadcast.putExtra("com.garvevik.gong.extra.PATH", path);
        broadcast.putExtra("com.garvevik.gong.extra.AUTOPLAY",
                intent.getBooleanExtra("com.garvevik.gong.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.gong.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra("com.garvevik.gong.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // Puts a cache service started with startForegroundService in the foreground, with a quiet
    // notification on the "audio_cache" channel (created here when AudioCacheService has not).
    static void foreground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_updating))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }
}
