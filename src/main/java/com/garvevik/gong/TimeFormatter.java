package com.garvevik.gong;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, for example 65000 as "1:05". */
    public static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
