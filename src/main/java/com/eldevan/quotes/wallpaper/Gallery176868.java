/*
 * Shows a swipeable gallery of bundled asset photos, with each page a PhotoViewerFragment built
 * from parallel string-array resources of file names, titles and captions. A single
 * captionsVisible flag is pushed to the fragments as pages scroll or are selected, or when the
 * captions menu item toggles it, and the saved-state bundle keeps it across recreation. Sharing
 * sends a content URI made from the photo's asset path. Setting a wallpaper starts with a
 * storage-permission check, then copies the asset into the public Pictures folder and offers an
 * attach-data chooser, or else writes the asset stream straight to WallpaperManager.
 * wallpaperPending marks such a direct write so that the registered receiver can show a toast once
 * the system reports the wallpaper changed.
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

/**
 * Acts as its own pager listener, so every page change goes through the caption methods below and
 * keeps the visible fragments matching captionsVisible.
 */
public class Gallery176868 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    int currentPosition = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * When true, onCreate opens the pager at the index_position intent extra. Otherwise the pager
     * starts at its first page.
     */
    private boolean useIntentIndex = false;
    /**
     * Gates the wallpaper context-menu item, the wallpaper options item and setAsWallpaper.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
     * replaced between those calls.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager write. It is cleared on IOException or
     * when the receiver shows its success toast, so only changes this activity started produce
     * that toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Only the starting value; onCreate overwrites it from the saved bundle or from
     * captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;
    private CaptionStore captionStore = null;
    /**
     * Set to 2 by checkStoragePermission and passed with the dialog's request;
     * onRequestPermissionsResult checks for that same literal 2.
     */
    private int permissionRequestCode;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updates page position and position + 1 without animation; when position is the last
        // page, position + 1 is out of range and applyCaptionState ignores it.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Forces the pinned variant of the detail style. For example, DetailOverrides_UnpinnedNoImage
     * becomes DetailOverrides_PinnedNoImage, and any other style is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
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
     * Returns a chooser wrapping an image/jpeg SEND intent, or null when sharing is off or the
     * position has no photo path.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent intent = null;
            if (shareEnabled) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // The stream URI is the provider's authority followed by the asset-relative
                    // path. For example, "Gallery176868/gallery_736333_498785_176868/a.jpg" is
                    // appended after the trailing slash.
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
     * Dispatches on the group ids that onCreateContextMenu assigns: 1 for wallpaper and 3 for
     * share. Groups 1 to 3 are consumed even when their action is disabled or yields no intent,
     * and any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Wallpaper setting always goes through the permission check, which calls
                        // setAsWallpaper itself once access is held.
                        checkStoragePermission();
                        break;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent createShareIntent = createShareIntent(currentItem);
                        if (createShareIntent != null) {
                            startActivity(createShareIntent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery176868_activity_title);
        // A recreated activity takes the saved flag, defaulting to true, while a fresh start takes
        // captionsEnabled. This has to run before the adapter is built, because getItem reads
        // captionsVisible for each new fragment.
        captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : captionsEnabled;
        captionStore = CaptionStore.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy; the receiver only toasts while
        // wallpaperPending is set.
        registerReceiver(wallpaperChangedReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp page gap to pixels; on a screen with density 2.0 this gives 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            int i = extras != null ? extras.getInt("index_position", -1) : -1;
            if (i != -1) {
                pager.setCurrentItem(i, false);
            }
        }
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * Both items use item id 0 and are told apart only by group id, which onContextItemSelected
     * switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * The captions and wallpaper items come from the inflated menu and are removed when disabled.
     * The share item is added in code under R.id.share so that onOptionsItemSelected can match it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem add = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (add != null) {
                add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (add != null) {
                    add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    add.setIcon(R.drawable.ic_share_black_24dp);
                }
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
        // Must match the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Same entry point as the context menu: permission check first, then the wallpaper
            // flow.
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            // Animates the caption only on the current page. Every other tracked fragment is
            // switched without animation, so offscreen pages already match when swiped in.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentItem = pager.getCurrentItem();
                applyCaptionState(currentItem, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // The map is keyed by Integer, so autoboxing i looks up the keys that
                    // instantiateItem stores. A missing, cleared or collected reference yields
                    // null, and that page is skipped.
                    WeakReference<Fragment> weakReference = pagerAdapter.fragments.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override 
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only code 2 belongs to the storage request. If the user denies it, or the result array is
     * empty because the request was interrupted, nothing happens.
     */
    @Override 
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default of true as onCreate, so both restore paths agree.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override 
    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stores the flag that onCreate and onRestoreInstanceState read back after recreation.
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
     * Returns "" for a position outside the array or an empty entry. Otherwise it returns the
     * asset-relative path; for example, entry "a.jpg" gives
     * "Gallery176868/gallery_736333_498785_176868/a.jpg".
     */
    private String getPhotoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery176868_photo_files);
        return (position < 0 || position >= files.length || files[position] == "") ? "" : "Gallery176868/gallery_736333_498785_176868/" + files[position];
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    private Uri copyToPictures(int position, boolean forWallpaper) {
        File file;
        String photoPath = getPhotoPath(position);
        File photoFile = null;
        if (photoPath == "") {
            return null;
        }
        Uri assetUri = Uri.parse(photoPath);
        Uri uri = null;
        if (assetUri == null) {
            return null;
        }
        String lastPathSegment = assetUri.getLastPathSegment();
        // Takes everything from the last dot, so "sunset.png" gives ".png".
        String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
        // For a wallpaper the base name becomes "wallpaper" and the original extension is kept, so
        // "sunset.png" is saved as wallpaper.png, or wallpaper1.png if that name is taken.
        if (forWallpaper) {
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
        // API 8 and above ask the platform for the public Pictures directory; older builds
        // assemble the same location under external storage by hand.
        if (Build.VERSION.SDK_INT >= 8) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
        } else {
            file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
        }
        if (!file.exists()) {
            // Creates any missing parent directories before the copy opens its output file.
            file.mkdirs();
        }
        String absolutePath = file.getAbsolutePath();
        if (absolutePath != null) {
            absolutePath = uniqueFileUri(absolutePath, lastPathSegment, extension);
        }
        if (absolutePath != null) {
            uri = Uri.parse(absolutePath);
            if (uri != null) {
                photoFile = new File(uri.getPath());
            }
        }
        if (photoFile != null) {
            try {
                // An IOException from the copy is only logged, and the URI is still returned.
                copyAssetToFile(getResources().getAssets().openFd(photoPath), photoFile);
                // The scan broadcast asks the media scanner to index the new file so it appears in
                // the media store.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Has two routes. Pre-API-9 devices without fallback support write the asset stream straight
     * to WallpaperManager. Other devices copy the photo out, resolve a media-store URI for it and
     * let the user choose an app.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // The flag is raised before setStream so the WALLPAPER_CHANGED broadcast
                        // finds it set; the catch lowers it again.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    Uri fileUri = copyToPictures(position, wallpaperEnabled);
                    File file = new File(fileUri.getPath());
                    String absolutePath = file.getAbsolutePath();
                    // Looks for an existing media-store row whose _data column equals the copied
                    // file's path, so a repeated copy is not inserted twice.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                    Uri uri = null;
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (file.exists()) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_data", absolutePath);
                            // Inserts a new row only when none matched and the copy exists on
                            // disk. If neither holds, uri stays null and no chooser is shown.
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        }
                    } else {
                        // Builds the row's content URI by appending its _id; id 42 gives
                        // EXTERNAL_CONTENT_URI/42.
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    }
                    if (uri != null) {
                        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let the chosen app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException notFound) {
                            // When no app handles ATTACH_DATA, the external fallback is tried
                            // first, and only if it is unavailable is the stream written directly.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                                return;
                            }
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(photoPath);
                                        WallpaperManager.getInstance(this).setStream(inputStream);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioException) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // nothing left to try
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Streams the asset to the file in 8192-byte chunks until read returns -1. Both streams are
     * closed in finally, and any IOException is logged and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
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
        }
    }

    private void checkStoragePermission() {
        this.permissionRequestCode = 2;
        // If the permission is already held, it goes straight to setAsWallpaper. Otherwise the
        // result arrives later in onRequestPermissionsResult with request code 2.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // Only the positive button starts the request; the other dialog button
                    // just closes it.
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Gallery176868.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176868.this.permissionRequestCode);
                    }
                }
            };
            // The rationale dialog appears only when the platform says an explanation is due;
            // otherwise the request is made right away.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    private static String uniqueFileUri(String directory, String fileName, String extension) {
        String name = fileName + extension;
        int counter = 0;
        for (File file = new File(directory, name); file.exists(); file = new File(directory, name)) {
            counter++;
            name = fileName + counter + extension;
        }
        return "file://" + directory + File.separator + name;
    }

    /**
     * Positions outside 0 to count-1, such as -1 or the page after the last, are ignored.
     * instantiateItem returns the page's fragment and refreshes its weak reference in the adapter
     * map.
     */
    private void applyCaptionState(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Builds pages on demand and records a weak reference per position, so the captions toggle can
     * reach live fragments without keeping them from being collected.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            // Clears the reference but keeps the map entry, so a later lookup for this position
            // gives a null fragment until the page is created again.
            super.destroyItem(viewGroup, position, object);
            WeakReference weakReference = fragments.get(Integer.valueOf(position));
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count follows the file-name array. getItem indexes the title and caption
            // arrays with the same position, so each needs at least as many entries.
            return getResources().getStringArray(R.array.Gallery176868_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources == null) {
                return null;
            }
            String[] files = resources.getStringArray(R.array.Gallery176868_photo_files);
            String[] titles = resources.getStringArray(R.array.Gallery176868_photo_titles);
            String[] captions = resources.getStringArray(R.array.Gallery176868_photo_captions);
            if (files == null || titles == null || captions == null) {
                return null;
            }
            // Passes the current captionsVisible, so a page created after a toggle starts in the
            // toggled state.
            return PhotoViewerFragment.newInstance(("Gallery176868/gallery_736333_498785_176868/" + files[position]), titles[position], captions[position], captionsVisible, captionStore);
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            // Replaces any earlier reference for this position, so the map holds at most one entry
            // per page.
            Object item = super.instantiateItem(viewGroup, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference weakReference = fragments.get(Integer.valueOf(position));
                if (weakReference != null) {
                    weakReference.clear();
                }
                fragments.put(Integer.valueOf(position), new WeakReference(fragment));
            }
            return item;
        }
    }

    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            // Shows the toast only for a change this activity started, then clears the flag so a
            // later change from elsewhere shows nothing.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
