/*
 * Compares two primitive longs by value and reports whether they are equal.
 */
package com.eldevan.quotes.wallpaper;

public final class LongComparisons {
    public static boolean areEqual(long a, long b) {
        return a == b;
    }
}
