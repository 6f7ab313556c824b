/*
 * Shows the bundled gallery photos, listed in a string array resource, in a swipeable pager where
 * each page is a viewer fragment with a title and an optional caption. The options and context
 * menus let the user share the current photo through a content URI or set it as wallpaper. The
 * wallpaper path first checks the storage write permission, then copies the asset to public
 * Pictures storage and finds or adds its media store row. It then offers a "set as" chooser, and
 * falls back to WallpaperManager when no app handles it. Caption visibility is one activity-wide
 * flag, saved in instance state and pushed into fragments on scroll, on page selection and on
 * toggling. A wallpaper-changed receiver, registered in onCreate and unregistered in onDestroy,
 * shows a success toast only while a direct WallpaperManager set is pending.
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
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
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

/**
 * The activity is its own page-change listener, so caption state follows the pager. The fields
 * below are shared by the menu handlers, the permission callback and the adapter.
 */
public class Gallery176874 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so it is shared by every instance of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Final, so the same receiver object registered in onCreate is the one unregistered in
     * onDestroy.
     */
    final private BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;
    int currentIndex = -1;
    /**
     * Set to 2 in ensureStoragePermission before the rationale dialog can use it; the same value
     * is handled by case 2 in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    /**
     * onCreate reads the index_position extra only when this is true.
     */
    private boolean hasIndexExtra = false;
    /**
     * Computed once when the activity object is built; it gates the wallpaper menu entries and the
     * whole of applyAsWallpaper.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsByDefault = true;
    /**
     * Set to true just before a direct WallpaperManager.setStream call. It is cleared on
     * IOException or by WallpaperSetReceiver after it shows its toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Starts from the default, then onCreate and onRestoreInstanceState overwrite it from the
     * saved "CaptionState" value when a bundle exists.
     */
    private boolean captionsVisible = captionsByDefault;
    /**
     * Filled in onCreate and passed to every fragment that getItem creates, so it must be set
     * before the adapter builds any page.
     */
    private CaptionStore captionStore = null;

    // Copies the selected photo asset to the user's public "Pictures" folder and returns
    // a file URI for the copy.
    private Uri saveImageToStorage(int position, boolean forceUniqueFile) {
        // Stays null when the asset path is empty or no target URL could be built. After a failed
        // copy it still holds the intended file's URI, so callers cannot treat a non-null result
        // as proof that the file exists.
        Uri localUri = null;
        final Uri imageAssetUri;
        final String assetFilePath = getPhotoPath(position);

        if (assetFilePath != "" && (imageAssetUri = Uri.parse(assetFilePath)) != null) {
            String resourceFileName = imageAssetUri.getLastPathSegment();
            String fileBaseName = resourceFileName;
            // The extension keeps its dot, e.g. "sunset.jpg" gives ".jpg".
            String fileExtension = resourceFileName.substring(resourceFileName.lastIndexOf("."));

            // With forceUniqueFile the base name becomes "wallpaper", so wallpaper copies land as
            // wallpaper.jpg, wallpaper1.jpg and so on. Without it the asset's own file name is
            // kept.
            if (forceUniqueFile) {
                if (resourceFileName == null || "".equals(resourceFileName)) {
                    fileBaseName = "wallpaper";
                    fileExtension = ".jpg";
                } else {
                    fileBaseName = "wallpaper";
                    fileExtension = resourceFileName.substring(resourceFileName.lastIndexOf("."));
                }
            } else {
                if (resourceFileName == null || "".equals(resourceFileName)) {
                    fileBaseName = "image";
                    fileExtension = ".jpg";
                }
            }

            File storageTargetDirectory;

            // From API 8 the public Pictures directory comes from the platform. Older builds build
            // the same folder by hand under the external storage root.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                storageTargetDirectory = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
            } else {
                storageTargetDirectory = new File(
                        Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                                File.separator + "Family Quotes Wallpapers");
            }

            // mkdirs creates the whole folder chain on the first save; later saves find it
            // present.
            if (!storageTargetDirectory.exists()) {
                storageTargetDirectory.mkdirs();
            }

            String targetDirectoryPath = storageTargetDirectory.getAbsolutePath();
            String localUrl = null;

            if (targetDirectoryPath != null) {
                localUrl = buildUniqueFileUrl(targetDirectoryPath, fileBaseName, fileExtension);
            }

            File localFile = null;

            if (localUrl != null && (localUri = Uri.parse(localUrl)) != null) {
                localFile = new File(localUri.getPath());
            }

            if (localFile != null) {
                try {
                    // The asset path is relative to the assets root, as built by getPhotoPath.
                    // openFd needs the asset to be stored uncompressed in the package.
                    AssetFileDescriptor imageAssetFileDescriptor = getResources().getAssets().openFd(assetFilePath);

                    copyAssetToFile(imageAssetFileDescriptor, localFile);

                    // Notify the media store of the new file on the sd card, we need to do this so the photo will appear
                    // in the photo picker.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    // The failure is only logged here. applyAsWallpaper checks aFile.exists before
                    // adding a media store row, which covers a copy that never happened.
                    e.printStackTrace();
                }
            }
        }

        return localUri;
    }

    /*
        Returns a unique filename in the given directory by appending a number to the filename if a file with the desired name already exists.
    */
    private static String buildUniqueFileUrl(String directory, String fileBaseName, String fileExtension) {

        final String desiredFileName = fileBaseName + fileExtension;
        String fileName = desiredFileName;
        File fileTest = new File(directory, fileName);

        // The count starts at 0, so the first retry appends 1. With wallpaper.jpg and
        // wallpaper1.jpg already present, the loop ends at wallpaper2.jpg.
        int count = 0;

        while (fileTest.exists()) {
            count++;
            fileName = fileBaseName + count + fileExtension;
            fileTest = new File(directory, fileName);
        }

        return "file://" + directory + File.separator + fileName;
    }

    // Check whether permission to write to storage is granted.
    // If not, then prompt the user.  If permission is already granted, then proceed with applying the image as wallpaper.
    private void ensureStoragePermission() {
        // Set before any request so that the dialog's later callback and
        // onRequestPermissionsResult agree on code 2.
        permissionRequestCode = 2;
        // Permission is not granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The Cancel button returns without requesting the permission, so
                                // the wallpaper is not applied.
                                if (which != DialogInterface.BUTTON_POSITIVE)
                                    return;
                                ActivityCompat.requestPermissions(Gallery176874.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        };

                android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(Gallery176874.this);
                builder1.setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Permission has already been granted

            applyAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * The bounds check lets callers pass i + 1 past the last page. instantiateItem returns the
     * fragment the adapter already holds for that position or builds one through getItem, and it
     * also refreshes the weak reference in pageFragments.
     */
    private void setFragmentCaptions(final int index, final boolean visible, final boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset through an 8 KB buffer until read returns -1. Errors are logged and
     * rethrown, so saveImageToStorage's catch sees them. Closing the buffered output stream
     * flushes its last bytes to the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor inputAssetFileDescriptor, File destFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            int length;
            inputStream = new BufferedInputStream(inputAssetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buf = new byte[8 * 1024];

            while ((length = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, length);
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    /**
     * Returns null when sharing is off or the position has no photo. Otherwise it returns a
     * chooser that wraps an ACTION_SEND whose stream URI is the provider authority followed by the
     * asset path from getPhotoPath.
     */
    private Intent createShareIntent(final int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String filePath = getPhotoPath(position);
            if (filePath != "") {
                shareIntent.putExtra(
                        Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + filePath));
            } else {
                shareIntent = null;
            }
        }

        // Wrapping the intent in createChooser makes the user pick a target each time, under the
        // share_using title.
        return shareIntent != null ? Intent.createChooser(shareIntent, getString(R.string.share_using)) : null;
    }

    // Returns the full path and file name of the photo as specified by the given position within the gallery.
    // This method assumes the photos are homed in the default photo asset directory: "Gallery176874/gallery_736333_498785_176874".
    private String getPhotoPath(final int position) {
        // The empty string means "no photo". With a five-entry files array, position -1 or 5
        // returns "".
        String photoPath = "";
        Resources aResources = getResources();

        String[] photoFiles = aResources.getStringArray(R.array.Gallery176874_photo_files);
        if (position >= 0 && position < photoFiles.length && photoFiles[position] != "") {
            photoPath = "Gallery176874/gallery_736333_498785_176874/" + photoFiles[position];
        }

        return photoPath;
    }

    // Sets the specified photo as the system wallpaper.
    // Below API level 9 (unless the fallback asks for the chooser), the asset is handed directly to the WallpaperManager.
    // Otherwise the image is copied to external storage and offered to other apps through a "set as" chooser.
    private void applyAsWallpaper(final int position) {
        if (wallpaperEnabled) {
            if (android.os.Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
                if (wallpaperEnabled) {
                    String assetFilePath = getPhotoPath(position);
                    if (assetFilePath != "") {
                        // Copy the file resource to public storage and get the Uri for this file.
                        Uri imageUri = saveImageToStorage(position, wallpaperEnabled);
                        File aFile = new File(imageUri.getPath());
                        final String filePath = aFile.getAbsolutePath();

                        // First, try using a content URL.  This approach will ensure that the photo app is invoked.
                        Uri photoUri = null;
                        ContentResolver cr = getContentResolver();

                        // Perform the query against the MediaStore to locate the desired item
                        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);

                        // moveToFirst returns false when no row matched, which sends control to
                        // the insert branch.
                        if (cur != null && cur.moveToFirst()) {
                            // We have determined that the media store contains our image, so get the ID to build the URI.
                            int id = cur.getInt(cur.getColumnIndex("_id"));
                            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (aFile.exists()) {
                            // We weren't able to find the item in the MediaStore, but it does exist on the filesystem
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            // Inserting a row that carries only the DATA column gives a content
                            // URI immediately, without waiting for the scanner.
                            photoUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        if (photoUri != null) {
                            // ACTION_ATTACH_DATA with an image type reaches apps that offer "set
                            // as". The grant flags pass access to the content URI on to whichever
                            // app is chosen.
                            Intent idIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            idIntent.setDataAndType(photoUri, "image/*");
                            idIntent.putExtra("mimeType", "image/*");
                            idIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent atIntent = Intent.createChooser(idIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chooser in its own task.
                            atIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(atIntent);
                            } catch (ActivityNotFoundException e) {
                                // This runs only when no activity can handle the chooser. It tries
                                // the fallback screen first, and otherwise streams the asset
                                // straight into WallpaperManager.
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.launch(this);
                                } else {
                                    // Try using WallpaperManager
                                    try {
                                        if (assetFilePath != "") {
                                            try {
                                                // Flag that a wallpaper set operation is pending so that we can later display
                                                // a toast when the operation completes.
                                                wallpaperSetPending = true;

                                                InputStream inputStream = getResources().getAssets().open(assetFilePath);
                                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                                // We assume here that the given image is appropriately formatted
                                                // for the device's display.
                                                wm.setStream(inputStream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e2) {
                                                // The flag is cleared so that a later wallpaper
                                                // change from elsewhere does not show the success
                                                // toast.
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // Ignored: the wallpaper is simply left unchanged.
                                    }
                                }
                            }
                        }
                    }
                }  // wallpaperEnabled
            } else {
                // Set the wallpaper directly through the WallpaperManager.
                String assetFilePath = getPhotoPath(position);
                if (assetFilePath != "") {
                    try {
                        // Flag that a wallpaper set operation is pending so that we can later display
                        // a toast when the operation completes.
                        wallpaperSetPending = true;

                        InputStream inputStream = getResources().getAssets().open(assetFilePath);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        // We assume here that the given image is appropriately formatted
                        // for the device's display.
                        wm.setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // no op
    }

    // Keeps the caption visibility of the pages being scrolled in sync with the current setting.
    @Override
    public void onPageScrolled(int i, float v, int positionOffsetPixels) {
        // While a swipe is in progress, pages i and i + 1 are both visible. Both are updated
        // without animation, so the incoming page already matches the flag; an i + 1 past the end
        // is filtered out by setFragmentCaptions.
        setFragmentCaptions(i, captionsVisible, false);
        setFragmentCaptions(i + 1, captionsVisible, false);
    }

    // Called when a page becomes selected; applies the current caption setting to it.
    @Override
    public void onPageSelected(int i) {
        photoPager.activeView = null;
        // A page that becomes selected gets the current caption setting applied with no animation.
        setFragmentCaptions(i, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Send the gallery title as the "activity title".
        String analyticsTitle = getString(R.string.Gallery176874_activity_title);

        return analyticsTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts, e.g. UnpinnedNoImage
        // becomes PinnedNoImage; any other style id is returned unchanged.
        int specializedUiResId = super.getDetailOverridesResId();

        if (specializedUiResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            specializedUiResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (specializedUiResId == R.style.DetailOverrides_UnpinnedNoImage) {
            specializedUiResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return specializedUiResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        boolean isDetailActivity = true;


        return isDetailActivity;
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
        // The group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
        // Group 2 is never added there, and only the handled groups return true.
        int pos = photoPager.getCurrentItem();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Wallpaper
                    if (wallpaperEnabled) {
                        // Goes through the permission check, which applies the wallpaper either
                        // now or later from onRequestPermissionsResult.
                        ensureStoragePermission();
                    }
                    break;

                case 2:
                    // Save - not used
                    break;

                case 3:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(pos);
                        if (shareIntent != null) {
                            // createShareIntent returns null when sharing is off or no path
                            // exists, in which case nothing is started.
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleResId = R.string.Gallery176874_activity_title;

        setToolbarTitle(titleResId);

        // The flag is reset to the default first, then overridden by the saved bundle; a missing
        // key reads as true.
        captionsVisible = captionsByDefault;

        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Get a handle to the caption manager that is passed to the photo fragments.
        captionStore = CaptionStore.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy so the receiver is not leaked when the
        // activity goes away.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (PhotoViewPager) findViewById(R.id.pager);

        // Set a 16dp margin between pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        photoPager.setPageMargin(margin);

        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        int pos = -1;

        if (hasIndexExtra) {
            // Set the pager to the desired photo position
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Returns -1 when the extra is absent, which leaves the pager on its first page.
                pos = bundle.getInt("index_position", -1);
            }
            if (pos != -1) {
                // Passing false jumps straight to the page without a smooth-scroll animation.
                photoPager.setCurrentItem(pos, false);
            }
        }

        // Load the ad content below this activity's main content
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded here and loaded again whenever onDelayedAdLoad fires.
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // The group id is what onContextItemSelected switches on; the item id and order are
            // both 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions toggle is removed when captions are off by default, and the wallpaper
            // item is removed when wallpaper is disabled.
            if (!captionsByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code rather than from the menu XML, and is always shown
            // in the toolbar with a share icon.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad content below this activity's main content
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the content ad into the same layout when the superclass triggers a delayed load.
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent shareIntent;

        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // No wallpaperEnabled check is made here; onCreateOptionsMenu removes this item
                // when wallpaper is disabled.
                ensureStoragePermission();
                result = true;
                break;
            case R.id.captions:
                // The current page animates its caption change, while the other live pages are
                // updated silently in the loop.
                captionsVisible = !captionsVisible;
                int currentIndex = photoPager.getCurrentItem();
                setFragmentCaptions(currentIndex, captionsVisible, true);
                // Every position is visited, but only fragments still held in pageFragments are
                // updated. Pages created later pick up the flag through getItem or the scroll
                // callbacks.
                for (int position = 0; position < pagerAdapter.getCount(); position++) {
                    // Update the already created fragments that are not currently shown
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> aWeakRef = pagerAdapter.pageFragments.get(position);
                    if (aWeakRef != null) {
                        cachedFragment = aWeakRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (position != currentIndex && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                result = true;
                break;
            case R.id.share:
                // This item exists only when shareEnabled is true, because onCreateOptionsMenu
                // adds it only then.
                shareIntent = createShareIntent(photoPager.getCurrentItem());
                startActivity(shareIntent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the one issued by ensureStoragePermission.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Applies the wallpaper to the page that is current when the result arrives.
                    applyAsWallpaper(photoPager.getCurrentItem());
                }
                return;
            }
            default: {
                // Any other request code is passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate. This runs after onCreate, so the saved
            // value wins either way.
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
            // The "CaptionState" key is read back in onCreate and in onRestoreInstanceState.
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

    @Override
    protected void setContentView() {
        // The layout must contain the R.id.pager and R.id.contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Receives every wallpaper-changed broadcast while it is registered, whatever its source. It
     * shows the toast only while the pending flag is set, then clears the flag, so each direct set
     * yields one toast.
     */
    private class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and saves their state. The
     * position-keyed map below gives the menu code access to the fragments that are still alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references do not keep destroyed fragments from being collected.
         */
        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but keeps the map entry, so a later get on that reference
            // returns null.
            WeakReference<Fragment> aWeakRef = pageFragments.get(position);
            if (aWeakRef != null) {
                aWeakRef.clear();
            }
        }

        @Override
        public int getCount() {
            // The count is the length of the files array, which is read again from resources on
            // every call.
            return getResources().getStringArray(R.array.Gallery176874_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Resources aResources = getResources();

            if (aResources != null) {
                String[] photoFiles = aResources.getStringArray(R.array.Gallery176874_photo_files);
                String[] photoTitles = aResources.getStringArray(R.array.Gallery176874_photo_titles);
                String[] photoCaptions = aResources.getStringArray(R.array.Gallery176874_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Titles and captions are indexed by the same position as files, so both
                    // arrays must be at least as long as the files array. Each new fragment starts
                    // with the current captionsVisible value.
                    fragment = (Fragment) PhotoViewerFragment.newInstance("Gallery176874/gallery_736333_498785_176874/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
                }

            }

            return fragment;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass returns the existing fragment for this position or calls getItem to
            // build one.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                Fragment newFragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> aWeakRef = pageFragments.get(position);
                // Any older reference for this position is cleared before the new one replaces it.
                if (aWeakRef != null) {
                    aWeakRef.clear();
                }
                pageFragments.put(position, new WeakReference<Fragment>(newFragment));
            }
            return obj;
        }

    }
}
