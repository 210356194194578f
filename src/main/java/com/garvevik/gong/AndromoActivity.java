package com.garvevik.gong;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. It builds the screen's views, sets the action bar title and
 * shows Up when a parent screen exists. The analytics, theme and ad hooks below are kept for the
 * subclasses' overrides; the services behind them are not part of this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's views exist before its own onCreate looks them up.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names (without the package) of the screens listed with this one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called with a toolbar color picked from an image; nothing picks one here. */
    protected void onToolbarSwatchReady(int color, int type) {
    }

    /** Called when a delayed ad may load; ads are not part of this app. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu the subclass has inflated. Returns true so the menu shows, or
     * false when hideMenu asks for no menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    public static class ParentHelper {
        /**
         * A parent is reachable when the activity's list of screens names a screen other than the
         * activity itself (for example a dashboard). The style name does not change the answer:
         * every style shows Up the same way.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String ownName = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!ownName.equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
