/*
 * Static holder of one Activity reference that every caller shares. SetupEnvironment overwrites
 * it, and GetCurrentActivity reads it without any synchronisation.
 */
package com.privotix.unityplugin;

import android.app.Activity;

/**
 * The activity the plug-in's helpers work with (paths, preferences, assets). Each activity of the
 * game sets itself up here in onCreate, so the latest one wins.
 */
public class ActivityInstanceManager {
    private static Activity mCurrentActivity = null;

    public static void SetupEnvironment(Activity activity) {
        mCurrentActivity = activity;
    }

    /** Null until an activity has called SetupEnvironment. */
    public static Activity GetCurrentActivity() {
        return mCurrentActivity;
    }
}
