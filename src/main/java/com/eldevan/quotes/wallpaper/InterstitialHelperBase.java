/*
 * Declares what a concrete interstitial helper must answer: whether interstitials are enabled,
 * loading or loaded, how to start a load, how to show one in an activity, and the screen interval
 * between two.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;

/**
 * An interstitial helper: its state, loading and showing, and how many screens lie between two
 * interstitials.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean isInterstitialLoading();

    protected abstract void loadInterstitial();

    protected abstract boolean isInterstitialEnabled();

    protected abstract boolean isInterstitialLoaded();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract int getInterstitialInterval();
}
