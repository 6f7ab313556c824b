/*
 * Drives the pager gallery activity through paging, toggling captions across recreation, tapping a
 * caption link, sharing, setting a wallpaper with and without storage permission, and navigating
 * up. Every test first calls open. It builds the activity and polls until the visible page shows a
 * drawable, because photos load off the main thread. The controller and gallery fields hold the
 * live activity, and gallery must be re-read after a recreate. Actions are fired through the
 * shadow activity, and their effects are read back as started intents, toasts, dialogs or an
 * exported file.
 */
package com.eldevan.quotes.wallpaper;

import static com.eldevan.quotes.wallpaper.Screens.currentPage;
import static com.eldevan.quotes.wallpaper.Screens.galleryIntent;
import static com.eldevan.quotes.wallpaper.Screens.photoShown;
import static com.eldevan.quotes.wallpaper.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, for tapping a link in a caption
public class PagerGalleryTest {
    /**
     * Asset path of the second photo. It is used both to build the expected content URI and to
     * read the asset's raw bytes for comparison.
     */
    private static final String PHOTO_2 = "Gallery176869/gallery_736333_498785_176869/photo2.jpg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the captions test can call recreate, which replaces the activity instance that
     * gallery points at.
     */
    private ActivityController<Gallery176869> controller;
    private Gallery176869 gallery;

    /**
     * setup runs create, start and resume, and visible attaches the window so views get laid out.
     * The wait then holds until the first page's photo is drawn, so later lookups on currentPage
     * are not null.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Gallery176869.class, galleryIntent(Gallery176869.class)).setup().visible();
        gallery = controller.get();
        waitUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                return photoShown(currentPage(gallery));
            }
        });
    }

    /**
     * Assumes the page has a view and the id names a TextView. A null page fails with a
     * NullPointerException.
     */
    private static String text(PhotoViewerFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private boolean captionShown() {
        return currentPage(gallery).getView().findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
    }

    /**
     * A smooth scroll is animated, so the main looper is advanced a second to let it settle. The
     * wait then holds until the pager reports index 1 and that page's photo has loaded.
     */
    private void swipeToSecondPhoto() throws Exception {
        gallery.pager.setCurrentItem(1, true);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                return gallery.pager.getCurrentItem() == 1 && photoShown(currentPage(gallery));
            }
        });
    }

    @Test
    public void showsEachPhotoWithItsTitleAndCaption() throws Exception {
        open();
        assertEquals("Photo 1", text(currentPage(gallery), R.id.photo_title));
        assertEquals("Caption 1", text(currentPage(gallery), R.id.photo_caption));
        // The content ad layout stays gone on this gallery.
        assertEquals(View.GONE, gallery.findViewById(R.id.contentAdLayout).getVisibility());

        swipeToSecondPhoto();
        assertEquals("Photo 2", text(currentPage(gallery), R.id.photo_title));
    }

    @Test
    public void captionsItemHidesAndShowsCaptionsAcrossRecreation() throws Exception {
        open();
        assertTrue(captionShown());
        // The menu click toggles captions off. Advancing the clock lets any posted or delayed
        // visibility change take effect before the check.
        shadowOf(gallery).clickMenuItem(R.id.captions);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(!captionShown());

        // The hidden state must survive recreation, so it is checked on the new activity instance
        // after the looper drains.
        controller.recreate();
        gallery = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!captionShown());

        shadowOf(gallery).clickMenuItem(R.id.captions);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(captionShown());
    }

    @Test
    public void captionLinkThatNoAppOpensShowsItsUrl() throws Exception {
        open();
        swipeToSecondPhoto();
        // With activity checking on, starting an intent that nothing resolves throws, which drives
        // the caption's no-app fallback.
        shadowOf(app).checkActivities(true);
        TextView caption = (TextView) currentPage(gallery).getView().findViewById(R.id.photo_caption);
        int offset = caption.getText().toString().indexOf("www.example.com") + 2;
        float x = caption.getTotalPaddingLeft() + caption.getLayout().getPrimaryHorizontal(offset);
        float y = caption.getTotalPaddingTop() + caption.getLayout().getLineTop(0) + 1;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 ms apart, form the tap that the caption's link
        // handling acts on.
        caption.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        caption.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // The toast carries the URL with an http scheme even though the caption text shows it
        // without one.
        assertEquals("No app can open http://www.example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheStreamThatTheProviderServes() throws Exception {
        open();
        swipeToSecondPhoto();
        shadowOf(gallery).clickMenuItem(R.id.share);
        // Share wraps a SEND intent in a chooser, and the inner intent travels in EXTRA_INTENT.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is the provider authority followed by the asset path.
        assertEquals("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + PHOTO_2, stream.toString());
        // Reading the URI through the content resolver must give the asset's exact bytes, so the
        // provider serves the asset unchanged.
        assertArrayEquals(read(app.getAssets().open(PHOTO_2)), read(app.getContentResolver().openInputStream(stream)));

        // Stands in for the long press by collecting the items the photo view adds to its context
        // menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery); // long-press on the photo
        currentPage(gallery).getView().findViewById(R.id.photo).createContextMenu(menu);
        assertEquals(2, menu.size());
        // Dispatching with FEATURE_CONTEXT_MENU routes the second item to the activity's context
        // item handling. It must share the same stream as the options menu.
        gallery.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(1));
        send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsWallpaperExportsThePhotoAndOffersIt() throws Exception {
        // Granted before opening, so the menu item exports at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        // The export lands in the public pictures directory. Its length matching photo1 shows the
        // first page's photo was copied whole.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Family Quotes Wallpapers/wallpaper.jpg");
        assertTrue(copy.exists());
        assertEquals(app.getAssets().openFd("Gallery176869/gallery_736333_498785_176869/photo1.jpg").getLength(), copy.length());
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
    }

    @Test
    public void setAsWallpaperAsksForStoragePermissionFirst() throws Exception {
        open();
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        // With no permission and no rationale, the click requests the permission directly, and the
        // test expects request code 2.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        // Once a rationale is due, the click shows an explaining dialog instead. Only its positive
        // button leads to the permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clearing started activities first makes the next one read come from the permission
        // result callback. The result 0 is PERMISSION_GRANTED.
        shadowOf(gallery).clearNextStartedActivities();
        gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void whereNoAppTakesThePhotoThePickerOrWallpaperManagerSetsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checking on and no app registered for the photo, the chooser cannot start,
        // so WallpaperManager sets the bitmap directly.
        shadowOf(app).checkActivities(true);
        open();
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // Two change broadcasts must still produce exactly one success toast.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        // Registering an activity with a SET_WALLPAPER filter in the default category makes a
        // picker resolvable. The same click then starts SET_WALLPAPER instead of using
        // WallpaperManager.
        ComponentName picker = new ComponentName("com.example.picker", "com.example.picker.Picker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void upLeadsBackToTheList() throws Exception {
        open();
        // The home-as-up flag is set. Selecting home then starts GalleryListActivity and finishes
        // this activity.
        assertTrue((gallery.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryListActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
