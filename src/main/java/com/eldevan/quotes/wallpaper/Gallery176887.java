/*
 * Shows a swipeable, full-screen gallery of photos bundled as app assets, and lets the user toggle
 * captions, share a photo or set it as the wallpaper. PhotoPagerAdapter builds one
 * PhotoViewerFragment per page from three parallel string arrays (file names, titles, captions)
 * and keeps weak references to live pages. The captionsVisible flag is shared by the adapter, the
 * page-change callbacks and the options menu, and it is saved and restored across recreation.
 * Setting a wallpaper runs through ensureStoragePermission, then onRequestPermissionsResult when a
 * request was needed, then setAsWallpaper, which exports the asset to a public file or writes it
 * straight to WallpaperManager. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy reports the success of a direct wallpaper write.
 */
package com.eldevan.quotes.wallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.pm.PackageManager;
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

public class Gallery176887 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Receives the system wallpaper-changed broadcast while the activity is between onCreate and
     * onDestroy.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // wallpaperPending is set to true only just before the direct
            // WallpaperManager.setStream calls in setAsWallpaper, so wallpaper changes made
            // through the chooser or by other apps show no toast; clearing the flag limits it to
            // one toast per request.
            if (Gallery176887.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176887.this.wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter asks getItem for a new fragment only when a page enters the
     * pager's window and may destroy pages that leave it, so at any moment only a few positions
     * have live fragments.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each page position to a weak reference to its fragment, so onOptionsItemSelected
         * can reach pages that are currently alive without keeping destroyed fragments in memory;
         * get() on an entry can return null once the page was destroyed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // The page count comes from the file array alone, while getItem also indexes titles
            // and captions by the same position, so those two arrays need at least as many entries
            // as the file array.
            return Gallery176887.this.getResources().getStringArray(R.array.Gallery176887_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            String[] files;
            String[] titles;
            String[] captions;
            Resources resources = Gallery176887.this.getResources();
            if (resources != null) {
                files = resources.getStringArray(R.array.Gallery176887_photo_files);
                titles = resources.getStringArray(R.array.Gallery176887_photo_titles);
                captions = resources.getStringArray(R.array.Gallery176887_photo_captions);
            } else {
                files = null;
                titles = null;
                captions = null;
            }
            // Returns no fragment when resources or any of the three arrays are unavailable.
            if (files == null || titles == null || captions == null) {
                return null;
            }
            // The asset path is a fixed gallery folder plus the file name, the same prefix
            // getPhotoPath builds, so both must change together. Each new fragment receives the
            // current caption flag and the shared caption store, so a page created after a toggle
            // starts in the right state.
            return PhotoViewerFragment.newInstance("Gallery176887/gallery_736333_498785_176887/" + files[i], titles[i], captions[i], Gallery176887.this.captionsVisible, Gallery176887.this.captionStore);
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            // super returns the fragment the fragment manager already holds for this position when
            // there is one, and otherwise calls getItem; recording the reference here covers both
            // cases.
            Object item = super.instantiateItem(viewGroup, i);
            if (item != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakReference = this.fragmentRefs.get(i);
                if (weakReference != null) {
                    // Clearing the earlier reference first means anyone still holding it sees null
                    // rather than a fragment that has been replaced.
                    weakReference.clear();
                }
                this.fragmentRefs.put(i, new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object object) {
            super.destroyItem(viewGroup, i, object);
            // The map keeps the entry but its referent is cleared, so readers of fragmentRefs must
            // check get() for null.
            WeakReference<Fragment> weakReference = this.fragmentRefs.get(i);
            if (weakReference != null) {
                weakReference.clear();
            }
        }
    }

    /**
     * captionsDefault sets the starting caption visibility and also decides whether the caption
     * toggle stays in the options menu.
     */
    private boolean captionsDefault = true;
    private boolean captionsVisible = this.captionsDefault;
    /**
     * Assigned in onCreate from CaptionStore.getInstance and handed to every fragment that getItem
     * creates.
     */
    private CaptionStore captionStore = null;
    private boolean hasIndexExtra = false;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * ensureStoragePermission sets this to 2 before the rationale dialog can use it, and
     * onRequestPermissionsResult checks for the same value.
     */
    private int permissionRequestCode;
    int selectedIndex = -1;
    private boolean shareEnabled = true;
    /**
     * XOR with true negates the result, so wallpaper features are on unless WallpaperSupport
     * reports them disabled.
     */
    private boolean wallpaperEnabled = WallpaperSupport.isDisabled() ^ true;
    /**
     * True only while a direct WallpaperManager write awaits its broadcast; the receiver clears it
     * on success and the IOException handlers clear it on failure.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Static, so a single helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private Uri exportPhoto(int selectedIndex, boolean isWallpaper) {
        String photoPath = getPhotoPath(selectedIndex);
        Uri uri = null;
        File file = null;
        if (photoPath != "") {
            uri = Uri.parse(photoPath);
            if (uri != null) {
                String lastPathSegment = uri.getLastPathSegment();
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                if (isWallpaper) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    extension = ".jpg";
                }
                // From API 8 the public Pictures directory comes from Environment; older versions
                // build the same Pictures path under the external storage root by hand.
                File directory = Build.VERSION.SDK_INT >= 8 ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = makeUniqueFileUri(absolutePath, lastPathSegment, extension);
                }
                if (absolutePath != null) {
                    uri = Uri.parse(absolutePath);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }
                if (file != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package and otherwise throws, and that IOException is caught below.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), file);
                        // The scan broadcast asks the media scanner to index the new file so
                        // gallery apps can see it; setAsWallpaper then looks the file up in
                        // MediaStore by path.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                    } catch (IOException e) {
                        // Copy errors are only logged here, and the target Uri computed above is
                        // still returned to the caller.
                        e.printStackTrace();
                    }
                }
            }
        }
        return uri;
    }

    private static String makeUniqueFileUri(String prefix, String fileName, String separator) {
        String name = fileName + separator;
        File file = new File(prefix, name);
        int counter = 0;
        while (file.exists()) {
            counter++;
            name = fileName + counter + separator;
            file = new File(prefix, name);
        }
        return "file://" + prefix + File.separator + name;
    }

    /**
     * Sets the current page as the wallpaper at once when WRITE_EXTERNAL_STORAGE is already
     * granted. Otherwise it requests the permission, first showing an explanatory dialog when
     * Android reports a rationale is due, and onRequestPermissionsResult sets the wallpaper later
     * if the user grants it.
     */
    private void ensureStoragePermission() {
        // Assigned before either request path so the dialog callback uses the same code 2 that
        // onRequestPermissionsResult matches.
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; only OK goes on to request the
                        // permission, and Cancel drops the wallpaper request.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        ActivityCompat.requestPermissions(Gallery176887.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176887.this.permissionRequestCode);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        // Uses the pager's current page at this moment, not the page shown when the menu opened.
        setAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * The bounds check drops positions outside the pages, such as i + 1 past the last page from
     * onPageScrolled. instantiateItem returns the fragment already held for that position or
     * creates one through getItem, and either way it refreshes the position's entry in
     * fragmentRefs.
     */
    private void applyCaptionState(int i, boolean visible, boolean animate) {
        if (i >= 0 && i < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, i);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks until read returns -1. If copying fails, each
     * stream that was opened is closed and the original throwable is rethrown, unless a close
     * fails first, in which case that IOException is thrown instead. On success, closing the
     * buffered output stream flushes its last partial buffer, so the file is complete only once
     * that close returns.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] bArr = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                outputStream.write(bArr, 0, read);
            }
        } catch (Throwable th) {
            if (th instanceof IOException) {
                th.printStackTrace();
            }
            // Close whatever was opened before passing the failure on
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            throw th;
        }
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        }
    }

    /**
     * Wraps an ACTION_SEND intent in a chooser, pointing its stream extra at a content Uri made
     * from the app's asset provider authority plus the photo's asset path. It returns null when
     * sharing is off or the index has no photo path.
     */
    private Intent createShareIntent(int i) {
        Intent intent = null;
        if (this.shareEnabled) {
            if (this.shareEnabled) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(i);
                if (photoPath != "") {
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns "" for an index outside the array, such as the -1 an empty pager can report, and
     * callers test for "" rather than null. For example, index 0 with files[0] = "a.jpg" gives the
     * gallery prefix followed by "a.jpg".
     */
    private String getPhotoPath(int i) {
        String[] files = getResources().getStringArray(R.array.Gallery176887_photo_files);
        return (i < 0 || i >= files.length || files[i] == "") ? "" : "Gallery176887/gallery_736333_498785_176887/" + files[i];
    }

    /**
     * Has two strategies. On API 9 and later, or when WallpaperFallback reports support, the photo
     * is exported to a public file and given a MediaStore content Uri. That Uri is then offered
     * through an ATTACH_DATA chooser so the user picks the app that applies it. Otherwise the
     * asset stream is written straight to WallpaperManager.
     */
    private void setAsWallpaper(int i) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
                boolean z = this.wallpaperEnabled;
                if (z) {
                    String photoPath = getPhotoPath(i);
                    if (photoPath != "") {
                        Uri exportPhoto = exportPhoto(i, z);
                        File file = new File(exportPhoto.getPath());
                        String absolutePath = file.getAbsolutePath();
                        Uri uri = null;
                        // Looks up the exported file's MediaStore row by its path, which works if
                        // the scanner has already indexed it. A row with id 42 gives a Uri ending
                        // in /42 under the external images Uri.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                        } else if (file.exists()) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_data", absolutePath);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        }
                        if (uri != null) {
                            Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags let whichever app the user picks open the content
                            // Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // Starting the chooser in a new task keeps the picked wallpaper app
                            // out of this activity's back stack.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                                return;
                            } catch (ActivityNotFoundException unused) {
                                // With no activity able to handle ATTACH_DATA, WallpaperFallback
                                // is tried first, and the direct WallpaperManager write is used
                                // only when it is unavailable.
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.launch(this);
                                    return;
                                }
                                try {
                                    String photoPath2 = getPhotoPath(i);
                                    if (photoPath2 != "") {
                                        try {
                                            // The flag is raised before setStream so the
                                            // WALLPAPER_CHANGED broadcast that follows the write
                                            // finds it set and shows the success toast.
                                            this.wallpaperPending = true;
                                            InputStream open = getResources().getAssets().open(photoPath2);
                                            WallpaperManager.getInstance(this).setStream(open);
                                            getActivityTitleForAnalytics();
                                            return;
                                        } catch (IOException unused2) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                } catch (NullPointerException unused3) {
                                    return;
                                }
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
                return;
            }
            // Direct path for devices below API 9 without WallpaperFallback support: no export, no
            // permission needed beyond the call, and success is reported through the broadcast
            // receiver.
            String photoPath3 = getPhotoPath(i);
            if (photoPath3 != "") {
                try {
                    this.wallpaperPending = true;
                    InputStream open2 = getResources().getAssets().open(photoPath3);
                    WallpaperManager.getInstance(this).setStream(open2);
                    getActivityTitleForAnalytics();
                } catch (IOException unused4) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    /**
     * While a page is dragged, page i and page i + 1 are both partly visible, so both get the
     * current caption flag without animation; applyCaptionState ignores an i + 1 beyond the last
     * page.
     */
    @Override
    public final void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
        applyCaptionState(i, this.captionsVisible, false);
        applyCaptionState(i + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int i) {
        this.pager.activeView = null;
        // Re-applies the shared caption flag to the page that became current, so a page created or
        // kept before a toggle still matches.
        applyCaptionState(i, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, with and without a background
     * image; any other style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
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

    /**
     * Dispatches by the group ids that onCreateContextMenu adds: 1 for wallpaper and 3 for share.
     * Group 2 is consumed with no action, and other groups go to super. Each action uses the
     * pager's current page.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 1) {
            if (this.wallpaperEnabled) {
                ensureStoragePermission();
            }
        } else if (groupId == 2) {
        } else {
            if (groupId != 3) {
                return super.onContextItemSelected(menuItem);
            }
            if (this.shareEnabled) {
                Intent createShareIntent = createShareIntent(currentItem);
                if (createShareIntent != null) {
                    startActivity(createShareIntent);
                }
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176887_activity_title);
        // A saved state wins over the default, and a saved bundle without the key yields true.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;
        this.captionStore = CaptionStore.getInstance(this);
        // Registered here and unregistered in onDestroy, so success toasts appear only while the
        // activity exists.
        registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 32 pixels.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // When enabled, an index_position extra opens the gallery at that page without a scroll
        // animation, and -1 stands for no extra.
        if (this.hasIndexExtra) {
            int i = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                i = extras.getInt("index_position", -1);
            }
            if (i != -1) {
                this.pager.setCurrentItem(i, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        // Menu items are added only for enabled features, under the group ids that
        // onContextItemSelected switches on.
        if (this.wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem findItem;
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The caption toggle is offered only when captions start visible by default, and the
            // wallpaper item only when wallpaper features are on.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // The share item is added in code rather than from the menu resource and is always shown
        // as a toolbar action with the share icon.
        if (this.shareEnabled && (findItem = menu.add(0, R.id.share, 0, R.string.options_menu_share)) != null) {
            findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; a receiver left registered would keep
        // this activity reachable after it is destroyed.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.captions) {
            // XOR with true flips the shared caption flag.
            this.captionsVisible = this.captionsVisible ^ true;
            int currentItem = this.pager.getCurrentItem();
            // The visible page animates the change, and the loop then switches the other live
            // pages through fragmentRefs without animation, so they already match when swiped into
            // view. Pages not alive yet get the flag later from getItem.
            applyCaptionState(currentItem, this.captionsVisible, true);
            for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                PhotoViewerFragment photoViewerFragment = null;
                WeakReference<Fragment> weakReference = this.pagerAdapter.fragmentRefs.get(i);
                if (weakReference != null) {
                    photoViewerFragment = (PhotoViewerFragment) weakReference.get();
                }
                if (i != currentItem && photoViewerFragment != null) {
                    photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
                }
            }
            return true;
        } else if (itemId != R.id.set_as_wallpaper) {
            if (itemId != R.id.share) {
                return super.onOptionsItemSelected(menuItem);
            }
            // Shares the photo on the page that is current when the item is tapped.
            startActivity(createShareIntent(this.pager.getCurrentItem()));
            return true;
        } else {
            // Enters the permission flow before any file is exported; this item is removed from
            // the menu when wallpaper features are off.
            ensureStoragePermission();
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 from ensureStoragePermission is handled here. A denial, or the empty
        // result array given when the request is interrupted, leaves the wallpaper unset.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key onCreate already read, so the flag stays correct whichever of the
            // two runs last.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
            // Stores the caption flag under "CaptionState", the key read back in onCreate and
            // onRestoreInstanceState.
            outState.putBoolean("CaptionState", this.captionsVisible);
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
        // The layout must provide the pager and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up by id.
        setContentView(R.layout.photo_main);
    }
}
