/*
 * Declares what an ad helper supplies; AdLoader calls canShowAd, getAdLimit and canShowOn, in that
 * order, and calls showAd only after all three pass.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad helper: whether and where an ad may be shown, and showing one in a slot.
 */
public abstract class AdHelperBase {
    protected abstract boolean canShowAd();

    protected abstract boolean canShowOn(Activity activity, View view);

    protected abstract int getAdLimit();

    public abstract boolean showAd(Activity activity, ViewGroup view, int adId);
}
