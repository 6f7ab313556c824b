/*
 * Shows bundled asset photos in a swipeable pager, each with a title and caption, and lets the
 * user toggle captions, share the current photo or set it as wallpaper. The pager adapter builds
 * each page from three parallel string arrays indexed by position. It keeps weak references to the
 * fragments it creates, so a caption toggle can reach pages that are already alive. Setting a
 * wallpaper first checks storage-write permission, then copies the asset into a public pictures
 * folder, registers it with the media store and offers it through a chooser, with a direct
 * WallpaperManager stream as fallback. A receiver registered in onCreate and unregistered in
 * onDestroy shows a toast when a wallpaper change arrives while a set is pending.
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
 * Acts as its own page-change listener so caption state is reapplied to pages as they scroll into
 * view.
 */
public class Gallery176886 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    // Shared helper used to check whether the parent Activity is reachable.
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.eldevan.quotes.wallpaper.R.string.Gallery176886_activity_title);

        // A saved bundle wins over the default, and a bundle without the key gives true;
        // onRestoreInstanceState later reads the same key again.
        captionsVisible = (savedInstanceState != null ? savedInstanceState.getBoolean(CAPTION_STATE_KEY, true) : captionsEnabledByDefault);
        captionStore = CaptionStore.getInstance(this);
        // Registration here is paired with unregisterReceiver in onDestroy, which throws for a
        // receiver that was never registered, so the two calls must stay together.
        IntentFilter wallpaperChangedFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);
        pagerAdapter = new Gallery176886.PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(com.eldevan.quotes.wallpaper.R.id.pager);
        // Converts 16dp of gap between pages to pixels; at a display density of 2.0 this gives a
        // 32 pixel margin.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // The listener is attached before any setCurrentItem jump below, so a jump to another page
        // also reaches onPageSelected and applies captions there.
        pager.setOnPageChangeListener(this);
        // When enabled, the "index_position" extra picks the starting page; a missing extras
        // bundle or the -1 default leaves the pager on its first page.
        if (hasIndexExtra) {
            int index = -1;
            Bundle savedParams = getIntent().getExtras();
            if (savedParams != null)
                index = savedParams.getInt("index_position", -1);
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        // The same ad load is repeated in onDelayedAdLoad, targeting the same layout and ad
        // configuration.
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.eldevan.quotes.wallpaper.R.id.contentAdLayout), com.eldevan.quotes.wallpaper.AdConfig.CONTENT);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart and passes any other style through
     * unchanged; an unpinned style with a background image becomes the pinned style with a
     * background image.
     */
    @Override protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();
        if (result == com.eldevan.quotes.wallpaper.R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            result = com.eldevan.quotes.wallpaper.R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (result == com.eldevan.quotes.wallpaper.R.style.DetailOverrides_UnpinnedNoImage)
            result = com.eldevan.quotes.wallpaper.R.style.DetailOverrides_PinnedNoImage;
        return result;
    }

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override protected boolean isDetailActivity() { return true; }

    /**
     * Delegates to the shared static helper, passing the fixed "material" key.
     */
    @Override protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(com.eldevan.quotes.wallpaper.R.string.Gallery176886_activity_title);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(com.eldevan.quotes.wallpaper.R.id.contentAdLayout), com.eldevan.quotes.wallpaper.AdConfig.CONTENT);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.eldevan.quotes.wallpaper.R.array.activity_000_classes);
    }

    @Override protected void setContentView() {
        setContentView(com.eldevan.quotes.wallpaper.R.layout.photo_main);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Wallpaper and share entries are told apart by group id (1 and 3) because both use item id 0;
     * onContextItemSelected switches on the same group numbers.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(com.eldevan.quotes.wallpaper.R.string.photo_context_menu_title);
        if (canSetWallpaper)
            menu.add(1, 0, 0, com.eldevan.quotes.wallpaper.R.string.photo_context_menu_wallpaper);
        if (canShare)
            menu.add(3, 0, 0, com.eldevan.quotes.wallpaper.R.string.photo_context_menu_share);
    }

    /**
     * Inflates the menu, then removes the captions item when captions are off by default and the
     * wallpaper item when wallpapers are disabled.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.eldevan.quotes.wallpaper.R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabledByDefault)
                menu.removeItem(com.eldevan.quotes.wallpaper.R.id.captions);
            if (!canSetWallpaper)
                menu.removeItem(com.eldevan.quotes.wallpaper.R.id.set_as_wallpaper);
        }
        if (canShare) {
            // The share item is added in code with the R.id.share id so onOptionsItemSelected can
            // match it like an inflated item.
            final MenuItem shareItem = menu.add(0, com.eldevan.quotes.wallpaper.R.id.share, 0, com.eldevan.quotes.wallpaper.R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(com.eldevan.quotes.wallpaper.R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        final int itemId = pager.getCurrentItem();
        // Falls back to the base handler when the pager reports no current page.
        if (itemId == -1) return super.onContextItemSelected(item);
        // Group 2 is consumed without any action; unknown groups go to the base handler.
        switch (item.getGroupId()) {
            case 1:
                if (canSetWallpaper)
                    checkPermissionAndSetWallpaper();
                break;
            case 2:
                break;
            case 3:
                if (canShare) {
                    Intent intent = createShareIntent(itemId);
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.eldevan.quotes.wallpaper.R.id.captions: {
                // The current page is updated with animation, and every other live page is updated
                // without it; pages not created yet pick up the new value when getItem passes
                // captionsVisible.
                captionsVisible = !captionsVisible;
                final int currItem = pager.getCurrentItem();
                updateFragmentCaption(currItem, captionsVisible, true);
                final int count = pagerAdapter.getCount();
                for (int i=0; i < count; i++) {
                    Fragment fragment = null;
                    // Positions never instantiated have no map entry, and destroyed pages have a
                    // cleared reference; both yield a null fragment and are skipped.
                    WeakReference<Fragment> wr = pagerAdapter.fragmentRefs.get(i);
                    if (wr != null)
                        fragment = wr.get();
                    final PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                    if (i != currItem && frag != null)
                        frag.setCaptionVisible(captionsVisible, false);
                }
                return true;
            }
            case com.eldevan.quotes.wallpaper.R.id.set_as_wallpaper:
                checkPermissionAndSetWallpaper();
                return true;
            case com.eldevan.quotes.wallpaper.R.id.share: {
                Intent intent = createShareIntent(pager.getCurrentItem());
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the base class; an empty grantResults array, as for an
        // interrupted request, leaves the wallpaper unset.
        if (requestCode != REQUEST_CODE_FOR_WALLPAPER) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setWallpaper(pager.getCurrentItem());
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The caption flag is read before the base restore runs, so it is already set when
        // restored state is processed.
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null)
            outState.putBoolean(CAPTION_STATE_KEY, captionsVisible);
    }

    /**
     * Returns the asset-relative path of a photo, prefixed with the gallery's asset folder, or ""
     * when the position is outside the files array or its entry is empty; callers test the result
     * against "" before using it.
     */
    private String getPhotoPath(int position) {
        String[] paths = getResources().getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176886_photo_files);
        if (position >= 0 && position < paths.length && paths[position] != "")
            return "Gallery176886/gallery_736333_498785_176886/" + paths[position];
        else
            return "";
    }

    private void updateFragmentCaption(int position, boolean captionVisible, boolean animate) {
        // Positions past the last page are ignored, which lets onPageScrolled pass position + 1
        // while the last page is showing.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the existing fragment for a position or creates one, and
            // either way refreshes the adapter's weak reference for it.
            PhotoViewerFragment frag = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
            if (frag != null)
                frag.setCaptionVisible(captionVisible, animate);
        }
    }

    /**
     * Shows the success toast only while a set started here is pending, then clears the flag, so a
     * later wallpaper change from elsewhere shows no toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, com.eldevan.quotes.wallpaper.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Being a state adapter, it may destroy off-screen page fragments and recreate them from
     * getItem, which is why it tracks live fragments only through weak references.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        //
        // Constructor
        //

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //
        // Public Overrides
        //

        @Override public Fragment getItem(int position) {
            // Builds the page from the same index in the files, titles and captions arrays;
            // getCount uses only the files array, so the titles and captions arrays need at least
            // as many entries.
            Fragment result = null;
            Resources r = getResources();
            if (r != null) {
                String[] filePaths = r.getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176886_photo_files);
                String[] titles = r.getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176886_photo_titles);
                String[] captions = r.getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176886_photo_captions);
                if (filePaths != null && titles != null && captions != null)
                    result = PhotoViewerFragment.newInstance("Gallery176886/gallery_736333_498785_176886/" + filePaths[position], titles[position], captions[position], captionsVisible, captionStore);
            }
            return result;
        }

        @Override public int getCount() {
            // The array is reloaded from resources on every call rather than cached.
            return getResources().getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176886_photo_files).length;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            final Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                final PhotoViewerFragment frag = (PhotoViewerFragment) obj;
                // Any earlier reference for this position is cleared before the new fragment is
                // stored, so each position holds at most one live reference.
                WeakReference<Fragment> wr = fragmentRefs.get(position);
                if (wr != null)
                    wr.clear();
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }
            return obj;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry is kept but its reference cleared, so a later caption toggle sees a
            // null fragment and skips it.
            WeakReference<Fragment> wr = fragmentRefs.get(position);
            if (wr != null)
                wr.clear();
        }

        /**
         * Maps a page position to a weak reference to its fragment, so this map never keeps a
         * destroyed fragment in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    }

    //
    // Public Implementations: ViewPager.e
    //

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, both the page at position and the next one can be visible, so both get
        // the current caption state.
        updateFragmentCaption(position, captionsVisible, false);
        updateFragmentCaption(position + 1, captionsVisible, false);
    }

    @Override public void onPageSelected(int position) {
        pager.activeView = null;
        // The newly selected page gets the current caption state without animation.
        updateFragmentCaption(position, captionsVisible, false);
    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    //
    // Private Operations
    //

    private Intent createShareIntent(int itemId) {
        // Returns a chooser wrapping an ACTION_SEND image/jpeg intent that streams the photo
        // through a content URI, or null when sharing is off or the position has no file path.
        Intent result = null;
        if (canShare) {
            Intent shareIntent = null;
            if (canShare) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String shareFilePath = getPhotoPath(itemId);
                if (shareFilePath != "") {
                    // The content URI is the fixed authority string followed by the asset path, so
                    // the provider behind that authority has to resolve asset-relative paths.
                    String shareContent = "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + shareFilePath;
                    Uri shareUri = Uri.parse(shareContent);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                } else
                    shareIntent = null;
            }
            if (shareIntent != null)
                result = Intent.createChooser(shareIntent, getString(com.eldevan.quotes.wallpaper.R.string.share_using));
        }
        return result;
    }

    private void checkPermissionAndSetWallpaper() {
        // Saved in a field so the dialog's positive button, which runs later, requests with the
        // same code that onRequestPermissionsResult checks.
        permissionRequestCode = REQUEST_CODE_FOR_WALLPAPER;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a rationale dialog is shown first; OK requests the
            // permission and Cancel does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.eldevan.quotes.wallpaper.R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // this is where the permission gets requested
                                ActivityCompat.requestPermissions(Gallery176886.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_FOR_WALLPAPER);
            }
        } else {
            // Permission already granted, so the current page is set at once.
            setWallpaper(pager.getCurrentItem());
        }
    }

    // Builds a "file://" URI for a file name in dir that does not exist yet,
    // appending 1, 2, ... to the name prefix as needed.
    private static String uniqueFileUri(String dir, String namePrefix, String nameSuffix) {
        // If wallpaper.jpg and wallpaper1.jpg already exist in dir, the loop stops at i = 2 and
        // returns the URI for wallpaper2.jpg.
        String fileName = namePrefix + nameSuffix;
        File testFile = new File(dir, fileName);

        int i = 0;
        while (testFile.exists()) {
            i++;
            fileName = namePrefix + i + nameSuffix;
            testFile = new File(dir, fileName);
        }

        return "file://"+dir+ File.separator +fileName;
    }

    /**
     * Copies the photo's asset into a subfolder of the public pictures directory, asks the media
     * scanner to index it and returns its file URI, or null when the position has no path. An
     * IOException during the copy is only logged, and the target URI is still returned.
     */
    private Uri exportPhotoToPictures(int position, boolean asWallpaper) {
        final String sourceFilePath = getPhotoPath(position);
        if (sourceFilePath != "") {
            final Uri sourceUri = Uri.parse(sourceFilePath);
            if (sourceUri != null) {
                File targetFile = null;
                String fileName = sourceUri.getLastPathSegment();
                // The extension keeps its dot, so a name such as beach.png gives ".png".
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                // For wallpapers, the base name becomes "wallpaper" and the extension is kept, so
                // repeated exports produce wallpaper.png, wallpaper1.png and so on through
                // uniqueFileUri.
                if (asWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileExt = ".jpg";
                        fileName = "wallpaper";
                    }
                }
                else if (fileName == null || "".equals(fileName)) {
                    fileExt = ".jpg";
                    fileName = "image";
                }
                File importDir = null;
                // From API 8 the platform's public pictures directory is used; older builds
                // assemble the same Pictures path under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    importDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else
                    importDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");

                // Creates the folder and any missing parents before a unique name is chosen inside
                // it.
                if (!importDir.exists())
                    importDir.mkdirs();

                String importDirPath = importDir.getAbsolutePath();
                String targetFilePath = null;
                if (importDirPath != null)
                    targetFilePath = uniqueFileUri(importDirPath, fileName, fileExt); // file:///directoryPath/nameN.ext

                Uri targetUri = null;
                if (targetFilePath != null)
                    targetUri = Uri.parse(targetFilePath);
                // The file URI is turned back into a plain path to get the target File.
                if (targetUri != null)
                    targetFile = new File(targetUri.getPath());

                if (targetFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(sourceFilePath), targetFile);
                        // The scan request makes the new file visible to gallery apps and lets the
                        // media store lookup in setWallpaper find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return targetUri;
            }
        }
        return null;
    }

    /**
     * Streams the asset into outFile through an 8 KB buffer, closing both streams in finally;
     * IOExceptions are logged and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor inAsset, File outFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(inAsset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, and only the bytes actually read are written; a
            // 20000 byte asset is copied as 8192, 8192 and 3616 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the given page as wallpaper by one of two routes. Below API 9 without fallback support,
     * the asset is streamed straight to WallpaperManager. Otherwise the photo is exported and
     * offered to other apps through a chooser.
     */
    private void setWallpaper(int itemId) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {
                final String wallpaperFilePath = getPhotoPath(itemId);
                if (wallpaperFilePath != "") {
                    try {
                        // The pending flag is raised before the stream is set, so the resulting
                        // change broadcast shows the success toast; a failed open lowers it again
                        // and shows an error toast instead.
                        wallpaperSetPending = true;
                        final InputStream wallpaperStream = getResources().getAssets().open(wallpaperFilePath);
                        WallpaperManager.getInstance(this).setStream(wallpaperStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, com.eldevan.quotes.wallpaper.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (canSetWallpaper) {
                final String wallpaperFilePath = getPhotoPath(itemId);
                if (wallpaperFilePath != "") {
                    // canSetWallpaper is true on this path, so the export uses the "wallpaper"
                    // base name.
                    final Uri wallpaper = exportPhotoToPictures(itemId, canSetWallpaper);

                    File imageFile = new File(wallpaper.getPath());
                    String imageFilePath = imageFile.getAbsolutePath();
                    // Looks up an existing media store row whose DATA column equals the exported
                    // file's path, to get a content URI for it.
                    Cursor imageCursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{imageFilePath}, null);
                    Uri imageUri = null;
                    if (imageCursor != null && imageCursor.moveToFirst()) {
                        int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else {
                        // When no row matches yet, a row is inserted for the file, provided it
                        // exists, and the insert returns the new content URI.
                        if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, imageFilePath);
                            imageUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }

                    if (imageUri != null) {
                        // ACTION_ATTACH_DATA with the image URI asks other apps to use the image,
                        // and the grant flags let the chosen app read and write it.
                        Intent cropIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        cropIntent.setDataAndType(imageUri, "image/*");
                        cropIntent.putExtra("mimeType", "image/*");
                        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final Intent chooserIntent = Intent.createChooser(cropIntent, getString(com.eldevan.quotes.wallpaper.R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            // When no app handles the chooser, WallpaperFallback is tried first;
                            // otherwise the asset is streamed directly, with the same pending flag
                            // and error toast as the older route.
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            // manually try to set wallpaper
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    if (wallpaperFilePath != "") {
                                        wallpaperSetPending = true;
                                        final InputStream wallpaperStream = getResources().getAssets().open(wallpaperFilePath);
                                        WallpaperManager.getInstance(this).setStream(wallpaperStream);
                                        getActivityTitleForAnalytics();
                                    }
                                } catch (IOException ex) {
                                    wallpaperSetPending = false;
                                    Toast.makeText(this, com.eldevan.quotes.wallpaper.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                } catch (NullPointerException e1) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bundle key under which caption visibility is saved and restored.
     */
    private static final String CAPTION_STATE_KEY = "CaptionState";
    /**
     * Lets onRequestPermissionsResult tell this class's wallpaper request apart from others that
     * go to the base class.
     */
    private static final int REQUEST_CODE_FOR_WALLPAPER = 2;
    private int permissionRequestCode;

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int currentPosition = -1;
    private boolean hasIndexExtra = false;
    /**
     * Evaluated once when the activity object is built; it decides both menu entries and every
     * wallpaper path.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    private boolean captionsEnabledByDefault = true;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct wallpaper stream and cleared by the receiver or on failure, so only
     * changes started here show the success toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Field initializers run in declaration order, so this reads captionsEnabledByDefault after it
     * is already true; onCreate overwrites it.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Filled in onCreate and passed to every page fragment created by getItem.
     */
    private CaptionStore captionStore = null;
}
