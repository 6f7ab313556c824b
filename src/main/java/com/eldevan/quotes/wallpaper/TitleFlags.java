/*
 * Holds one mutable static flag, shared process-wide.
 */
package com.eldevan.quotes.wallpaper;

final class TitleFlags {
    /** Whether list items carry the brand; this app's don't. */
    static boolean brand = false;
}
