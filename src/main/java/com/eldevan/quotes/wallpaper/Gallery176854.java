/*
 * Shows a swipeable gallery of photos bundled as assets, using parallel string arrays of file
 * names, titles and captions. The pager adapter builds one viewer fragment per page and keeps weak
 * references by position, so a caption toggle can reach the pages that are still alive. The
 * context and options menus lead to sharing, which uses a content URI, or to setting the
 * wallpaper. Setting the wallpaper first passes a storage-permission check, then copies the asset
 * into the public pictures folder, registers it with the media store and offers an attach chooser,
 * falling back to WallpaperManager. A receiver registered in onCreate and unregistered in
 * onDestroy shows a toast when a wallpaper change arrives while one is pending, and caption
 * visibility survives recreation under the "CaptionState" key.
 */
package com.eldevan.quotes.wallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Gallery176854 extends AndromoActivity
    implements ViewPager.OnPageChangeListener {
    int initialIndex = -1;
    /**
     * Gates whether onCreate jumps to the page given by the "index_position" intent extra; with
     * false, the pager opens on page 0.
     */
    private boolean scrollToIndexOnCreate = false;
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Evaluated once per activity instance, so the menus and the wallpaper path all see the same
     * answer for its whole life.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call, and read and cleared by
     * the receiver, so the success toast appears only for changes this activity started on that
     * path.
     */
    private boolean wallpaperPending = false;
    private boolean captionsEnabled = true;
    /**
     * One visibility value shared by every page: new pages receive it in getItem, and live pages
     * are updated through applyCaptionState or the weak-reference loop.
     */
    private boolean captionsVisible = captionsEnabled;
    private CaptionStore captionStore = null;
    /**
     * Static, so one helper is shared by all instances; here it is used only to decide parent
     * reachability.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to the fragment last instantiated there; weak references keep this
         * map from holding destroyed fragments alive, and a cleared reference returns null, which
         * the caption loop skips.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // The map entry stays, but it is cleared so the caption toggle stops touching a
            // fragment the pager has let go of.
            WeakReference reference = this.fragmentRefs.get(Integer.valueOf(position));
            if (reference != null)
                reference.clear();
        }

        public final int getCount()
        {
            // The page count comes from the files array alone, so the titles and captions arrays
            // need at least as many entries for getItem to index them.
            return Gallery176854.this.getResources().getStringArray(R.array.Gallery176854_photo_files).length;
        }

        public final Fragment getItem(int position)
        {
            Resources resources = Gallery176854.this.getResources();
            if (resources != null)
            {
                String[] files = resources.getStringArray(R.array.Gallery176854_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery176854_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery176854_photo_captions);
                // Each page takes the same index from all three arrays, and receives the current
                // caption visibility, so a page created after a toggle already matches the others.
                if ((files != null) && (titles != null) && (captions != null))
                    return PhotoViewerFragment.newInstance("Gallery176854/gallery_736333_498785_176854/" + files[position], titles[position], captions[position], Gallery176854.this.captionsVisible, Gallery176854.this.captionStore);
            }
            return null;
        }

        public final Object instantiateItem(ViewGroup container, int position)
        {
            // The base class returns the fragment already attached at this position or creates one
            // through getItem; applyCaptionState relies on this to reach a page by position.
            Object item = super.instantiateItem(container, position);
            if (item != null)
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference reference = this.fragmentRefs.get(Integer.valueOf(position));
                // Drops any earlier reference for this position before storing the new one, so
                // each position maps to at most one live fragment.
                if (reference != null)
                    reference.clear();
                this.fragmentRefs.put(Integer.valueOf(position), new WeakReference(fragment));
            }
            return item;
        }
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        private WallpaperChangeReceiver()
        {
        }

        /**
         * Runs for every WALLPAPER_CHANGED broadcast, including changes made by other apps; the
         * pending flag filters which ones show a toast.
         */
        public final void onReceive(Context context, Intent intent)
        {
            if (Gallery176854.this.wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176854.this.wallpaperPending = false;
            }
        }
    }

    private Uri copyPhotoToPictures(int position, boolean fromWallpaper)
    {
        Uri fileUri = null;
        String assetPath = getPhotoAssetPath(position);
        File file = null;
        if (assetPath != "")
        {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null)
            {
                String fileName = assetUri.getLastPathSegment();
                int dotIndex = fileName.lastIndexOf(".");
                // The extension keeps the dot, for example "sunset.png" gives ".png".
                String extension = fileName.substring(dotIndex);
                // For wallpaper the base name becomes "wallpaper" but the asset's extension is
                // kept, so "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that
                // already exists.
                if (fromWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        dotIndex = fileName.lastIndexOf(".");
                        extension = fileName.substring(dotIndex);
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }

                File external;
                // API 8 and later use the platform's public Pictures directory; older versions
                // build the same location by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= 8)
                    external = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                else {
                    external = new File( Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }

                // mkdirs also creates missing parents; its result is not checked, so a failure
                // only shows later as an IOException from the copy.
                if (!external.exists())
                    external.mkdirs();

                String picturesDirectory = external.getAbsolutePath();
                if (picturesDirectory != null)
                {
                    String uniquePath = uniqueFileUri(picturesDirectory, fileName, extension);
                    if (uniquePath != null) {
                        fileUri = Uri.parse(uniquePath);
                        if (fileUri != null)
                            file = new File(fileUri.getPath());
                    }
                }
            }
        }

        if (file != null) {
            try
            {
                // openFd needs the asset to be stored uncompressed in the package; if it is not,
                // the FileNotFoundException it throws is caught below as an IOException.
                AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(assetPath);
                copyAssetToFile(assetFileDescriptor, file);

                // let the media scanner pick up the new file
                Intent mediaIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                // The broadcast lets the media scanner index the copy, but setWallpaperFromPhoto
                // queries MediaStore right after this returns, so it also inserts a row itself
                // when the scan has not finished.
                sendBroadcast(mediaIntent);

                return fileUri;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileUri;
    }

    private static String uniqueFileUri(String picturesDirectory, String fileName, String extension)
    {
        File file;
        String response;

        String name = fileName + extension;
        int counter = 0;
        file = new File(picturesDirectory, name);
        // append a counter until the name is free
        for (; ; )
        {

            if (file.exists()) {
                counter++;
                name = fileName + counter + extension;
                file = new File(picturesDirectory, name);
            } else {
                response = "file://" + picturesDirectory + File.separator + name;
                break;
            }
        }

        return response;
    }

    /**
     * Holds the request code 2, which onRequestPermissionsResult matches to resume the wallpaper
     * flow.
     */
    private int permissionRequestCode;

    /**
     * With the permission already granted, the wallpaper is set at once. Otherwise the code asks
     * the system directly, or first shows a rationale dialog, and the wallpaper is set later from
     * onRequestPermissionsResult using whatever page is current at that time.
     */
    private void checkStoragePermissionAndSave()
    {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            setWallpaperFromPhoto(this.pager.getCurrentItem());
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            CharSequence message = getString(R.string.file_save_permission_request);
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {
                    // only the positive button requests the permission
                    if (which != DialogInterface.BUTTON_POSITIVE)
                        return;
                    // Uses the field rather than a literal, and the field was set to 2 at the top
                    // of this method, so the result handler's case 2 matches.
                    ActivityCompat.requestPermissions(Gallery176854.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery176854.this.permissionRequestCode);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {
                    if (which != DialogInterface.BUTTON_POSITIVE)
                        return;
                    ActivityCompat.requestPermissions(Gallery176854.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery176854.this.permissionRequestCode);
                }
            }).create().show();
            return;
        } else {
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
            return;
        }

    }

    /**
     * The bounds check lets callers pass neighbouring positions freely; for example,
     * onPageScrolled passes position+1 on the last page, and that call is ignored.
     */
    private void applyCaptionState(int position, boolean visible, boolean animate)
    {
        if ((position >= 0) && (position < this.pagerAdapter.getCount()))
        {
            // Goes through instantiateItem rather than the weak map, so it gets the attached
            // fragment, creating it if needed, even when no reference was recorded.
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
            if (fragment != null)
                fragment.setCaptionVisible(visible, animate);
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks. Errors are logged and rethrown, and both
     * streams are closed in finally, input first; an exception from close replaces any earlier
     * one.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetfiledescr, File file) throws IOException {
        InputStream inputstream = null;
        OutputStream outputstream = null;
        byte[] buf = new byte[8192];
        int len;
        try
        {
            inputstream = new BufferedInputStream(assetfiledescr.createInputStream());
            outputstream = new BufferedOutputStream(new FileOutputStream(file));
            while((len = inputstream.read(buf)) != -1) {
                outputstream.write(buf, 0, len);
            }
        }
        catch(IOException ioexception1) {
            ioexception1.printStackTrace();
            throw ioexception1;
        }
        finally {
            try {
                if(inputstream != null) {
                    inputstream.close();
                }
                if(outputstream != null) {
                    outputstream.close();
                }
            }
            catch(IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser around an ACTION_SEND whose stream is the app's FileAssetProvider
     * authority followed by the asset path, so no copy is made; it returns null when sharing is
     * disabled or the position has no asset. The type is always image/jpeg, whatever the file's
     * extension.
     */
    private Intent createShareIntent(int position)
    {
        if (this.shareEnabled)
        {
            Intent shareIntent = null;
            if (this.shareEnabled)
            {
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("image/jpeg");
                String assetPath = getPhotoAssetPath(position);
                shareIntent = null;
                if (assetPath != "")
                {
                    sendIntent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + assetPath));
                    shareIntent = sendIntent;
                }
            }
            if (shareIntent != null)
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    private String getPhotoAssetPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery176854_photo_files);
        // Out-of-range positions give the empty string, which callers treat as "no photo".
        if ((position >= 0) && (position < files.length) && (files[position] != ""))
            return "Gallery176854/gallery_736333_498785_176854/" + files[position];
        return "";
    }

    /**
     * There are two paths. Below API 9, when WallpaperFallback is not supported, the asset is
     * streamed straight into WallpaperManager. Otherwise the photo is copied into Pictures, given
     * a MediaStore content URI and offered through an ATTACH_DATA chooser, with WallpaperFallback
     * or a direct stream used when no activity can handle it.
     */
    private void setWallpaperFromPhoto(int position) {

        String assetPath;
        if (this.wallpaperEnabled) {
            // old platforms set the wallpaper directly from the asset
            if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
                assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        // Set before the call so that the WALLPAPER_CHANGED broadcast, which may
                        // arrive from setStream, finds it true and shows the success toast.
                        this.wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (this.wallpaperEnabled) {
                assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    // Passes wallpaperEnabled as the fromWallpaper flag; it is true inside this
                    // block, so the copy is always named "wallpaper" plus a counter.
                    Uri fileUri = copyPhotoToPictures(position, this.wallpaperEnabled);

                    Uri contentUri = null;
                    String filePath = new File (fileUri.getPath()).getAbsolutePath();
                    ContentResolver contentResolver = getContentResolver();
                    Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String[] projection = new String[1];
                    projection[0] = "_id";
                    String selection = "_data=? ";
                    String[] selectionArgs = new String[1];
                    selectionArgs[0] = filePath;
                    // Looks up an existing MediaStore row by its _data path; a match gives a URI
                    // like EXTERNAL_CONTENT_URI/42 for row id 42.
                    Cursor cursor = contentResolver.query(imagesUri, projection, selection, selectionArgs, null);
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    } else if (new File(filePath).exists()){
                        ContentValues values = new ContentValues();
                        values.put("_data", filePath);
                        contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }

                    if (contentUri != null) {
                        Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                        attachIntent.setDataAndType(contentUri, "image/*");
                        attachIntent.putExtra("mimeType", "image/*");
                        // The read and write grants let whichever app the user picks open the
                        // media-store URI.
                        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        }
                        catch (ActivityNotFoundException e) {
                            // Reached only when no installed activity answers ATTACH_DATA; the
                            // fallback launcher is preferred over the direct stream.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try {
                                            this.wallpaperPending = true;
                                            InputStream inputStream = getResources().getAssets().open(assetPath);
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e2) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e3) {
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery176854_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart and returns any other style
     * unchanged; the while loop runs at most once and acts as an if.
     */
    protected int getDetailOverridesResId()
    {
        int styleResId = super.getDetailOverridesResId();
        if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        while (styleResId != R.style.DetailOverrides_UnpinnedNoImage)
            return styleResId;
        return R.style.DetailOverrides_PinnedNoImage;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        // Parent reachability is delegated to the shared static helper with the "material"
        // argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Group 1 is wallpaper and group 3 is share, matching the groups added in onCreateContextMenu.
     * Group 2, or a feature that is turned off, still consumes the event by returning true.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int cur = this.pager.getCurrentItem();
        if (cur != -1)
        {
            switch (item.getGroupId())
            {
                default:
                    return super.onContextItemSelected(item);
                case 1:
                    if (this.wallpaperEnabled)
                    {
                        checkStoragePermissionAndSave();
                        return true; }
                    break;
                case 2:
                    break;
                case 3:

                    if (this.shareEnabled)
                    {
                        Intent shareIntent = createShareIntent(cur);
                        if (shareIntent != null)
                            startActivity(shareIntent);
                        return true;
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176854_activity_title);
        // A saved state without the key defaults to visible; a fresh start uses captionsEnabled.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled;
        // Both caption fields must be set before setAdapter below, because the adapter reads them
        // when it creates the first pages.
        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy; each registration needs exactly one
        // matching unregister.
        registerReceiver(this.wallpaperChangeReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = ((PhotoViewPager)findViewById(R.id.pager));
        // Converts 16 dp to pixels, for example 32 px at a density of 2.0.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics());
        this.pager.setPageMargin(pageMargin);
        this.pager.setAdapter(this.pagerAdapter);
        // The listener keeps caption visibility in sync on the pages that scroll into view.
        this.pager.setOnPageChangeListener(this);
        if (this.scrollToIndexOnCreate)
        {
            Bundle extras = getIntent().getExtras();
            int startIndex;
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }
            else {
                startIndex = -1;
            }
            if (startIndex != -1)
                this.pager.setCurrentItem(startIndex, false);
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // The group ids 1 and 3 are what onContextItemSelected switches on; the item ids are all 0
        // and are not used.
        if (this.wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (this.shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // The inflated menu holds the captions and wallpaper items, which are removed when their
        // features are off; the share item is added in code under R.id.share.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu!=null) {
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }
        if (this.shareEnabled)
        {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(this.wallpaperChangeReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case R.id.set_as_wallpaper:
                checkStoragePermissionAndSave();
                return true;
            case R.id.captions:

                // XOR with true flips the flag.
                this.captionsVisible ^= true;
                int current = this.pager.getCurrentItem();
                // Only the page on screen animates its change.
                applyCaptionState(current, this.captionsVisible, true);

                // update the other pages that are still alive without animation
                for(int page = 0; page < this.pagerAdapter.getCount(); page++) {
                    WeakReference reference = this.pagerAdapter.fragmentRefs.get(Integer.valueOf(page));
                    Object fragment = null;
                    if (reference != null)
                        fragment = reference.get();
                    if(page==current || fragment == null)
                        continue;
                    ((PhotoViewerFragment) fragment).setCaptionVisible(this.captionsVisible, false);

                }
                return true;
            case R.id.share:
                Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
                startActivity(shareIntent);
                return true;
        }
    }

    protected void onPause()
    {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 2 falls out of the switch to the grant check below, and all other codes go
        // to the superclass.
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            case 2:
        }
        // Only one permission was requested, so only the first result is checked; a denial does
        // nothing.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            setWallpaperFromPhoto(this.pager.getCurrentItem());
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restores the flag before super, defaulting to visible, so any pages the superclass
        // restores meet the saved state.
        if (savedInstanceState != null)
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate and onRestoreInstanceState read.
        if (outState != null)
            outState.putBoolean("CaptionState", this.captionsVisible);
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // During a drag, both the page at position and the one to its right are partly visible, so
        // both get the current state without animation.
        applyCaptionState(position, this.captionsVisible, false);
        applyCaptionState(1 + position, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position)
    {
        this.pager.activeView = null;
        // The selected page is set without animation, since it may have been created while the
        // caption flag was changing.
        applyCaptionState(position, this.captionsVisible, false);
    }

    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }
}
