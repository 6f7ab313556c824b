/*
 * Always reports the wallpaper feature as enabled, because isDisabled returns the constant false.
 */
package com.eldevan.quotes.wallpaper;

/**
 * The app's wallpaper feature switch: the galleries offer "set as wallpaper" while it is not
 * disabled.
 */
public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    public static boolean isDisabled() {
        return false;
    }
}
