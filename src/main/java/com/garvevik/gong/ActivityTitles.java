package com.garvevik.gong;

import android.content.Context;

/** Titles of the app's screens, in the order of the activity arrays. */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The title at position in activity_000_titles; the app name for an invalid position. */
    public static String getTitle(Context context, int position) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (position >= 0 && position < titles.length) {
            return titles[position];
        }
        return context.getString(R.string.app_name);
    }
}
