/*
 * Forwards an intent to startActivity on the given activity unchanged, adding no flags and
 * catching no exceptions.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity from another.
 */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
