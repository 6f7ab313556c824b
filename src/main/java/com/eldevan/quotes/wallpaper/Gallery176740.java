/*
 * Shows a swipeable, full-screen gallery of images bundled as app assets, and lets the user toggle
 * captions, share the current image or set it as wallpaper. onCreate wires a PhotoPagerAdapter
 * whose fragments are built from three parallel string arrays and tracked through weak references,
 * so caption changes can be pushed to pages that are already alive. Wallpaper requests from either
 * menu go through ensureStoragePermission, which asks for WRITE_EXTERNAL_STORAGE with request code
 * 2 (finished in onRequestPermissionsResult) or calls setPhotoAsWallpaper at once. That method
 * copies the asset to public storage, resolves a MediaStore URI and offers an ACTION_ATTACH_DATA
 * chooser, falling back to WallpaperManager; wallpaperSetPending links that fallback to the
 * receiver that confirms ACTION_WALLPAPER_CHANGED.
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
 * Hosts the photo pager and acts as its page-change listener, so caption visibility is reapplied
 * while the user swipes.
 */
public class Gallery176740 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    // The ViewPager used within the layout.
    PhotoViewPager pager;

    // The adapter which provides the fragment constituting the user interface for
    // the pager.
    PhotoPagerAdapter pagerAdapter;

    int pendingPosition = -1;

    // Whether to open at the image index passed in the intent extras
    private boolean openAtIndex = false;

    // Whether the wallpaper context menu should be available on this activity
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

    // Whether the share context menu should be available on this activity
    private boolean shareEnabled = true;

    // Whether captions are shown by default and can be toggled
    private boolean captionsDefault = true;

    // The current state of captions
    private boolean captionsVisible = captionsDefault;

    /**
     * Fetched in onCreate and handed to every PhotoViewerFragment that getItem creates.
     */
    private CaptionStore captionStore = null;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * receiver outlives the activity.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangedReceiver();

    /**
     * Set to true just before a direct WallpaperManager.setStream call and cleared on failure or
     * by the receiver, so the success toast appears only after this activity set the wallpaper
     * itself.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Always 2 once ensureStoragePermission runs, matching the case 2 branch in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    /**
     * Copies the photo to the public pictures folder and returns its file URI.
     */
    private Uri copyPhotoToStorage(int position, boolean willSetWallpaper) {
        // getPhotoPath returns the "" literal when the position is out of range or its array entry
        // is blank, and then no copy is attempted and null is returned.
        final String photoStorageUrl = getPhotoPath(position);
        Uri resultUri = null;
        File destinationFile = null;

        if (photoStorageUrl == "") {
            return resultUri;
        }

        Uri photoUri = Uri.parse(photoStorageUrl);
        if (photoUri == null) {
            return resultUri;
        }

        // The last segment of the asset path is the bare file name; the extension is taken from
        // its last dot, so "sunset.png" gives ".png".
        String fullFileName = photoUri.getLastPathSegment();
        String fileNameBase = fullFileName;
        String fileNameExt = fullFileName.substring(fullFileName.lastIndexOf("."));

        // The only shown caller passes wallpaperEnabled, which is true by then, so copies are
        // named "wallpaper" with the asset's extension, e.g. wallpaper.png, then made unique
        // below.
        if (willSetWallpaper) {
            if (fullFileName == null || "".equals(fullFileName)) {
                fileNameBase = "wallpaper";
                fileNameExt = ".jpg";
            } else {
                fileNameExt = fullFileName.substring(fullFileName.lastIndexOf("."));
                fileNameBase = "wallpaper";
            }
        } else {
            if (fullFileName == null || "".equals(fullFileName)) {
                fileNameBase = "image";
                fileNameExt = ".jpg";
            }
        }

        File fileRoot;
        // API 8 and later can ask for the public Pictures directory; older releases build the same
        // location by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= 8) {
            fileRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
        } else {
            fileRoot = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
        }
        // mkdirs also creates missing parents; its result is not checked, so a failure only shows
        // up when the copy below throws.
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
        String desiredDest = fileRoot.getAbsolutePath();
        if (desiredDest != null) {
            desiredDest = uniqueFileUri(desiredDest, fileNameBase, fileNameExt);
        }
        if (desiredDest != null) {
            resultUri = Uri.parse(desiredDest);
            if (resultUri != null) {
                destinationFile = new File(resultUri.getPath());
            }
        }

        if (destinationFile != null) {
            // First, copy the file to device storage.
            try {
                // openFd works only on assets that can be opened as a file descriptor; any
                // IOException here or in the copy is caught below, so the computed URI is still
                // returned even when no file was written.
                AssetFileDescriptor assetFd = getResources().getAssets().openFd(photoStorageUrl);
                // Copy to a file in the destination storage area.
                copyAssetToFile(assetFd, destinationFile);

                // Make the file visible to the Android MediaStore API
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);
                // Asks the media scanner to index the new file; the scan runs asynchronously,
                // which is why setPhotoAsWallpaper also inserts a MediaStore row itself when its
                // query finds none.
                sendBroadcast(intent);
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        return resultUri;
    }

    private static String uniqueFileUri(String destination, String fileBaseName, String fileExt) {
        String fileUrl = null;

        // Figure out a file name close to what we want
        String fileName = fileBaseName + fileExt;

        // Append 1, 2, 3 etc to the base name until the file name is unique
        File testFile = new File(destination, fileName);
        int num = 0;
        while (testFile.exists()) {
            num++;
            fileName = fileBaseName + num + fileExt;
            testFile = new File(destination, fileName);
        }

        // Return file:// url
        fileUrl = "file://" + destination + File.separator + fileName;
        return fileUrl;
    }

    /**
     * If the app does not currently have the WRITE_EXTERNAL_STORAGE permission,
     * prompts request. Otherwise, proceeds to update the wallpaper.
     */
    private void ensureStoragePermission() {
        // Kept in a field so the dialog callback and the permission result both use the same code.
        permissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When the permission is already granted, the wallpaper is set immediately for the page
        // currently shown.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String okButtonLabel;
                okButtonLabel = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogOnClickListener;

                // Create a dialog and assign a callback for when the button is pressed
                // which requests the permission.
                dialogOnClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User accepted the rationale
                            {
                                ActivityCompat.requestPermissions(Gallery176740.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined the rationale, do nothing
                                break;
                        }
                    }
                };
                // Cancel simply dismisses the dialog, so no wallpaper is set and no request is
                // made.
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(okButtonLabel)
                        .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                        .create()
                        .show();
            } else {
                // No rationale is needed, so the system prompt is shown directly; its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            setPhotoAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * The bounds check matters because onPageScrolled also passes position + 1, which on the last
     * page equals getCount.
     */
    private void updateFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
        if (position < 0 || position >= pagerAdapter.getCount()) {
            return;
        }
        // instantiateItem returns the fragment the FragmentManager already holds for this page or
        // creates one, and the override below also records it in photoFragments.
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
        if (fragment != null) {
            fragment.setCaptionVisible(captionsVisible, animate);
        }
    }

    /**
     * Streams the asset through an 8 KB buffer until read returns -1; any IOException is logged
     * and rethrown, so copyPhotoToStorage skips the media scanner broadcast.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(assetFd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destinationFile));
            for (int numBytesRead; (numBytesRead = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, numBytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed in finally so the descriptor and the output file are
            // released on success and on failure.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return;
    }

    // Returns a share intent appropriate for the currently displayed image
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = createShareIntentForSingleImage(position);
        }
        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return shareIntent;
    }

    // Returns a share intent for the given image URL index
    private Intent createShareIntentForSingleImage(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            // The MIME type is always image/jpeg, whatever the asset's extension.
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String photoPath = getPhotoPath(position);
            if (photoPath == "") {
                shareIntent = null;
            } else {
                // The asset path is appended to a content URI for the app's provider authority, so
                // the receiving app reads the image through that content provider instead of a
                // file path.
                Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath);
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            }
        }
        return shareIntent;
    }

    /**
     * Gets a path to a gallery photo for the given position.
     */
    private String getPhotoPath(int position) {
        String photoPath = "";
        String[] fileNameArray = getResources().getStringArray(R.array.Gallery176740_photo_files);
        if (position >= 0 && position < fileNameArray.length
                && fileNameArray[position] != "") {
            photoPath = "Gallery176740/gallery_736333_498785_176740/" + fileNameArray[position];
        }
        return photoPath;
    }

    /**
     * Sets a gallery photo as an Android home screen wallpaper.
     * @see {@link #getPhotoPath}
     */
    private void setPhotoAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }
        // Before API 9, and without fallback support, there is no chooser route: the asset is
        // streamed straight into WallpaperManager and the pending flag lets the receiver confirm
        // success.
        if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
            String photoPath = getPhotoPath(position);
            if (photoPath == "") {
                return;
            }

            try {
                wallpaperSetPending = true;
                InputStream inputStream = getResources().getAssets().open(photoPath);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperManager.setStream(inputStream);

                getActivityTitleForAnalytics();

            } catch (IOException e) {
                wallpaperSetPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        } else {
            if (!wallpaperEnabled) {
                return;
            }

            String photoPath = getPhotoPath(position);
            if (photoPath == "") {
                return;
            }
            // Copies the asset to public storage so other apps can reach it through MediaStore;
            // the second argument is wallpaperEnabled, true at this point.
            Uri storageUri = copyPhotoToStorage(position, wallpaperEnabled);

            // Check if there is a media content URI available for this photo.
            Uri uri = null;
            File photoFile = new File(storageUri.getPath());
            String filePath = photoFile.getAbsolutePath();

            ContentResolver cr = getContentResolver();
            // Looks for an existing MediaStore row whose DATA column equals the copied file's
            // absolute path.
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.DATA + "=? ",
                    new String[]{filePath}, null);
            // An existing row gives a content URI built from its _ID, e.g. id 42 gives the images
            // collection URI followed by "/42".
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

            } else if (photoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Without a content URI there is nothing to hand to another app, so the request ends
            // silently.
            if (uri == null) {
                return;
            }

            // ACTION_ATTACH_DATA with an image type lets installed apps offer "set as" handling,
            // including wallpaper pickers; the extra repeats the type under the "mimeType" key.
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");

            // Grant read and write access to the receiving app
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            String chooserTitle = getString(R.string.set_as_chooser_title);
            Intent chooser = Intent.createChooser(intent, chooserTitle);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();

            // If no app can take the chooser, WallpaperFallback is launched when available;
            // otherwise the asset is streamed into WallpaperManager as in the pre-API-9 branch.
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException exc1) {
                if (WallpaperFallback.isAvailable()) {
                    WallpaperFallback.launch(this);
                } else {
                    try {
                        if (photoPath == "") {
                            return;
                        }

                        wallpaperSetPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);

                        getActivityTitleForAnalytics();

                    } catch (IOException exc2) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    } catch (NullPointerException exc2) {
                        // Ignored
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int index) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the current page and the next one are both partly visible, so both get
        // the current caption state without animation.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;

        // A newly selected page may have been created before captions were toggled, so its state
        // is reapplied.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176740_activity_title);

        // Restore the caption state, falling back to the default.
        captionsVisible = (savedInstanceState != null)
                ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        captionStore = CaptionStore.getInstance(this);

        // Register broadcast receiver for any wallpaper change
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The 16 dp gap between pages is converted to pixels, e.g. 32 px on a screen with density
        // 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // When enabled, the "index_position" extra picks the first page without animation; a
        // missing extra or -1 keeps page 0.
        if (openAtIndex) {
            // Set initial index
            Intent intent = getIntent();
            int initialPosition = -1;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                initialPosition = extras.getInt("index_position", -1);
            }
            if (initialPosition != -1) {

                pager.setCurrentItem(initialPosition, false);
            }
        }

        // The ad goes into contentAdLayout from the photo_main layout; onDelayedAdLoad repeats the
        // same call later.
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.CONTENT);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0,
                    R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu actions always apply to the page currently shown, not to the view that
        // opened the menu.
        int position = pager.getCurrentItem();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (wallpaperEnabled) {
                    ensureStoragePermission();
                }
                return true;

            // Group 2 is consumed without any action.
            case 2:
                return true;

            case 3:
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates the options menu.
     * @see {@link #onOptionsItemSelected(MenuItem)}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items for disabled features are removed from the inflated menu, and the share item is
        // added in code with an icon and always shown in the action bar.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            final MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles options menu button presses.
     * @see {@link #onCreateOptionsMenu(Menu)}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.captions:
                // The current page is animated; other tracked fragments are updated without
                // animation because pages held in memory beside it can come into view when
                // swiping.
                captionsVisible = !captionsVisible;
                int position = pager.getCurrentItem();
                updateFragmentCaptions(position, captionsVisible, true);

                // We may have a limited number of fragments in memory
                // so ensure we also update any fragments that may
                // be visible. Also, don't animate here.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment trackedFragment = null;
                    // Entries can be missing or cleared by destroyItem, so a null reference or
                    // referent is skipped.
                    WeakReference<Fragment> reference = pagerAdapter.photoFragments.get(i);
                    if (reference != null) {
                        trackedFragment = reference.get();
                    }
                    PhotoViewerFragment fragment;
                    fragment = (PhotoViewerFragment) trackedFragment;
                    if (i != position && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Goes through the permission check, which calls setPhotoAsWallpaper once storage
                // access is granted.
                ensureStoragePermission();
                return true;
            case R.id.share:
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads into the same container used in onCreate.
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * Preserves the state of captions across rotations.
     * @see {@link #onRestoreInstanceState(Bundle)}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under "CaptionState", the key that onCreate and onRestoreInstanceState read
            // back.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    /**
     * Restores any transient state.
     * @see {@link #onSaveInstanceState(Bundle)}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The value is read before super restores the fragments' state, using the same default
            // of true as onCreate.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the view with the results of the permissions request
     * for WRITE_EXTERNAL_STORAGE
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        // Only code 2 comes from this activity; any other code is passed to the superclass.
        switch (requestCode) {
            case 2: {
                // Make sure that this is a grant for our permissions request
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so set the wallpaper
                    setPhotoAsWallpaper(pager.getCurrentItem());
                }
                break;
            }

            default: {
                // Other permissions are handled in
                // super.onRequestPermissionsResult
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the pager and contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * A PageAdapter that hosts a Fragment that shows a given Gallery photo and
     * title in a full screen view.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maintains extra references to active fragments so that captions
         * can be show/hidden on demand.
         */
        Map<Integer, WeakReference<Fragment>> photoFragments =
                new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // The page count comes from the file-name array, so the title and caption arrays must
            // be at least as long, since getItem indexes all three by the same position.
            return getResources().getStringArray(R.array.Gallery176740_photo_files).length;
        }

        /**
         * Destroys the old fragment at the given position, making room for a new
         * fragment as needed during swiping.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Attempt to clear any reference to this fragment
            WeakReference<Fragment> obsoleteFragment = photoFragments.get(position);
            if (obsoleteFragment != null) {
                obsoleteFragment.clear();
            }
        }

        /**
         * Returns an instantiated Fragment for the given position.
         */
        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment fragment = null;
            final Resources res = getResources();
            if (res != null) {
                final String[] photoFileArray = res.getStringArray(R.array.Gallery176740_photo_files);
                final String[] photoTitleArray = res.getStringArray(R.array.Gallery176740_photo_titles);
                final String[] photoCaptionArray = res.getStringArray(R.array.Gallery176740_photo_captions);
                if (photoFileArray != null
                    && photoTitleArray != null
                    && photoCaptionArray != null) {
                    // The full asset path is built the same way as in getPhotoPath, and the
                    // current caption state is passed in so a new page opens matching the others.
                    fragment = PhotoViewerFragment.newInstance("Gallery176740/gallery_736333_498785_176740/" + photoFileArray[position],
                            photoTitleArray[position],
                            photoCaptionArray[position],
                            captionsVisible,
                            captionStore);
                }
            }
            return fragment;
        }

        /**
         * Attempts to track fragments when they are instantiated or recreated.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                // The cast relies on getItem creating only PhotoViewerFragment instances.
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                // Clear old fragment if any
                WeakReference<Fragment> oldFragment = photoFragments.get(position);
                if (oldFragment != null) {
                    oldFragment.clear();
                }
                // Store the new fragment
                photoFragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return result;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        // Pinned styles are returned as they are; each unpinned style is swapped for its pinned
        // variant, with or without background image, and any other style passes through unchanged.
        int resId = super.getDetailOverridesResId();

        // Use the pinned variant of an unpinned style
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176740_activity_title);
    }

    /**
     * ACTION_WALLPAPER_CHANGED is sent for any wallpaper change, so the pending flag decides
     * whether a success toast is shown; the flag is reset so one change gives one toast.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
