/*
 * Turns off every interstitial hook from InterstitialHelperBase. Interstitials are never enabled,
 * loading or loaded, loading does nothing, and showing reports false without touching the
 * activity.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;

public final class ActivityInterstitialHelper extends InterstitialHelperBase {
    public ActivityInterstitialHelper() {
    }

    @Override
    protected final boolean isInterstitialLoading() {
        return false;
    }

    @Override
    protected final void loadInterstitial() {

    }

    @Override
    protected final boolean isInterstitialEnabled() {
        return false;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final int getInterstitialInterval() {
        // The interval is the only real value here, read from the shared AdConstants setting
        // rather than fixed in this class.
        return AdConstants.interstitialInterval;
    }
}
