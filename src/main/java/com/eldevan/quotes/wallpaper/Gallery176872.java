/*
 * Shows a swipeable pager of photos bundled as app assets, with actions to toggle captions, share
 * a photo and set it as wallpaper. The inner adapter builds one photo fragment per entry of the
 * photo files array and keeps weak references to the fragments it creates, so the activity can
 * push the shared caption flag to them on scroll, on page change and from the captions menu item.
 * The caption flag is saved and restored across recreation under one bundle key. Setting a
 * wallpaper first checks the storage write permission; once it is granted, directly or through
 * onRequestPermissionsResult, applyWallpaper copies the asset into the public Pictures folder and
 * offers it to a "set as" chooser, with WallpaperManager as the fallback. A receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast for wallpaper changes this activity
 * started.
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
 * Detail activity hosting the photo pager; it listens to its own pager's page changes to keep the
 * captions in step while swiping.
 */
public class Gallery176872 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int startIndex = -1;
    /**
     * Gates onCreate's jump to the page given by the index_position extra of the launching intent.
     */
    private boolean indexFromIntent = false;
    /**
     * Read once when the activity is constructed; it gates the wallpaper menu item, the wallpaper
     * context item and the whole body of applyWallpaper.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    /**
     * Gates both the share toolbar item and the share context item; createShareIntent returns null
     * when it is false.
     */
    private boolean shareEnabled = true;
    /**
     * Default for captionState on a fresh start, and removes the captions toolbar item when false.
     */
    private boolean captionsEnabled = true;

    /**
     * Set to 2 before any request so the rationale dialog's request carries the same code that
     * onRequestPermissionsResult handles in its case 2.
     */
    private int permissionRequestCode;

    /**
     * A single instance, so the object unregistered in onDestroy is the same one registered in
     * onCreate.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before WallpaperManager.setStream so the receiver can tell a change this activity
     * triggered from any other wallpaper change; cleared on receipt or when opening the asset
     * fails.
     */
    private boolean wallpaperPending = false;

    // whether the captions are currently shown; also saved in onSaveInstanceState
    private boolean captionState = captionsEnabled;

    // caption helper handed to each photo fragment
    private CaptionStore captionStore = null;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Navigation helper
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned twin: UnpinnedWithBackgroundImage
        // becomes PinnedWithBackgroundImage, UnpinnedNoImage becomes PinnedNoImage, and any other
        // style passes through unchanged.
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
        return false;
    }

    /**
     * The state pager adapter drops off-screen fragments and rebuilds them from saved state, so
     * the tracking map below can only hold weak references that may go stale.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        // Track fragments in this object so we can dynamically update the contents of each
        // (ie when the captions are toggled)
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null rather than a fragment when resources are unavailable.
            Resources res = getResources();
            if (res == null) return null;

            // The three arrays are parallel and indexed by the same position; getCount counts only
            // the files array, so the titles and captions arrays must be at least as long.
            String[] photoFiles = res.getStringArray(R.array.Gallery176872_photo_files);
            String[] photoTitles = res.getStringArray(R.array.Gallery176872_photo_titles);
            String[] photoCaptions = res.getStringArray(R.array.Gallery176872_photo_captions);
            if (photoFiles == null || photoTitles == null || photoCaptions == null) return null;

            // add the gallery location to the beginning of photoFiles[position] to form a valid file path
            String photoFile = "Gallery176872/gallery_736333_498785_176872/" + photoFiles[position];

            // initialize the fragment to show the image
            return PhotoViewerFragment.newInstance(photoFile, photoTitles[position], photoCaptions[position],
                    captionState, captionStore);
        }

        @Override
        public int getCount() {
            // Re-reads the array on every call instead of caching its length.
            return getResources().getStringArray(R.array.Gallery176872_photo_files).length;
        }

        // Track fragments
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already held for this position or creates one
            // through getItem, so repeated calls from updateFragmentState reuse the live fragment.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                // Clears any earlier reference for the position before storing the new one, so
                // each position maps to at most one live fragment.
                WeakReference<Fragment> oldRef = fragments.get(position);
                if (oldRef != null) {
                    oldRef.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry is left in place but its reference is cleared, so the captions loop in
            // onOptionsItemSelected reads null and skips destroyed pages.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> oldRef = fragments.get(position);
            if (oldRef != null) {
                oldRef.clear();
            }
        }
    }

    // Photo share helpers
    private Uri savePhotoToPictures (final int position, boolean setAsWallpaper) {
        Uri mUri = null;
        File assetFile = null;

        // Get asset
        String source = getPhotoPath(position);
        // An empty path means the position was out of range, so nothing is copied.
        if (source != "" && (mUri = Uri.parse(source)) != null) {
            // Set file name
            String srcFileName = mUri.getLastPathSegment();
            // The extension keeps its dot, so "sunset.jpg" gives ".jpg" and the base name used
            // later becomes "sunset".
            String fileExtension = srcFileName.substring(srcFileName.lastIndexOf("."));
            String fileNameWithoutExtension = srcFileName;
            // Wallpaper copies always use the base name "wallpaper", so repeated sets produce
            // wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg and so on.
            if (setAsWallpaper) {
                if (srcFileName != null && !"".equals(srcFileName)) {
                    fileExtension = srcFileName.substring(srcFileName.lastIndexOf("."));
                } else {
                    fileExtension = ".jpg";
                }
                fileNameWithoutExtension = "wallpaper";
            } else if (srcFileName == null || "".equals(srcFileName)) {
                // Generic name used only when the source Uri has no last path segment.
                fileNameWithoutExtension = "image";
                fileExtension = ".jpg";
            }

            // Set path
            File nDir;
            // getExternalStoragePublicDirectory exists from API 8; older systems get the same
            // Pictures location assembled from the storage root.
            if (Build.VERSION.SDK_INT >= 8) {
                nDir = new File (
                        Environment.getExternalStoragePublicDirectory (
                                Environment.DIRECTORY_PICTURES
                        ), File.separator + "Family Quotes Wallpapers"
                );
            } else {
                nDir = new File (
                        Environment.getExternalStorageDirectory()
                                + File.separator + "Pictures"
                                + File.separator + "Family Quotes Wallpapers"
                );
            }
            // The result of mkdirs is not checked; a directory that cannot be created shows up
            // later as the IOException caught around the copy.
            if (!nDir.exists()) {
                nDir.mkdirs();
            }

            // Create new path and file name
            String uniqueFilePath = nDir.getAbsolutePath();
            if (uniqueFilePath != null) {
                uniqueFilePath = uniqueFilePath(uniqueFilePath, fileNameWithoutExtension, fileExtension);
            }
            if (uniqueFilePath != null) {
                mUri = Uri.parse(uniqueFilePath);
                if (mUri != null) {
                    assetFile = new File(mUri.getPath());
                }
            } else {
                mUri = null;
            }

            // Copy asset
            if (assetFile != null) {
                try {
                    // openFd works only for assets stored uncompressed in the package; otherwise
                    // it throws an IOException that is caught and printed, and the destination Uri
                    // is still returned.
                    AssetFileDescriptor afd = getResources().getAssets().openFd(source);
                    // The scan broadcast is sent only after the copy has finished, so the scanner
                    // sees complete bytes; the scan itself runs asynchronously.
                    copyAssetToFile(afd, assetFile);
                    // Let MediaScanner know and update downloads provider.
                    Intent scanFileIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri
                    );
                    sendBroadcast(scanFileIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return mUri;
    }

    private static void copyAssetToFile(AssetFileDescriptor afd, File assetFile)
            throws IOException {
        // Streams the descriptor's bytes into the file through an 8 KB buffer; any IOException is
        // printed and rethrown, and both streams are closed in finally, input first.
        InputStream inputStream = null;
        OutputStream outputstream = null;
        try {
            byte data[] = new byte[8192];
            int count;

            inputStream = new BufferedInputStream(afd.createInputStream());
            outputstream = new BufferedOutputStream(new FileOutputStream(assetFile));

            // read returns -1 at end of stream and can return fewer bytes than the buffer holds,
            // so only count bytes are written each pass.
            while ((count = inputStream.read(data)) != -1) {
                outputstream.write(data, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputstream != null) {
                    outputstream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            }

        }
    }

    private static String uniqueFilePath(final String dirPath, String fileBase, String
            fileExtension) {
        String uId = fileBase + fileExtension;
        int upto = 0;
        File f = new File(dirPath, uId);
        while (f.exists()) {
            ++upto;
            uId = fileBase + upto + fileExtension;
            f = new File(dirPath, uId);
        }
        return "file://" + dirPath + File.separator + uId;
    }

    // Broadcast helpers
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any wallpaper change not started by this activity is ignored; the flag is reset so
            // only the first broadcast after a set shows the toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Create share intent.
     */
    private Intent createShareIntent(final int position) {
        // Builds an ACTION_SEND intent whose stream is the asset path appended to the app's
        // FileAssetProvider content authority, so sharing makes no copy in storage; it returns a
        // chooser, or null when sharing is off or the position has no path.
        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String source = getPhotoPath(position);
            if (source != "") {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + source));
            } else { shareIntent = null; }
        }
        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    // helpers
    private String getPhotoPath(final int position) {
        // Returns the asset path with the gallery folder prefix, or an empty string when the
        // position is outside the array; with 3 files, position 3 gives "".
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery176872_photo_files);
        String photoFile = "";
        if (position >= 0 && position < photoFiles.length && photoFiles[position] != "") {
            photoFile = "Gallery176872/gallery_736333_498785_176872/" + photoFiles[position];
        }
        return photoFile;
    }

    // sets the passed photo (by index) as the current wallpaper
    private void applyWallpaper(final int index) {
        // Two routes: on old systems without the fallback it streams the asset straight into
        // WallpaperManager and returns, otherwise it saves a copy, finds or creates its MediaStore
        // entry and hands that content Uri to a "set as" chooser.
        if (wallpaperEnabled) {
            // Before Gingerbread, with no fallback support, nothing is written to storage; the
            // asset stream feeds WallpaperManager directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {
                // Set wallpaper
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast it causes
                        // already finds the flag raised.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets()
                                .open(photoPath);
                        WallpaperManager wallpaperManager =
                                WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e1) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    // Saves a copy under the "wallpaper" base name, so the chooser gets a real
                    // file rather than an asset.
                    Uri mUri = savePhotoToPictures(index, wallpaperEnabled);
                    File targetFile = new File (mUri.getPath());
                    String absoluteFilePath = targetFile.getAbsolutePath();

                    // Get the content URI for the image file from MediaStore
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{absoluteFilePath},
                            null
                    );

                    // Looks up the MediaStore row whose DATA column equals the saved file's
                    // absolute path; a row with _ID 42 yields the Uri EXTERNAL_CONTENT_URI/42.
                    Uri contentUri = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor
                                        .getColumnIndex(MediaStore.MediaColumns._ID)
                        );
                        contentUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id)
                        );
                    } else if (targetFile.exists()) {
                        // When the asynchronous scan has not indexed the file yet, a row is
                        // inserted for the path so a content Uri exists right away.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, absoluteFilePath);
                        contentUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                        );
                    }

                    if (contentUri != null) {
                        // ATTACH_DATA lists apps that can use the image, such as wallpaper
                        // setters; the grant flags let the chosen app read and write the content
                        // Uri.
                        Intent wallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                        wallpaperIntent.setDataAndType(contentUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        wallpaperIntent.addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );

                        Intent chooser = Intent.createChooser(
                                wallpaperIntent, getString(R.string.set_as_chooser_title)
                        );
                        // NEW_TASK lets the chooser start in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e1) {
                            // With no app able to handle the chooser, WallpaperFallback is
                            // preferred when available; otherwise the asset is streamed into
                            // WallpaperManager as in the old-system route.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                // Fallback to using the Android wallpaper manager
                                try {
                                    if (photoPath != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream is = getResources().getAssets()
                                                    .open(photoPath);
                                            WallpaperManager wallpaperManager =
                                                    WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(is);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e2) {
                                            wallpaperPending = false;
                                            Toast.makeText(
                                                this,
                                                R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    }
                                } catch (NullPointerException e2) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // runtime permissions
    private void setAsWallpaper() {
        // Request permissions if on API 23+, otherwise, write to the external storage
        permissionRequestCode = 2;
        // With the write permission granted, the wallpaper is applied to the current page at once;
        // otherwise the permission is requested, after a rationale dialog when the system asks for
        // one, and the result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            // Only the OK button requests the permission; Cancel just dismisses
                            // the dialog and nothing is applied.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Gallery176872.this, new String[]{
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                            }
                        }
                    };
                String alertMessage =
                        getString(R.string.file_save_permission_request);

                new AlertDialog.Builder(this)
                        .setMessage(alertMessage)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener)
                        .create()
                        .show();
            } else {
                // Uses the literal 2, the same value as permissionRequestCode, so the result
                // reaches case 2 of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2
                );
            }
        } else { applyWallpaper(pager.getCurrentItem()); }
    }

    // Activity
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176872_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The action always targets the page currently shown by the pager, not the view the
        // context menu was opened on.
        int position = pager.getCurrentItem();

        if (position != -1) {
            // Items are told apart by group id because every context item is added with item id 0:
            // group 1 is wallpaper and group 3 is share, matching onCreateContextMenu.
            switch (item.getGroupId()) {
                // Set as wallpaper
                case 1: { if (wallpaperEnabled) { setAsWallpaper(); } break; }

                // Group 2 is consumed without doing anything.
                case 2: {
                    break;
                }

                // Share
                case 3: {
                    if(shareEnabled) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Returns true for the groups handled above so the event is not passed on.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the PhotoViewPager with id pager and the contentAdLayout
        // container that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176872_activity_title);

        // A restored activity keeps its previous caption visibility, defaulting to shown if the
        // key is missing.
        if (savedInstanceState != null) {
            // restore local variable states
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            // apply default preference values
            captionState = captionsEnabled;
        }

        captionStore = CaptionStore.getInstance(this);

        // register the wallpaper changed listener
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity lifetime.
        registerReceiver(wallpaperChangedReceiver, wallpaperIntentFilter);

        // create the ViewPager instance
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts a 16 dp gap between pages into pixels; at a display density of 2.0 that is 32
        // px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        this.pager.setAdapter(pagerAdapter);
        // Registers this activity for the scroll and selection callbacks that re-apply captions.
        this.pager.setOnPageChangeListener(this);
        if (indexFromIntent) {
            Bundle bundle = getIntent().getExtras();
            // -1 stands for no extras or no index_position key, in which case the pager stays on
            // its first page.
            int index = bundle != null ? bundle.getInt("index_position", -1) : -1;
            if (index != -1) {
                // Passing false jumps to the page without the scroll animation.
                this.pager.setCurrentItem(index, false);
            }
        }

        // load ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the base menu (always shown)
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds every item; disabled features are removed from it afterwards.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // if the wallpaper and captions are disabled, we need to remove their options from
            // the toolbar menu
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(shareEnabled) {
            // Share is added in code under R.id.share so onOptionsItemSelected routes it like the
            // inflated items.
            MenuItem menuItem = menu.add(
                    Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // build the context menu
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group ids 1 and 3 are what onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        // Create share item
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same permission-checked flow as the wallpaper context item.
            case R.id.set_as_wallpaper: {
                setAsWallpaper();

                return true;
            }
            case R.id.captions: {
                // toggle the captionState local variable
                captionState = !captionState;
                // Only the visible page gets manageScrollBar set to true; the other tracked pages
                // are updated without it.
                int currentPosition = pager.getCurrentItem();

                // first update the fragment represented by the currently visible item, then
                // update the other fragments that are still tracked by the adapter
                updateFragmentState(currentPosition, captionState, true);

                // Walks every position but updates only pages whose weak reference still holds a
                // live fragment, skipping the current page already handled.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment trackedFragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
                    if (ref != null) {
                        trackedFragment = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) trackedFragment;
                    if (i != currentPosition && fragment != null) {
                        fragment.setCaptionVisible(captionState, false);
                    }
                }

                return true;
            }

            case R.id.share: {
                // Shares the page currently shown by the pager.
                startActivity(createShareIntent(pager.getCurrentItem()));

                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    // Save/restore state
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            // Reads the same key written in onSaveInstanceState, defaulting to captions shown.
            captionState = savedState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The key must match the one read in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(savedState);

        if (savedState != null) {
            savedState.putBoolean("CaptionState", captionState);
        }
    }

    // ViewPager.e methods
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ensure that the fragment before and after this page have captions toggled correctly
        updateFragmentState(position, captionState, false);
        // During a drag, position and position plus one are the two pages on screen; on the last
        // page the second index fails the range check in updateFragmentState and is ignored.
        updateFragmentState(position + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int position) {
        // clear the pager's transition listener and refresh the captions of this page
        this.pager.activeView = null;
        // Re-applies the caption flag to the newly selected page in case its fragment was created
        // before the latest toggle.
        updateFragmentState(position, captionState, false);
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    // helpers
    private void updateFragmentState(int position, boolean showCaptions, boolean manageScrollBar) {
        // Out-of-range positions do nothing; instantiateItem returns the existing fragment for the
        // position or creates it.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaptions, manageScrollBar);
            }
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Delayed ad loading
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same ad container used in onCreate, with the content ad configuration.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister the previously registered broadcast receiver
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Dialog permission handler
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] results) {
        switch(requestCode) {
            // Set as wallpaper
            case 2: {
                // The results array can be empty when the request is interrupted, so its length is
                // checked before reading it.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // Applies to the page shown when the result arrives, which can differ from the
                    // page shown when the request was made.
                    applyWallpaper(pager.getCurrentItem());
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
