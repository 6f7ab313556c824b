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
    private boolean scrollToIndexOnCreate = false;
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Read once when the activity is constructed.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperPending = false;
    private boolean captionsEnabled = true;
    /**
     * Captions start visible whenever they are enabled.
     */
    private boolean captionsVisible = captionsEnabled;
    private CaptionStore settingsHelper = null;
    private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

    /**
     * Page count is the length of the photo files array. fragmentRefs maps positions to weak
     * references of live fragments so caption changes can reach pages already created without
     * keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager paramFragmentManager)
        {
            super(paramFragmentManager);
        }

        /**
         * Clearing the reference makes the caption loop in onOptionsItemSelected skip this page.
         */
        public final void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject)
        {
            super.destroyItem(paramViewGroup, paramInt, paramObject);
            WeakReference localWeakReference = (WeakReference)this.fragmentRefs.get(Integer.valueOf(paramInt));
            if (localWeakReference != null)
                localWeakReference.clear();
        }

        public final int getCount()
        {
            return Gallery176854.this.getResources().getStringArray(R.array.Gallery176854_photo_files).length;
        }

        public final Fragment getItem(int paramInt)
        {
            Resources localResources = Gallery176854.this.getResources();
            if (localResources != null)
            {
                // Titles and captions are read at the same index as files, so both arrays must be
                // at least as long as the files array.
                String[] arrayOfString1 = localResources.getStringArray(R.array.Gallery176854_photo_files);
                String[] arrayOfString2 = localResources.getStringArray(R.array.Gallery176854_photo_titles);
                String[] arrayOfString3 = localResources.getStringArray(R.array.Gallery176854_photo_captions);
                if ((arrayOfString1 != null) && (arrayOfString2 != null) && (arrayOfString3 != null))
                    return PhotoViewerFragment.newInstance("Gallery176854/gallery_736333_498785_176854/" + arrayOfString1[paramInt], arrayOfString2[paramInt], arrayOfString3[paramInt], Gallery176854.this.captionsVisible, Gallery176854.this.settingsHelper);
            }
            // Null when the resources or arrays are unavailable.
            return null;
        }

        /**
         * Every instantiation, including repeat calls for a page that already exists, replaces the
         * weak reference for that position.
         */
        public final Object instantiateItem(ViewGroup paramViewGroup, int paramInt)
        {
            Object localObject = super.instantiateItem(paramViewGroup, paramInt);
            if (localObject != null)
            {
                PhotoViewerFragment localPhotoViewerFragment = (PhotoViewerFragment)localObject;
                WeakReference localWeakReference = (WeakReference)this.fragmentRefs.get(Integer.valueOf(paramInt));
                if (localWeakReference != null)
                    localWeakReference.clear();
                this.fragmentRefs.put(Integer.valueOf(paramInt), new WeakReference(localPhotoViewerFragment));
            }
            return localObject;
        }
    }

    /**
     * Toasts only for changes this screen started, then clears the flag so each set shows one
     * toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        private WallpaperChangeReceiver()
        {
        }

        public final void onReceive(Context paramContext, Intent paramIntent)
        {
            if (Gallery176854.this.wallpaperPending)
            {
                Toast.makeText(paramContext, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176854.this.wallpaperPending = false;
            }
        }
    }

    private Uri copyPhotoToPictures(int paramInt, boolean fromWallpaper)
    {
        Uri localUri1 = null;
        String str1 = getPhotoAssetPath(paramInt);
        File localFile = null;
        if (str1 != "")
        {
            Uri localUri2 = Uri.parse(str1);
            if (localUri2 != null)
            {
                String str2 = localUri2.getLastPathSegment();
                int i = str2.lastIndexOf(".");
                String str3 = str2.substring(i);
                if (fromWallpaper) {
                    if (str2 != null && !"".equals(str2)) {
                        i = str2.lastIndexOf(".");
                        str3 = str2.substring(i);
                        str2 = "wallpaper";
                    } else {
                        str2 = "wallpaper";
                        str3 = ".jpg";
                    }
                } else if (str2 == null || "".equals(str2)) {
                    str2 = "image";
                    str3 = ".jpg";
                }

                File external;
                if (Build.VERSION.SDK_INT >= 8)
                    external = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                else {
                    external = new File( Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }

                if (!external.exists())
                    external.mkdirs();

                String picturesDirectory = external.getAbsolutePath();
                if (picturesDirectory != null)
                {
                    String uni = uniqueFileUri(picturesDirectory, str2, str3);
                    if (uni != null) {
                        localUri1 = Uri.parse(uni);
                        if (localUri1 != null)
                            localFile = new File(localUri1.getPath());
                    }
                }
            }
        }

        if (localFile != null) {
            try
            {
                // openFd only works for assets stored uncompressed in the package; a compressed
                // asset makes it throw, which lands in the catch below.
                AssetFileDescriptor localAssetFileDescriptor = getResources().getAssets().openFd(str1);
                copyAssetToFile(localAssetFileDescriptor, localFile);

                // let the media scanner pick up the new file
                Intent mediaIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri1);
                sendBroadcast(mediaIntent);

                return localUri1;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return localUri1;
    }

    private static String uniqueFileUri(String picturesDirectory, String fileName, String extension)
    {
        File localFile;
        String response;

        String str2 = fileName + extension;
        int i = 0;
        localFile = new File(picturesDirectory, str2);
        // append a counter until the name is free
        for (; ; )
        {

            if (localFile.exists()) {
                i++;
                str2 = fileName + i + extension;
                localFile = new File(picturesDirectory, str2);
            } else {
                response = "file://" + picturesDirectory + File.separator + str2;
                break;
            }
        }

        return response;
    }

    private int permissionRequestCode;

    /**
     * Sets the wallpaper from the current page once WRITE_EXTERNAL_STORAGE is held, since the copy
     * goes to public storage. Otherwise it shows a rationale dialog when the platform asks for
     * one, or requests directly. The result arrives in onRequestPermissionsResult under request
     * code 2, which must match the case there.
     */
    private void checkStoragePermissionAndSave()
    {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            setWallpaperFromPhoto(this.pager.getCurrentItem());
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            CharSequence localObject = getString(R.string.file_save_permission_request);
            new AlertDialog.Builder(this).setMessage((CharSequence)localObject).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface paramDialogInterface, int paramInt)
                {
                    // only the positive button requests the permission
                    if (paramInt != DialogInterface.BUTTON_POSITIVE)
                        return;
                    ActivityCompat.requestPermissions(Gallery176854.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery176854.this.permissionRequestCode);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface paramDialogInterface, int paramInt)
                {
                    // Same rule as the listener above: only the positive button triggers the
                    // request.
                    if (paramInt != DialogInterface.BUTTON_POSITIVE)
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
     * Shows or hides the caption on one page. The bounds check lets callers pass position + 1
     * while on the last page. instantiateItem returns the existing fragment for a live page and
     * may create one otherwise.
     */
    private void applyCaptionState(int paramInt, boolean paramBoolean1, boolean paramBoolean2)
    {
        if ((paramInt >= 0) && (paramInt < this.pagerAdapter.getCount()))
        {
            PhotoViewerFragment localPhotoViewerFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, paramInt);
            if (localPhotoViewerFragment != null)
                localPhotoViewerFragment.setCaptionVisible(paramBoolean1, paramBoolean2);
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks. Both streams are closed in finally, and an
     * IOException from copying or closing is printed and rethrown to the caller.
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
     * Shares through a content URI made of the FileAssetProvider authority plus the asset path, so
     * the photo is not copied out first. Returns null when sharing is off or the index has no
     * photo. The MIME type is always image/jpeg whatever the file's extension.
     */
    private Intent createShareIntent(int paramInt)
    {
        if (this.shareEnabled)
        {
            Intent localIntent1 = null;
            if (this.shareEnabled)
            {
                Intent localIntent2 = new Intent("android.intent.action.SEND");
                localIntent2.setType("image/jpeg");
                String str = getPhotoAssetPath(paramInt);
                localIntent1 = null;
                if (str != "")
                {
                    localIntent2.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + str));
                    localIntent1 = localIntent2;
                }
            }
            if (localIntent1 != null)
                return Intent.createChooser(localIntent1, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Returns the asset path under the gallery folder, or "" for an index outside the array;
     * callers treat "" as no photo.
     */
    private String getPhotoAssetPath(int paramInt) {
        String[] arrayOfString = getResources().getStringArray(R.array.Gallery176854_photo_files);
        if ((paramInt >= 0) && (paramInt < arrayOfString.length) && (arrayOfString[paramInt] != ""))
            return "Gallery176854/gallery_736333_498785_176854/" + arrayOfString[paramInt];
        return "";
    }

    /**
     * Sets the wallpaper for the page at the index. Below API 9, unless WallpaperFallback asks for
     * the chooser, it writes the asset straight to WallpaperManager; otherwise it copies the photo
     * into Pictures, gets a MediaStore URI for the copy and offers an ATTACH_DATA chooser.
     */
    private void setWallpaperFromPhoto(int paramInt) {

        String str1;
        if (this.wallpaperEnabled) {
            // old platforms set the wallpaper directly from the asset
            if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
                str1 = getPhotoAssetPath(paramInt);
                if (str1 != "") {
                    try {
                        // Set before writing so the WALLPAPER_CHANGED receiver knows this change
                        // came from here and shows the success toast; cleared on failure so a
                        // later unrelated change stays silent.
                        this.wallpaperPending = true;
                        InputStream localInputStream = getResources().getAssets().open(str1);
                        WallpaperManager.getInstance(this).setStream(localInputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (this.wallpaperEnabled) {
                str1 = getPhotoAssetPath(paramInt);
                if (str1 != "") {
                    // wallpaperEnabled is always true at this point, so the copy is named
                    // "wallpaper" plus the photo's extension.
                    Uri localUri = copyPhotoToPictures(paramInt, this.wallpaperEnabled);

                    Uri localUri1 = null;
                    // Look up an existing MediaStore row whose _data column equals the copy's
                    // absolute path; its id gives a content URI the receiving app can open.
                    String str2 = new File (localUri.getPath()).getAbsolutePath();
                    ContentResolver localContentResolver = getContentResolver();
                    Uri localUri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String[] arrayOfString1 = new String[1];
                    arrayOfString1[0] = "_id";
                    String str3 = "_data=? ";
                    String[] arrayOfString2 = new String[1];
                    arrayOfString2[0] = str2;
                    Cursor localCursor = localContentResolver.query(localUri2, arrayOfString1, str3, arrayOfString2, null);
                    Uri localUri3;
                    if ((localCursor != null) && (localCursor.moveToFirst())) {
                        localUri3 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String str4 = String.valueOf(localCursor.getInt(localCursor.getColumnIndex("_id")));
                        localUri1 = Uri.withAppendedPath(localUri3, str4);

                    } else if (new File(str2).exists()){
                        ContentValues localContentValues = new ContentValues();
                        localContentValues.put("_data", str2);
                        localUri1 = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
                    }

                    // Nothing is launched when neither the lookup nor the insert produced a URI.
                    if (localUri1 != null) {
                        Intent localObject2 = new Intent("android.intent.action.ATTACH_DATA");
                        ((Intent)localObject2).setDataAndType(localUri1, "image/*");
                        ((Intent)localObject2).putExtra("mimeType", "image/*");
                        ((Intent)localObject2).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent localIntent2 = Intent.createChooser(localObject2, getString(R.string.set_as_chooser_title));
                        localIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(localIntent2);
                        }
                        catch (ActivityNotFoundException e) {
                            // With no app to handle ATTACH_DATA, use WallpaperFallback when
                            // available, otherwise set the wallpaper straight from the asset as on
                            // old platforms.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    if (str1 != "") {
                                        try {
                                            this.wallpaperPending = true;
                                            InputStream localInputStream = getResources().getAssets().open(str1);
                                            WallpaperManager.getInstance(this).setStream(localInputStream);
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
     * Maps the unpinned detail styles to their pinned counterparts; any other style passes through
     * unchanged.
     */
    protected int getDetailOverridesResId()
    {
        int i = super.getDetailOverridesResId();
        if (i == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        while (i != R.style.DetailOverrides_UnpinnedNoImage)
            return i;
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
        return sharedHelper.isParentReachable(this, "material");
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
     * Group ids match onCreateContextMenu: 1 sets the wallpaper, 3 shares. Group 2 and disabled
     * actions are consumed without doing anything.
     */
    public boolean onContextItemSelected(MenuItem paramMenuItem)
    {
        int cur = this.pager.getCurrentItem();
        if (cur != -1)
        {
            switch (paramMenuItem.getGroupId())
            {
                default:
                    return super.onContextItemSelected(paramMenuItem);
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
                        Intent localIntent = createShareIntent(cur);
                        if (localIntent != null)
                            startActivity(localIntent);
                        return true;
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(paramMenuItem);
    }

    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);

        setToolbarTitle(R.string.Gallery176854_activity_title);
        // A restored bundle wins over the default; the key "CaptionState" must match
        // onSaveInstanceState and onRestoreInstanceState.
        this.captionsVisible = paramBundle != null ? paramBundle.getBoolean("CaptionState", true) : this.captionsEnabled;
        this.settingsHelper = CaptionStore.getInstance(this);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(this.wallpaperChangeReceiver, localIntentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = ((PhotoViewPager)findViewById(R.id.pager));
        // 16 dp converted to pixels, e.g. 32 px at a density of 2.0.
        int i = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics());
        this.pager.setPageMargin(i);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // scrollToIndexOnCreate starts false and nothing here sets it, so the "index_position"
        // extra is read only if that changes.
        if (this.scrollToIndexOnCreate)
        {
            Bundle localBundle = getIntent().getExtras();
            int paramBundlei;
            if (localBundle != null) {
                paramBundlei = localBundle.getInt("index_position", -1);
            }
            else {
                paramBundlei = -1;
            }
            if (paramBundlei != -1)
                this.pager.setCurrentItem(paramBundlei, false);
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
    {
        super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
        paramContextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled)
            paramContextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (this.shareEnabled)
            paramContextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    public boolean onCreateOptionsMenu(Menu paramMenu) {

        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, paramMenu);
        if(paramMenu!=null) {
            if (!this.captionsEnabled) {
                paramMenu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled)
                paramMenu.removeItem(R.id.set_as_wallpaper);
        }
        if (this.shareEnabled)
        {
            // The share item is added in code with R.id.share so onOptionsItemSelected can route
            // it.
            MenuItem localMenuItem = paramMenu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (localMenuItem != null)
            {
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null)
                {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(paramMenu);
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

    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        switch (paramMenuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(paramMenuItem);
            case R.id.set_as_wallpaper:
                checkStoragePermissionAndSave();
                return true;
            case R.id.captions:

                // Flip the state; the current page animates, and the other live pages update
                // without animation below.
                this.captionsVisible ^= true;
                int i = this.pager.getCurrentItem();
                applyCaptionState(i, this.captionsVisible, true);

                // update the other pages that are still alive without animation
                for(int j = 0; j < this.pagerAdapter.getCount(); j++) {
                    WeakReference localWeakReference = (WeakReference)this.pagerAdapter.fragmentRefs.get(Integer.valueOf(j));
                    Object localObject = null;
                    if (localWeakReference != null)
                        localObject = (Fragment)localWeakReference.get();
                    if(j==i || localObject == null)
                        continue;
                    ((PhotoViewerFragment) localObject).setCaptionVisible(this.captionsVisible, false);

                }
                return true;
            case R.id.share:
                Intent localIntent = createShareIntent(this.pager.getCurrentItem());
                startActivity(localIntent);
                return true;
        }
    }

    protected void onPause()
    {
        super.onPause();
    }

    public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
    {
        switch (paramInt)
        {
            default:
                super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
                return;
            case 2:
        }
        // The results array is empty when the request is interrupted, so check its length before
        // reading the first entry.
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
            setWallpaperFromPhoto(this.pager.getCurrentItem());
    }

    protected void onRestoreInstanceState(Bundle paramBundle)
    {
        if (paramBundle != null)
            this.captionsVisible = paramBundle.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(paramBundle);
    }

    protected void onResume()
    {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);
        if (paramBundle != null)
            paramBundle.putBoolean("CaptionState", this.captionsVisible);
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
    public final void onPageScrollStateChanged(int paramInt)
    {
    }

    /**
     * While scrolling, the page at the position and the one after it can both be on screen, so
     * both get the current caption state without animation.
     */
    @Override
    public final void onPageScrolled(int paramInt1, float paramFloat, int positionOffsetPixels)
    {
        applyCaptionState(paramInt1, this.captionsVisible, false);
        applyCaptionState(1 + paramInt1, this.captionsVisible, false);
    }

    /**
     * Applies the caption state to the selected page without animation.
     */
    @Override
    public final void onPageSelected(int paramInt)
    {
        this.pager.activeView = null;
        applyCaptionState(paramInt, this.captionsVisible, false);
    }

    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }
}
