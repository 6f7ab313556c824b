/*
 * Fills in the AdHelperBase hooks so that no ad can be shown: both checks and showAd answer false,
 * and the ad limit is zero.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdHelper extends AdHelperBase {
    public NoOpAdHelper() {
    }

    @Override
    protected final boolean canShowAd() {
        return false;
    }

    @Override
    protected final boolean canShowOn(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean showAd(Activity activity, ViewGroup view, int adId) {
        return false;
    }

    @Override
    protected final int getAdLimit() {
        return 0;
    }
}
