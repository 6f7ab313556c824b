package com.eldevan.quotes.wallpaper;

/**
 * The app's ad slots.
 */
public enum AdConfig {
    /** The content ad below a gallery's photos. */
    CONTENT
}
