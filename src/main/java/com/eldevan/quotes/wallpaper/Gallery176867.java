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
 * Shows the gallery photos in a pager
 */
public class Gallery176867 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper(); // Used for checking whether the parent activity is reachable

    int selectedIndex = -1; // Used for keeping track of the current selected item

    private boolean useIndexPosition = false; // Special option to set the starting position in the pager
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled(); // For allowing wallpaper create/open/set option
    private boolean shareEnabled = true; // For allowing share image option
    private boolean captionsEnabled = true; // Used for allowing captions

    // Used for listening to wallpaper changed messages; therefore, it will notify the user once the wallpaper is set successfully
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    // Used for keeping track of the fact that we're waiting for the wallpaper to be changed
    private boolean wallpaperPending = false;

    private boolean captionsShown = captionsEnabled; // Keeps track of whether captions are shown at this particular moment
    private CaptionStore captionStore = null; // Keeps track of caption visibility

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    /*
    Saves photo from assets to a file in external storage
     */
    private Uri savePhotoFile(int photoIndex, boolean renameToWallpaper)
    {
        Uri wallpaperUri = null;

        String photoUriStr = getPhotoPath(photoIndex);
        if (photoUriStr != "")
        {
            Uri photoUri = Uri.parse(photoUriStr);
            if (photoUri != null)
            {
                String filename = photoUri.getLastPathSegment();
                // Asset filenames are expected to carry an extension. The result keeps the dot, so
                // "sunset.png" gives ".png".
                String extension = filename.substring(filename.lastIndexOf("."));

                if (renameToWallpaper)
                {
                    // For a wallpaper, use the wallpaper filename for consistency
                    if (filename != null && !"".equals(filename))
                        extension = filename.substring(filename.lastIndexOf("."));
                    else
                        extension = ".jpg";

                    // Every wallpaper save reuses the base name, so repeated saves give
                    // wallpaper.png, wallpaper1.png, wallpaper2.png and so on.
                    filename = "wallpaper";
                }
                else if (filename == null || "".equals(filename))
                {
                    // For a share image without a name, use "image" as filename
                    filename = "image";
                    extension = ".jpg";
                }

                File photoFolder;
                // Both branches resolve to the same Pictures/Family Quotes Wallpapers folder.
                // getExternalStoragePublicDirectory exists only from API 8 on, so older devices
                // build the path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    photoFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                else
                    photoFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");

                // The result of mkdirs is not checked. If the folder cannot be made, the copy
                // below throws and is logged, and no file is written.
                if (!photoFolder.exists())
                    photoFolder.mkdirs();

                File savedPhotoFile = null;

                String path = photoFolder.getAbsolutePath();
                if (path != null)
                {
                    // Generate a non-duplicate filename
                    path = buildUniqueFilePath(path, filename, extension);
                }

                if (path != null)
                {
                    // The URI is assigned before the copy runs, so it is returned even when the
                    // copy below fails. Callers that need the file must check that it exists.
                    wallpaperUri = Uri.parse(path);
                    if (wallpaperUri != null)
                        savedPhotoFile = new File(wallpaperUri.getPath());
                }

                if (savedPhotoFile != null)
                {
                    try
                    {
                        // openFd only works for assets stored uncompressed in the package. For a
                        // compressed asset it throws FileNotFoundException, an IOException, which
                        // is caught below and leaves no copy.
                        AssetFileDescriptor assetFd = getResources().getAssets().openFd(photoUriStr);
                        copyAssetToFile(assetFd, savedPhotoFile);

                        // Notify the media scanner of the file
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperUri);
                        this.sendBroadcast(intent);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return wallpaperUri;
    }

    /**
     * Builds a unique file path by taking the specified path, name, and extension and checking for duplicate existing files
     * @param path The file path
     * @param filename The filename
     * @param extension The extension
     * @return The unique path
     */
    private static String buildUniqueFilePath(String path, String filename, String extension)
    {
        String uniquePath = null;

        String fullFilename = filename + extension;
        File newFile = new File(path, fullFilename);

        // The first try has no number and the counter starts at 1 after that. For example, if
        // "wallpaper.jpg" and "wallpaper1.jpg" exist, the result ends in "wallpaper2.jpg".
        int fileCounter = 0;
        while (newFile.exists())
        {
            ++fileCounter;
            fullFilename = filename + fileCounter + extension;
            newFile = new File(path, fullFilename);
        }

        uniquePath = "file://" + path + File.separator + fullFilename;
        return uniquePath;
    }

    private int permissionRequestCode; // Used for keeping track of what request code invoked the write external storage permission request
    private void setWallpaperWithPermission()
    {
        // This request code must match the "case 2" branch in onRequestPermissionsResult, which
        // resumes the wallpaper flow after the user answers.
        permissionRequestCode = 2;

        // Check if the WRITE_EXTERNAL_STORAGE permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // If permission has been granted, set the wallpaper
            setWallpaper(pager.getCurrentItem());
        }
        else
        {
            // If permission has not been granted, first show an explanation if one is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                // Prompt the user once explanation has been shown
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176867.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                        .create().show();
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
    }

    /**
     * Refresh a photo fragment
     * @param photoIndex The index of the photo fragment to refresh
     * @param captionsVisible Specifies whether captions are to be shown
     * @param animateVisibilityChange Specifies whether the caption visibility change should be animated
     */
    private void refreshPhotoFragment(int photoIndex, boolean captionsVisible, boolean animateVisibilityChange)
    {
        // Out-of-range indexes are ignored, so the position + 1 call on the last page does
        // nothing. instantiateItem returns the existing fragment when there is one and also
        // records it in fragmentRefs.
        if (photoIndex >= 0 && photoIndex < pagerAdapter.getCount())
        {
            PhotoViewerFragment photoFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, photoIndex);
            if (photoFragment != null)
                photoFragment.setCaptionVisible(captionsVisible, animateVisibilityChange);
        }
    }

    /**
     * Copies asset to a file
     * @param assetFd The asset file descriptor
     * @param file The file to copy to
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File file) throws IOException
    {
        InputStream is = null;
        OutputStream out = null;
        try
        {
            byte[] buffer = new byte[8192];
            int length;

            is = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            while ((length = is.read(buffer)) != -1)
            {
                out.write(buffer, 0, length);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The error is rethrown after logging so the caller skips the media scan for a file
            // that was not fully written.
            throw e;
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Creates an "android.intent.action.SEND" chooser intent
     * @param photoIndex Index of the photo
     * @return The intent
     */
    private Intent createShareIntent(int photoIndex)
    {
        Intent shareIntent = null;

        if (shareEnabled)
        {
            // Creates a new Intent to send a picture
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            String photoUriStr = getPhotoPath(photoIndex);
            if (photoUriStr != "")
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoUriStr));
            else
                shareIntent = null;
        }

        if (shareIntent != null)
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));

        return shareIntent;
    }

    /**
     * Gets the file path from the assets folder to a photo
     * @param photoIndex The index of the photo
     * @return The file path
     */
    private String getPhotoPath(int photoIndex)
    {
        String path = "";

        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery176867_photo_files);
        if (photoIndex >= 0 && photoIndex < photoFiles.length)
        {
            String photoFile = photoFiles[photoIndex];
            if (photoFile != "")
                path = "Gallery176867" + "/" + "gallery_736333_498785_176867" + "/" + photoFile;
        }

        return path;
    }

    /**
     * Sets the current photo selected in the pager to be the wallpaper
     */
    private void setWallpaper(int photoIndex)
    {
        // Verify that wallpaper support is enabled
        if (!wallpaperEnabled)
            return;

        // Before Gingerbread (API 9), set the wallpaper directly unless the fallback is required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported())
        {
            // Set the current selected item as the wallpaper
            String photoUriStr = getPhotoPath(photoIndex);
            if (photoUriStr != "")
            {
                // Tell the WallpaperChangedReceiver class that we are waiting to receive a message before showing the toast to confirm that the wallpaper has changed
                wallpaperPending = true;
                try
                {
                    InputStream is = getResources().getAssets().open(photoUriStr);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    manager.setStream(is);
                    getActivityTitleForAnalytics();
                }
                catch (IOException e)
                {
                    wallpaperPending = false; // Not pending anymore, because the wallpaper could not be set
                    Toast.makeText(Gallery176867.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // Verify that wallpaper support is enabled
            if (!wallpaperEnabled)
                return;

            // Set the current selected item as the wallpaper
            String photoUriStr = getPhotoPath(photoIndex);
            if (photoUriStr != "")
            {
                // Save the photo to external storage so that other apps can read it
                Uri photoUri = savePhotoFile(photoIndex, wallpaperEnabled);

                File worldReadableFile = new File(photoUri.getPath());
                String worldReadableFilePath = worldReadableFile.getAbsolutePath();

                Uri wallpaperUri = null; // Used for storing the media store URI for passing to the wallpaper chooser

                // Look up the media store entry of the saved file, or create a new one
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{worldReadableFilePath}, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)); // Create an image URI based on the ID
                }
                else if (worldReadableFile.exists())
                {
                    final ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, worldReadableFilePath);
                    wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

                if (wallpaperUri != null)
                {
                    Intent wallpaperIntent;

                    wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    // Both read and write grants are added so the app chosen from the chooser can
                    // open the media store URI it is handed.
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Always trigger a chooser
                    Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    wallpaperIntent = chooserIntent;

                    getActivityTitleForAnalytics();

                    // Show the wallpaper chooser
                    try
                    {
                        startActivity(wallpaperIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Used when no app can take the attach-data intent. Without the fallback,
                        // the wallpaper is set directly from the asset stream instead.
                        if (WallpaperFallback.isAvailable())
                        {
                            WallpaperFallback.launch(Gallery176867.this);
                        }
                        else
                        {
                            try
                            {
                                if (photoUriStr != "")
                                {
                                    // Tell the WallpaperChangedReceiver class that we are waiting to receive a message before showing the toast to confirm that the wallpaper has changed
                                    wallpaperPending = true;
                                    try
                                    {
                                        InputStream is = getResources().getAssets().open(photoUriStr);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        manager.setStream(is);
                                        getActivityTitleForAnalytics();
                                    }
                                    catch (IOException e1)
                                    {
                                        wallpaperPending = false; // Not pending anymore, because the wallpaper could not be set
                                        Toast.makeText(Gallery176867.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException e1)
                            {
                                // Do nothing
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Refresh both the current and next fragments
        refreshPhotoFragment(position, captionsShown, false);
        // While dragging, both the current page and the one coming into view are visible, so both
        // are refreshed.
        refreshPhotoFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position)
    {
        pager.activeView = null;
        // Refresh the fragment at the current position
        refreshPhotoFragment(position, captionsShown, false);
    }

    /**
     * Handles WALLPAPER_CHANGED messages
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // WALLPAPER_CHANGED is sent for any wallpaper change, so the toast is shown only while
            // this activity is waiting for one. Clearing the flag limits it to one toast per
            // request.
            if (wallpaperPending) // Check that we were actually waiting for this...the app could get a WALLPAPER_CHANGED message for any other reason
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Adapter that will create photo fragments
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        // Weak references to the fragments created by the adapter, by position
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery176867_photo_files).length;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment photoViewerFragment = null;

            Resources res = getResources();
            if (res != null)
            {
                String[] photoFiles = res.getStringArray(R.array.Gallery176867_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery176867_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery176867_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null)
                    photoViewerFragment = PhotoViewerFragment.newInstance("Gallery176867" + "/" + "gallery_736333_498785_176867" + "/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsShown, captionStore);
            }

            return photoViewerFragment;

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object obj = super.instantiateItem(container, position);
            if (obj != null)
            {
                // The cast holds because getItem only ever builds PhotoViewerFragment instances.
                PhotoViewerFragment f = (PhotoViewerFragment) obj;

                // Clear the reference for the previous fragment if it exists
                WeakReference<Fragment> previousFragment = fragmentRefs.get(position);
                if (previousFragment != null)
                    previousFragment.clear();

                // Add the new fragment reference and then return the object
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            // Make sure to clear the fragment if we're no longer using it
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null)
                fragmentRef.clear();
        }
    }

    @Override
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        // Unpinned detail styles are swapped for their pinned counterparts; any other style passes
        // through unchanged.
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage)
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        return overridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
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
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery176867_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176867_activity_title);

        // Restore previous instance specific state (e.g. show/hide captions)
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        captionStore = CaptionStore.getInstance(this);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
        // the receiver leaks or the unregister throws.
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);

        // To be used with the ViewPager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        //ViewPager and its adapters use support library fragments
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Set the gutter size
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter); // Set the pager adapter
        pager.setOnPageChangeListener(this); // Set the page change listener

        // useIndexPosition is false in this class, so this block never runs. A missing or -1
        // "index_position" extra leaves the pager on its first page.
        if (useIndexPosition)
        {
            Bundle bundle = getIntent().getExtras();
            int position = -1;
            if (bundle != null)
                position = bundle.getInt("index_position", -1);

            // Scroll to the position specified
            if (position != -1)
                pager.setCurrentItem(position, false);
        }
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selectedItemIndex = pager.getCurrentItem();
        if (selectedItemIndex == -1)
            return super.onContextItemSelected(item);

        // Gets the component's group and ID
        switch (item.getGroupId())
        {
            case 1:
                if (wallpaperEnabled)
                    setWallpaperWithPermission(); // Set the wallpaper for the user
                break;

            // No menu item is added with group 2, so this case is never reached from this
            // activity's menu.
            case 2:
                break;

            case 3:
                if (shareEnabled)
                {
                    Intent shareIntent = createShareIntent(selectedItemIndex);
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
                
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null)
        {
            // Remove captions if not be used
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);

            // Remove the wallpaper option
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled)
        {
            // Add the menu item for "Share"
            final android.view.MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.captions:
                // Show or hide the captions
                captionsShown = !captionsShown;

                // Refresh the captions for the current page and all other created pages so the caption changes are reflected when scrolling
                int pagerCurrentItem = pager.getCurrentItem();
                // The current page animates its change. The other live pages switch at once, and
                // pages not created yet take captionsShown from getItem.
                refreshPhotoFragment(pagerCurrentItem, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); ++i)
                {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null)
                        fragment = fragmentRef.get();

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != pagerCurrentItem && photoFragment != null)
                        photoFragment.setCaptionVisible(captionsShown, false);
                }
                return true;

            case R.id.set_as_wallpaper:
                setWallpaperWithPermission(); // Set the wallpaper for the user
                return true;

            case R.id.share:
                // Share it with other apps
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
        }

        // If we got here, the user's action was not recognized.
        // Invoke the superclass to handle it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 2:
                // Request for writing to external storage permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted, set the wallpaper
                    setWallpaper(pager.getCurrentItem());
                }
                break;

            default:
                // Otherwise, let the system handle the result by calling super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // Save the state of captions
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
