/*
 * Gives every subclass the same onCreate order: a detail style is applied to the theme, the
 * platform onCreate runs, the subclass's setContentView hook fills the window, the support action
 * bar is configured, an interstitial is shown or requested, and onDelayedAdLoad is posted for
 * later. Subclasses answer the abstract questions that drive this, and the Up button reuses
 * isParentReachable to return to GalleryListActivity.
 */
package com.eldevan.quotes.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every gallery: applies the detail style, sets the content view through the
 * setContentView hook, sets up the toolbar with Up back to the list, and asks for interstitials.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final InterstitialHelperBase interstitialHelper = new ActivityInterstitialHelper();

    /**
     * Tells whether an activity's parent is reachable: it is when the activity's class is listed
     * in its getParentClassNamesArray.
     */
    public static class NavigationHelper {
        /**
         * For the gallery screen, getParentClassNamesArray returns activity_000_classes, so Up
         * appears there only when that array lists the screen's own class.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            return activity instanceof AndromoActivity && Arrays.asList(
                    ((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and the content view, so views inflated afterwards read
        // the style's attributes.
        getTheme().applyStyle(getDetailOverridesResId(), true);
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only when isParentReachable is true, the same test
                // onOptionsItemSelected uses before handling home.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // A loaded interstitial is shown as this screen opens; otherwise a load starts unless one
        // is already under way.
        if (interstitialHelper.isInterstitialEnabled()) {
            if (interstitialHelper.isInterstitialLoaded()) {
                interstitialHelper.showInterstitial(this);
            } else if (!interstitialHelper.isInterstitialLoading()) {
                interstitialHelper.loadInterstitial();
            }
        }
        // Posting defers onDelayedAdLoad until after onCreate has returned and the window is
        // attached, rather than running it inline.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Called once the screen is up, for the ads that load after it; the galleries reload their content ad. */
    public void onDelayedAdLoad() {
    }

    /** The detail style, pinned or not, with or without the theme's wide background image. */
    protected int getDetailOverridesResId() {
        return ThemeUtils.getAttrResourceId(this, R.attr.activity_wide_image_drawable) != 0
                ? R.style.DetailOverrides_UnpinnedWithBackgroundImage : R.style.DetailOverrides_UnpinnedNoImage;
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back an existing list screen in the task and removes the screens
            // above it; finish then closes this one as well.
            startActivity(new Intent(this, GalleryListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
