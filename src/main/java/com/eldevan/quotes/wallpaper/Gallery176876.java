/*
 * A swipeable photo viewer screen that pages through the photos named in a string array of asset
 * files, each page being a PhotoViewerFragment built by the inner pager adapter. Caption
 * visibility is one flag for the whole screen: it is saved under "CaptionState" across recreation
 * and pushed to live fragments through the adapter's weak references when toggled or when pages
 * change. Sharing sends a content URI for the asset. Setting a wallpaper first checks
 * storage-write permission, then copies the asset into a public pictures folder, finds or inserts
 * its MediaStore row and offers an attach-data chooser, with WallpaperManager.setStream as a
 * fallback. A receiver registered in onCreate and unregistered in onDestroy shows a success toast
 * only for wallpaper changes started here.
 */
package com.eldevan.quotes.wallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

public class Gallery176876 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static final AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    // The pager widget, which handles animation and allows swiping horizontally between photos.
    PhotoViewPager pager;
    // The pager adapter, which provides the pages to the view pager widget.
    PhotoPagerAdapter pagerAdapter;
    int currentIndex = -1;
    private boolean hasIndexExtra = false;
    /**
     * Evaluated once when the activity object is constructed. It gates the context menu entry, the
     * options menu item and both wallpaper methods.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Kept in a field so the exact object registered in onCreate can be passed to
     * unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a wallpaper stream is applied and cleared on failure or once the receiver
     * has shown its toast, so wallpaper changes made elsewhere stay silent.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Only a starting value; onCreate overwrites it from saved state or captionsDefault before any
     * fragment exists.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Assigned in onCreate before the adapter is created, because getItem hands this store to
     * every new fragment.
     */
    private CaptionStore captionStore = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts and returns any other style
     * unchanged, for example UnpinnedNoImage becomes PinnedNoImage.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage
                ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu, which puts wallpaper in group 1
     * and share in group 3. Handled groups return true even when their feature is disabled, so the
     * event is consumed either way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPhotoIndex = pager.getCurrentItem();
        if (currentPhotoIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatch is on the group id because every context item is added with item id 0.
        switch (item.getGroupId()) {
            case 1: { // Set photo as desktop wallpaper.
                if (wallpaperEnabled) {
                    checkStoragePermission();
                }
                return true;
            }
            // Group 2 is consumed with no action; onCreateContextMenu never adds it.
            case 2:
                return true;
            case 3: { // Share.
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(currentPhotoIndex);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176876_activity_title);
        // On a fresh start the default applies; when a bundle exists but lacks the key, captions
        // come back visible.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        captionStore = CaptionStore.getInstance(this);
        // Must stay paired with the unregister in onDestroy; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperChangedReceiver, filter);

        // The adapter must exist before setAdapter, and captionStore must already be set because
        // page fragments are created as soon as the pager lays out.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels with the display density, e.g. a density of 2.0 gives a 32-pixel
        // gap between pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // If a photo index was specified at the start, then go to that photo.
        if (hasIndexExtra) {
            Bundle bdle = getIntent().getExtras();
            int showPhotoIndex = -1;
            if (bdle != null) {
                // A missing "index_position" extra yields -1, which leaves the pager on its first
                // page; false disables the scroll animation.
                showPhotoIndex = bdle.getInt("index_position", -1);
            }
            if (showPhotoIndex != -1) {
                pager.setCurrentItem(showPhotoIndex, false);
            }
        }

        // Set up ad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * Wallpaper goes in group 1 and share in group 3, matching the switch in
     * onContextItemSelected. Each entry is left out when its feature is disabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, v, info);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions toggle is hidden when captions are off by default, and the wallpaper
            // item when wallpaper support is disabled.
            if (!captionsDefault)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled) {
            // The share item is added at runtime with id R.id.share, so onOptionsItemSelected
            // handles it like the inflated items.
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0,
                    R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Repeats the ad load from onCreate into the same container when the base activity signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Set up ad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate so it does not outlive the activity.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int photoIndex;
        switch (item.getItemId()) {
            case R.id.captions: {
                // The current page is updated with autoHide true. The loop below sets every other
                // live page with autoHide false so neighbours match when swiped in.
                captionsVisible = !captionsVisible;
                photoIndex = pager.getCurrentItem();
                applyCaptionState(photoIndex, captionsVisible, true);
                // Only fragments still held by a weak reference are reached. Destroyed pages pick
                // up the new flag from captionsVisible when getItem rebuilds them.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != photoIndex && fragment != null)
                        fragment.setCaptionVisible(captionsVisible, false);
                }
                return true;
            }
            case R.id.share: { // Share
                photoIndex = pager.getCurrentItem();
                startActivity(createShareIntent(photoIndex));
                return true;
            }
            case R.id.set_as_wallpaper: { // Set photo as desktop wallpaper.
                // Doesn't test wallpaperEnabled itself: the item is removed from the menu when it
                // is disabled, and setAsWallpaper checks the flag again.
                checkStoragePermission();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both the page on the left (position) and the one coming in (position + 1)
        // get the current caption state. Past the last page, position + 1 is dropped by the bounds
        // check in applyCaptionState.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView before the newly selected page's captions are applied.
        pager.activeView = null;
        applyCaptionState(position, captionsVisible, false);
    }

    /**
     * Runs after onStart and re-reads the flag already read in onCreate, defaulting to visible
     * when the key is missing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Key must match the one read in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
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

    /**
     * Indexes outside 0..getCount()-1 are ignored. instantiateItem returns the adapter's existing
     * fragment or builds one through getItem, and it also refreshes that position's weak
     * reference.
     */
    private void applyCaptionState(int photoIndex, boolean value, boolean autoHide) {
        if (photoIndex >= 0 && photoIndex < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, photoIndex);
            if (fragment != null)
                fragment.setCaptionVisible(value, autoHide);
        }
    }

    private Uri exportPhoto(int photoIndex, boolean isWallpaper) {
        Uri fileUri = null;
        File copyFile = null;
        String assetUrl = getPhotoPath(photoIndex);
        if (assetUrl != "") {
            Uri assetUri = Uri.parse(assetUrl);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its leading dot, e.g. ".jpg", so buildUniqueFileUrl can
                // append it directly.
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }

                File storeLocation;
                // API 8 and later use the platform's public Pictures directory; older builds
                // compose the same location by hand under the storage root.
                if (Build.VERSION.SDK_INT >= 8) {
                    storeLocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                    storeLocation = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }

                if (!storeLocation.exists()) {
                    // mkdirs also creates any missing parent directories.
                    storeLocation.mkdirs();
                }
                String storeLocationString = storeLocation.getAbsolutePath();
                String url = null;
                if (storeLocationString != null) {
                    url = buildUniqueFileUrl(storeLocationString, fileName, fileExt);
                }
                if (url != null) {
                    fileUri = Uri.parse(url);
                    if (fileUri != null) {
                        copyFile = new File(fileUri.getPath());
                    }
                }
                if (copyFile != null) {
                    AssetManager am = getResources().getAssets();
                    try {
                        // openFd needs the asset to be stored uncompressed; otherwise it throws
                        // FileNotFoundException, which the IOException catch below absorbs.
                        copyAssetToFile(am.openFd(assetUrl), copyFile);
                        // The scan broadcast lets gallery apps and the MediaStore query in
                        // doSetAsWallpaper see the new file.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                fileUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fileUri;
    }

    private static String buildUniqueFileUrl(String directory, String filename, String extension)
    {
        String fullFileName = filename + extension;
        File newFile = new File(directory, fullFileName);
        int n = 0;
        while (newFile.exists())
        {
            n++;
            fullFileName = filename + n + extension;
            newFile = new File(directory, fullFileName);
        }

        return "file://" + directory + File.separator + fullFileName;
    }

    /**
     * Granted permission sets the wallpaper at once. Otherwise it shows a rationale dialog when
     * the platform asks for one, or requests permission directly. Either way the request uses code
     * 2, and onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermission() {
        // Stored in a field because the dialog listener runs later and reads the code from there.
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission is already available, set the wallpaper
            setAsWallpaper(pager.getCurrentItem());

        } else {
            // Permission is missing and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't mark the 'never' option.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the permission request; the negative
                        // button just dismisses the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176876.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton
                        (android.R.string.cancel, clickListener).create().show();
            } else {
                // No rationale is needed; request the permission directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
    }

    private int permissionRequestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Only code 2 belongs to this screen; anything else goes to the base activity.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as not granted, so nothing happens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Uses whichever page is current when the result arrives, which may differ from the
            // page that was showing when permission was requested.
            setAsWallpaper(pager.getCurrentItem());
        }

    }

    /**
     * Returns null when sharing is disabled or the index has no photo; otherwise it wraps the send
     * intent in a chooser titled with share_using.
     */
    private Intent createShareIntent(int currentPhotoIndex) {
        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = buildShareIntent(currentPhotoIndex);
        }
        if (shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return shareIntent;
    }

    /**
     * Streams the asset into destFile through an 8 KiB buffer. It prints and rethrows any
     * IOException, and closes input then output in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            while ((bytesRead = in.read(buffer)) != -1)
                out.write(buffer, 0, bytesRead);
        } catch (IOException iOException) {
            iOException.printStackTrace();
            throw iOException;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException iOException) {
                iOException.printStackTrace();
                throw iOException;
            }
        }
    }

    /**
     * The MIME type is always image/jpeg. The stream extra is a content URI made by appending the
     * relative asset path to the provider authority. No intent is returned when the index has no
     * photo.
     */
    private Intent buildShareIntent(int index) {
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String relativePathToPhoto = getPhotoPath(index);
            if (relativePathToPhoto != "") {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + relativePathToPhoto));
            } else {
                shareIntent = null;
            }
        }
        return shareIntent;

    }

    /**
     * Returns the asset-relative path of the photo, or an empty string when the index is out of
     * range or its array entry is empty; callers compare the result with the empty literal.
     */
    private String getPhotoPath(int index) {
        Resources resources = getResources();
        String path = "";

        if (resources != null) {
            String[] photoAssets = resources.getStringArray(R.array.Gallery176876_photo_files);

            if (index >= 0 && (index < photoAssets.length) && photoAssets[index] != "") {
                // The same folder prefix is used in getItem, so the displayed, shared and exported
                // photo all name one asset.
                path = "Gallery176876/gallery_736333_498785_176876/" + photoAssets[index];
            }
        }

        return path;
    }

    /**
     * Sets the photo at the specified index as Android desktop wallpaper.
     *
     * @param index The index of the photo to set as wallpaper.
     */
    private void setAsWallpaper(int index) {
        // On API 9 and later, or when WallpaperFallback reports support, it goes through export
        // and a chooser. Otherwise it streams the asset straight into WallpaperManager.
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported())
                doSetAsWallpaper(index);
            else {
                String path = getPhotoPath(index);
                if (path != "") {
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast that follows
                        // finds the flag raised and shows the success toast.
                        wallpaperSetPending = true;
                        InputStream in = getResources().getAssets().open(path);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        wpm.setStream(in);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Sets the photo at the specified index as Android desktop wallpaper.
     *
     * @param index The index of the photo to set as wallpaper.
     */
    private void doSetAsWallpaper(int index) {
        // Exports the photo as a "wallpaper" file, finds its MediaStore row by file path or
        // inserts one if the file exists, and then offers an ACTION_ATTACH_DATA chooser for that
        // row. Without a row Uri nothing is shown.
        if (wallpaperEnabled) {
            String path = getPhotoPath(index);
            if (path != "") {
                Uri fileUri = exportPhoto(index, wallpaperEnabled);
                File updatedfile = new File(fileUri.getPath());
                String filePath = updatedfile.getAbsolutePath();

                ContentResolver cr = getContentResolver();

                Uri uri = null;
                // Matches on the DATA column, which holds the absolute file path.
                Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{filePath}, null);
                if (c != null && c.moveToFirst()) {
                    int id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (updatedfile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATA, filePath);

                    uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

                if (uri != null) {
                    Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(uri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // The grant flags let the chosen app open the MediaStore Uri without its own
                    // storage permission.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(attachIntent,
                            getString(R.string.set_as_chooser_title));
                    // The chooser is started as a new task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // No activity handles the chooser; fall back to setting the wallpaper directly.
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.launch(this);
                        } else {
                            try {
                                if (path != "") {
                                    wallpaperSetPending = true;
                                    InputStream in = getResources().getAssets().open(path);
                                    WallpaperManager wpm = WallpaperManager.getInstance(this);
                                    wpm.setStream(in);
                                    getActivityTitleForAnalytics();
                                }
                            } catch (IOException io) {
                                // Clearing the flag on failure keeps a later, unrelated wallpaper
                                // change from showing a success toast.
                                wallpaperSetPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                        Toast.LENGTH_LONG).show();
                            } catch (NullPointerException ex) {
                                // don't do anything now.
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener for the wallpaper changed event so that the approriate toast can be posted.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The toast is shown once per set started here; the flag is then cleared so later
            // broadcasts are ignored.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * A state-saving pager adapter that builds one PhotoViewerFragment per photo and tracks each
     * live fragment by position through weak references. This lets the activity reach pages
     * without keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Each position has at most one entry. Entries are cleared but never removed, so lookups
         * may return a reference whose target is gone.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the reference makes the caption toggle loop skip this destroyed page.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> reference = fragmentRefs.get(position);
            if (reference != null) reference.clear();
        }

        @Override
        public final int getCount() {
            // Re-read from resources on every call. The titles and captions arrays must be at
            // least this long, because getItem indexes all three with the same position.
            return getResources().getStringArray(R.array.Gallery176876_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {

            PhotoViewerFragment photoView = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] stringArray = resources.getStringArray(R.array.Gallery176876_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery176876_photo_titles);

                String[] captions = resources.getStringArray(R.array.Gallery176876_photo_captions);
                if (stringArray != null && titles != null && captions != null) {
                    photoView = PhotoViewerFragment.newInstance("Gallery176876/gallery_736333_498785_176876/" + stringArray[position], titles[position], captions[position], captionsVisible, captionStore);
                }
            }
            return photoView;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // May return a fragment the state adapter already holds rather than a new one. Either
            // way, the old reference for this position is cleared and replaced.
            Object instance = super.instantiateItem(container, position);
            // save the appropriate reference depending on position
            if (instance != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) instance;
                WeakReference<Fragment> reference = fragmentRefs.get(position);
                if (reference != null) reference.clear();
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return instance;
        }
    }
}
