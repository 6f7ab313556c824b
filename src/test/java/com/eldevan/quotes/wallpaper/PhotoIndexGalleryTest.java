/*
 * Tests the photo index gallery, and CaptionStore's asynchronous drawable loading. The first test
 * waits until every grid thumbnail has loaded. It then checks that a long press shares the right
 * asset URI and that a tap starts the pager activity. The pager is built from the captured intent,
 * so it opens on the tapped photo. The second test checks that a loaded bitmap reaches only an
 * ImageView whose tag still names the requested path, and that later requests are answered from
 * memory.
 */
package com.eldevan.quotes.wallpaper;

import static com.eldevan.quotes.wallpaper.Screens.currentPage;
import static com.eldevan.quotes.wallpaper.Screens.galleryIntent;
import static com.eldevan.quotes.wallpaper.Screens.photoShown;
import static com.eldevan.quotes.wallpaper.Screens.thumbnail;
import static com.eldevan.quotes.wallpaper.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoIndexGalleryTest {
    @Test
    public void gridOpensThePagerAtTheTappedPhotoAndSharesByLongPress() throws Exception {
        final Gallery126834 index = Robolectric.buildActivity(Gallery126834.class, galleryIntent(Gallery126834.class))
                .setup().visible().get();
        // Three photos are expected. Having all three as attached children means the grid laid out
        // every item at once, so child index equals position.
        final String[] photos = index.getResources().getStringArray(R.array.Gallery126834_photo_index_files);
        assertEquals(3, photos.length);
        assertEquals(photos.length, ((RecyclerView) index.findViewById(R.id.recycler)).getChildCount());
        // Thumbnails load in the background. Waiting for every drawable keeps the later child
        // lookups stable.
        waitUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (int i = 0; i < photos.length; i++) {
                    if (thumbnail(index, i).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        });

        // Position 1 of the grid is photo2. Its context menu's second item shares that file's
        // provider URI.
        ContextMenuBuilder menu = new ContextMenuBuilder(index);
        ((RecyclerView) index.findViewById(R.id.recycler)).getChildAt(1).createContextMenu(menu);
        assertEquals(2, menu.size());
        index.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(1));
        Intent send = shadowOf(index).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/Gallery126834/gallery_736333_498785_126834/photo2.jpg",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString());

        ((RecyclerView) index.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Child 2 was tapped, and the started intent names the pager activity.
        Intent open = shadowOf(index).getNextStartedActivity();
        assertEquals(Gallery126834_Content.class.getName(), open.getComponent().getClassName());
        // Building the pager from that exact intent carries the position, so it must open at index
        // 2 showing Photo 3.
        final Gallery126834_Content pager = Robolectric.buildActivity(Gallery126834_Content.class, open).setup().visible().get();
        waitUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                return photoShown(currentPage(pager));
            }
        });
        assertEquals(2, pager.pager.getCurrentItem());
        assertEquals("Photo 3", ((TextView) currentPage(pager).getView().findViewById(R.id.photo_title)).getText().toString());
    }

    @Test
    public void photosReachOnlyTheViewThatStillWaitsAndComeFromMemoryAfter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CaptionStore store = CaptionStore.getInstance(app);
        String path = "Gallery177202/gallery_736333_498785_177202/photo1.jpg";
        // waiting is tagged with the requested path. reused carries another photo's path, as a
        // recycled view would. missing names an asset that does not exist.
        final ImageView waiting = new ImageView(app);
        ImageView reused = new ImageView(app);
        ImageView missing = new ImageView(app);
        waiting.setTag(path);
        reused.setTag("Gallery177202/gallery_736333_498785_177202/photo2.jpg");
        missing.setTag("none.jpg");
        // Returns the drawable at once if it is already in memory. Otherwise it returns null and
        // delivers later through the callback.
        BitmapDrawable atOnce = store.getDrawable(path, new ImageLoadCallback(waiting, path));
        // Same path but a view whose tag differs, so the delivered bitmap must not be applied to
        // it.
        store.getDrawable(path, new ImageLoadCallback(reused, path));
        // A nonexistent asset gives null and never fills its view.
        assertNull(store.getDrawable("none.jpg", new ImageLoadCallback(missing, "none.jpg")));
        // When the first call missed memory, the test waits for the callback. The callback clears
        // the tag once it sets the drawable.
        if (atOnce == null) { // not in memory yet: it comes through the callback
            waitUntil(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return waiting.getDrawable() != null;
                }
            });
            assertNull(waiting.getTag());
        }
        assertNull(reused.getDrawable());
        assertNull(missing.getDrawable());
        // A repeat request must now be served from memory and return a drawable.
        assertNotNull(store.getDrawable(path, new ImageLoadCallback(waiting, path)));
    }
}
