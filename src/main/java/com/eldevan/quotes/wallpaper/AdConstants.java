/*
 * Holds one mutable static ad setting, reachable only from this package.
 */
package com.eldevan.quotes.wallpaper;

final class AdConstants {
    /** Screens between two interstitials. */
    static int interstitialInterval = 0;
}
