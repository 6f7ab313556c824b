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
 * The photo viewer activity, made up of a ViewPager and a series of PhotoViewerFragments, or more accurately a PagerAdapter and a series of PhotoViewerFragments.
 *
 */
public class Gallery176772 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	int lastPosition = -1;

    // The adapter that will serve the PhotoViewerFragments
    PhotoPagerAdapter pagerAdapter;

    // The actual ViewPager
    PhotoViewPager pager;

    // Does this Activity need restore the page index of the ViewPager?
    private boolean restoreIndex = false;

    // Can this Activity allow the user to set the wallpaper of the device?
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();

    private boolean canShare = true;

    // Should the captions of this gallery be turned on or off by default?
    private boolean captionsDefault = true;

    // A BroadcastReceiver to handle the change event if a wallpaper setting is in progress
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * True only between a direct WallpaperManager.setStream call and the next wallpaper-changed
     * broadcast, or until that call fails.
     */
    private boolean wallpaperPending = false;

    // Local flag to keep track of whether or not captions are showing
    private boolean captionsVisible = captionsDefault;

    // Local CaptionStore to be shared with and across PhotoViewerFragments
    private CaptionStore captionStore = null;

    // A NavigationHelper instance for use by all instances of this class
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Helper method to save an image to the Pictures directory.
     */
    private Uri saveImageToPictures(int position, boolean tryWallpaperFolder) {

        // Get the path to the image that we want to save
        String photoPath = getPhotoPath(position);

        Uri newUri = null;
        String newName = "";
        String newExtension = "";

        if (photoPath != "") {

            // Get a handle to the photo file and obtain some information from it
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {

                // Get the last path segment, which is usually the filename
                String lastSegment = photoUri.getLastPathSegment();
                // Everything from the last dot on, e.g. "sunset.png" gives ".png".
                newExtension = lastSegment.substring(lastSegment.lastIndexOf("."));

                // If this save will be for Wallpaper use, override the filename
                if (tryWallpaperFolder) {
                    if (lastSegment == null || "".equals(lastSegment)) {
                        newName = "wallpaper";
                        newExtension = ".jpg";
                    } else {
                        newName = "wallpaper";
                        newExtension = lastSegment.substring(lastSegment.lastIndexOf("."));
                    }
                } else {
                    if (lastSegment == null || "".equals(lastSegment)) {
                        newName = "image";
                        newExtension = ".jpg";
                    } else {
                        newName = lastSegment;
                    }
                }

                // Get a File handle to the Pictures folder, which is commonly used for storing media files
                File file = null;
                // getExternalStoragePublicDirectory exists only from API 8; older devices build
                // the same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    file =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                    file =  new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers" );
                }

                // Attempt to create the folder, if it does not exist
                if (!file.exists()) {
                    // The mkdirs result is not checked; if the folder cannot be created, opening
                    // the output file fails and the resulting IOException is only logged.
                    file.mkdirs();
                }

                // Rebuild the path as a File that will not overwrite any other file
                String path = file.getAbsolutePath();
                if (path != null) {
                    path = uniqueFileUri(path, newName, newExtension);
                }

                // If the path was found, create a new Uri from it
                if (path != null) {
                    newUri = Uri.parse(path);
                    if (newUri != null) {
                        file = new File(newUri.getPath());
                    }
                } else {
                    file = null;
                }

                // Start a stream copy operation
                if (file != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package; a
                        // compressed asset throws here, the exception is only logged, and no copy
                        // is written, yet newUri is still returned below.
                        copyStream(getResources().getAssets().openFd(photoPath), file);
                        // The scan runs asynchronously, so the MediaStore query in setAsWallpaper
                        // may not find this file yet; that method inserts a row itself in that
                        // case.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Return the new Uri (or not) to the caller
        return newUri;
    }

    //  Helper method to return a unique file URI composed of the parameters passed in.
    private static String uniqueFileUri(String folder, String name, String ext) {
        String path = null;
        int suffix = 0;
        String newName = name + ext;
        File file = new File(folder, newName);
        while (file.exists()) {
            newName = name + ++suffix + ext;
            file = new File(folder, newName);
        }
        path = "file://" + folder + File.separator + newName;
        return path;
    }

    /**
     * Always 2; it must match the literal 2 passed in the else branch below and case 2 in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    // Request the storage permission if needed, then set the current photo as the wallpaper.
    private void checkPermissionAndSave() {

        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True only after the user has already denied once; OK then re-requests, Cancel does
            // nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String permissionDialogMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176772.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(permissionDialogMessage).setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {

            setAsWallpaper(pager.getCurrentItem());
        }
    }

    // Helper method to update the captions for the PhotoViewerFragment with the specified position
    private void updateFragmentCaptions(int position, boolean newState, boolean updateCallback) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(newState, updateCallback);
            }
        }
    }

    /**
     * Helper method to copy the specified InputStream to the specified File.
     */
    @SuppressWarnings("resource")
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File destination) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(assetFileDescriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destination));
            int len = 0;
            // read returns -1 only at the end, and only len bytes are written because the last
            // chunk is usually partial, e.g. a 20000-byte asset is copied as 8192, 8192 and 3616
            // bytes.
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) input.close();
                // Closing the buffered output flushes its last partial buffer; without this close
                // the tail of the file would be lost.
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND intent, or null when sharing is off or the
     * position has no photo path, so callers must handle null.
     */
    private Intent createShareIntent(int pos) {

        Intent intent = null;

        // If sharing is allowed, build a share Intent
        if (canShare) {

            if (canShare) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String filePath = getPhotoPath(pos);
                if (filePath != "") {
                    // The asset path is appended as-is to this content authority; it must match
                    // the provider that serves these assets. The MIME type is image/jpeg whatever
                    // the file's extension.
                    String resUri = "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + filePath;
                    Uri imageUri = Uri.parse(resUri);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                } else {
                    intent = null;
                }
            }
        }


        if (intent != null) {

            // Wrap the intent in a chooser
            intent = Intent.createChooser(intent, getString(R.string.share_using));

            // Return the newly-created chooser Intent
            return intent;

        }

        return null;
    }

    // Helper method to return the file path, if any, of the item with the specified position within this gallery
    private String getPhotoPath(int position) {
        String photoPath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176772_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            if (photoFiles[position] != "") {
                photoPath = "Gallery176772/gallery_736333_498785_176772/" + photoFiles[position];
            }
        }
        return photoPath;
    }

    // Helper method to set the photo with the specified position as the wallpaper, if allowed.
    private void setAsWallpaper(int pos) {
        if (canSetWallpaper) {

            // Set as wallpaper directly on old devices without the fallback
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {

                String photoPath = getPhotoPath(pos);

                if (photoPath != "") {
                    try {
                        // The flag is set before setStream so that the WALLPAPER_CHANGED
                        // broadcast, delivered after this call, finds it true and shows the
                        // success toast.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(inputStream);

                        getActivityTitleForAnalytics();


                    } catch (IOException e) {

                        // The wallpaper failed to be set, ensure that pending flag is reset
                        wallpaperPending = false;

                        // Wallpaper set did not complete
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();


                    }
                }
            } else {

                // Can set wallpaper, so attempt to set while storing a copy of the photo file
                if (canSetWallpaper) {

                    // Ensure that a valid photo file exists
                    String photoPath = getPhotoPath(pos);
                    if (photoPath != "") {


                        // Store a wallpaper version of the chosen file in the Pictures folder on the SDCard
                        Uri photoUri = saveImageToPictures(pos, canSetWallpaper);

                        // Obtain a handle to that file
                        File file = new File(photoUri.getPath());
                        String filePath = file.getAbsolutePath();

                        // Query the MediaStore for a file matching the specified filename, if any were found
                        Cursor mediaCursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{ MediaStore.Images.ImageColumns._ID },
                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[]{ filePath }, null);

                        Uri dataUri = null;

                        if (mediaCursor != null && mediaCursor.moveToFirst()) {

                            // A matching file was found in the database
                            int imageId = mediaCursor.getInt(
                                    mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            dataUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(imageId));

                        } else if (file.exists()) {

                            // Add the file to the MediaStore if it does not already exist there
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            // insert can return null, in which case no chooser is shown and
                            // nothing else happens.
                            dataUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        // Fire an Intent to open the user's picture management and set as wallpaper applications
                        if (dataUri != null) {

                            // Create an attachment intent with the previously-obtained URI and the appropriate extension parameters
                            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(dataUri, "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            // The grant flags let the chosen app read the MediaStore Uri.
                            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // Create a chooser with all available applications capable of handling this Intent
                            attachIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));

                            // Start the chooser Intent in a new task
                            attachIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(attachIntent);
                            } catch (ActivityNotFoundException e) {
                                // No activity handles this Intent; use the fallback if enabled,
                                // otherwise set the wallpaper directly.
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.launch(this);
                                } else {

                                    try {

                                        if (photoPath != "") {

                                            try {
                                                wallpaperPending = true;
                                                InputStream inputStream = getResources().getAssets().open(photoPath);
                                                WallpaperManager.getInstance(this).setStream(inputStream);

                                                getActivityTitleForAnalytics();

                                            } catch (IOException e2) {

                                                // The wallpaper failed to be set, ensure that pending flag is reset
                                                wallpaperPending = false;

                                                // Wallpaper set did not complete
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException ex) {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int cpos, float offset, int positionOffsetPixels) {

        // Update the captions of this page and the next one
        updateFragmentCaptions(cpos, captionsVisible, false);
        // On the last page cpos + 1 equals getCount() and is skipped by the range check in
        // updateFragmentCaptions.
        updateFragmentCaptions(cpos + 1, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // No action is needed here
    }

    @Override
    public void onPageSelected(int pos) {
        
        // Reset the pager's cached state
        pager.activeView = null;

        // Ensure that the selected page's caption for this, the newly selected page, is visible
        updateFragmentCaptions(pos, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176772_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts; any other style is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {

        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        } else {
            return resId;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        // Disable the usage of the custom window color
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        // This is a detail Activity
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        // Always enable Toolbar integration
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get the position of the selected page
        int pos = pager.getCurrentItem();
        boolean result = true;
        
        // Return immediately if there is not a valid photo selected
        if (pos == -1) {
            result = super.onContextItemSelected(item);
            return result;
        }

        // Group ids 1 and 3 must match the groups passed to menu.add in onCreateContextMenu; group
        // 2 has no item added and does nothing.
        switch (item.getGroupId()) {

            case (1): // Set wallpaper
                if (canSetWallpaper) {
                    checkPermissionAndSave();
                }
                break;

            case (2):
                break;

            case (3): // Share photo
                if (canShare) {
                    Intent intent = createShareIntent(pos);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Set the toolbar title
        setToolbarTitle(R.string.Gallery176772_activity_title);

        // Restore the last caption choice, if any; otherwise revert to the original default choice
        captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : captionsDefault;

        // Initialize the CaptionStore for use by the managed PhotoViewerFragments
        captionStore = CaptionStore.getInstance(this);

        // Keep track of the wallpaper setting status
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; keep the pair together, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, filter);

        // Instantiate a new PhotoPagerAdapter with the current FragmentManager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Find and instantiate the new PhotoViewPager
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Apply a margin between the pages of the PhotoViewPager
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);

        // Tell the PhotoViewPager which adapter to use
        pager.setAdapter(pagerAdapter);

        // Listen for page changes
        pager.setOnPageChangeListener(this);

        // Restore the photo index passed in the Intent, if enabled
        if (restoreIndex) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", index);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Set the context menu title
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Add menu items according to the current usage restrictions
        if (canSetWallpaper) {
            // The group id, not the item id, distinguishes these entries in onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // If necessary, hide menu items according to the current usage restrictions
        if (menu != null) {
            // captionsDefault also decides whether the caption toggle is offered at all.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add the share menu item if necessary
        if (canShare) {
            // The share item is added in code rather than from the menu resource; R.id.share must
            // match the case in onOptionsItemSelected.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Specify the menu item icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            // Set the wallpaper to the current image
            case R.id.set_as_wallpaper:
                checkPermissionAndSave();
                break;

            // Launch the share intent to share the current image
            case R.id.share:
                int pageIndex = this.pager.getCurrentItem();
                Intent intent = createShareIntent(pageIndex);
                startActivity(intent);
                break;

            // Toggle the captions
            case R.id.captions:

                // Toggle the captions state
                captionsVisible = !captionsVisible;

                // Retrieve the current position
                int cPos = pager.getCurrentItem();

                // Update the caption of the current fragment
                updateFragmentCaptions(cPos, captionsVisible, true);

                // Update all caption visibilities, other than the one which was already selected
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != cPos && fragment != null) {

                        // Update this caption visibility
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }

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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case (2): {
                // The result arrays are empty when the request is interrupted, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restore the previous caption visibility, if possible
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Let the system restore the rest of the Activity's state
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store current caption state
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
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

        // Enable this Activity's content view
        setContentView(R.layout.photo_main);
    }

    /**
     * Matching PagerAdapter for PhotoViewPager, based on a FragmentStatePagerAdapter.
     *
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keyed by page position, so caption toggling can reach live fragments
         * without keeping them alive. Entries are cleared but never removed, so a key can map to a
         * reference whose get() returns null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        /**
         * Construct the PhotoPagerAdapter using the FragmentManager provided
         */
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Recycle the referenced fragment at the specified position, if any
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            // The photo_files array defines the page count; the titles and captions arrays must
            // have at least as many entries, or getItem throws ArrayIndexOutOfBoundsException for
            // the later positions.
            return getResources().getStringArray(R.array.Gallery176772_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery176772_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176772_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176772_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {

                    String fileDirectory = "Gallery176772" + "/" + "gallery_736333_498785_176772";
                    String filePath = fileDirectory + "/" + photoFiles[position];
                    String title = photoTitles[position];
                    String caption = photoCaptions[position];

                    // New pages take the caption state current at creation time, which keeps pages
                    // created after a toggle consistent with it.
                    return PhotoViewerFragment.newInstance(filePath, title, caption, captionsVisible, captionStore);
                }
            }

            // Returns null only when resources or one of the arrays is missing.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Call the default implementation of this method, which should create a new fragment and attach
            // it to the view pager as expected.
            Object fragment = super.instantiateItem(container, position);

            // Briefly cast the object as the specific Fragment that is used by this PagerAdapter
            if (fragment != null) {
                // Every item must be a PhotoViewerFragment, which getItem guarantees.
                PhotoViewerFragment imageFragment = (PhotoViewerFragment) fragment;

                // Recycle the old reference at the specified position, if any
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }

                // Add a new reference at the specified position
                fragmentRefs.put(position, new WeakReference<Fragment>(imageFragment));
            }
            return fragment;
        }
    }

    // A BroadcastReceiver to handle the response from the wallpaper set action
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        /*
         * This reciever is called when the wallpaper change brodcast is received
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only changes started through a direct setStream call show the toast; changes made
            // through the chooser or by other apps leave wallpaperPending false and are ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
