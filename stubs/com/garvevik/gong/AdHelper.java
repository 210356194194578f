package com.garvevik.gong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is ever loaded, so the ad layout stays
 * empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void resetState() {
    }
}
