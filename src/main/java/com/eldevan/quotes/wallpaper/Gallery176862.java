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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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

public class Gallery176862 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /// Photo folder path constant
    private static final String PHOTO_FOLDER_PATH = "Gallery176862/gallery_736333_498785_176862";

    int pendingPosition = -1;

    private boolean useIndexExtra = false;
    /**
     * Fixed when the activity is constructed. When false, the wallpaper menu entries are left out
     * and setAsWallpaper returns at once.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    /**
     * Declared before captionsVisible, whose initializer reads it. Field initializers run in
     * declaration order.
     */
    private boolean captionsEnabled = true;

    /// Decides whether the parent activity is reachable
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /// Photo view pager adapter
    PhotoPagerAdapter pagerAdapter;
    /// Our photo pager
    PhotoViewPager photoPager;

    private int permissionRequestCode; // identifies permission request

    /// Intent action broadcast receiver for handling wallpaper changed intents
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();

    /// Is the wallpaper being set? Used to manage resultant notifications
    private boolean wallpaperSetPending = false;

    /// Is the photo captions currently visible?
    private boolean captionsVisible = captionsEnabled;

    /// Handles the retrieval of captions
    private CaptionStore captionStore = null;

    private Uri copyPhotoToStorage(int index, boolean isWallpaper) {
        // Find the file in assets folder
        String assetPath = getPhotoPath(index);
        AssetFileDescriptor fd = null;
        String title = "";
        String extension = "";

        // Returns null for a position with no asset path. Otherwise it returns the file Uri of the
        // destination, even when the copy throws, because the IOException is caught and only
        // printed.
        if (assetPath == "")
            return null;

        Uri uri = Uri.parse(assetPath);

        // Get the file details from the asset path
        if (uri != null) {
            // Get file details
            final String fileName = uri.getLastPathSegment();
            extension = fileName.substring(fileName.lastIndexOf("."));

            if (isWallpaper) {
                if (fileName == null || "".equals(fileName)) {
                    extension = ".jpg";
                    title = "wallpaper";
                } else {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                    title = "wallpaper";
                }
            } else {
                if (fileName == null || "".equals(fileName)) {
                    extension = ".jpg";
                    title = "image";
                }
                else {
                    title = fileName;
                }
            }

            // Destination path in sdcard
            File dir;
            // From API 8 the copy goes to a subfolder of the public Pictures directory. Older
            // releases build the same location by hand from the external storage root.
            if (Build.VERSION.SDK_INT >= 8)
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
            else
                dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
            // Creates the folder on first use. Existing copies are never overwritten, because
            // uniqueFilePath picks a free name.
            if (!dir.exists()) dir.mkdirs();
            String destPath = dir.getAbsolutePath();
            if (destPath != null)
                destPath = uniqueFilePath(destPath, title, extension);

            //  Get Uri for the file
            uri = null;
            File destFile = null;
            if (destPath != null) {
                uri = Uri.parse(destPath);
                if (uri != null)
                    destFile = new File(uri.getPath());
            }

            if (destFile != null) {
                try {
                    // Get descriptor for the asset in the assets folder
                    fd = getResources().getAssets().openFd(assetPath);

                    // copy the file from asset folder to sdcard
                    copyAssetToFile(fd, destFile);

                    // Raise a media scan notification for the new file
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    // The media scan makes the new file visible to gallery apps without waiting
                    // for a full rescan.
                    sendBroadcast(scanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return uri;
    }

    private static String uniqueFilePath(String dir, String baseTitle, String extension) {
        int index = 0;
        String fileName = baseTitle + extension;

        File file = new File(dir, fileName);
        while (file.exists()) {
            // Increment and get the name
            index++;
            fileName = baseTitle + index + extension;

            // Create new file or continue to loop
            file = new File(dir, fileName);
        }

        return "file://" + dir + File.separator + fileName;
    }

    /**
     * Checks the SD Card storage permission and sets the image as wallpaper.
     */
    private void checkStoragePermission() {
        // Must equal the case label in onRequestPermissionsResult. The direct request below passes
        // the literal 2, so both values have to change together.
        permissionRequestCode = 2;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write the file to the SD card.
            // Perform a check to see whether the user has previously declined
            // the permission.
            boolean hasBeenDenied = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasBeenDenied) {
                // Display an AlertDialog with a friendly "reason" message
                // explaining why we needed the permission and then request the
                // permission again
                String message = getString(R.string.file_save_permission_request);
                // Only the positive button requests the permission again. Cancel closes the dialog
                // and the wallpaper is not set.
                DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Gallery176862.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogHandler)
                        .setNegativeButton(android.R.string.cancel, dialogHandler)
                        .create().show();
            } else {
                // Request the permission. The result will be received in
                // onRequestPermissionResult().
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2);
            }
        } else {
            // We have permission, do the thing!
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array, as when the request is interrupted, counts as a denial
                // and nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Success! Do the thing!
                    setAsWallpaper(photoPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }

    /**
     * Show or hide the specified fragment
     *
     * @param index   the photo to set captions for
     * @param visible whether the caption is visible or not
     * @param animate whether to animate the visibility change or not
     */
    private void setFragmentCaptions(int index, final boolean visible, final boolean animate) {
        // The range check lets callers pass position + 1 on the last page. instantiateItem returns
        // the pager's existing fragment for the index or creates one, and in both cases records it
        // in fragmentCache.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment viewerFrag = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, index);

            if (viewerFrag != null)
                // Update the caption visibility of the fragment
                viewerFrag.setCaptionVisible(visible, animate);
        }
    }

    // Copies a file from assets to sdcard
    private static void copyAssetToFile(AssetFileDescriptor fd, File destFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];
            int len;

            // Copies in 8 KB chunks. Errors are printed and rethrown, so the caller's catch
            // decides what happens next.
            input = new BufferedInputStream(fd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destFile));

            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Close the streams
            try {
                if (input != null) {
                    input.close();
                }
                // Closing the buffered output flushes its last chunk, so an error here can still
                // mean an incomplete file, and it propagates.
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Creates the chooser intent for sharing.
     *
     * @param position the 0 based position to share
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = null;

            // Returns null when sharing is off or the position has no asset. The stream is a
            // content Uri under the FileAssetProvider authority with the asset path appended, and
            // its type is always declared as image/jpeg.
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String assetPath = getPhotoPath(position);

                if (assetPath != "") {
                    // Attach the image to an intent
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + assetPath));
                } else
                    shareIntent = null;
            }

            if (shareIntent != null) {
                Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));

                return chooser;
            }
        }

        return null;
    }

    private String getPhotoPath(int position) {
        // Get the file list and build a path
        String[] photoFileNames = getResources().getStringArray(R.array.Gallery176862_photo_files);

        // Returns "" for an out-of-range position, and callers test for that value. For example, a
        // first entry "x.jpg" gives PHOTO_FOLDER_PATH + "/x.jpg" for position 0.
        if (position >= 0 && position < photoFileNames.length) {
            String fileName = photoFileNames[position];

            if (fileName != "")
                return PHOTO_FOLDER_PATH + "/" + fileName;
        }

        return "";
    }

    /**
     * Sets the specifed position to be set as the image.
     *
     * @param position the 0 based position to share
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled)
            return;

        // Below API 9, unless WallpaperFallback is preferred, the asset stream goes straight to
        // WallpaperManager with no storage copy. Otherwise the photo is copied out and handed to
        // another app through the media store.
        if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
            String assetPath = getPhotoPath(position);

            // Set the picture as the wallpaper
            if (assetPath != "") {
                try {
                    // Set before setStream so that the resulting wallpaper-changed broadcast shows
                    // the success toast. It is reset on failure so that a later change made by
                    // another app stays silent.
                    wallpaperSetPending = true;

                    InputStream wallpaperStream = getResources().getAssets().open(assetPath);
                    WallpaperManager.getInstance(this).setStream(wallpaperStream);

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetPending = false;

                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (!wallpaperEnabled)
                return;

            String assetPath = getPhotoPath(position);

            if (assetPath != "") {
                Uri pictureUri = copyPhotoToStorage(position, wallpaperEnabled);

                File f = new File(pictureUri.getPath());

                Uri contentUri = null;
                String imagePath = f.getAbsolutePath();
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { imagePath }, null);
                // If the image is already in the media database, find its content Uri
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (f.exists()) {
                    // Otherwise, create this media entry.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, imagePath);
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

                if (contentUri != null) {
                    // Use the media attach action to set as wallpaper
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grant lets the app chosen by the user read the media store entry.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    // When nothing handles ACTION_ATTACH_DATA, the code tries WallpaperFallback
                    // first and then falls back to setting the asset stream directly.
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // Fall back to old wallpaper setting method if no providers can handle the intent
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.launch(this);
                        } else {
                            try {
                                // Set the picture as the wallpaper
                                if (assetPath != "") {
                                    try {
                                        wallpaperSetPending = true;

                                        // Set the wallpaper
                                        InputStream wallpaperStream = getResources().getAssets().open(assetPath);
                                        WallpaperManager.getInstance(this).setStream(wallpaperStream);

                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperSetPending = false;

                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e) {
                                // Nothing more to try
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Both position and position + 1 are updated without animation, and setFragmentCaptions
     * ignores an index past the last page.
     */
    @Override
    public void onPageScrolled(int position, float v2, int positionOffsetPixels) {
        // Set the visibility of both items that may be on screen
        setFragmentCaptions(position, captionsVisible, false);
        setFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // A page has been selected, so any pendingSelection held by the pager is dropped before
        // the captions are updated.
        photoPager.activeView = null;

        setFragmentCaptions(position, captionsVisible, false);
    }

    /**
     * Retrieves the activity title, for use in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int overridesId = super.getDetailOverridesResId();

        // Detail activities specific overrides
        switch (overridesId) {
            // Detail screens swap each unpinned style for its pinned counterpart. Any other style
            // passes through unchanged.
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                return R.style.DetailOverrides_PinnedWithBackgroundImage;
            case R.style.DetailOverrides_UnpinnedNoImage:
                return R.style.DetailOverrides_PinnedNoImage;
        }

        return overridesId;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = photoPager.getCurrentItem();

        // Index invalid, call super
        if (position == -1) return super.onContextItemSelected(item);

        // The group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
        // Group 2 is consumed with no action.
        switch (item.getGroupId()) {
            case 1:
                // If wallpaper action invoked, set as wallpaper
                if (wallpaperEnabled)
                    checkStoragePermission();
                return true;
            case 2:
                // No action for this group
                return true;
            case 3:
                // If share action invoked, send details to intent
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(position);

                    // If valid share intent, share the photo
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Initialises UI elements and view pagers
     *
     * @param savedInstanceState current application state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Gallery176862_activity_title);

        // Restore caption visibility
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // Setup captions
        captionStore = CaptionStore.getInstance(this);

        // Register for wallpaper change notifications
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired across
        // the lifecycle.
        registerReceiver(wallpaperChangedReceiver, filter);

        // Setup page adapter
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Get view pager
        photoPager = (PhotoViewPager) findViewById(R.id.pager);
        // The 16dp page gap is converted to pixels for this display, for example 32 px at a
        // density of 2.0.
        photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        // The adapter is set before setCurrentItem below, because jumping to an index needs the
        // page count.
        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        // If selecting a single item from a grid, select a specific image
        if (useIndexExtra) {
            // Get the index argument
            Intent i = getIntent();
            Bundle b = i.getExtras();
            int selectedIndex = -1;

            if (b != null) {
                // A missing extra or -1 leaves the pager on the first page. This block runs only
                // when useIndexExtra is true.
                selectedIndex = b.getInt("index_position", -1);
            }

            // If an index was specified, jump to it
            if (selectedIndex != -1) photoPager.setCurrentItem(selectedIndex, false);
        }

        /// Load the ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);

        // Create a popup like context menu
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate options menu
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Remove disabled items
        if (menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        // Add share item if required
        if (shareEnabled) {
            // The share item is added in code with R.id.share, so onOptionsItemSelected handles it
            // alongside the inflated items.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reloads the ads
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        /// Load the ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * Release resources
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop receiving wallpaper notifications
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Check if we have storage permissions, if not request them
                checkStoragePermission();
                return true;
            case R.id.share:
                Intent shareIntent = createShareIntent(photoPager.getCurrentItem());

                startActivity(shareIntent);
                return true;
            case R.id.captions:
                captionsVisible = !captionsVisible;

                int currentPosition = photoPager.getCurrentItem();

                // Animate the caption change on the current page
                setFragmentCaptions(currentPosition, captionsVisible, true);

                // Toggle caption visibility on any instantiated fragments
                for (int index = 0; index < pagerAdapter.getCount(); index++) {
                    // Check if the page is active
                    Fragment cached = null;
                    WeakReference<Fragment> cachedFragment = pagerAdapter.fragmentCache.get(index);
                    if (cachedFragment != null)
                        cached = cachedFragment.get();
                    PhotoViewerFragment viewerFrag = (PhotoViewerFragment) cached;

                    // The current fragment was already updated above
                    if (index != currentPosition && viewerFrag != null)
                        // Update without animation
                        viewerFrag.setCaptionVisible(captionsVisible, false);
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        // Restores the toggle before super runs, so any fragments it restores are updated with the
        // saved state.
        if (savedState != null)
            captionsVisible = savedState.getBoolean("CaptionState", true);

        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // "CaptionState" is the key read in onCreate and onRestoreInstanceState, so all three must
        // use the same string.
        if (outState != null)
            outState.putBoolean("CaptionState", captionsVisible);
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Callback for receiving broadcast intents
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        /**
         * Toasts only when this activity started the change, and clears the flag afterwards. Each
         * request therefore gives at most one toast, and wallpaper changes made elsewhere are
         * ignored.
         */
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Photo view pager adapter instantiates the gallery photos
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keep this index from holding on to fragments the pager has released.
         * Entries stay in the map after destroyItem but yield null once cleared or collected.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the item object from the pager
            super.destroyItem(container, position, object);

            // Invalidate the item associated with the mapped position
            WeakReference<Fragment> cachedFragment = fragmentCache.get(position);

            // The key is kept and only the reference is cleared, so lookups see null rather than a
            // destroyed fragment.
            if (cachedFragment != null)
                cachedFragment.clear();
        }

        /**
         * Read from the resource array on each call, so the page count always equals the number of
         * photo file names.
         */
        @Override
        public final int getCount() {
            // Return the number of pages required initially equal to the number of images in the gallery
            return getResources().getStringArray(R.array.Gallery176862_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index) {
            final Resources resources = getResources();

            // Early exit on missing resources
            if (resources == null)
                return null;
            else {
                // Get the next image path from the array and pass to the new fragment
                final String[] photoFileNames = resources.getStringArray(R.array.Gallery176862_photo_files);
                // Titles and captions are indexed in parallel with file names. Each array needs at
                // least as many entries as the file list, or this throws
                // ArrayIndexOutOfBoundsException.
                final String[] photoTitles = resources.getStringArray(R.array.Gallery176862_photo_titles);
                final String[] photoCaptions = resources.getStringArray(R.array.Gallery176862_photo_captions);

                // Early exit on missing resource arrays
                if (photoFileNames == null || photoTitles == null || photoCaptions == null)
                    return null;

                final String fileName = PHOTO_FOLDER_PATH + "/" + photoFileNames[index];

                // New fragments take the current captionsVisible, so pages created after a toggle
                // already match the others.
                return PhotoViewerFragment.newInstance(fileName, photoTitles[index], photoCaptions[index], captionsVisible, captionStore);
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Create the item object for the pager
            Object fragment = super.instantiateItem(container, position);

            // Use a weak reference to cache the created object associated with a mapped position
            if (fragment != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) fragment;

                // Clears any older reference for this position before replacing it, so at most one
                // live entry exists per page.
                WeakReference<Fragment> cachedFragment = fragmentCache.get(position);
                if (cachedFragment != null)
                    cachedFragment.clear();

                fragmentCache.put(position, new WeakReference<Fragment>(frag));
            }

            return fragment;
        }
    }
}
