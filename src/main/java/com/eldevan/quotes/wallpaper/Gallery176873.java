/*
 * Shows a gallery of photos, listed in string-array resources and stored as assets under one fixed
 * folder, as swipeable pages whose captions can be shown or hidden together. The adapter creates
 * one viewer fragment per position and keeps weak references to them, so the caption toggle can
 * reach every live page; the page-change callbacks reapply the shared caption flag as pages come
 * into view. The wallpaper and share actions, offered in both the options menu and the context
 * menu, turn the current page into an asset path through getPhotoPath. Setting a wallpaper first
 * checks storage write permission, copies the asset into the public pictures folder, registers it
 * with the media store and offers an attach chooser, falling back to WallpaperManager where
 * needed. A wallpaper-change receiver shows a success toast while a set is pending, and caption
 * visibility survives recreation through saved instance state.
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
 * Registers itself as the pager's page-change listener in onCreate, so the onPage callbacks below
 * keep caption state consistent while swiping.
 */
public class Gallery176873 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so all instances share it; it is used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * When false, onCreateOptionsMenu removes the caption toggle; it also seeds captionsVisible.
     */
    private boolean captionsDefault = true;
    /**
     * Flipped by the caption menu item, saved and restored under the "CaptionState" key, and
     * passed to each new fragment in getItem.
     */
    private boolean captionsVisible = this.captionsDefault;
    private CaptionStore captionStore = null;
    /**
     * Set to true just before WallpaperManager.setStream and cleared either by the receiver's
     * toast or by a failed stream, so the success toast shows only after a set started here.
     */
    private boolean wallpaperPending = false;
    /**
     * Evaluated once when the activity is constructed; it gates the menu entries and every
     * wallpaper path.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    /**
     * Set to 2 before the rationale dialog can appear, so the dialog's OK button requests with the
     * same code that onRequestPermissionsResult matches.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean openAtIndex = false;
    int pendingPosition = -1;

    /**
     * The page count and each page's content come from the same three resource arrays, indexed by
     * pager position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps position to the fragment last instantiated there; weak references keep this map
         * from holding destroyed pages alive, and entries are cleared rather than removed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final int getCount() {
            // Re-reads the resource array on every call instead of caching its length.
            return Gallery176873.this.getResources().getStringArray(R.array.Gallery176873_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            String[] files;
            String[] titles;
            String[] captions;
            Resources resources = Gallery176873.this.getResources();
            // The titles and captions arrays are indexed by the same position as the files array,
            // so they need at least as many entries, or files[i]'s neighbours throw an index
            // exception.
            if (resources != null && (files = resources.getStringArray(R.array.Gallery176873_photo_files)) != null && (titles = resources.getStringArray(R.array.Gallery176873_photo_titles)) != null && (captions = resources.getStringArray(R.array.Gallery176873_photo_captions)) != null) {
                // The asset prefix must match the one in getPhotoPath. The current caption flag is
                // passed in so a page created after a toggle already shows the right state.
                return PhotoViewerFragment.newInstance("Gallery176873/gallery_736333_498785_176873/" + files[i], titles[i], captions[i], Gallery176873.this.captionsVisible, Gallery176873.this.captionStore);
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            // The superclass returns the fragment that is already added for this position when one
            // exists, which is why applyFragmentState can call this method just to look up a live
            // page.
            Object item = super.instantiateItem(viewGroup, i);
            if (item != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                // Any older reference for this slot is cleared before the new one replaces it.
                WeakReference<Fragment> reference = this.fragmentRefs.get(i);
                if (reference != null) {
                    reference.clear();
                }
                this.fragmentRefs.put(i, new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object object) {
            super.destroyItem(viewGroup, i, object);
            // Clearing the reference makes the caption toggle skip this position until it is
            // instantiated again.
            WeakReference<Fragment> reference = this.fragmentRefs.get(i);
            if (reference != null) {
                reference.clear();
            }
        }
    }

    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Other wallpaper changes during this activity's lifetime arrive here too, but they
            // toast only while a set is pending.
            if (Gallery176873.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176873.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Copies the asset at this position into a subfolder of the public pictures directory and
     * returns its file URI, or null when the position has no asset. With isWallpaper the copy is
     * named "wallpaper" plus the asset's extension; otherwise it keeps the asset's own name. A
     * failed copy is only logged, and the URI is still returned.
     */
    private Uri saveImageToPictures(int currentItem, boolean isWallpaper) {
        File file;
        File savedFile = null;
        String photoPath = getPhotoPath(currentItem);
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String lastPathSegment = uri.getLastPathSegment();
                // Takes the extension including the dot, so "quote.png" gives ".png".
                String substring = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                if (isWallpaper) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        substring = ".jpg";
                        lastPathSegment = "wallpaper";
                    } else {
                        substring = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    substring = ".jpg";
                    lastPathSegment = "image";
                }
                // From API 8 the platform's public pictures directory is used; older devices build
                // the same path by hand under external storage.
                if (Build.VERSION.SDK_INT >= 8) {
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }
                if (!file.exists()) {
                    // Creates any missing parent folders before the copy target is chosen.
                    file.mkdirs();
                }
                String absolutePath = file.getAbsolutePath();
                if (absolutePath != null) {
                    // Avoids overwriting an earlier copy by picking a numbered free name.
                    absolutePath = uniqueFileUrl(absolutePath, lastPathSegment, substring);
                }
                Uri savedUri;
                if (absolutePath != null) {
                    savedUri = Uri.parse(absolutePath);
                    if (savedUri != null) {
                        savedFile = new File(savedUri.getPath());
                    }
                } else {
                    savedUri = null;
                }
                if (savedFile != null) {
                    try {
                        copyAsset(getResources().getAssets().openFd(photoPath), savedFile);
                        // Asks the media scanner to index the new file so that gallery apps can
                        // find it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", savedUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return savedUri;
            }
        }
        return null;
    }

    private static String uniqueFileUrl(String folder, String name, String suffix) {
        String firstName = name + suffix;
        File file = new File(folder, firstName);
        int i = 0;
        String fileName = firstName;
        while (file.exists()) {
            i++;
            fileName = name + i + suffix;
            file = new File(folder, fileName);
        }
        return "file://" + folder + File.separator + fileName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, the storage request, is handled here; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 2:
                // A denied or empty result, such as a cancelled dialog, simply stops without a
                // message.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // On grant the wallpaper flow resumes with whatever page is current now, not
                // necessarily the page shown when the request started.
                setAsWallpaper(this.pager.getCurrentItem());
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Sets the wallpaper at once when write permission is already held; otherwise it asks for it,
     * first showing a rationale dialog when the system says one is due. The grant then continues
     * in onRequestPermissionsResult.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String string = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel shares this listener and does nothing.
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery176873.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176873.this.permissionRequestCode);
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                return;
            }
            // Requests directly without a rationale; the result also arrives in
            // onRequestPermissionsResult under code 2.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        setAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * Ignores positions outside 0..count-1, which lets callers pass a neighbour such as i+1
     * without checking it first. instantiateItem returns the live fragment, or creates one, for
     * the position.
     */
    private void applyFragmentState(int i, boolean visible, boolean animate) {
        PhotoViewerFragment photoViewerFragment;
        if (i < 0 || i >= this.pagerAdapter.getCount() || (photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, i)) == null) {
            return;
        }
        photoViewerFragment.setCaptionVisible(visible, animate);
    }

    /**
     * Streams the asset into the file through an 8 KB buffer. A read or write error is logged and
     * rethrown to the caller, and both streams are closed in finally whether or not the copy
     * succeeded.
     */
    private static void copyAsset(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = input.read(buffer)) != -1) {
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

    @Override
    public final void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
        // While dragging, page i and the page to its right can both be visible, so both get the
        // current flag without animation; at the last page i+1 is out of range and skipped.
        applyFragmentState(i, this.captionsVisible, false);
        applyFragmentState(i + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageSelected(int i) {
        // Clears the pager's activeView field before reapplying the caption state to the newly
        // selected page.
        this.pager.activeView = null;
        applyFragmentState(i, this.captionsVisible, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176873_activity_title);
        // The flag must be restored before the adapter is attached, because getItem passes it to
        // the first fragments it creates.
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(this.wallpaperReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp page gap to pixels, so a display with density 2.0 gets 32 px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f * 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.openAtIndex) {
            // Without extras, or when the extra is missing, the index stays -1 and the pager keeps
            // its first page.
            Bundle extras = getIntent().getExtras();
            int i = -1;
            if (extras != null) {
                i = extras.getInt("index_position", -1);
            }
            if (i != -1) {
                this.pager.setCurrentItem(i, false);
            }
        }
        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats this call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the flag before the superclass restores fragments, matching what onCreate already
        // did.
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        // Items are told apart by group id (1 wallpaper, 3 share) with item id 0, and
        // onContextItemSelected switches on that group.
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        // Guards against a pager with no current item by leaving the menu to the superclass.
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 0:
            default:
                return super.onContextItemSelected(menuItem);
            case 1:
                if (this.canSetWallpaper) {
                    setWallpaperWithPermission();
                }
                return true;
            // Group 2 is never added above, but it is still consumed without any action.
            case 2:
                return true;
            case 3:
                if (!this.canShare) {
                    return true;
                }
                // A null intent, meaning sharing is off or the page has no asset, is dropped
                // silently.
                Intent createShareIntent = createShareIntent(currentItem);
                if (createShareIntent == null) {
                    return true;
                }
                startActivity(createShareIntent);
                return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items are removed after inflation, so the inflated menu resource must contain both
            // ids.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.canShare) {
            // The share item is added in code instead of inflated, and it always sits in the
            // action bar.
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.captions) {
            // The current page animates its change; every other page still held by a weak
            // reference switches without animation, and pages created later pick up the flag in
            // getItem.
            this.captionsVisible = !this.captionsVisible;
            int currentItem = this.pager.getCurrentItem();
            applyFragmentState(currentItem, this.captionsVisible, true);
            for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                Fragment fragment = null;
                WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(i);
                if (reference != null) {
                    fragment = reference.get();
                }
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                if (i != currentItem && photoViewerFragment != null) {
                    photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
                }
            }
            return true;
        } else if (itemId == R.id.set_as_wallpaper) {
            // Uses the same permission-gated path as the context menu's wallpaper entry.
            setWallpaperWithPermission();
            return true;
        } else if (itemId == R.id.share) {
            // Shares the page shown at the moment the item is tapped.
            startActivity(createShareIntent(this.pager.getCurrentItem()));
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Builds an image/jpeg send intent, whatever the asset's extension, whose stream is a content
     * URI under the app's asset provider followed by the asset path, wrapped in a chooser. Returns
     * null when sharing is off or the position has no asset.
     */
    private Intent createShareIntent(int index) {
        if (!this.canShare) {
            return null;
        }
        Intent intent = null;
        if (this.canShare) {
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath));
            } else {
                intent = null;
            }
        }
        if (intent != null) {
            return Intent.createChooser(intent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Maps a pager position to its asset path using the same prefix as getItem. Out-of-range
     * positions give "", which callers test for to stop early.
     */
    private String getPhotoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery176873_photo_files);
        if (position >= 0 && position < files.length) {
            String file = files[position];
            if (file != "") {
                return "Gallery176873/gallery_736333_498785_176873/" + file;
            }
        }
        return "";
    }

    @Override
    protected void setContentView() {
        // The layout must contain the pager and ad container ids that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the same content ad once the base activity signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isParentReachable() {
        // Decides from the navigation helper, with the "material" setting, whether the up
        // navigation can reach a parent.
        return navigationHelper.isParentReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176873_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the class names that the base activity treats as possible parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Swaps each unpinned detail style for its pinned counterpart, for example UnpinnedNoImage
        // becomes PinnedNoImage; any other style passes through unchanged.
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    /**
     * Sets the wallpaper in one of two ways: on old devices by streaming the asset straight into
     * WallpaperManager, otherwise by saving a copy, finding or creating its media-store entry and
     * offering an attach-data chooser. When no app handles that chooser, it tries
     * WallpaperFallback and then the direct stream.
     */
    private void setAsWallpaper(int index) {
        if (!this.canSetWallpaper) {
            return;
        }
        // Old devices set the wallpaper directly from the asset instead of using a chooser
        if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
            String photoPath = getPhotoPath(index);
            if (photoPath == "") {
                return;
            }
            try {
                // Marked pending before the call so that the broadcast it triggers shows the
                // success toast; an IOException resets the flag and shows the failure toast
                // instead.
                this.wallpaperPending = true;
                WallpaperManager.getInstance(this).setStream(getResources().getAssets().open(photoPath));
                getActivityTitleForAnalytics();
                return;
            } catch (IOException e) {
                this.wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (!this.canSetWallpaper) {
            return;
        }
        String assetPath = getPhotoPath(index);
        if (assetPath == "") {
            return;
        }
        // Passes canSetWallpaper, which is true at this point, as isWallpaper, so the copy is
        // named "wallpaper" with a number added when needed.
        Uri fileUri = saveImageToPictures(index, this.canSetWallpaper);
        File file = new File(fileUri.getPath());
        String absolutePath = file.getAbsolutePath();
        // Looks up an existing media-store row by file path so that repeated sets reuse its id
        // instead of adding a new row.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        if (uri != null) {
            // Offers the saved image to apps that accept attached data, such as wallpaper pickers,
            // and grants them read and write access to the URI.
            Intent intent = new Intent("android.intent.action.ATTACH_DATA");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException e2) {
                // With no handler for the chooser, an available WallpaperFallback takes over;
                // otherwise the asset is streamed directly into WallpaperManager, with the same
                // pending and failure-toast handling as the older-device path.
                if (WallpaperFallback.isAvailable()) {
                    WallpaperFallback.launch(this);
                    return;
                }
                try {
                    if (assetPath == "") {
                        return;
                    }
                    try {
                        this.wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(getResources().getAssets().open(assetPath));
                        getActivityTitleForAnalytics();
                    } catch (IOException e3) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                } catch (NullPointerException e4) {
                }
            }
        }
    }
}
