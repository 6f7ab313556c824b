/*
 * Small static readers of resources and theme attributes. Each theme lookup resolves the attribute
 * on the context's current theme and returns 0 or null when it is missing, so callers must treat
 * those values as not set.
 */
package com.eldevan.quotes.wallpaper;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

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

    /** The theme of the named activity, or the app's theme where the activity has none. */
    static int getActivityTheme(Context context, String className) {
        // getThemeResource already falls back to the application's theme. The catch handles a
        // class that is not registered as an activity.
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getApplicationInfo().theme;
        }
    }

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving with resolveRefs true follows references, so data holds the final colour. An
        // unresolved attribute yields 0, which is transparent.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource an attribute of the theme refers to, or 0. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the value stays a reference when the attribute points at a
        // resource, which is the only case accepted here. A literal value gives 0.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The string value of an attribute of the theme, or null. */
    static String getAttrString(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) && value.string != null
                ? value.string.toString() : null;
    }

    /** A resource as a string that an image loader opens: its android.resource URI. */
    static String getResourceString(Context context, int resId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getResources().getResourcePackageName(resId) + "/" + resId;
    }
}
