/*
 * Shows a gallery of bundled photo assets in a swipeable pager, one fragment per entry of the
 * photo_files string array, with menu actions to toggle captions, share a photo or set it as
 * wallpaper. A single captionsVisible flag is pushed into fragments by the page-change callbacks,
 * the captions menu item and applyFragmentState. The adapter keeps weak references to the
 * fragments it has created so the toggle can reach pages that are not on screen. Wallpaper
 * requests pass through ensureStoragePermission, which calls applyWallpaper at once or after the
 * permission result arrives with request code 2. applyWallpaper copies the asset to public storage
 * via exportPhoto and offers it to other apps, or streams it into WallpaperManager, while a
 * receiver registered in onCreate toasts success when wallpaperPending is set.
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
 * The activity is its own ViewPager page-change listener, so selection and scroll events can
 * re-apply the shared caption state to the pages involved.
 */
public class Gallery176742 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int selectedIndex = -1;
    /**
     * Gates reading the "index_position" extra in onCreate; while false the pager opens on its
     * default first page.
     */
    private boolean hasIndexExtra = false;
    private boolean canShare = true;
    /**
     * Fixed once at construction; when false, onCreateOptionsMenu drops the wallpaper item,
     * onCreateContextMenu skips it and applyWallpaper returns immediately.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean captionsEnabledByDefault = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on its IOException or
     * by the receiver, so the success toast only follows wallpaper changes this activity started
     * itself.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility shared by every page; persisted under "CaptionState" and handed to each
     * new fragment through getItem.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    private CaptionStore captionStore = null;

    /**
     * Static, so one helper is shared by all instances of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176742_activity_title);
        // After recreation the saved flag wins, defaulting to true when the key is absent; a fresh
        // start takes the default.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabledByDefault;
        }

        captionStore = CaptionStore.getInstance(this);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, wallpaperChangeFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16dp to whole pixels for the gap between pages; on a display with density 2.0
        // this gives 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        // Without this listener the caption state would not be re-applied as pages scroll into
        // view.
        pager.setOnPageChangeListener(this);

        if (hasIndexExtra) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            int indexToSelect = -1;
            if (extras != null) {
                indexToSelect = extras.getInt("index_position", -1);
            }

            // -1 is the value used when the extra is missing, so the current page is only moved
            // for an explicit index.
            if (indexToSelect != -1) {
                pager.setCurrentItem(indexToSelect, false);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
    }

    /**
     * Builds an ACTION_SEND intent with a content URI under the app's FileAssetProvider authority
     * and wraps it in a chooser. For example, an entry "a.jpg" at position 0 becomes
     * ".../FileAssetProvider/Gallery176742/gallery_736333_498785_176742/a.jpg". It returns null
     * when sharing is off or getPhotoPath gives its empty result for the position.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            if (canShare) {
                String photoFileUrl = getPhotoPath(position);
                if (photoFileUrl != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoFileUrl));
                } else {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Maps a pager position to an asset-relative path by prefixing the photo_files entry with the
     * gallery folder. A position below 0 or at or past the array length keeps the initial empty
     * result, which every caller checks before using the path.
     */
    private String getPhotoPath(int position) {
        String result = "";
        Resources res = getResources();
        String[] files = res.getStringArray(R.array.Gallery176742_photo_files);
        if (position >= 0 && position < files.length) {
            if (files[position] != "") {
                result = "Gallery176742/gallery_736333_498785_176742/" + files[position];
            }
        }
        return result;
    }

    /**
     * Picks one of two routes. On API levels below 9 without WallpaperFallback support, it streams
     * the asset straight into WallpaperManager. Otherwise it exports a copy to public storage and
     * asks another app to apply it through an ACTION_ATTACH_DATA chooser.
     */
    private void applyWallpaper(int position) {
        if (!canSetWallpaper) {
            return;
        }

        if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
            // Older devices: set the wallpaper straight from the asset stream.
            String path = getPhotoPath(position);
            if (path != "") {
                try {
                    // Raised before setStream so the WALLPAPER_CHANGED broadcast that follows
                    // produces the success toast; lowered again if opening or streaming the asset
                    // fails.
                    wallpaperPending = true;
                    InputStream input = getResources().getAssets().open(path);
                    WallpaperManager.getInstance(this).setStream(input);
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else {
            if (!canSetWallpaper) {
                return;
            }
            String path = getPhotoPath(position);
            if (path != "") {
                Uri fileUri = exportPhoto(position, canSetWallpaper);
                File file = new File(fileUri.getPath());
                String filePath = file.getAbsolutePath();
                // Looks for an existing MediaStore image row whose DATA column equals the exported
                // file's path.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath }, null);
                Uri uri = null;
                // Reuses the row's id to build a content URI when one exists; otherwise it inserts
                // a new row for the file, but only if the copy is actually on disk.
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The flags let the app chosen in the chooser read, and write, the MediaStore
                    // URI without holding storage permissions itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK launches the chooser in its own task rather than stacking it on
                    // this activity.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.launch(this);
                        } else {
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream input = getResources().getAssets().open(path);
                                        WallpaperManager.getInstance(this).setStream(input);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;

        // A newly selected page takes the current caption state without animation.
        applyFragmentState(position, captionsVisible, false);
    }

    // Keeps the captions of the pages coming into view in step while scrolling.
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left and position + 1 the one sliding in; applyFragmentState
        // ignores position + 1 when it is past the last page.
        applyFragmentState(position, captionsVisible, false);
        applyFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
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
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Flips the shared flag, animates the change on the visible page and applies it without
        // animation to every other page still held in registeredFragments. Pages whose reference
        // was cleared or collected are skipped; they pick up the flag from getItem or the page
        // callbacks when they return.
        if (id == R.id.captions) {
            captionsVisible = !(captionsVisible);
            int currentPagerPage = pager.getCurrentItem();
            applyFragmentState(currentPagerPage, captionsVisible, true);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment fragment = null;
                WeakReference<Fragment> registeredFragment = pagerAdapter.registeredFragments.get(i);
                if (registeredFragment != null) {
                    fragment = registeredFragment.get();
                }
                PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                if (i != currentPagerPage && frag != null) {
                    frag.setCaptionVisible(captionsVisible, false);
                }
            }
            return true;
        }
        else if (id == R.id.set_as_wallpaper) {
            // Setting the wallpaper first ensures write-storage permission, because applyWallpaper
            // may copy the photo to external storage.
            ensureStoragePermission();
            return true;
        } else if (id == R.id.share) {
            // Shares the photo on the page currently shown.
            int currentPagerPage = pager.getCurrentItem();
            Intent shareIntent = createShareIntent(currentPagerPage);
            startActivity(shareIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions toggle only appears when captions are enabled by default.
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Share is added in code as an always-visible toolbar action with its own icon, rather
        // than coming from the inflated menu resource.
        if (canShare) {
            MenuItem action = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the value ensureStoragePermission stores in storagePermissionRequestCode,
            // so only its request leads to applyWallpaper here.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private int storagePermissionRequestCode;

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is held before applyWallpaper runs on the current page. If
     * it is already granted, applyWallpaper runs at once. If the system asks for a rationale, a
     * dialog is shown first and OK triggers the request; otherwise the request is made directly. A
     * grant then arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        storagePermissionRequestCode = 2;
        int readPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176742.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storagePermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //Do nothing
                                break;
                        }
                    }
                };

                // Cancel does nothing, so no request is made and no wallpaper is set.
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storagePermissionRequestCode);
            }
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the caption flag, defaulting to true when the key is absent.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The caption flag is the only state this activity saves itself.
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176742_activity_title);
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart; any other style passes through
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    /**
     * Ignores positions outside 0 to getCount() - 1. The fragment is obtained through the
     * adapter's instantiateItem, which also records it in registeredFragments.
     */
    private void applyFragmentState(int position, boolean overlaysVisible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (frag != null) {
                frag.setCaptionVisible(overlaysVisible, animate);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared navigation helper.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids match those set in onCreateContextMenu: 1 asks for the wallpaper, 3 shares, and 2
     * is consumed with no action. Item ids are all 0, so they play no part.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPagerPage = pager.getCurrentItem();
        if (currentPagerPage != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as wallpaper
                    if (canSetWallpaper) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    // Share
                    if (canShare) {
                        Intent shareIntent = createShareIntent(currentPagerPage);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The menu group id carries the action, and onContextItemSelected switches on it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        //Tap item -> Set as Wallpaper
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        //Tap item -> Share
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * A FragmentStatePagerAdapter over the photo_files array. registeredFragments is keyed by
     * position and holds weak references, so the activity can reach live fragments without keeping
     * destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> registeredFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads the files, titles and captions arrays at the same index. The titles and captions
         * arrays must be at least as long as photo_files, because getCount follows that array's
         * length.
         */
        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] resFiles = res.getStringArray(R.array.Gallery176742_photo_files);
                String[] resTitles = res.getStringArray(R.array.Gallery176742_photo_titles);
                String[] resCaptions = res.getStringArray(R.array.Gallery176742_photo_captions);
                if (resFiles != null && resTitles != null && resCaptions != null) {
                    return PhotoViewerFragment
                            .newInstance("Gallery176742/gallery_736333_498785_176742/" + resFiles[position],
                            resTitles[position], resCaptions[position], captionsVisible, captionStore);
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            // Re-reads the array on every call, so the page count always equals the number of
            // photo_files entries.
            return getResources().getStringArray(R.array.Gallery176742_photo_files).length;
        }

        // To enable retrieving the fragments
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                // Any older reference for this position is cleared before the new one replaces it.
                WeakReference<Fragment> existingRegisteredFragment = registeredFragments.get(position);
                if (existingRegisteredFragment != null) {
                    existingRegisteredFragment.clear();
                }
                registeredFragments.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry is cleared but not removed, so a later lookup for this position
            // returns a reference whose get() is null, and callers check for that.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> existingRegisteredFragment = registeredFragments.get(position);
            if (existingRegisteredFragment != null) {
                existingRegisteredFragment.clear();
            }
        }
    }

    /**
     * Runs for every wallpaper change while the activity is alive, but only toasts when
     * wallpaperPending was set; it then lowers the flag so one change gives one toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();

                wallpaperPending = false;
            }
        }
    }

    private Uri exportPhoto(int position, boolean saveAsWallpaper) {
        Uri result = null;
        String photoFileUrl = getPhotoPath(position);
        if (photoFileUrl != "") {
            Uri photoUri = Uri.parse(photoFileUrl);
            if (photoUri != null) {
                File dFile = null;
                File file;
                AssetFileDescriptor fileDescriptor;
                try {
                    String lastPathSegment = photoUri.getLastPathSegment();
                    String fileNameBase = lastPathSegment;
                    // The extension includes the dot; for example "a.jpg" gives ".jpg".
                    String fileExtension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                    // Wallpaper exports are always named "wallpaper" plus the extension, with
                    // uniqueFileUrl adding a number on clashes; other exports keep the asset's own
                    // name.
                    if (saveAsWallpaper){
                        if (lastPathSegment == null || lastPathSegment.equals("")) {
                            fileNameBase = "wallpaper";
                            fileExtension = ".jpg";
                        } else {
                            fileNameBase = "wallpaper";
                            fileExtension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        }
                    } else {
                        if (lastPathSegment == null || lastPathSegment.equals("")) {
                            fileNameBase = "image";
                            fileExtension = ".jpg";
                        }
                    }

                    // Both branches end in the same subfolder of Pictures; API 8 and later ask the
                    // system for the public Pictures directory, while older builds build the path
                    // by hand.
                    if (Build.VERSION.SDK_INT >= 8) {
                        dFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                File.separator + "Family Quotes Wallpapers");
                    } else {
                        dFile = new File(Environment.getExternalStorageDirectory() +
                                File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                    }

                    if (!dFile.exists())
                    {
                        // Creates any missing parent folders too, so the first export works on a
                        // device without the folder.
                        dFile.mkdirs();
                    }

                    String photoFileDirectory = dFile.getAbsolutePath();
                    String proposedDestinationFileUrl = null;
                    if (photoFileDirectory != null) {
                        // Picks a free name so an earlier export is never overwritten.
                        proposedDestinationFileUrl = uniqueFileUrl(photoFileDirectory, fileNameBase, fileExtension);
                    }

                    if (proposedDestinationFileUrl != null) {
                        result = Uri.parse(proposedDestinationFileUrl);
                        if (result != null) {
                            file = new File(result.getPath());
                        } else {
                            file = null;
                        }
                    } else {
                        file = null;
                    }

                    if (file != null) {
                        // AssetManager.openFd needs the asset stored uncompressed in the package;
                        // otherwise it throws an IOException, which is caught below.
                        fileDescriptor = getResources().getAssets().openFd(photoFileUrl);
                        copyAssetToFile(fileDescriptor, file);

                        // Asks the media scanner to index the new file so gallery apps and
                        // MediaStore can list it.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                result));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Both streams are closed in finally,
     * and copy or close failures are printed and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor fileDescriptor, File destination) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(fileDescriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destination));

            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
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
    }

    private static String uniqueFileUrl(String fileDirectory, String fileNameBase, String fileExtension) {
        String proposedFileUrl = fileNameBase + fileExtension;
        File proposedFile = new File(fileDirectory, proposedFileUrl);
        int n = 0;
        while (proposedFile.exists()) {
            n++;
            proposedFileUrl = fileNameBase + Integer.toString(n) + fileExtension;
            proposedFile = new File(fileDirectory, proposedFileUrl);
        }

        proposedFileUrl = "file://" + fileDirectory + File.separator + proposedFileUrl;
        return proposedFileUrl;
    }
}
