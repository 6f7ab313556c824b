/*
 * Shows the photos bundled as app assets in a swipeable pager, and lets the user toggle captions,
 * share a photo or set it as wallpaper. Asset paths come from a string-array resource through
 * getPhotoPath, which the adapter, the share intent and the wallpaper code all use. To set a
 * wallpaper, ensureStoragePermission runs first, directly or after the permission result, then
 * calls setAsWallpaper. That copies the asset into the public Pictures folder, resolves a
 * MediaStore content URI and offers an "attach data" chooser, falling back to
 * WallpaperManager.setStream. Caption visibility is kept in captionsVisible, saved under
 * "CaptionState" and pushed to page fragments. The wallpaperPending flag links a direct setStream
 * to the change broadcast handled by the receiver.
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

public class Gallery176777 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity; here it is only
     * consulted by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    int lastSelectedIndex = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 in ensureStoragePermission and used by the rationale dialog's request;
     * onRequestPermissionsResult matches the same value as a literal 2.
     */
    private int permissionRequestCode;
    /**
     * False by default, so onCreate skips reading the "index_position" extra unless this is
     * changed.
     */
    private boolean restoreIndexOnCreate = false;
    /**
     * Evaluated once when the activity is constructed; it gates both menus and every route in
     * setAsWallpaper.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    private boolean captionsEnabled = true;
    /**
     * Final, so the same receiver object is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new Gallery176777.WallpaperChangeReceiver();
    /**
     * True only from the start of a direct WallpaperManager.setStream call until the next
     * wallpaper-changed broadcast or an IOException; the chooser route never sets it, so no
     * success toast follows that route.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in declaration order, so captionsEnabled is already true here;
     * onCreate overwrites this value anyway.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Filled in onCreate before the adapter is built, because getItem hands it to every new page
     * fragment.
     */
    private CaptionStore captionStore = null;

    private Uri copyPhotoToPictures(final int index, boolean isWallpaper) {

        // Split filename.
        String filePath = getPhotoPath(index);
        // These defaults only survive when the asset URI's last segment is null or empty.
        String filename = "image";
        String extension = ".jpg";

        File file = null;
        Uri uri = null;
        if (filePath != "") {
            uri = Uri.parse(filePath);
            if (uri != null) {
                filename = uri.getLastPathSegment();
                // The extension is taken from the last dot onward, e.g. "sunset.jpg" gives ".jpg".
                extension = filename.substring(filename.lastIndexOf("."));

                // Wallpaper copies keep the asset's extension but are renamed "wallpaper", so
                // repeated sets produce wallpaper.jpg, wallpaper1.jpg and so on through
                // uniqueFileUri.
                if (isWallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                    else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }

                File externalStore;
                // FROYO is API 8, the first level with getExternalStoragePublicDirectory; older
                // devices get the same Pictures subfolder path built by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    externalStore = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                }
                else {
                    externalStore = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }

                // Creates any missing parent folders as well; the boolean result is not checked,
                // and a failure shows up later as an IOException when the file is opened.
                if (!externalStore.exists()) {
                    externalStore.mkdirs();
                }

                String saveDirectory = externalStore.getAbsolutePath();
                String savePath = null;

                if( saveDirectory != null )
                    savePath = uniqueFileUri(saveDirectory, filename, extension );

                if ( savePath != null ) {
                    uri = Uri.parse( savePath );
                    if ( uri != null ) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                if ( file != null ) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // APK; for others it throws an IOException, which is caught below.
                        AssetFileDescriptor assetFile = getResources().getAssets().openFd(filePath);
                        copyAssetToFile( assetFile, file );
                        // The scan request is an asynchronous broadcast, so MediaStore may not
                        // list the file yet when setAsWallpaper queries it right after this
                        // returns.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return uri;
    }

    private static String uniqueFileUri(String saveDirectory, String filename, String extension) {

        String saveName = filename + extension;
        File file = new File( saveDirectory, saveName );
        int i = 0;

        while (file.exists()) {
            saveName = filename + (++i) + extension;
            file = new File(saveDirectory, saveName);
        }

        return "file://" + saveDirectory + File.separator + saveName;
    }

    /**
     * Streams the asset in 8 KB chunks until read returns -1. IOExceptions are logged and rethrown
     * so the caller's catch handles them, and the finally block closes both streams.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File file) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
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
     * If the write-storage permission is already granted, this sets the current page as wallpaper
     * at once. Otherwise it requests the permission, first through an OK/Cancel rationale dialog
     * when the system asks for one, and onRequestPermissionsResult finishes the job. Cancel in the
     * dialog does nothing.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener diocl = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Gallery176777.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }};

                new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, diocl)
                    .setNegativeButton(android.R.string.cancel, diocl)
                    .create()
                    .show();

            }
            else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Code 2 matches both request sites in ensureStoragePermission; other codes go to the base
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode ) {
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the page shown when the result arrives, which can differ from the page
                // shown when the request was made if the user swiped in between.
                setAsWallpaper(pager.getCurrentItem());
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Out-of-range indexes are ignored, e.g. position+1 while on the last page. Going through the
     * adapter's instantiateItem also refreshes that position's entry in the adapter's
     * weak-reference map.
     */
    private void setFragmentCaptions( final int index, boolean showCaptions, boolean allowAnimation ) {

        if( index >=0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment pvf = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
            if( pvf != null ) {
                pvf.setCaptionVisible(showCaptions,allowAnimation);
            }
        }
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resource = super.getDetailOverridesResId();
        switch( resource ) {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                return R.style.DetailOverrides_PinnedWithBackgroundImage;
            case R.style.DetailOverrides_UnpinnedNoImage:
                return R.style.DetailOverrides_PinnedNoImage;
            default:
                return resource;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176777_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared navigation helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable( this, "material" );
    }

    /**
     * The order matters here: the caption state and captionStore must be set before the adapter is
     * attached, because getItem reads both when it builds fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176777_activity_title);

        if( savedInstanceState != null ) {
            // Falls back to visible when the key is missing from the bundle.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true );
        }
        else {
            captionsVisible = captionsEnabled;
        }

        captionStore = CaptionStore.getInstance(this);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperChangeReceiver, wallpaperChangedFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages, e.g. a display density of 2.0 gives
        // 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (restoreIndexOnCreate) {
            int position = -1;
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                // -1 stands for "no position passed", and the pager keeps its default first page.
                position = bundle.getInt("index_position", -1);
            }
            if (position != -1) {
               pager.setCurrentItem(position, false);
            }
        }

        LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load runs again in onDelayedAdLoad.
        AdLoader.loadAd(this, ad_layout, AdConfig.CONTENT);
    }

    @Override
    public final void onPageScrollStateChanged( int state ) {
    }

    /**
     * Applies the current caption state, without animation, to the page being left and the one
     * scrolling in, so a newly visible page matches the toggle.
     */
    @Override
    public final void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
        setFragmentCaptions(position,captionsVisible,false);
        setFragmentCaptions(position+1,captionsVisible,false);
    }

    @Override
    public final void onPageSelected( final int position ) {
        pager.activeView = null;
        // Re-applies the caption state on selection so the settled page agrees with
        // captionsVisible.
        setFragmentCaptions(position,captionsVisible,false);
    }

    private String[] getResourceFilenames() {
        return getResources().getStringArray(R.array.Gallery176777_photo_files);
    }

    /**
     * Returns "" for an index outside the array or an empty entry. Otherwise it returns the fixed
     * asset folder prefix plus the entry, e.g. entry "a.jpg" becomes "<prefix>/a.jpg". This is the
     * same relative path the adapter uses and the AssetManager opens.
     */
    private String getPhotoPath( final int index ) {

        String filename = "";

        String[] files = getResourceFilenames();

        if( index >= 0 && index < files.length && files[index] != "" ) {
            filename = "Gallery176777/gallery_736333_498785_176777/";
            filename += files[index];
        }

        return filename;
    }

    /**
     * Returns a chooser that wraps an ACTION_SEND image/jpeg intent, or null when sharing is off
     * or the index has no photo path.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;
        if( canShare ) {

            // IF WE CAN SHARE
            if( canShare ) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String filePath = getPhotoPath(index);

                if (filePath != "") {

                    // Share as a file via custom content provider.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + filePath));
                } else {
                    shareIntent = null;
                }
            }
        }

        if( shareIntent != null ) {
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * There are two routes. Below Gingerbread (API 9), with no fallback support, the asset stream
     * goes straight to WallpaperManager. Otherwise the asset is copied to Pictures, mapped to a
     * MediaStore content URI and offered to other apps through an ACTION_ATTACH_DATA chooser. If
     * no app can take it, WallpaperFallback is used, or the direct stream route as a last resort.
     */
    private void setAsWallpaper(final int index) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {
                String filePath = getPhotoPath(index);
                if (filePath != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast that follows
                        // finds it true; the catch block resets it.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(filePath);
                        WallpaperManager.getInstance(Gallery176777.this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery176777.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (canSetWallpaper) { // ELSE IF WE CAN USE DATA-APPEND WALLPAPER SETTING
                String filePath = getPhotoPath(index);
                if (filePath != "") {
                    // canSetWallpaper is true in this branch, so the copy is named "wallpaper".
                    Uri uri = copyPhotoToPictures(index, canSetWallpaper);
                    File file = new File(uri.getPath());
                    String path = file.getAbsolutePath();
                    String[] PROJECTION_IMAGES = new String[]{MediaStore.Images.Media._ID};
                    // Looks up the MediaStore row whose DATA column equals the copy's absolute
                    // path. For example, if .../wallpaper2.jpg has _ID 57, the uri becomes
                    // EXTERNAL_CONTENT_URI with "/57" appended.
                    Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_IMAGES,
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{path}, null);
                    if (cur != null && cur.moveToFirst()) {
                        int column = cur.getColumnIndex(MediaStore.Images.Media._ID);
                        int imageId = cur.getInt(column);
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else {
                        // This case covers a copy the media scan has not indexed yet: a row
                        // holding only the DATA path is inserted and its URI used. If the copy
                        // does not exist, nothing is launched.
                        if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, path);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            uri = null;
                        }
                    }
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // Lets the app chosen by the user read and write the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent wrapper = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK on the chooser wrapper lets the picked app start in its own
                        // task.
                        wrapper.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(wrapper);
                        } catch (ActivityNotFoundException e) {
                            // Reached only when no activity handles the chooser.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(Gallery176777.this);
                            } else {
                                try {  // FALL BACK TO BASIC WALLPAPER SETTING AS LAST RESORT
                                    if (filePath != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream is = getResources().getAssets().open(filePath);
                                            WallpaperManager.getInstance(Gallery176777.this).setStream(is);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException t) {
                                            wallpaperPending = false;
                                            Toast.makeText(Gallery176777.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Provides one PhotoViewerFragment per entry of the photo files array. The titles and captions
     * arrays are read at the same index, so they need at least as many entries as the files array.
     * Weak references by position let the caption toggle reach live off-screen pages without
     * keeping destroyed fragments alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The keys are page positions; a value's referent becomes null after destroyItem clears it
         * or once the fragment is collected.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {

            Fragment fragment = null;


            Resources resources = getResources();
            if( resources != null ) {
                String files[] = resources.getStringArray(R.array.Gallery176777_photo_files);
                String titles[] = resources.getStringArray(R.array.Gallery176777_photo_titles);
                String captions[] = resources.getStringArray(R.array.Gallery176777_photo_captions);

                if( files != null && titles != null && captions != null ) {

                    // Each new fragment gets the current captionsVisible, so pages created after a
                    // toggle already match it.
                    fragment = PhotoViewerFragment.newInstance("Gallery176777/gallery_736333_498785_176777/" + files[position],
                            titles[position], captions[position], captionsVisible, captionStore);
                }
            }

            return fragment;
        }

        @Override
        public final int getCount() {
            // Reads the resource array again on every call.
            return Gallery176777.this.getResources().getStringArray(R.array.Gallery176777_photo_files).length;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);

            // Only the reference is cleared; the key stays, so later lookups get null from get().
            WeakReference<Fragment> r = fragments.get(position);
            if( r != null ) {
                r.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {

            Object obj = super.instantiateItem(container, position);

            if( obj != null ) {

                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;

                // Clear reference if stored, then re-store it.
                WeakReference<Fragment> r = fragments.get(position);
                if( r != null ) {
                    r.clear();
                }
                fragments.put(position,new WeakReference<Fragment>(fragment));
            }

            return obj;
        }
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive( Context context, Intent intent ) {
            // Ignores wallpaper changes unless a direct setStream from this activity is pending,
            // and clears the flag after one success toast.
            if (wallpaperPending == true) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad_layout, AdConfig.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Reads the caption state before super restores the rest of the saved state; it defaults
        // to visible.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Restored in both onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * Removes the captions item when captions are disabled and the wallpaper item when wallpaper
     * setting is unsupported, then adds a share item that always shows as an action-bar icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if( menu != null ) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if( canShare ) {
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            // Context menu entries are told apart by group id: 1 for wallpaper and 3 for share,
            // with item id 0 in both.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = pager.getCurrentItem();
        // Without a current page, selection falls back to the base activity.
        if( index == -1 ) {
            return super.onContextItemSelected(menuItem);
        }
        else {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        ensureStoragePermission();
                    }
                    return true;
                // Group 2 is consumed with no action; this menu never adds it.
                case 2:
                    return true;
                case 3:
                    if( canShare ) {
                        Intent shareIntent = createShareIntent(index);
                        if( shareIntent != null ) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The current page animates its caption change. Other live pages update instantly
            // through the weak references, and pages not yet created pick up the new state in
            // getItem.
            case R.id.captions:

                // Flip state of captionsVisible and apply.
                captionsVisible = !captionsVisible;
                int currentItem = pager.getCurrentItem();
                setFragmentCaptions( currentItem, captionsVisible, true );

                // Update all 'hidden' fragments.
                for( int index = 0 ; index < pagerAdapter.getCount(); index ++ ) {

                    // Resolve the weak reference.
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragments.get(index);
                    if( reference != null ) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment pvf = (PhotoViewerFragment)fragment;

                    // Apply state to the fragment if it isn't the current page.
                    if( index != currentItem ) {
                        if( pvf != null ) {
                            pvf.setCaptionVisible(captionsVisible,false);
                        }
                    }
                }

                return true;

            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;

            case R.id.share:
                // Shares whichever page is currently shown.
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
