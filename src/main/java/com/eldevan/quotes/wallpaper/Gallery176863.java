/*
 * Shows the gallery's bundled asset images in a swipeable pager, one PhotoViewerFragment per entry
 * of the photo_files string array, and lets the user toggle captions, share the current image or
 * set it as wallpaper. The pager adapter keeps weak references to the fragments it creates, so a
 * caption toggle can be pushed to pages that are still alive. Setting a wallpaper first checks
 * storage permission, then copies the asset to public picture storage, finds or inserts its
 * MediaStore row and offers an ATTACH_DATA chooser. When that path is not taken or has no handler,
 * the asset stream is written straight through WallpaperManager, and a WALLPAPER_CHANGED receiver
 * turns the wallpaperPending flag into a success toast. Caption visibility survives recreation
 * through the "CaptionState" bundle key.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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

public class Gallery176863 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance and created once in the static initializer; only isParentReachable
     * reads it.
     */
    private static NavigationHelper navigationHelper;

    static {
        navigationHelper = new NavigationHelper();
    }

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int currentPosition = -1;
    /**
     * Whether captions are offered at all: when false, onCreateOptionsMenu removes the captions
     * item, and a fresh start uses this value as the initial caption state.
     */
    private boolean captionsAvailable;
    /**
     * The current caption toggle. It is pushed to fragments while swiping, passed to newly built
     * pages in getItem, and saved under "CaptionState".
     */
    private boolean captionsShown;
    private CaptionStore captionStore;
    /**
     * Created once in the constructor so the same instance can be registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver;
    private boolean wallpaperEnabled;
    /**
     * Set to true just before a direct WallpaperManager write and cleared on failure or when the
     * change broadcast arrives, so the success toast follows only writes started here.
     */
    private boolean wallpaperPending;
    /**
     * Set to 2 by ensureWritePermission, which is the value onRequestPermissionsResult handles.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra; this constructor
     * sets it to false.
     */
    private boolean useIndexExtra;
    private boolean shareEnabled;

    /**
     * Fixes the feature flags for the instance: wallpaper support depends on
     * WallpaperSupport.isDisabled(), and captions start shown exactly when they are available.
     */
    public Gallery176863() {
        useIndexExtra = false;
        wallpaperEnabled = !WallpaperSupport.isDisabled();
        shareEnabled = true;
        captionsAvailable = true;
        wallpaperChangeReceiver = new WallpaperChangeReceiver((byte) 0);
        wallpaperPending = false;
        captionsShown = captionsAvailable;
        captionStore = null;
    }

    private Uri saveImageToStorage(int position, boolean asWallpaper) {
        Uri fileUri = null;
        File targetFile = null;
        String path = this.getPhotoPath(position);
        String empty = "";
        if(path != empty) {
            Uri assetUri = Uri.parse(path);
            if(assetUri != null) {
                String baseName = assetUri.getLastPathSegment();
                // The extension keeps its dot, so "sunset.png" gives ".png".
                String extension = baseName.substring(baseName.lastIndexOf("."));
                if(asWallpaper) {
                    if(baseName == null || empty.equals(baseName)) {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                    else {
                        // Keeps the asset's extension but replaces the name, so repeated saves
                        // produce wallpaper.png, wallpaper1.png and so on.
                        extension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = "wallpaper";
                    }
                }
                else if(baseName == null || empty.equals(baseName)) {
                    baseName = "image";
                    extension = ".jpg";
                }

                // API 8 and later uses the platform's public Pictures directory; earlier levels
                // build the same path from the external storage root.
                File directory = Build.VERSION.SDK_INT >= 8 ? new File(Environment.getExternalStoragePublicDirectory("Pictures"), File.separator + "Family Quotes Wallpapers") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                if(!directory.exists()) {
                    // The folder is created on first use, so later saves find it already present.
                    directory.mkdirs();
                }

                String location = directory.getAbsolutePath();
                if(location != null) {
                    location = Gallery176863.uniqueFileUri(location, baseName, extension);
                }

                if(location != null) {
                    fileUri = Uri.parse(location);
                    if(fileUri != null) {
                        targetFile = new File(fileUri.getPath());
                    }
                }

                if(targetFile != null) {
                    try {
                        Gallery176863.copyAssetToFile(this.getResources().getAssets().openFd(path), targetFile);
                        // Asks the media scanner to index the new file, so gallery apps see it and
                        // setAsWallpaper can later find its MediaStore row by path.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    // Returns a file:// URI in the directory whose name does not exist yet, numbering the name if needed.
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        // Example: if "wallpaper.jpg" and "wallpaper1.jpg" both exist, counter stops at 2 and the
        // result ends in "wallpaper2.jpg".
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int counter = 0;
        while(file.exists()) {
            ++counter;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }

        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Entry point for every set-as-wallpaper action. With storage permission it sets the current
     * page at once. Otherwise it either shows a rationale dialog first or requests permission
     * directly, and the answer arrives in onRequestPermissionsResult under request code 2.
     */
    private void ensureWritePermission() {
        this.permissionRequestCode = 2;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            this.setAsWallpaper(this.pager.getCurrentItem());
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE, so only OK issues the request;
                        // Cancel closes the dialog and does nothing more.
                        case -1: {
                            ActivityCompat.requestPermissions(Gallery176863.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176863.this.permissionRequestCode);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            };
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        }
    }

    /**
     * Sets caption visibility on the fragment at position. Positions outside 0..count-1 are
     * ignored, which lets callers pass position + 1 for the last page. instantiateItem returns the
     * adapter's fragment for that slot, creating it when needed.
     */
    private void applyFragmentState(int position, boolean showCaptions, boolean animate) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = ((PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position));
            if(fragment != null) {
                fragment.setCaptionVisible(showCaptions, animate);
            }
        }
    }

    /**
     * Streams the asset into the target file in 8 KB chunks through buffered streams. Both streams
     * are closed in finally, and any IOException is logged and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File target) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(target));
            while(true) {
                // read returns -1 at end of stream, which ends the loop; any other count, even a
                // short one, is written as is.
                int read = input.read(buffer);
                if(read != -1) {
                    output.write(buffer, 0, read);
                }
                else {
                    break;
                }
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if(input != null) {
                    input.close();
                }

                // Closing the buffered output also flushes its last partly filled buffer to the
                // file.
                if(output != null) {
                    output.close();
                }
            }
            catch(IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds a chooser around an image/jpeg SEND intent whose stream is a content URI made from
     * the provider authority plus the asset path. Returns null when sharing is off or the position
     * has no asset. Example: files[0] = "a.jpg" gives
     * ".../FileAssetProvider/Gallery176863/gallery_736333_498785_176863/a.jpg".
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if(this.shareEnabled) {
            if(this.shareEnabled) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String path = this.getPhotoPath(position);
                if(path != "") {
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + path));
                }
                else {
                    intent = null;
                }
            }

            if(intent != null) {
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Maps a pager position to its asset path under the gallery's fixed asset folder, or "" when
     * the position is out of range.
     */
    private String getPhotoPath(int position) {
        String[] files = this.getResources().getStringArray(R.array.Gallery176863_photo_files);
        if(position >= 0 && position < files.length && files[position] != "") {
            return "Gallery176863/gallery_736333_498785_176863/" + files[position];
        }

        return "";
    }

    /**
     * Does nothing unless wallpaper support is on. It writes the asset straight to
     * WallpaperManager below API 9 when WallpaperFallback reports no support. Otherwise it saves a
     * copy to storage and hands its MediaStore URI to an ATTACH_DATA chooser, falling back to
     * WallpaperFallback or a direct write when no activity can take it.
     */
    private void setAsWallpaper(int position) {
        if(this.wallpaperEnabled) {
            if(Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
                String path = this.getPhotoPath(position);
                if(!"".equals(path)) {
                    try {
                        // Raised before the write so the WALLPAPER_CHANGED receiver can tell this
                        // write apart from changes made elsewhere.
                        this.wallpaperPending = true;
                        InputStream stream = this.getResources().getAssets().open(path);
                        WallpaperManager.getInstance(this).setStream(stream);
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    catch(IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                return;
            }

            if(!(this.wallpaperEnabled)) {
                return;
            }

            String path = this.getPhotoPath(position);
            if(!"".equals(path)) {
                // wallpaperEnabled is true on this path, so the copy is saved under the
                // "wallpaper" name.
                Uri savedUri = this.saveImageToStorage(position, this.wallpaperEnabled);
                File file = new File(savedUri.getPath());
                String absolutePath = file.getAbsolutePath();
                // Looks for an existing MediaStore image row whose _data column equals the saved
                // file's absolute path.
                Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                Uri mediaUri;
                if(cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                }
                else if(file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put("_data", absolutePath);
                    mediaUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                else {
                    mediaUri = null;
                }

                if(mediaUri != null) {
                    Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                    attachIntent.setDataAndType(mediaUri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // The read and write grants let whichever app the user picks open the
                    // MediaStore URI.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    try {
                        this.startActivity(chooser);
                        return;
                    }
                    catch(ActivityNotFoundException e) {
                        if(WallpaperFallback.isAvailable()) {
                            WallpaperFallback.launch(this);
                            return;
                        }

                        try {
                            if(path != "") {
                                try {
                                    this.wallpaperPending = true;
                                    InputStream stream = this.getResources().getAssets().open(path);
                                    WallpaperManager.getInstance(this).setStream(stream);
                                    this.getActivityTitleForAnalytics();
                                    return;
                                }
                                catch(IOException ioException) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            return;
                        }
                        catch(NullPointerException nullPointerException) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a swipe both the outgoing page and the incoming page (position + 1) get the
        // current caption state without animation, so the page sliding in already matches.
        this.applyFragmentState(position, this.captionsShown, false);
        this.applyFragmentState(position + 1, this.captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.activeView = null;
        // The newly selected page is synced without animation, since it may have been created
        // before the last toggle.
        this.applyFragmentState(position, this.captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery176863_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Switches the unpinned detail styles to their pinned counterparts; any other style id is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }

        if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes "material" as the second argument to the shared helper's reachability check.
        return Gallery176863.navigationHelper.isParentReachable(this, "material");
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
     * Handles the context menu built in onCreateContextMenu. Group 1 starts set-as-wallpaper,
     * group 3 shares the current page, and group 2 is consumed with no action. These groups return
     * true even when their feature is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = this.pager.getCurrentItem();
        if(currentItem != -1) {
            switch(item.getGroupId()) {
                case 1: {
                    if(this.wallpaperEnabled) {
                        this.ensureWritePermission();
                        return true;
                    }

                    return true;
                }
                case 2: {
                    return true;
                }
                case 3: {
                    if(this.shareEnabled) {
                        Intent shareIntent = this.createShareIntent(currentItem);
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }

                        return true;
                    }

                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery176863_activity_title);
        // A fresh start takes captionsAvailable; a recreation takes the saved value, defaulting to
        // shown when the key is absent.
        boolean showCaptions = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsAvailable;
        this.captionsShown = showCaptions;
        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy, so the receiver lives as long as the
        // activity.
        this.registerReceiver(this.wallpaperChangeReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this is 32 px.
        this.pager.setPageMargin(((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics())));
        this.pager.setAdapter(this.pagerAdapter);
        // The activity is its own page listener, which drives caption syncing in onPageScrolled
        // and onPageSelected.
        this.pager.setOnPageChangeListener(((ViewPager.OnPageChangeListener)this));
        if(this.useIndexExtra) {
            Bundle extras = this.getIntent().getExtras();
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if(index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }

        // The content ad is loaded here and again in onDelayedAdLoad into the same layout.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Menu group ids double as action ids: onContextItemSelected switches on getGroupId, not
        // getItemId.
        if((this.wallpaperEnabled)) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is then trimmed to the enabled features, and the share action is added
        // in code so it always shows as an icon.
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!this.captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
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
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions: {
                // XOR with true flips the toggle.
                this.captionsShown ^= true;
                int currentItem = this.pager.getCurrentItem();
                // Only the visible page animates; the other pages switch instantly in the loop
                // below.
                this.applyFragmentState(currentItem, this.captionsShown, true);
                int index;
                Object fragment;
                // Walks every position, skipping the current page and any slot whose weak
                // reference was cleared by destroyItem or collected. Pages skipped here get the
                // right state later, from getItem or the page-change callbacks.
                for(index = 0; true; ++index) {
                    if(index >= this.pagerAdapter.getCount()) {
                        break;
                    }

                    Object referent = null;
                    WeakReference reference = this.pagerAdapter.fragmentRefs.get(index);
                    if(reference != null) {
                        referent = reference.get();
                    }

                    fragment = referent;
                    if(index == currentItem) {
                        continue;
                    }

                    if(fragment == null) {
                        continue;
                    }

                    ((PhotoViewerFragment)fragment).setCaptionVisible(this.captionsShown, false);
                }

                return true;
            }
            case R.id.set_as_wallpaper: {
                this.ensureWritePermission();
                return true;
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent(this.pager.getCurrentItem()));
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 is handled here. An empty grantResults, as when the request is
        // interrupted, does nothing, and a denial does nothing.
        switch(requestCode) {
            case 2: {
                if(grantResults.length > 0) {
                    if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    this.setAsWallpaper(this.pager.getCurrentItem());
                }

                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same "CaptionState" key as onCreate, defaulting to shown, before the
        // superclass restores view state.
        boolean showCaptions = true;
        if(savedInstanceState != null) {
            if(!savedInstanceState.getBoolean("CaptionState", showCaptions)) {
                showCaptions = false;
            }

            this.captionsShown = showCaptions;
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the caption toggle so onCreate and onRestoreInstanceState can bring it back after
        // recreation.
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean("CaptionState", this.captionsShown);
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
        this.setContentView(R.layout.photo_main);
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
            super();
        }

        /**
         * Package-visible constructor used by the activity's field initializer; the byte argument
         * is ignored and construction goes to the private constructor.
         */
        WallpaperChangeReceiver(byte unused) {
            this();
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Wallpaper changes not started by this activity's direct writes leave the flag false
            // and produce no toast.
            if(Gallery176863.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176863.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Supplies one PhotoViewerFragment per asset. It records the latest fragment for each position
     * so the activity can reach live pages without holding them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Position to a weak reference of the fragment last instantiated there. Weak references
         * keep the map from holding destroyed fragments alive, and a cleared reference tells the
         * caption loop to skip that slot.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(((ViewGroup)container), position, object);
            // Clearing the reference, while keeping the map entry, makes the destroyed page
            // invisible to the caption toggle loop.
            WeakReference reference = this.fragmentRefs.get(position);
            if(reference != null) {
                reference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count is read from resources on every call and equals the length of the
            // photo_files array.
            return Gallery176863.this.getResources().getStringArray(R.array.Gallery176863_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery176863.this.getResources();
            if(resources != null) {
                // Files, titles and captions are read as parallel arrays indexed by the same
                // position.
                String[] files = resources.getStringArray(R.array.Gallery176863_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery176863_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery176863_photo_captions);
                if(files != null) {
                    if(titles != null) {
                        if(captions != null) {
                            // The current caption toggle is passed in, so a page created after a
                            // toggle starts in the matching state.
                            PhotoViewerFragment fragment = PhotoViewerFragment.newInstance("Gallery176863/gallery_736333_498785_176863/" + files[position], titles[position], captions[position], Gallery176863.this.captionsShown, Gallery176863.this.captionStore);
                            return fragment;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either a restored fragment or one from getItem. The weak
            // reference for this position is then replaced, and the old one cleared first.
            Fragment item = ((Fragment)super.instantiateItem(container, position));
            if(item != null) {
                PhotoViewerFragment fragment = ((PhotoViewerFragment)item);
                WeakReference reference = this.fragmentRefs.get(position);
                if(reference != null) {
                    reference.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(((Fragment)fragment)));
            }

            return ((Object)item);
        }
    }

}
