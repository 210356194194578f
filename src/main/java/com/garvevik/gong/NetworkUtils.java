package com.garvevik.gong;

/**
 * The screen's name for the connectivity check.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        return ConnectivityChecker.isConnected();
    }
}
