/*
 * Callback that receives the adapter position of a tapped list item.
 */
package com.eldevan.quotes.wallpaper;

/**
 * Told when a list item is tapped.
 */
public interface WallpaperListener {
    void onItemClick(int position);
}
