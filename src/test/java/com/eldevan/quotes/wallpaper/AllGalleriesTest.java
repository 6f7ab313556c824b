/*
 * Opens every class listed in activity_000_classes on Robolectric and waits for its first image. A
 * gallery with a pager must show page 0, titled with the first entry of its own
 * SimpleName_photo_titles array. One without a pager is a photo index and must show a loaded first
 * thumbnail. The number opened must be 70, so a listed class missing from the build fails the
 * total.
 */
package com.eldevan.quotes.wallpaper;

import static com.eldevan.quotes.wallpaper.Screens.currentPage;
import static com.eldevan.quotes.wallpaper.Screens.galleryIntent;
import static com.eldevan.quotes.wallpaper.Screens.photoShown;
import static com.eldevan.quotes.wallpaper.Screens.thumbnail;
import static com.eldevan.quotes.wallpaper.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AllGalleriesTest {
    @Test
    @SuppressWarnings("unchecked")
    public void everyGalleryInTheBuildShowsItsFirstPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int opened = 0;
        for (String name : app.getResources().getStringArray(R.array.activity_000_classes)) {
            Class<? extends AppCompatActivity> gallery;
            try {
                // The cast is unchecked, so nothing here verifies that the class is an
                // AppCompatActivity.
                gallery = (Class<? extends AppCompatActivity>) Class.forName(name);
            } catch (ClassNotFoundException notInTheBuild) {
                continue;
            }
            ActivityController<? extends AppCompatActivity> controller =
                    Robolectric.buildActivity(gallery, galleryIntent(gallery)).setup().visible();
            final AppCompatActivity activity = controller.get();
            // No pager view means the gallery is a photo index, so the wait checks its first
            // thumbnail instead of a page.
            final boolean photoIndex = activity.findViewById(R.id.pager) == null;
            waitUntil(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return photoIndex ? thumbnail(activity, 0) != null && thumbnail(activity, 0).getDrawable() != null
                            : photoShown(currentPage(activity));
                }
            });
            if (!photoIndex) {
                // The titles array is looked up by name at runtime. getIdentifier returns 0 for a
                // missing array, and getStringArray then throws.
                String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(
                        gallery.getSimpleName() + "_photo_titles", "array", app.getPackageName()));
                assertEquals(name, titles[0],
                        ((TextView) currentPage(activity).getView().findViewById(R.id.photo_title)).getText().toString());
            }
            // Each activity is torn down before the next one starts, so galleries don't pile up
            // within the one test.
            controller.pause().stop().destroy();
            opened++;
        }
        assertEquals(70, opened);
    }
}
