package android.app.wallpaper;

/**
 * Test shim, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in
 * its methods, and without it WallpaperManager can't load on SDK 35 (NoClassDefFoundError).
 */
public final class WallpaperDescription {
}
