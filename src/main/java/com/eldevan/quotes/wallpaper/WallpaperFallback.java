/*
 * Static answers for the galleries' wallpaper fallback. isAvailable asks the package manager
 * whether any activity handles ACTION_SET_WALLPAPER, and launch starts that activity. Callers
 * should check isAvailable first, because startActivity throws ActivityNotFoundException when
 * nothing resolves.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;
import android.content.Intent;

/**
 * What the galleries do when setting a wallpaper takes another way: below API 9 they still export
 * the photo and offer it to the apps that take it (isSupported); when no app takes it, the
 * system's wallpaper picker opens where there is one (isAvailable, launch), else the galleries set
 * the photo through WallpaperManager themselves.
 */
public final class WallpaperFallback {
    private WallpaperFallback() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isAvailable() {
        return pickerIntent().resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    public static void launch(Activity activity) {
        activity.startActivity(pickerIntent());
    }

    private static Intent pickerIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }
}
