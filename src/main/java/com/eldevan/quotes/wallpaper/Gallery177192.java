/*
 * Shows a swipeable pager of photos bundled as app assets, whose file names, titles and captions
 * come from three parallel string arrays, with each page a photo viewer fragment that shares one
 * caption-visibility flag and caption store. The options and context menus act on the current
 * page: they share it through a chooser, toggle captions on every live page, or start the
 * wallpaper flow. The wallpaper flow checks write-storage permission first, then either streams
 * the asset straight to the wallpaper manager or copies it to a public pictures folder, registers
 * the copy with the media store and offers it to other apps through an attach-data chooser. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy shows a success toast
 * only while wallpaperPending is set. Caption visibility survives recreation through the
 * "CaptionState" key of the saved instance state.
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

public class Gallery177192 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static helper shared by every instance; here it only answers isParentReachable, passing the
     * "material" argument.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery177192_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps each of the two unpinned detail styles from the superclass to its pinned counterpart
     * and returns any other style unchanged, e.g. DetailOverrides_UnpinnedNoImage becomes
     * DetailOverrides_PinnedNoImage.
     */
    protected int getDetailOverridesResId() {
        int result;
        result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a resource array, so the navigation parents
        // are set by resources rather than by code here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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

    /**
     * Created in onCreate and null before it; the page and menu handlers all assume onCreate has
     * run.
     */
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager viewPager;

    int selectedPosition = -1;

    /**
     * Builds one fragment per entry of the photo file array and records a weak reference per
     * position, so the caption toggle can reach pages that are alive without keeping destroyed
     * pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position; destroyItem clears a reference but leaves its key, so a present
         * key can still yield null from get() and readers must check for that.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // The three arrays are read with the same index, so the title and caption arrays need
            // at least as many entries as the file array or this throws
            // ArrayIndexOutOfBoundsException.
            Resources r = getResources();
            if (r != null) {
                String[] photoFiles = r.getStringArray(R.array.Gallery177192_photo_files);
                String[] photoTitles = r.getStringArray(R.array.Gallery177192_photo_titles);
                String[] photoCaptions = r.getStringArray(R.array.Gallery177192_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Same fixed folder prefix as getPhotoPath, so a page, its share intent and
                    // its wallpaper all resolve to the same asset, e.g. file "a.jpg" gives the
                    // prefix followed by "a.jpg".
                    String fullPath = "Gallery177192/gallery_736333_498785_177192/" + photoFiles[position];
                    // Every new page receives the current captionState and the shared
                    // captionStore, so both must be set before the adapter is attached.
                    return PhotoViewerFragment.newInstance(fullPath, photoTitles[position], photoCaptions[position], captionState, captionStore);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached at this position if there is
            // one and otherwise creates it through getItem, which is why updateFragment can call
            // this to fetch a page.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                // keep a weak reference to the fragment so it can be looked up by position
                WeakReference<Fragment> older = fragments.get(position);
                // Clears the previous reference before replacing it, keeping one live reference
                // per position.
                if (older != null) {
                    older.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> old = fragments.get(position);
            if (old != null) {
                old.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the same array getItem indexes, so the page count always matches the file
            // list.
            return getResources().getStringArray(R.array.Gallery177192_photo_files).length;
        }
    }

    /**
     * Toasts only when this activity started a direct wallpaper set, then clears the flag so one
     * set produces one toast; wallpaper changes made while the flag is false are ignored.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery177192_activity_title);
        // A recreated activity takes the saved flag, defaulting to true; a fresh launch starts
        // from captionsEnabled.
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        // Assigned before the adapter is attached because getItem passes it to every fragment it
        // creates.
        captionStore = CaptionStore.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, and both use the same receiver field, which
        // unregistering requires.
        registerReceiver(wallpaperReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels for the current screen, e.g. 32 px at a
        // density of 2.0.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // When enabled, the pager opens at the "index_position" extra; a missing extra or bundle
        // gives -1 and leaves the pager on page 0, and passing false skips the scroll animation.
        if (useIndexExtra) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }
        // for ads
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, contentLayout, AdConfig.CONTENT);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int posIndex, float position, int positionOffsetPixels) {
        // During a swipe, both the page on the left and the one entering from the right get the
        // current caption state without forcing, e.g. scrolling between pages 3 and 4 updates
        // both; posIndex + 1 past the last page is dropped by the bounds check in updateFragment.
        updateFragment(posIndex, captionState, false);
        updateFragment(posIndex + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int posIndex) {
        // Resets the pager's activeView before the newly selected page gets the current caption
        // state.
        viewPager.activeView = null;
        updateFragment(posIndex, captionState, false);
    }

    private void updateFragment(int posIndex, boolean ShowDescription, boolean ForceShow) {
        // Out-of-range positions are ignored, e.g. index 5 with 5 photos returns here.
        if (posIndex < 0 || posIndex >= pagerAdapter.getCount()) {
            return;
        }
        // Fetches the attached fragment at this position, or creates one through the adapter if
        // none is attached yet.
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, posIndex);
        if (fragment != null) {
            fragment.setCaptionVisible(ShowDescription, ForceShow);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Captions and wallpaper items are removed from the inflated menu when their features are
        // off, so onOptionsItemSelected only sees enabled items.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added at runtime rather than inflated, with an icon, and is always
            // shown as an action.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.share:
                // Shares whichever page is showing when the item is tapped.
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                return true;
            case R.id.captions:
                // Flips the shared flag, forces it on the visible page, then passes it unforced to
                // every other position that still has a live fragment; positions whose reference
                // was cleared are skipped.
                captionState = !captionState;
                int posIndex = viewPager.getCurrentItem();
                updateFragment(posIndex, captionState, true);
                for (int count = 0; count < pagerAdapter.getCount(); ++count) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragments.get(count);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (count != posIndex && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // The wallpaper is set only after the permission check passes, either immediately
                // or from onRequestPermissionsResult.
                checkStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * One receiver instance for the activity's lifetime, so the object registered in onCreate is
     * the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 2 matches the code requested by checkStoragePermission; on grant the wallpaper
            // is taken from the page current when the result arrives, and a denial does nothing.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(viewPager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read before calling the superclass, which restores the fragments, with true as the
            // default when the key is absent.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionState);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        // Every context action targets the current page rather than the view that was
        // long-pressed.
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            // Dispatches on group id, because every item is added with item id 0: FIRST is
            // wallpaper and FIRST + 2 is share, while FIRST + 1 does nothing but still counts as
            // handled.
            switch (menuItem.getGroupId()) {
                case ContextMenu.FIRST:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    break;
                case ContextMenu.FIRST + 1:
                    break;
                case ContextMenu.FIRST + 2:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to the superclass.
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Items are added only for enabled features, and their group ids must match the cases in
        // onContextItemSelected.
        if (wallpaperEnabled) {
            menu.add(ContextMenu.FIRST, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(ContextMenu.FIRST + 2, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Settings
    private boolean useIndexExtra = false;
    /**
     * Fixed when the activity is constructed, from WallpaperSupport.isDisabled.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    // Runtime
    private int permissionRequestCode;

    /**
     * Set just before a direct setStream, cleared on failure or by the receiver after its toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initialisers run in declaration order, so captionsEnabled is already set here;
     * onCreate then replaces this with the saved or default value.
     */
    private boolean captionState = captionsEnabled;
    private CaptionStore captionStore = null;

    /**
     * Returns a file Uri for a copy of the page's asset in the public pictures folder, or null
     * when the position has no photo. With addToMediaStore the copy is renamed "wallpaper" and
     * keeps the original extension, e.g. "x.png" becomes "wallpaper.png", or "wallpaper1.png" if
     * that name exists; otherwise the original file name is kept. An IOException is only logged,
     * so the Uri is returned even when the copy did not complete.
     */
    private Uri copyPhotoToPictures(final int position, boolean addToMediaStore) {
        Uri result = null;
        String normalizedAssetPath = getPhotoPath(position);
        if (normalizedAssetPath == "") {
            return result;
        }
        Uri src = Uri.parse(normalizedAssetPath);
        if (src != null) {
            String fileName = src.getLastPathSegment();
            // The extension is the text from the last dot, e.g. "photo.jpg" gives ".jpg".
            String fileNameSuffix = fileName.substring(fileName.lastIndexOf("."));
            if (addToMediaStore) {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "wallpaper";
                    fileNameSuffix = ".jpg";
                } else {
                    fileNameSuffix = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                }
            } else {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileNameSuffix = ".jpg";
                }
            }
            File picturesDir;
            // Both branches name the same app subfolder under Pictures; API 8 and later ask the
            // platform for the public pictures directory, while earlier builds assemble the path
            // by hand.
            if (Build.VERSION.SDK_INT >= 8) {
                picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
            } else {
                picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
            }
            if (!picturesDir.exists()) {
                // Creates the folder and any missing parents on first use.
                picturesDir.mkdirs();
            }
            String path = picturesDir.getAbsolutePath();
            if (path != null) {
                // Picks the first unused name in the folder, so an earlier copy is never
                // overwritten.
                path = uniqueFileUri(path, fileName, fileNameSuffix);
            }
            if (path != null) {
                result = Uri.parse(path);
            }
            File file = null;
            if (result != null) {
                file = new File(result.getPath());
            }
            if (file != null) {
                // copy this asset to the pictures folder
                try {
                    // openFd only works for assets stored uncompressed in the package; otherwise
                    // it throws, and the exception lands in the catch below.
                    copyAsset(getResources().getAssets().openFd(normalizedAssetPath), file);
                    // Add to media library
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Tries the base name, then base1, base2 and so on until a file does not exist, e.g. with
     * wallpaper.jpg and wallpaper1.jpg present it returns a file Uri ending in wallpaper2.jpg; the
     * result is never null.
     */
    private static String uniqueFileUri(String folder, String baseFileName, String fileNameSuffix) {
        String result = "";
        int count = 0;
        String targetName = baseFileName + fileNameSuffix;
        File targetFile = new File(folder, targetName);
        while (targetFile.exists()) {
            targetName = baseFileName + (++count) + fileNameSuffix;
            targetFile = new File(folder, targetName);
        }
        result = "file://" + folder + File.separator + targetName;
        return result;
    }

    private void checkStoragePermission() {
        // Stored in a field so the dialog's click listener, which runs later, requests with the
        // same code that onRequestPermissionsResult handles.
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Gallery177192.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                        }
                    }
                };
                // The rationale dialog requests the permission only on OK; Cancel closes it
                // without a request.
                new android.support.v7.app.AlertDialog.Builder(Gallery177192.this)
                        .setMessage(
                                message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create().show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // With the permission already granted, the wallpaper is set at once for the current
            // page.
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes the input before the output in the
     * finally block; read, write and close errors are logged and rethrown to the caller.
     */
    private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns null when sharing is off or the position has no photo; otherwise it builds an
     * image/jpeg send intent whose stream is a content Uri made from the app's asset provider plus
     * the asset path, and wraps it in a chooser.
     */
    private Intent createShareIntent(int position) {
        if (!shareEnabled) {
            return null;
        }
        Intent result = null;
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String normalizedAssetPath = getPhotoPath(position);
            if (normalizedAssetPath != "") {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + normalizedAssetPath));
            } else {
                return result;
            }
            result = shareIntent;
        }
        if (result != null) {
            result = Intent.createChooser(result, getString(R.string.share_using));
        }
        return result;
    }

    /**
     * Builds the asset path for a page, or returns an empty string when the position is out of
     * range, e.g. position 5 with 3 files; callers treat the empty result as no photo.
     */
    private String getPhotoPath(int position) {
        String normalizedAssetPath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery177192_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            if (photoFiles[position] != "") {
                normalizedAssetPath = "Gallery177192/gallery_736333_498785_177192/" + photoFiles[position];
            }
        }
        return normalizedAssetPath;
    }

    private void setWallpaper(final int position) {
        // Builds before Gingerbread without a fallback stream the asset straight to the wallpaper
        // manager; every other device goes through the copy-and-chooser path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {
            // Older devices: set the wallpaper directly
            if (wallpaperEnabled) {
                String normalizedAssetPath = getPhotoPath(position);
                if (normalizedAssetPath != "") {
                    try {
                        // Set the pending flag before setting the wallpaper
                        wallpaperPending = true;
                        // The flag is set before setStream so it is already true when the
                        // wallpaper-changed broadcast reaches the receiver.
                        InputStream wallpaper = getResources().getAssets().open(normalizedAssetPath);
                        WallpaperManager.getInstance(this).setStream(wallpaper);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Reset the flag upon failure and inform the user
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // load using Intent
            if (wallpaperEnabled) {
                String normalizedAssetPath = getPhotoPath(position);
                if (normalizedAssetPath != "") {
                    // The copy is named "wallpaper" plus the original extension because
                    // wallpaperEnabled is true on this path.
                    Uri wallpaperUri = copyPhotoToPictures(position, wallpaperEnabled);
                    // Register the copy in the public media store so other apps can open it by content URI
                    File f = new File(wallpaperUri.getPath());
                    final String path = f.getAbsolutePath();
                    // Looks up an existing media store row whose DATA column equals the copy's
                    // absolute path; if found, the Uri becomes the content Uri with that row id
                    // appended, e.g. id 42 gives EXTERNAL_CONTENT_URI/42.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{path}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (f.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, path);
                        wallpaperUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        wallpaperUri = null;
                    }
                    // Closed after both lookup branches, since the id is read before this point.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (wallpaperUri != null) {
                        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        // Lets the app picked in the chooser read and write the image through the
                        // content Uri.
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent targetedWallpaperIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                        // Required when the chooser is started from outside an activity task, and
                        // kept here for every launch.
                        targetedWallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(targetedWallpaperIntent);
                        } catch (ActivityNotFoundException e) {
                            // When no app handles the attach-data intent, the fallback screen is
                            // used if available, otherwise the asset is streamed directly as in
                            // the older-device branch.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    if (normalizedAssetPath != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream wallpaper = getResources().getAssets().open(normalizedAssetPath);
                                            WallpaperManager.getInstance(this).setStream(wallpaper);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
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
