/*
 * Shared helpers for the Robolectric tests. They build the explicit intent for a gallery activity,
 * poll the main looper until an asynchronous condition holds, and find the visible pager page, its
 * photo and a grid thumbnail. currentPage, photoShown and thumbnail return null or false while
 * content is still pending instead of failing, so they can serve as waitUntil conditions.
 */
package com.eldevan.quotes.wallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the intent the gallery list starts, and waiting for the photos to load. */
final class Screens {
    private Screens() {
    }

    /** The intent that tapping the gallery's item in the list starts. */
    static Intent galleryIntent(Class<?> gallery) {
        return new Intent().setClassName(RuntimeEnvironment.getApplication(), gallery.getName());
    }

    /** Runs the main looper until the condition holds; photos load on a background thread. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks up to 250 times with 20 ms sleeps, about five seconds in all. Each sleep lets the
        // background load finish, and each idle runs what it posted to the main thread. The final
        // assertion fails the test on timeout.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** The pager page on screen. */
    static PhotoViewerFragment currentPage(FragmentActivity activity) {
        // Only fragments whose view is a direct child of this pager count as pages.
        PhotoViewPager pager = (PhotoViewPager) activity.findViewById(R.id.pager);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages attached, so the user-visible hint is relied on
            // to pick the selected one.
            if (fragment instanceof PhotoViewerFragment && fragment.getView() != null
                    && fragment.getUserVisibleHint() && fragment.getView().getParent() == pager) {
                return (PhotoViewerFragment) fragment;
            }
        }
        // Null until a page is attached, which photoShown treats as not shown.
        return null;
    }

    static boolean photoShown(final PhotoViewerFragment page) {
        return page != null && ((ImageView) page.getView().findViewById(R.id.photo)).getDrawable() != null;
    }

    /** The photo index's thumbnail at a position of its grid. */
    static ImageView thumbnail(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildAt counts attached children, so it matches the adapter position only while the
        // grid is unscrolled. It gives null past the last child.
        View item = recycler.getChildAt(position);
        return item == null ? null : (ImageView) item.findViewById(R.id.thumbnail);
    }
}
