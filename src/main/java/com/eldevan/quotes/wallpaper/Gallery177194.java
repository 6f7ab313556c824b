/*
 * Shows a swipeable pager of photos bundled as app assets, letting the user toggle captions across
 * all pages, share the current photo, or set it as wallpaper. getPhotoPath turns a pager position
 * into an asset path from a string array, and PhotoPagerAdapter builds one PhotoViewerFragment per
 * position while keeping weak references so a caption toggle can reach fragments that are still
 * alive. A wallpaper request runs through checkStoragePermission, then possibly
 * onRequestPermissionsResult, then setAsWallpaper, which either streams the asset to
 * WallpaperManager or exports it to public storage and opens a "Set as" chooser. The
 * wallpaperPending flag is shared with WallpaperChangeReceiver, which is registered in onCreate
 * and unregistered in onDestroy. captionsVisible survives recreation through the "CaptionState"
 * key.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * Registers itself as its own pager's page-change listener so that caption state is reapplied to
 * pages as they scroll into view.
 */
public class Gallery177194 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance; the shown code uses it only in
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    // File save permission request code
    private int permissionRequestCode;

    int lastPosition = -1;
    /**
     * While false, onCreate ignores the "index_position" extra and the pager opens at its first
     * page.
     */
    private boolean restorePosition = false;
    /**
     * Read once when the activity is constructed; it gates the wallpaper menu item, the wallpaper
     * context item and setAsWallpaper itself.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

    /**
     * Gates both share menu entries and createShareIntent, which returns null when this is false.
     */
    private boolean shareEnabled = true;
    /**
     * Supplies the caption state when no saved state exists, and when false onCreateOptionsMenu
     * removes the captions toggle.
     */
    private boolean captionsByDefault = true;

    /**
     * The same instance must be passed to registerReceiver in onCreate and to unregisterReceiver
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call and cleared on failure or
     * by the receiver, so the success toast appears only for wallpapers set that way; the chooser
     * path never sets it.
     */
    private boolean wallpaperPending = false;

    /**
     * One caption state applied to every page; getItem copies it into each new fragment and
     * onSaveInstanceState stores it.
     */
    private boolean captionsVisible = captionsByDefault;

    /**
     * Obtained in onCreate and passed to every fragment the adapter creates.
     */
    private CaptionStore captionStore = null;

    private Uri exportPhoto(int position, boolean isWallpaper) {
        Uri uri = null;
        String sourceFile = getPhotoPath(position);

        // An empty path means the position is out of range or its array entry is empty, so null is
        // returned.
        if (sourceFile != "") {
            uri = Uri.parse(sourceFile);

            if (uri != null) {
                File destinationFile;
                File destinationFolder;

                String sourceFileName = uri.getLastPathSegment();
                // The extension keeps its leading dot, e.g. "sunset.png" gives ".png". Asset names
                // must contain a dot, because lastIndexOf returns -1 otherwise and substring(-1)
                // throws.
                String sourceFileExtension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                String destinationFileName;
                String sourceFilePath;

                // Wallpaper exports reuse the base name "wallpaper" with the source extension, so
                // repeated sets of "sunset.png" produce wallpaper.png, then wallpaper1.png, and so
                // on.
                if (isWallpaper) {
                    if ((sourceFileName != null) && (!"".equals(sourceFileName))) {
                        sourceFileExtension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                        destinationFileName = "wallpaper";
                    } else {
                        sourceFileExtension = ".jpg";
                        destinationFileName = "wallpaper";
                    }
                } else {
                    // Non-wallpaper exports use the source file name as the base name.
                    if ((sourceFileName != null) && (!"".equals(sourceFileName))) {
                        destinationFileName = sourceFileName;
                    } else {
                        sourceFileExtension = ".jpg";
                        destinationFileName = "image";
                    }
                }

                // Get destination folder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    /*
                     * Android API >= 8
                     */
                    destinationFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                  /*
                   * Android API < 8
                   */
                    destinationFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }

                // Make sure the destination folder exists
                if (!destinationFolder.exists()) {
                    // The mkdirs result is not checked; if the folder cannot be created, opening
                    // the output stream throws an IOException, which the catch below logs.
                    destinationFolder.mkdirs();
                }

                // Find a unique file path to extract to
                sourceFilePath = destinationFolder.getAbsolutePath();
                if (sourceFilePath != null) {
                    sourceFilePath = uniqueFilePath(sourceFilePath, destinationFileName, sourceFileExtension);
                }

                if (sourceFilePath != null) {
                    uri = Uri.parse(sourceFilePath);
                    if (uri != null) {
                        destinationFile = new File(uri.getPath());
                    } else {
                        uri = null;
                        destinationFile = null;
                    }
                } else {
                    uri = null;
                    destinationFile = null;
                }

                if (destinationFile != null) {
                    // Perform the copy
                    try {
                        // openFd needs an asset stored uncompressed in the package; otherwise it
                        // throws, and that exception lands in the catch below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(sourceFile);
                        copyAssetToFile(afd, destinationFile);
                        // The scan request is asynchronous, so the MediaStore query in
                        // setAsWallpaper may not see the new file yet; that method therefore also
                        // inserts a row itself.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return uri;
    }


    /**
     * Helper method for {@link #exportPhoto(int, boolean)}. Generate a unique file path for the given destination directory, file name, and extension.
     *
     * @param destinationFolder Absolute path to the desired destination directory, excluding any ending path separator
     * @param sourceFileName Desired destination file name, excluding extension
     * @param extension Desired extension, including leading dot
     * @return A file:// URI string of a file that does not exist in the given destination folder
     */
    private static String uniqueFilePath(String destinationFolder, String sourceFileName, String extension) {
        // The first candidate has no counter, e.g. "wallpaper" plus ".jpg" gives wallpaper.jpg.
        String fileName = sourceFileName + extension;
        File destinationFile = new File(destinationFolder, fileName);
        int counter = 0;
        // Appends an increasing counter before the extension until a free name is found:
        // wallpaper.jpg exists, so try wallpaper1.jpg, then wallpaper2.jpg.
        while (destinationFile.exists()) {
            counter++;
            fileName = sourceFileName + counter + extension;
            destinationFile = new File(destinationFolder, fileName);
        }
      return "file://" + destinationFolder + File.separator + fileName;
    }

    /**
     * Sets the current photo as wallpaper if the storage permission is granted; otherwise requests it.
     */
    private void checkStoragePermission() {

        // Must match the literal 2 used in the direct request below and checked in
        // onRequestPermissionsResult.
        this.permissionRequestCode = 2;

        // ContextCompat reports the permission as granted on releases without runtime permissions
        // whenever the manifest declares it, so those devices go straight to setAsWallpaper.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted yet.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed; request permission asynchronously

                final String rationale = getString(R.string.file_save_permission_request);

                // Only the OK button leads to a permission request; cancelling drops the wallpaper
                // action without retrying.
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK button delivers BUTTON_POSITIVE, so this takes the
                                // request branch; the result arrives in
                                // onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery177194.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery177194.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cancel button delivers BUTTON_NEGATIVE, so this takes the
                                // empty branch.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery177194.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery177194.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        })
                        .create()
                        .show();
            } else {
                // Permission not granted yet; ask for it asynchronously

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // Permission has already been granted

            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Convenience method to update captions state for the fragment at the given position.
     *
     * @param position Position of the fragment whose captions state to update
     * @param show True to show the captions, false to hide the captions.
     */
    private void setCaptionsAt(int position, boolean show, boolean fadeInOut) {

        // Ignores positions past either end, e.g. onPageScrolled on the last of 5 pages passes 5,
        // which returns here.
        if ((position < 0) || (position >= pagerAdapter.getCount())) {
            return;
        }

        // instantiateItem returns the fragment the adapter already holds for this position or
        // builds one through getItem, and in both cases it refreshes fragmentRefs.
        final PhotoViewerFragment fragment = ((PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position));

        if (fragment != null) {
            fragment.setCaptionVisible(show, fadeInOut);
        }
    }

    /**
     * Copy an asset to a local file path.
     *
     * @param sourceAsset
     *            {@link AssetFileDescriptor} pointing to the asset to be copied.
     * @param destinationFile
     *            {@link File} containing path to target location.
     * @throws IOException
     *             If reading the asset or writing the file fails
     */

    private static void copyAssetToFile(AssetFileDescriptor sourceAsset, File destinationFile) throws IOException {
        // Starts as null so the finally block closes only the streams that were actually opened.
        InputStream input = null;
        OutputStream output = null;

        try {
            // The asset is copied in 8 KB chunks.
            byte[] buffer = new byte[8192];

            input = new BufferedInputStream(sourceAsset.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int bytesRead = 0;
            // read returns -1 at the end, and only bytesRead bytes are written because the last
            // chunk is usually partial: a 20000-byte asset is read as 8192, 8192 and 3616 bytes.
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

        } catch (IOException e) {
            // Rethrown after logging so that exportPhoto's catch block sees the failure.
            e.printStackTrace();

            // Re-throw the exception for the caller to handle
            throw (e);

        } finally {

            // Closing the output stream flushes the last buffered bytes to disk, and an exception
            // thrown here replaces any exception from the try block.
            try {

                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }

            } catch (IOException e) {
                e.printStackTrace();

                // Re-throw the exception for the caller to handle
                throw (e);
            }
        }
    }

    /**
     * Create a new {@link android.content.Intent#ACTION_SEND} intent containing the photo at the given
     * position.
     *
     * @param position Position of the photo whose share intent to build.
     * @return The share intent.
     */
    private Intent createShareIntent(int position) {
        // A null result tells callers there is nothing to share; onContextItemSelected checks for
        // it.
        if (!shareEnabled) {
            return null;
        }

        Intent intent = null;

        if (shareEnabled) {

            // Build the intent
            intent = new Intent(Intent.ACTION_SEND);
            // The MIME type is fixed as JPEG whatever the asset's extension.
            intent.setType("image/jpeg");

            // Attach the current photo file

            String sourceFile = getPhotoPath(position);
            if (sourceFile != "") {
                // The asset path is appended to the provider authority, so the receiving app reads
                // the image through this app's content provider rather than from a file on
                // storage.
                String newSourceFile = "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + sourceFile;
                Uri uri = Uri.parse(newSourceFile);

                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent = null;
            }
        }
        if (intent != null) {

            // Always wrap the intent in an Intent chooser dialog
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }

        return intent;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Intentionally left blank
    }

    @Override
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // Show/hide the caption of the current and the next photo fragments, depending on the current state
        setCaptionsAt(position, captionsVisible, false);
        // During a drag both the current page and the next one are visible, so both get the
        // current caption state; on the last page position + 1 is out of range and setCaptionsAt
        // ignores it.
        setCaptionsAt(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Reset the pager's pending state and show/hide the caption, depending on the current state, of the
        // selected PhotoViewerFragment

        pager.activeView = null;
        setCaptionsAt(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is used as the toolbar title in onCreate.
        return getString(R.string.Gallery177194_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Get the default detail overrides
        int detailOverridesResId = super.getDetailOverridesResId();

        // Switch to the "pinned" variant
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            // Only the two unpinned variants are swapped for their pinned counterparts; any other
            // style id is returned unchanged.
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        // Return our modified value
        return detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed straight to the shared navigation helper.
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
        // Actions apply to the page currently shown, not to whichever view opened the menu.
        final int position = pager.getCurrentItem();

        // INVALID_POSITION is -1, which the pager reports when it has no current item.
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed without action, and any other group goes to super.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Wallpaper goes through the storage permission check because the chooser path
                    // writes an exported copy to public storage.
                    checkStoragePermission();
                }
                break;

            case 2:
                break;

            case 3:
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = createShareIntent(position);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Gallery177194_activity_title);

        // Restore the caption state, if any
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsByDefault;
        // captionStore and captionsVisible must be set before setAdapter, because getItem passes
        // both into every fragment it creates.
        captionStore = CaptionStore.getInstance(this);

        // Register the wallpaper change broadcast listener
        final IntentFilter wallpaperChangeIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The filter matches any wallpaper change, including ones made by other apps, which is why
        // the receiver also checks wallpaperPending.
        registerReceiver(wallpaperReceiver, wallpaperChangeIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels, e.g. 32 px at a display density of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);

        // Registers this activity, so onPageScrolled and onPageSelected drive caption updates.
        pager.setOnPageChangeListener(this);

        // Move to the position passed in the intent
        if (restorePosition) {
            int position = -1;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 is the "no position" sentinel, used both as the default and when there are no
                // extras.
                position = extras.getInt("index_position", -1);
            }

            if (position != -1) {
                // false jumps straight to the page without a smooth-scroll animation.
                pager.setCurrentItem(position, false);
            }
        }

        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Item ids are all 0; onContextItemSelected tells the entries apart by their group
            // ids, 1 and 3.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Removing the item only hides the toggle; captionsVisible can still come back as true
            // from saved state.
            if (captionsByDefault == false) {
                menu.removeItem(R.id.captions);
            }

            if (wallpaperEnabled == false) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Added in code with id R.id.share, which onOptionsItemSelected matches.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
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

        // Unregister the wallpaper change receiver
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.captions: // Toggle captions visibility
                // The shared state is flipped first, so fragments that getItem creates later start
                // with the new value.
                captionsVisible = !captionsVisible;

                // Update the current fragment
                final int currentPosition = pager.getCurrentItem();
                // Only the visible page fades; the others switch instantly because they are off
                // screen.
                setCaptionsAt(currentPosition, captionsVisible, true);

                // Update the fragments one by one
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Do not update the current fragment (again)
                    if (i == currentPosition) {
                        continue;
                    }

                    // Update the captions state of the next fragment
                    Fragment fragment = null;
                    // Destroyed or collected fragments give a null reference and are skipped here;
                    // they pick up captionsVisible when getItem recreates them.
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    // The cast assumes the adapter only ever holds PhotoViewerFragment instances,
                    // which getItem guarantees.
                    final PhotoViewerFragment nextFragment = (PhotoViewerFragment) fragment;

                    if (nextFragment != null) {
                        nextFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;

            case R.id.set_as_wallpaper: // "Set as wallpaper" item
                // The menu item is removed when wallpaper is disabled, and setAsWallpaper also
                // returns early in that case.
                checkStoragePermission();
                return true;

            case R.id.share: // Share
                // The share item exists only when shareEnabled is true, because
                // onCreateOptionsMenu adds it only then.
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int permission_request_code, String permissions[], int[] grantResults) {

        // 2 is the code used by checkStoragePermission; any other code is passed to super.
        if (permission_request_code == 2) {
            // grantResults can be empty when the request is interrupted. The wallpaper uses the
            // page shown when the result arrives, not the page shown when the request was made.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted. Process the task that required this permission.

                setAsWallpaper(pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(permission_request_code, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs after onStart and overwrites captionsVisible with the saved value, falling back
            // to true if the key is missing.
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
            // Read back under the same key in onCreate and onRestoreInstanceState.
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
     * Set the ContentView
     */
    @Override
    protected void setContentView() {
        // onCreate casts R.id.pager to PhotoViewPager and R.id.contentAdLayout to LinearLayout, so
        // this layout must provide those view types.
        super.setContentView(R.layout.photo_main);
    }

    /**
     * Set the given photo as the current wallpaper.
     *
     * @param position Position of the photo to be set as current wallpaper.
     */
    private void setAsWallpaper(int position) {

        if (!wallpaperEnabled) {
            return;
        }

        // The asset is streamed directly only below Gingerbread and only when WallpaperFallback
        // reports no support; in every other case it goes through the export-and-chooser path.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                && (WallpaperFallback.isSupported() == false)) {
            // Before Gingerbread: set the wallpaper directly from the asset

            String sourceFile = getPhotoPath(position);
            if (sourceFile != "") {
                InputStream inputStream = null;

                try {
                    // Set before setStream so the wallpaper-changed broadcast produces the success
                    // toast, and reset in the catch so a later unrelated change produces none.
                    wallpaperPending = true;
                    inputStream = getResources().getAssets().open(sourceFile);
                    WallpaperManager.getInstance(this).setStream(inputStream);
                    // The result is not used; only the call is made.
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Gingerbread and later, or when the fallback prefers the intent path

            // Use the 'Set as' intent
            if (wallpaperEnabled) {
                String sourceFile = getPhotoPath(position);
                if (sourceFile != "") {

                    // Passing true exports under the base name "wallpaper". The path check above
                    // guarantees a non-null URI here.
                    Uri uri = exportPhoto(position, wallpaperEnabled);

                    File file = new File(uri.getPath());

                    final String filePath = file.getAbsolutePath();
                    // Looks up an existing MediaStore row for the exported file; a match yields a
                    // content URI ending in that row's id.
                    final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        final ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        uri = null;
                    }


                    // A null URI means there is no usable image, so no chooser is shown.
                    if (uri != null) {

                        // ATTACH_DATA lets the user choose an app that will use the image, such as
                        // a wallpaper picker; the "mimeType" extra repeats the type for receivers
                        // that read it from there.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");

                        // Grant read and write access to the attached URI
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // The chooser is started in a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            // Without an app that handles ATTACH_DATA, the catch tries
                            // WallpaperFallback first and then a direct setStream, the same as the
                            // pre-Gingerbread branch.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // A ActivityNotFoundException means that the user does not have an app capable of
                            // handling the intent - use WallpaperFallback if available, or perform
                            // conventional wallpaper setting method

                            if (WallpaperFallback.isAvailable()) {
                                // An implementation of the WallpaperFallback is available; let it handle
                                // setting the wallpaper
                                WallpaperFallback.launch(this);


                            } else {
                                // WallpaperFallback is not available; perform conventional wallpaper setting
                                // method

                                try {
                                    if (sourceFile != "") {
                                        InputStream inputStream = null;

                                        try {
                                            // Set before setStream for the same reason as in the
                                            // pre-Gingerbread branch: it makes the receiver show
                                            // the success toast.
                                            wallpaperPending = true;
                                            inputStream = getResources().getAssets().open(sourceFile);

                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                            getActivityTitleForAnalytics();

                                        } catch (IOException ioe) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a position to an asset path under a fixed folder, returning "" when the position is out
     * of range or the entry is empty. For example, with entries ["a.jpg","b.jpg"], position 1
     * gives the folder plus "/b.jpg" and position 2 gives "". getItem builds the same prefix
     * separately, so the two must stay in sync.
     */
    private String getPhotoPath(int position) {
        String photoPath = "";
        final String[] photoNames = getResources().getStringArray(R.array.Gallery177194_photo_files);
        if (position < 0 || position >= photoNames.length || photoNames[position] == "") {
            return photoPath;
        }
        photoPath = "Gallery177194/gallery_736333_498785_177194/" + photoNames[position];
        return photoPath;
    }

    // PhotoPagerAdapter
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each position to the last fragment instantiated there. Weak references let a
         * caption toggle reach live fragments without keeping destroyed ones in memory, and
         * entries are cleared but never removed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        // PhotoPagerAdapter constructor

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            super.destroyItem(container, position, item);
            // Clearing the reference makes the caption toggle loop skip a fragment the adapter has
            // released.
            WeakReference<Fragment> reference = fragmentRefs.get(position);
            if (reference != null)
                reference.clear();
        }

        @Override
        public int getCount() {
            // The count is the length of the file-name array; the title and caption arrays must be
            // at least as long, because getItem indexes them with the same position.
            final String[] photoNames = getResources().getStringArray(R.array.Gallery177194_photo_files);

            return photoNames.length;
        }

        @Override
        public Fragment getItem(int position) {
            final String[] photoNames, photoTitles, photoCaptions;
            Resources resources = getResources();

            if (resources == null) {
                return null;
            }

            photoNames = resources.getStringArray(R.array.Gallery177194_photo_files);
            photoTitles = resources.getStringArray(R.array.Gallery177194_photo_titles);
            photoCaptions = resources.getStringArray(R.array.Gallery177194_photo_captions);

            if ((photoNames == null) || (photoTitles == null) || (photoCaptions == null)) {
                return null;
            }

            // The current captionsVisible value is captured when the fragment is created, which is
            // why toggles must also reach existing fragments through fragmentRefs.
            return PhotoViewerFragment.newInstance("Gallery177194/gallery_736333_498785_177194/" + photoNames[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment it already holds for this position, or one newly built by
            // getItem.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> reference = fragmentRefs.get(position);
                if (reference != null)
                    reference.clear();
                // Any previous reference is cleared before being replaced, so fragmentRefs holds
                // at most one reference per position.
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    /**
     * An inner class, so it reads and resets the activity's wallpaperPending. Registered without a
     * handler, its onReceive runs on the main thread, the same thread that sets the flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Toasts only when this activity started a direct setStream; changes made through the
            // chooser or by other apps show nothing.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
