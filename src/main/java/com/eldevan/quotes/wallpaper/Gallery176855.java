/*
 * Shows a swipeable pager of photos bundled as assets, each with a title and caption, and lets the
 * user share the current photo or set it as wallpaper. The pager adapter builds one viewer
 * fragment per entry of the photo-files string array and keeps weak references to the fragments it
 * creates, so the activity can push its caption-visibility flag to them when the menu toggles it
 * or pages scroll. Setting a wallpaper starts with a storage-permission check. Once permission is
 * granted, the photo is either streamed straight into WallpaperManager or copied to the public
 * Pictures directory, registered with MediaStore and offered to an attach-data chooser. A
 * wallpaper-changed receiver, registered in onCreate and unregistered in onDestroy, shows a
 * success toast only while a direct set is pending.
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
 * Listens to its own pager's page changes so that captions follow the current visibility flag
 * while the user swipes.
 */
public class Gallery176855 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int currentIndex = -1;

    /**
     * Set to 2 by ensureStoragePermission before the rationale dialog reads it;
     * onRequestPermissionsResult only acts on request code 2, so the two values must stay equal.
     */
    private int permissionRequestCode;

    /**
     * While false, onCreate ignores any index_position extra and the pager opens on its first
     * page.
     */
    private boolean restoreIndex = false;
    /**
     * Read once when the activity is constructed; when false, the wallpaper menu entries are
     * removed or never added, and setWallpaperFromPhoto does nothing.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;

    /**
     * Caption visibility used on a fresh start with no saved state; when false, the captions
     * toggle is also removed from the options menu.
     */
    private boolean captionsDefault = true;

    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and recreates them later, so
     * fragments come and go as the user swipes.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. The references are weak so destroyed fragments can be collected.
         * Entries are cleared but never removed, so a lookup can return a reference whose get()
         * yields null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // The page count comes from the files array alone; the titles and captions arrays need
            // at least as many entries, or getItem indexes past their end.
            return getResources().getStringArray(R.array.Gallery176855_photo_files).length;
        }
        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if( res == null) {
                return null;
            }
            String[] photoFiles = res.getStringArray(R.array.Gallery176855_photo_files);
            String[] photoTitles = res.getStringArray(R.array.Gallery176855_photo_titles);
            String[] photoCaptions = res.getStringArray(R.array.Gallery176855_photo_captions);
            if( photoFiles == null || photoTitles == null || photoCaptions == null) {
                return null;
            }
            // Builds folder/subfolder/file, the same layout getPhotoAssetPath assembles from
            // separate pieces; for example, a file entry "a.jpg" gives
            // "Gallery176855/gallery_736333_498785_176855/a.jpg".
            String asset = "Gallery176855/gallery_736333_498785_176855" + "/" +  photoFiles[position];
            // New fragments receive the activity's current caption flag and store, so captionStore
            // must already be set in onCreate before the pager asks for items.
            return PhotoViewerFragment.newInstance(asset, photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment the fragment manager already holds instead
            // of calling getItem, so the reference is refreshed on every call.
            Object fragment = super.instantiateItem(container, position);
            if( fragment != null ) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                // Clears any earlier reference for this position before replacing it, so a stale
                // fragment cannot be reached through the old one.
                WeakReference<Fragment> oldRef = fragmentRefs.get(position);
                if( oldRef != null ) {
                    oldRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return fragment;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The key stays in the map with a cleared reference; lookups after this see null
            // rather than a destroyed fragment.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if( ref != null ) {
                ref.clear();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176855_activity_title);

        // The flag is set before the adapter exists so the first fragments start in the right
        // state. A saved bundle without the key falls back to true, and a fresh start uses
        // captionsDefault.
        captionsVisible = savedInstanceState != null?savedInstanceState.getBoolean("CaptionState", true):captionsDefault;
        captionStore = CaptionStore.getInstance(this);

        // Paired with the unregisterReceiver call in onDestroy; the receiver only reacts while
        // wallpaperSetPending is true.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16dp to pixels for the current screen; at a density of 2.0 this gives a
        // 32-pixel gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);

        // Registers the activity itself so that onPageScrolled and onPageSelected keep each page's
        // caption in step with captionsVisible.
        pager.setOnPageChangeListener(this);

        if( restoreIndex) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }

            // -1 means no index was passed, so the pager stays on its default page.
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(this, layout, AdConfig.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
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
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176855_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // The inflated menu is trimmed to match the current settings: the captions toggle appears
        // only when captions start visible, and the wallpaper item only where wallpapers are
        // supported.
        if( menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if( shareEnabled) {
            // Share is added in code rather than from the menu resource, and is pinned to the
            // toolbar with its own icon.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
        switch(item.getItemId()) {
            case R.id.captions:
                // The flag flips before any fragment is updated, so the current page and the
                // cached pages all receive the new value.
                captionsVisible = !captionsVisible;

                int curItem = pager.getCurrentItem();
                // Only the page on screen animates its change; the loop below updates the other
                // live fragments without animation.
                updateFragmentCaption(curItem, captionsVisible, true);

                // Set the new caption state on all the other fragments
                for(int i=0; i<pagerAdapter.getCount(); ++i) {
                    Fragment cached = null;
                    // Positions that have no reference, or whose fragment has been collected, are
                    // skipped; getItem gives those pages the current flag when they are rebuilt.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if( i != curItem && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            case R.id.set_as_wallpaper:
                // Either sets the wallpaper at once, if storage permission is already held, or
                // defers the work to onRequestPermissionsResult.
                ensureStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Context items are told apart by group id alone: group 1 sets the wallpaper and group 3
        // shares. Every item id is 0.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if( shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int curItem = pager.getCurrentItem();
        // The guard leaves handling to the superclass if the pager reports no current item.
        if( curItem != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperSupported) {
                        ensureStoragePermission();
                    }
                    break;
                // Group 2 is accepted and consumed without any action.
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(curItem);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if( savedInstanceState != null) {
            // Re-reads the same key that onCreate already read, so both paths restore the same
            // caption state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if( savedInstanceState != null ) {
            // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read back.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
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
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style the base class returns for its pinned counterpart:
        // unpinned with a background image becomes pinned with an image, and unpinned without an
        // image becomes pinned without one. Any other style passes through unchanged.
        int resId = super.getDetailOverridesResId();
        if( resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if( resId == R.style.DetailOverrides_UnpinnedNoImage)
            return R.style.DetailOverrides_PinnedNoImage;
        else
            return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, the storage request, is handled here; every other code goes to the
        // superclass.
        if( requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Permission granted
        if (grantResults.length > 0) {
            // A denial does nothing. An empty result array is skipped by the check above. On a
            // grant, the wallpaper is set from whichever page is current when the result arrives.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperFromPhoto(pager.getCurrentItem());
            }
        }
    }

    /**
     * Works through instantiateItem, which returns the existing fragment or builds one through
     * getItem. Indices outside 0 to count minus one are ignored.
     */
    private void updateFragmentCaption(int photoIdx, boolean visible, boolean showAnimation) {
        if( photoIdx >= 0 && photoIdx < pagerAdapter.getCount() ) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, photoIdx);
            if( fragment != null) {
                fragment.setCaptionVisible(visible, showAnimation);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {}

    @Override
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a swipe, both pages on screen, position and position + 1, get the flag. On the
        // last page, position + 1 equals getCount() and is skipped by the bounds check.
        updateFragmentCaption(position, captionsVisible, false);
        updateFragmentCaption(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        updateFragmentCaption(position, captionsVisible, false);
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND of type image/jpeg. Its stream is a content URI
     * made of the provider authority followed by the asset path. It returns null when sharing is
     * off or the asset path is empty.
     */
    private Intent createShareIntent(int curItem) {
        if( shareEnabled) {
            Intent intent = null;
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String photoAsset = getPhotoAssetPath(curItem);
                if (photoAsset != "") {
                    Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider" + "/" + photoAsset);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                intent = Intent.createChooser(intent, getString(R.string.share_using));
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns an empty string for an index outside the array or an empty entry; with 5 files,
     * index 5 gives "".
     */
    private String getPhotoAssetPath(int curItem) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery176855_photo_files);
        String photoAsset = "";
        if (curItem >= 0 && curItem < photoFiles.length && photoFiles[curItem] != "") {
            photoAsset = "Gallery176855" + "/" + "gallery_736333_498785_176855" + "/" +  photoFiles[curItem];
        }
        return photoAsset;
    }

    private void setWallpaperFromPhoto(int curItem) {
        if (wallpaperSupported) {
            // With SDK below 9 and no fallback support, the asset is streamed directly into
            // WallpaperManager; every other case goes through an exported file and a chooser.
            if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
                String photoAsset = getPhotoAssetPath(curItem);
                if (photoAsset != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast finds it true
                        // and shows the success toast; it is reset when the asset cannot be
                        // opened.
                        wallpaperSetPending = true;
                        InputStream is = getResources().getAssets().open(photoAsset);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperSupported) {
                String photoAsset = getPhotoAssetPath(curItem);
                if (photoAsset != "") {
                    // Passing true names the copy wallpaper, with a number suffix when needed, in
                    // the public Pictures subfolder; its absolute path is then matched against
                    // MediaStore's DATA column.
                    Uri targetUri = exportPhoto(curItem, wallpaperSupported);
                    File f = new File(targetUri.getPath());
                    String filePath = f.getAbsolutePath();
                    Uri contentStreamUri;
                    Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",  new String[] { filePath }, null );
                    if (cur != null && cur.moveToFirst() ) {
                        // An existing MediaStore row for this path is reused by its id.
                        int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                        contentStreamUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if( f.exists() ) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        contentStreamUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
                    } else {
                        contentStreamUri = null;
                    }
                    if (contentStreamUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentStreamUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The chooser needs the NEW_TASK flag, and the target app needs read and
                        // write grants on the MediaStore URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent saChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        saChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(saChooser);
                        } catch(ActivityNotFoundException e) {
                            // If no app can take the chooser, an available fallback is launched;
                            // otherwise the asset is set directly through WallpaperManager, as on
                            // older builds.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    if (photoAsset != "") {
                                        try {
                                            wallpaperSetPending = true;
                                            InputStream is = getResources().getAssets().open(photoAsset);
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            wm.setStream(is);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ioe) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch(NullPointerException npe) {
                                    // Ignored.
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri exportPhoto(int photoIdx, boolean useGlobalName) {
        String photoAsset = getPhotoAssetPath(photoIdx);
        File directory;
        File targetFile = null;
        Uri targetUri = null;
        String fNameBase = "";
        String fNameExt = "";
        if (photoAsset != "") {
            Uri sourceUri = Uri.parse(photoAsset);
            if (sourceUri != null) {
                String lastSegment = sourceUri.getLastPathSegment();
                // The extension runs from the last dot, so "a.jpg" gives ".jpg".
                fNameExt = lastSegment.substring(lastSegment.lastIndexOf("."));
                fNameBase = lastSegment;
                // With useGlobalName, every export is based on "wallpaper", giving wallpaper.jpg,
                // then wallpaper1.jpg, and so on; otherwise the asset's own file name is the base.
                if( useGlobalName) {
                    if (lastSegment == null || "".equals(lastSegment)) {
                        fNameExt = ".jpg";
                        fNameBase = "wallpaper";
                    } else {
                        fNameExt = lastSegment.substring(lastSegment.lastIndexOf("."));
                        fNameBase = "wallpaper";
                    }
                } else {
                    if (lastSegment == null || "".equals(lastSegment)) {
                        fNameExt = ".jpg";
                        fNameBase = "image";
                    }
                }
                // SDK 8 and later have an API for the public Pictures directory; older builds
                // assemble the same path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= 8) {
                    directory = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES
                            ), File.separator + "Family Quotes Wallpapers");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" +
                            File.separator + "Family Quotes Wallpapers");
                }
                // The folder is created on the first export.
                if( !directory.exists()) {
                    directory.mkdirs();
                }
                String fileUri = directory.getAbsolutePath();
                if (fileUri != null) {
                    fileUri = uniqueFileUri(fileUri, fNameBase, fNameExt);
                }
                if (fileUri != null) {
                    targetUri = Uri.parse(fileUri);
                    if (targetUri != null) {
                        targetFile = new File(targetUri.getPath());
                    }
                }
                if (targetFile != null) {
                    try {
                        // openFd works only on assets stored uncompressed; a compressed one makes
                        // it throw, which ends in the catch. After a successful copy, the scan
                        // broadcast lets gallery apps index the new file.
                        copyAssetToFile(getResources().getAssets().openFd(photoAsset), targetFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return targetUri;
    }

    private void ensureStoragePermission() {
        // Also read by the rationale dialog's listener when the user confirms.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial, an explanation dialog comes first; the permission is
                // requested only on OK, and Cancel does nothing.
                String message = getString(R.string.file_save_permission_request);
                android.content.DialogInterface.OnClickListener dialogListener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery176855.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogListener)
                        .setNegativeButton(android.R.string.cancel, dialogListener)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // With permission already held, the wallpaper is set at once from the current page.
            setWallpaperFromPhoto(pager.getCurrentItem());
        }
    }

    /**
     * Only direct WallpaperManager sets raise wallpaperSetPending; the chooser path never sets it,
     * so it produces no toast here.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after one toast so later wallpaper changes from elsewhere stay silent.
                wallpaperSetPending = false;
            }
        }
    }
    /**
     * Created at construction, so it already exists when onCreate registers it.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperSetPending = false;

    /**
     * Copies in 8 KB chunks until read returns -1, closes both streams in finally, and rethrows
     * any IOException after printing it.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        int read = 0;
        byte[] bytes = new byte[8192];
        try {
            inputStream = new BufferedInputStream(afd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                // The input stream closes first; closing the buffered output flushes the last
                // chunk to disk.
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static String uniqueFileUri(String dirPath, String name, String ext) {
        String newFileName = name + ext;
        int fileCount = 0;
        File file = new File(dirPath, newFileName);
        while (file.exists()) {
            fileCount++;
            newFileName = name + fileCount + ext;
            file = new File(dirPath, newFileName);
        }
        return "file://" + dirPath + File.separator + newFileName;
    }
    /**
     * Initialised from captionsDefault at construction, then overwritten in onCreate from saved
     * state.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Null until onCreate calls CaptionStore.getInstance, before the adapter creates any fragment.
     */
    private CaptionStore captionStore = null;
}
