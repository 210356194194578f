package com.garvevik.gong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. It holds the application context, given by
 * init() in the onCreate of the cache services, which AudioCacheMap also uses for the cache folder.
 */
public final class ConnectivityChecker {

    private static Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    // no context yet means nothing has set up the cache, so there is no connection to use
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
