/*
 * Runs one helper's checks for a layout and shows the layout only if every check passes and showAd
 * reports success; the slot's ordinal becomes the ad id.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Hands an ad slot to the app's ad helper. The helper (NoOpAdHelper) shows no ad, so the slot is
 * hidden.
 */
public final class AdLoader {
    private static final AdHelperBase helper = new NoOpAdHelper();

    private AdLoader() {
    }

    public static void loadAd(Context context, LinearLayout layout, AdConfig slot) {
        if (layout == null) {
            return;
        }
        // Short-circuiting keeps a non-Activity context away from the casts and from the helper
        // entirely.
        boolean shown = context instanceof Activity && helper.canShowAd() && helper.getAdLimit() > 0
                && helper.canShowOn((Activity) context, layout) && helper.showAd((Activity) context, layout, slot.ordinal());
        layout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
