/*
 * Pages through a fixed set of bundled photos listed in string array resources, one
 * PhotoViewerFragment per page, with a caption toggle, sharing and a set-as-wallpaper action.
 * PhotoPagerAdapter builds each fragment from three parallel arrays and keeps weak references to
 * the fragments it has handed out, so the caption toggle and the page callbacks can push
 * captionState into pages that already exist. Sharing and wallpaper both start from getPhotoPath,
 * so the viewer, the share URI and the exported file all name the same asset. The wallpaper action
 * runs from a menu through ensureStoragePermission, possibly through onRequestPermissionsResult,
 * into setAsWallpaper. That method either streams the asset straight to WallpaperManager, or
 * exports it to the pictures folder and opens an attach-data chooser on its media store URI. The
 * wallpaper-changed receiver is registered in onCreate and unregistered in onDestroy, and it reads
 * wallpaperPending to decide whether to show a success toast.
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

public class Gallery177191
        extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int currentIndex = -1;

    /**
     * Static, so every instance of this activity shares the one helper; its only use here is
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    /**
     * Set to 2 just before a permission request. The rationale dialog passes this field, the
     * direct request passes a literal 2, and onRequestPermissionsResult matches 2, so all three
     * values must stay equal.
     */
    private int permissionRequestCode;

    // Restoring the pager position from the intent extras is disabled.
    private boolean restoreIndexEnabled = false;

    /**
     * Evaluated once when the activity is constructed; it decides whether the wallpaper menu
     * entries exist and whether setAsWallpaper does anything.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;

    /**
     * Kept in a final field so that onDestroy unregisters the same object onCreate registered.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * True only between a direct WallpaperManager.setStream call and the next wallpaper-changed
     * broadcast, so changes made by other apps or by the chooser path produce no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsDefault, is overwritten from saved state in onCreate and
     * onRestoreInstanceState, and is handed to every fragment getItem creates, so pages built
     * later pick up the current toggle.
     */
    private boolean captionState = captionsDefault;

    /**
     * Filled in onCreate before the adapter exists, so every fragment built by getItem receives
     * the store rather than null.
     */
    private CaptionStore captionStore = null;

    ///////////////////////////////////////////////////////////////////////
    //
    // Private utility classes, etc.
    //
    ///////////////////////////////////////////////////////////////////////

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        // Weak references to the fragments the adapter has instantiated, keyed by position.
        Map<Integer, WeakReference<Fragment>> photoFragments = new HashMap<>();


        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * The map entry stays after the reference is cleared, so a later lookup returns a
         * reference whose get() is null; the caption loop in onOptionsItemSelected treats that the
         * same as a missing page.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> ref = photoFragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }


        /**
         * The page count is the length of the photo files array. The titles and captions arrays
         * must be at least this long, or getItem indexes past their end.
         */
        @Override
        public final int getCount() {
            return Gallery177191.this.getResources().getStringArray(R.array.Gallery177191_photo_files)
                    .length;
        }


        /**
         * Builds the fragment for page i from the i-th entry of each of the three arrays. For a
         * file entry "a.jpg", the asset path becomes
         * "Gallery177191/gallery_736333_498785_177191/a.jpg", the same prefix getPhotoPath adds.
         */
        @Override
        public final Fragment getItem(int i) {
            Fragment result = null;
            Resources resources = Gallery177191.this.getResources();

            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery177191_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery177191_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery177191_photo_captions);

                // If any array lookup yields null, no fragment is built and null is returned.
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    result = PhotoViewerFragment.newInstance("Gallery177191/gallery_736333_498785_177191/" + photoFiles[i],
                            photoTitles[i], photoCaptions[i], captionState, captionStore);
                }
            }

            return result;
        }


        /**
         * The superclass returns the fragment already attached at this position or calls getItem
         * for a new one. Recording the result here keeps the map pointing at whichever fragment
         * currently owns each position.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                // The cast relies on getItem only ever producing PhotoViewerFragment instances.
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;

                WeakReference<Fragment> ref = photoFragments.get(position);
                if (ref != null) {
                    ref.clear();
                }
                photoFragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    /**
     * The wallpaper-changed broadcast fires for any change to the wallpaper, so the flag check
     * limits the toast to changes this activity started, and clearing it means only one toast
     * appears per request.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // Lifecycle methods
    //
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery177191_activity_title);

        // After recreation, the saved toggle is used, defaulting to true if the key is absent; on
        // a fresh start the captionsDefault value is used.
        captionState = savedInstanceState != null
                ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsDefault;
        // Must run before the adapter is created, because getItem passes captionStore into each
        // new fragment.
        captionStore = CaptionStore.getInstance(this);

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay together.
        registerReceiver(wallpaperReceiver, iFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32,
        // and the cast truncates any fraction.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16,
                getResources().getDisplayMetrics());
        pager.setPageMargin(margin);

        pager.setAdapter(pagerAdapter);
        // Routes scroll and selection events to this activity's onPageScrolled and onPageSelected,
        // which keep page captions in sync.
        pager.setOnPageChangeListener(this);

        int pendingIndex = -1;
        // restoreIndexEnabled is false, so this block is skipped. When enabled, it jumps without
        // animation to the "index_position" extra, with -1 meaning no position was passed.
        if (restoreIndexEnabled) {
            Bundle extra = getIntent().getExtras();
            pendingIndex = extra != null
                    ? extra.getInt("index_position", -1)
                    : -1;
            if (pendingIndex != -1) {
                pager.setCurrentItem(pendingIndex, false);
            }
        }

        // The same ad load is repeated in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout,
                AdConfig.CONTENT);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored under "CaptionState", the key that onCreate and onRestoreInstanceState read
            // back.
            outState.putBoolean("CaptionState", captionState);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same default of true as onCreate and is assigned before the superclass
            // restores the rest of the state.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items are told apart by group id only: 1 is wallpaper and 3 is share, and every item id
        // is 0. onContextItemSelected therefore switches on getGroupId; no item is added for group
        // 2.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = pager.getCurrentItem();
        // A current item of -1 and any unknown group are left to the superclass; every handled
        // group returns true.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperSupported) {
                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    // Disabled
                    break;
                case 3:
                    if (shareEnabled) {
                        // createShareIntent returns null when the index has no photo path, so
                        // nothing is started in that case.
                        Intent intent = createShareIntent(index);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(
                R.menu.photo_viewer_options_menu,
                menu);

        // captionsDefault also decides whether the captions toggle is offered, and
        // wallpaperSupported decides whether the XML-defined wallpaper item stays.
        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code with the R.id.share id, which is the id
            // onOptionsItemSelected matches, and is shown permanently in the action bar.
            MenuItem item = menu.add(
                    Menu.NONE,
                    R.id.share,
                    0,
                    R.string.options_menu_share);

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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.captions:
                // The visible page is updated with transitions. Other live fragments are updated
                // without them, because they are off screen. Pages with no live fragment get the
                // new value from getItem when they are built.
                captionState = !captionState;
                int curr = pager.getCurrentItem();
                refreshFragment(curr, captionState, true);
                // Apply the new caption state to the other fragments the adapter still holds
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // The reference may be missing or already cleared by destroyItem or garbage
                    // collection, leaving fragment null, and such pages are skipped.
                    WeakReference<Fragment> ref = pagerAdapter.photoFragments.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != curr && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionState, false);
                    }
                }
                result = true;
                break;
            case R.id.set_as_wallpaper:
                // Same entry point as the context menu; the wallpaper is only set once storage
                // permission is held.
                ensureStoragePermission();
                result = true;
                break;
            case R.id.share:
                // Shares whichever page is showing when the menu item is tapped.
                Intent intent = createShareIntent(pager.getCurrentItem());
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // Navigation
    //
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // Callbacks
    //
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a swipe is in progress, position is the left page and position + 1 is the page
        // coming into view. Both are given the current caption state without animation, and
        // refreshFragment ignores position + 1 when it is past the last page.
        refreshFragment(position, captionState, false);
        refreshFragment(position + 1, captionState, false);
    }


    @Override
    public void onPageScrollStateChanged(int position) {
    }


    @Override
    public void onPageSelected(int position) {
        // Cleared before the newly selected page is refreshed.
        pager.activeView = null;
        refreshFragment(position, captionState, false);
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // Private utility methods
    //
    ///////////////////////////////////////////////////////////////////////

    private void ensureStoragePermission() {
        // Three outcomes: the permission is already held and the wallpaper is set at once; a
        // rationale dialog is shown first; or the request goes straight out. The last two finish
        // in onRequestPermissionsResult.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // OK issues the request; Cancel only closes the dialog, so the
                            // wallpaper action is dropped.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Gallery177191.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
            } else {
                // The literal 2 here must match permissionRequestCode and the case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
        else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch(requestCode) {
            case 2:
                // grantResults is empty when the request is interrupted, and if the permission is
                // denied nothing happens. Only a grant goes on to set the page that is current at
                // that moment.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                // Request codes other than 2 are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // Configuration functions
    //
    ///////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery177191_activity_title);
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // Overrides
    //
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    @Override
    protected boolean isParentReachable() {
        // The string "material" is passed through unchanged to the shared helper.
        return navigationHelper.isParentReachable(this, "material");
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }


    /**
     * Maps the two unpinned detail styles onto their pinned equivalents, so this screen always
     * uses a pinned variant of whichever style the base class picks; any other style id is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout,
                AdConfig.CONTENT);
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // Gallery Specific (recurring methods, typically)
    //
    ///////////////////////////////////////////////////////////////////////

    private void refreshFragment(final int index, final boolean captionState, final boolean transitionsEnabled) {
        // The bounds check lets callers pass position + 1 or other out-of-range values without
        // effect. instantiateItem returns the fragment already held for that index, or builds one
        // through getItem.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(captionState, transitionsEnabled);
            }
        }
    }


    /**
     * Returns "" for an index outside the files array. For example, index 2 with two files gives
     * "", and every caller treats "" as no photo.
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery177191_photo_files);
        // Bounds are checked against the files array, which is the same array getCount uses.
        String photoPath = index >= 0 && index < photoFiles.length ? photoFiles[index] : "";
        if (photoPath != "") {
            photoPath = "Gallery177191/" +
                    "gallery_736333_498785_177191/" + photoPath;
        }
        return photoPath;
    }


    /**
     * Builds an ACTION_SEND intent for image/jpeg whose stream is a content URI under the
     * FileAssetProvider authority plus the asset path. For example,
     * "Gallery177191/gallery_736333_498785_177191/a.jpg" is appended after the authority. The
     * intent is wrapped in a chooser, or null is returned when the index has no photo.
     */
    private Intent createShareIntent(int index) {
        Intent intent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" +
                            photoPath);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    intent = null;
                }
            }

            if (intent != null) {
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return intent;
    }


    private Uri exportPhotoToPictures(int index, boolean forWallpaper) {
        // Copies the photo asset into the public pictures folder and returns its file:// URI
        Uri photoUri = null;
        File photoFile = null;

        String photoPath = getPhotoPath(index);
        if (photoPath != "") {
            // Parsed only so the last path segment gives the file name; for the example path this
            // is "a.jpg" with extension ".jpg".
            photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String name = photoUri.getLastPathSegment();
                String extension = name.substring(name.lastIndexOf("."));

                // For wallpapers the base name becomes "wallpaper" and the extension is kept, so
                // "a.jpg" is exported as "wallpaper.jpg" or a numbered variant. Other exports keep
                // their own name.
                if (forWallpaper) {
                    if (name == null || "".equals(name)) {
                        name = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    }
                } else if (name == null || "".equals(name)) {
                    name = "image";
                    extension = ".jpg";
                }
                File directory = null;
                // From API 8 on, the folder sits under the public Pictures directory; earlier
                // versions build the equivalent path by hand under external storage.
                if (Build.VERSION.SDK_INT >= 8) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Family Quotes Wallpapers");
                }
                else {
                    directory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "Family Quotes Wallpapers");
                }

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // Pick a file name that isn't taken yet
                String fileUrl = directory.getAbsolutePath();
                if (fileUrl != null) {
                    fileUrl = uniqueFileUrl(fileUrl, name, extension);
                }

                if (fileUrl != null) {
                    photoUri = Uri.parse(fileUrl);
                    if (photoUri != null) {
                        photoFile = new File(photoUri.getPath());
                    } else {
                        photoUri = null;
                    }
                }
                else {
                    photoUri = null;
                }

                if (photoFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed and throws
                        // otherwise. The exception is caught here and the URI is still returned,
                        // so setAsWallpaper checks whether the file exists before using it.
                        AssetFileDescriptor assetFD = getResources().getAssets().openFd(photoPath);
                        Gallery177191.copyAssetToFile(assetFD, photoFile);

                        // Asks the media scanner to index the new file; setAsWallpaper queries the
                        // media store right away and inserts a row itself if the scan has not
                        // finished yet.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return photoUri;
    }


    private static String uniqueFileUrl(String path, String name, String extension) {
        String filename = name + extension;
        File file = new File(path, filename);
        int count = 0;
        while (file.exists()) {
            ++count;
            filename = name + count + extension;
            file = new File(path, filename);
        }

        return "file://" + path + File.separator + filename;
    }


    /**
     * Copies the asset's bytes through an 8 KiB buffer until read returns -1. Read and write
     * errors are logged and rethrown to the caller, and both streams are closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File outFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buf = new byte[8192];
            is = new BufferedInputStream(assetFD.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(outFile));

            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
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


    private void setAsWallpaper(int index) {
        if (wallpaperSupported) {
            // Below API 9, when WallpaperFallback is not supported, the asset stream is handed
            // straight to WallpaperManager. Every other case goes through the export and chooser
            // path.
            if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        InputStream is = getResources().getAssets().open(photoPath);

                        // Set before setStream so the broadcast that follows triggers the success
                        // toast; it is reset on failure so an unrelated later change shows
                        // nothing.
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this)
                                .setStream(is);

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperSupported) {
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    // wallpaperSupported is true on this branch, so the export is named as a
                    // wallpaper.
                    Uri photoUri = exportPhotoToPictures(index, wallpaperSupported);

                    File exportedFile = new File(photoUri.getPath());
                    String exportedPath = exportedFile.getAbsolutePath();

                    // Look up the exported file in the media store
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{exportedPath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Turns the row id into a content URI. For example, id 42 gives the images
                        // collection URI with "/42" appended, which other apps can open once the
                        // URI grants below are applied.
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        photoUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));
                    } else if (exportedFile.exists()) {
                        // Media file wasn't found, but the file is there. Insert the image into the media library and
                        // get the URI for it
                        ContentValues values = new ContentValues();
                        // Registers the file directly when the scan has not indexed it yet; insert
                        // returns the new row's content URI or null.
                        values.put(MediaStore.Images.Media.DATA, exportedPath);
                        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        photoUri = null;
                    }

                    if (photoUri != null) {
                        // Offers the image to any app that accepts attached image data and grants
                        // it access to the URI. The chooser runs in a new task.
                        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                        intent.setDataAndType(photoUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent = Intent.createChooser(
                                intent,
                                getString(R.string.set_as_chooser_title));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // When no app can take the attach intent, WallpaperFallback is
                            // launched if it is available; otherwise the asset is streamed to
                            // WallpaperManager, as on the old-API branch.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        try {
                                            InputStream is = getResources().getAssets().open(photoPath);

                                            wallpaperPending = true;
                                            WallpaperManager.getInstance(this)
                                                    .setStream(is);

                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex) {
                                            wallpaperPending = false;
                                            Toast.makeText(this,
                                                    R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
