package com.eldevan.quotes.wallpaper;

import android.content.Context;

/**
 * Reads the app's theme and resource values.
 */
final class ThemeUtils {
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The preferred width of the content, in pixels. */
    static int getContentWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.content_width);
    }
}
