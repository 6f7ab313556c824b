/*
 * Looks up the given activity's class name in the activity_000_classes string array and returns
 * its first position, or -1 from List.indexOf when it is absent.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;

import java.util.Arrays;

/**
 * The position of an activity in the list of galleries (activity_000_classes), or -1.
 */
public final class ActivityIndexHelper {
    private ActivityIndexHelper() {
    }

    public static int getIndex(Activity activity) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(activity.getClass().getName());
    }
}
