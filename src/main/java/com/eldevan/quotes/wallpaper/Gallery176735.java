/*
 * Shows the gallery's bundled asset images in a swipeable pager with optional captions, and lets
 * the user set the current image as wallpaper or share it. onCreate builds the adapter and pager
 * and registers a receiver for wallpaper changes, which onDestroy unregisters. Menu choices lead
 * through a storage-permission check to setAsWallpaper, which copies the asset to public storage
 * with copyPhotoToStorage, uniqueFileUri and copyAsset, then offers it through a chooser or writes
 * it straight to WallpaperManager. The captionsShown flag is shared by new fragments, the
 * page-change callbacks and the caption toggle, and is kept across recreation under the key
 * CaptionState.
 */
package com.eldevan.quotes.wallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldevan.quotes.wallpaper.AdConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery176735 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    int pendingIndex = -1;

    // whether the start position is read from the intent extras or not
    private boolean useIndexExtra = false;

    // whether the gallery is configured to support setting pictures as wallpaper
    // and sharing
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    /**
     * Gates the share entries in both menus, and createShareIntent returns null when it is false.
     */
    private boolean canShare = true;

    // whether captions can be toggled from the options menu
    private boolean captionsAvailable = true;

    // to handle the system callback and notify the user
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperReceiver();

    /**
     * Set to true just before a direct WallpaperManager.setStream call and reset by the receiver,
     * so a success toast appears only for changes this activity made itself, not for wallpaper
     * changes from elsewhere.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts from captionsAvailable, can be overwritten from saved state in onCreate and
     * onRestoreInstanceState, and is passed to every fragment that getItem creates, so new pages
     * match the current toggle.
     */
    private boolean captionsShown = captionsAvailable;

    /**
     * Stays null until onCreate fetches it, which happens before the adapter is built, because
     * getItem hands it to each fragment.
     */
    private CaptionStore captionStore = null;

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Holds the code that the rationale dialog's listener sends with its permission request.
     * onRequestPermissionsResult only reacts to the value 2 written here.
     */
    private int permissionRequestCode;

    // navigation management
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();


    private Uri copyPhotoToStorage(int position, boolean forWallpaper) {
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri contentUri = Uri.parse(photoPath);
            if (contentUri == null) return null;
            String name = contentUri.getLastPathSegment();
            // The extension runs from the last dot, so an asset named sunset.png gives ".png".
            String fileExt = name.substring(name.lastIndexOf("."));
            String fileName = name;

            // For wallpaper use the base name becomes "wallpaper" and the extension is kept, so
            // sunset.png is saved as wallpaper.png, or wallpaper1.png if that name is taken.
            // Otherwise the original name is kept, with image.jpg as the fallback when the name is
            // empty.
            if (forWallpaper) {
                if (name != null && !"".equals(name)) {
                    fileExt = name.substring(name.lastIndexOf("."));
                    fileName = "wallpaper";
                } else {
                    fileName = "wallpaper";
                    fileExt = ".jpg";
                }
            } else if (name == null || "".equals(name)) {
                fileName = "image";
                fileExt = ".jpg";
            }

            File galleryDir;
            // getExternalStoragePublicDirectory exists only from API 8. On older releases the same
            // Pictures path is built by hand from the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                galleryDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        File.separator + "Family Quotes Wallpapers");
            } else {
                galleryDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                        File.separator + "Family Quotes Wallpapers");
            }

            if (!galleryDir.exists()) {
                // Creates any missing parent directories as well, so that the FileOutputStream
                // opened in copyAsset has a folder to write into.
                galleryDir.mkdirs();
            }

            Uri outUri = null;
            String outFileUri = galleryDir.getAbsolutePath();
            if (outFileUri != null) {
                outFileUri = uniqueFileUri(outFileUri, fileName, fileExt);
            }
            if (outFileUri != null) {
                outUri = Uri.parse(outFileUri);
                File outFile = null;
                if (outUri != null) {
                    outFile = new File (outUri.getPath());
                }
                if (outFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package. A compressed asset throws here, and the catch below handles it.
                        copyAsset(getResources().getAssets().openFd(photoPath), outFile);
                        // Triggers a media scan for the new file, so the MediaStore query in
                        // setAsWallpaper can find its row by path.
                        Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri);

                        sendBroadcast(mediaScan);
                        return outUri;

                    } catch (IOException e) {
                        e.printStackTrace();
                        return outUri;
                    }
                }
            }
            return outUri;
        }
        return null;
    }


    private static String uniqueFileUri(String directory, String prefix, String ext) {
        File base = new File(directory, prefix + ext);
        File f = base;
        String name;
        int idx = 0;
        while (f.exists()) {
            idx++;
            name = prefix + idx + ext;
            f = new File(directory, name);
        }

        // The name is rebuilt after the loop, because the loop assigns it only when at least one
        // candidate already existed.
        name = prefix + ext;
        if (idx > 0) {
            name = prefix + idx + ext;
        }
        String uri = "file://" + directory + File.separator + name;
        return uri;
    }

    // This callback is invoked in response to the requestPermissions call.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Code 2 is the one used by checkPermissionThenSetWallpaper. On a grant it retries with
        // the page currently shown, not a stored position. A denial or an empty result array does
        // nothing.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // the user granted us permission.
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    // Call this to check for permission before branching off load image.
    private void checkPermissionThenSetWallpaper() {
        // Stored in the field so the dialog listener created below, which runs later, sends the
        // same code.
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String permissionRationale = getString(R.string.file_save_permission_request);
                android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(this);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface p1, int p2) {
                        // -1 is DialogInterface.BUTTON_POSITIVE. The negative button falls through
                        // the switch and closes the dialog without asking for the permission.
                        switch (p2) {
                        case -1: // Yes | OK | Save | Allow
                            ActivityCompat.requestPermissions(Gallery176735.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                        break;
                        }
                    }
                };


                ab.setMessage(permissionRationale).setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener);
                ab.create().show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);


            }
        } else {

            // Permission is already held, so the wallpaper flow starts immediately for the visible
            // page.
            setAsWallpaper(pager.getCurrentItem());

        }
    }

    @Override
    public void onPageScrollStateChanged(int p1) {

    }

    /**
     * While a swipe is in progress, pages p1 and p1 + 1 can both be visible, so both get the
     * current caption state. refreshFragment ignores p1 + 1 when it is past the last page.
     */
    @Override
    public void onPageScrolled(int p1, float p2, int positionOffsetPixels) {
        refreshFragment(p1, captionsShown, false);
        refreshFragment(p1 + 1, captionsShown, false);
    }



    @Override
    public void onPageSelected(int p1) {
        pager.activeView = null;
        // A newly selected page is brought in line with the caption toggle without animation.
        refreshFragment(p1, captionsShown, false);
    }

    /**
     * ACTION_WALLPAPER_CHANGED fires for any wallpaper change. The toast appears only while
     * wallpaperPending shows that this activity started a direct setStream.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Does nothing when position is outside 0 to count - 1, so callers may pass neighbouring
     * positions without checking them. instantiateItem returns the fragment for that position,
     * creating it if needed, and also updates the adapter's weak map.
     */
    private void refreshFragment(int position, boolean showCaptions, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaptions, animate);
            }
        }
    }

    /**
     * Copies the asset into target in 8 KB chunks until read returns -1. Both streams are closed
     * in finally, and closing the buffered output stream flushes its last chunk. IO errors are
     * printed and rethrown so that copyPhotoToStorage's catch sees them.
     */
    private static void copyAsset(AssetFileDescriptor assetFd, File target) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            // open the in and out streams and copy the data
            int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            is = new BufferedInputStream(assetFd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(target));

            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the photo at given index as wallpaper.
     *
     * @param position
     *            The position of the photo to be used in assets array.
     */
    private void setAsWallpaper(int position) {
        // There are two routes. Before Gingerbread, when WallpaperFallback is not supported, the
        // asset is streamed straight into WallpaperManager. Otherwise the image is copied to
        // storage, a MediaStore content Uri is found or created for it, and an ACTION_ATTACH_DATA
        // chooser lets another app apply it. If no activity can handle the chooser,
        // WallpaperFallback or the direct stream is used instead.
        if (!canSetWallpaper) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                && !WallpaperFallback.isSupported()) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try {
                    // The flag is set before setStream so the broadcast that follows can be
                    // matched to this request. It is cleared again if opening or setting the
                    // stream fails.
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(photoPath);
                    WallpaperManager.getInstance(this).setStream(is);

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (!canSetWallpaper) return;

        String photoPath = getPhotoPath(position);
        if (photoPath != "") {

            // canSetWallpaper is true at this point, so the copy is saved under the name
            // wallpaper.
            Uri out = copyPhotoToStorage(position, canSetWallpaper);
            File tempFile = new File(out.getPath());

            String fullPathName = tempFile.getAbsolutePath();

            Uri contentUri;

            // Looks for an existing MediaStore row whose DATA column equals the copy's absolute
            // path. This finds a row if the media scan has already indexed the file.
            Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{fullPathName}, null);

            if (cursor != null && cursor.moveToFirst()) {
                int imageID = cursor.getInt(
                        cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                contentUri = Uri.withAppendedPath(
                            baseUri, String.valueOf(imageID));
            } else if (tempFile.exists()) {

                // We have a regular File. Create a new Content URI for it.
                ContentValues values = new ContentValues();
                // No row exists yet, so one is inserted with only the file path and the Uri
                // returned by the insert is used.
                values.put(MediaStore.Images.Media.DATA, fullPathName);

                contentUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
            } else {
                contentUri = null;
            }



            if(contentUri != null) {
                // Use ACTION_ATTACH_DATA to set image
                Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                attachIntent.setDataAndType(contentUri, "image/*");
                // The MIME type is also passed as a plain "mimeType" extra in addition to the
                // Intent type.
                attachIntent.putExtra("mimeType", "image/*");
                // Lets whichever app handles the intent open the content Uri.
                attachIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(attachIntent,
                            getString(R.string.set_as_chooser_title));
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();

                try {
                    // When no activity resolves the chooser, the code falls back to
                    // WallpaperFallback if it is available, and otherwise streams the asset
                    // directly.
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    if (WallpaperFallback.isAvailable()) {

                        WallpaperFallback.launch(this);
                    } else {
                        try {
                            if (photoPath != "") {
                                try {
                                    wallpaperPending = true;
                                    InputStream is = null;

                                    is = getResources().getAssets().open(photoPath);

                                    WallpaperManager.getInstance(this).setStream(is);

                                    getActivityTitleForAnalytics();
                                } catch (IOException e1) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e1) {
                            // catch it silently
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Creates a share intent for the image at given position.
     *
     * @param position
     *            The position of the photo to be shared.
     *
     * @return Intent ready to start share activity and null on any error
     */
    private Intent createShareIntent(int position) {
        // Builds an ACTION_SEND intent of type image/jpeg whose stream is a content Uri on the
        // app's FileAssetProvider authority, with the asset path appended, and wraps it in a
        // chooser. It returns null when sharing is off or the position has no photo.
        if (!canShare) return null;
        Intent share = null;
        if (canShare) {
            share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");

            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                share.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath));
            } else {
                share = null;
            }
        }
        if (share != null) {
            share = Intent.createChooser(share, getString(R.string.share_using));
        }
        return share;
    }

    /**
     * Gets the asset path of an image located under given position.
     *
     * @param position
     *            Position of the image. This value should match the index of
     *            the photo among all those included in the project.
     * @return formatted asset name of the image
     */
    private String getPhotoPath(int position) {
        String[] photos = getResources().getStringArray(
                    R.array.Gallery176735_photo_files);

        if (position >= 0 && position < photos.length && photos[position] != "") {
            return "Gallery176735" + "/" +
            "gallery_736333_498785_176735" + "/" + photos[position];
        } else {
            return "";
        }
    }

    /**
     * The ViewPager adapter used for PhotoViewPager
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to a weak reference to the fragment last instantiated there. The
         * caption toggle uses it to reach live pages other than the current one. Weak references
         * let destroyed fragments be garbage collected, and destroyItem clears the reference but
         * keeps the key.
         */
        Map<Integer, WeakReference<Fragment>> fragments;
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
                    super.destroyItem(container, position, object);

                    WeakReference<Fragment> f = fragments.get(position);
                    if (f != null) {
                            f.clear();
                        }
        }

        @Override
        public int getCount() {
            // The page count is the length of the same photo array that getPhotoPath and getItem
            // index into.
            return getResources().getStringArray(
                R.array.Gallery176735_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources == null) return null;
            // The titles and captions arrays are indexed in parallel with photos, so they need at
            // least as many entries or getItem throws ArrayIndexOutOfBoundsException.
            String[] photos =  resources.getStringArray(
                R.array.Gallery176735_photo_files);
            String[] titles =  resources.getStringArray(
                R.array.Gallery176735_photo_titles);
            String[] captions =  resources.getStringArray(
                R.array.Gallery176735_photo_captions);

            if (photos == null || titles == null || captions == null) return null;

            return PhotoViewerFragment.newInstance("Gallery176735" + "/" +
                "gallery_736333_498785_176735" + "/" + photos[position],
                titles[position], captions[position], captionsShown, captionStore);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment or creates one through getItem. Any
            // older weak reference for the position is cleared and replaced.
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) o;
                WeakReference<Fragment> f = fragments.get(position);
                if (f != null) {
                    f.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));

            }
            return o;
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176735_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int style = super.getDetailOverridesResId();
        // handle image overlays
        if (style == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            style = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (style == R.style.DetailOverrides_UnpinnedNoImage) {
            style = R.style.DetailOverrides_PinnedNoImage;
        }
        return style;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids 1 and 3 match the entries added in onCreateContextMenu. Group 2 has no entry
        // there and is consumed without action. The target is always the pager's current page.
        boolean handled = true;
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1: {
                if (canSetWallpaper) {
                    checkPermissionThenSetWallpaper();
                }
                break;
            }

            case 2: {
                break;
            }

            case 3: {
                if (canShare) {
                    Intent share = createShareIntent(position);
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }

            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176735_activity_title);

        if (savedInstanceState != null) {
            // The caption state is restored before the adapter exists, so the first fragments are
            // created with the saved value. A missing key defaults to shown.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        captionStore = CaptionStore.getInstance(this);
        // Register broadcast receiver to detect wallpaper setting result
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy. The receiver stays registered for the
        // activity's whole life, so toasts appear even after the activity leaves the foreground.
        registerReceiver(wallpaperChangedReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16 dp to pixels for the gap between pages; for example, at density 2.0 the
        // margin is 32 px.
        int margin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16.0F,
                    getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // When enabled, the extra "index_position" selects the first page without animation. A
        // missing extra or -1 leaves the pager on page 0.
        if (useIndexExtra) {
            //get the selected image position from calling activity
            Bundle bundle = getIntent().getExtras();
            int position = -1;
            if (bundle != null) {
                position = bundle.getInt("index_position", -1);
            }

            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }


        // An ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdLoader.loadAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout),
                    AdConfig.CONTENT
            );

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Group ids 1 and 3 here must match the cases in onContextItemSelected.
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Items from the inflated menu resource are removed when their feature is turned off.
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            // The share item is added in code, in group 0 with id R.id.share, and always shown as
            // an action with its icon. onOptionsItemSelected handles it.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        result = super.onCreateOptionsMenu(menu);
        return result;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout),
                    AdConfig.CONTENT
            );
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registration made in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(wallpaperChangedReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper: {
                checkPermissionThenSetWallpaper();
                break;
            }
            case R.id.share: {
                // Shares the image on the page currently shown, using the intent built by
                // createShareIntent.
                startActivity(createShareIntent(pager.getCurrentItem()));
                break;
            }
            case R.id.captions: {
                // Toggle Captions
                captionsShown = !captionsShown;

                int item_position = pager.getCurrentItem();

                // first, animate the current item
                refreshFragment(item_position, captionsShown, true);

                // no animation on other items
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment fragment = null;
                    WeakReference<Fragment> f = pagerAdapter.fragments.get(i);
                    if (f != null) {
                        fragment = (PhotoViewerFragment) f.get();
                    }
                    if (i != item_position && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // A missing key defaults to shown, the same default onCreate uses.
            captionsShown = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Written under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the pager and contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.photo_main);
    }
}
