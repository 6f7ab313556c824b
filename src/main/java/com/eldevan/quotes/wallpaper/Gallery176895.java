/*
 * Shows a swipeable pager of bundled gallery images with titles and captions, and lets the user
 * toggle captions, share the current image, or use it as wallpaper. Sharing builds a content URI
 * from the asset path and wraps it in a chooser. Setting a wallpaper first passes a
 * storage-permission check, then either streams the asset straight into WallpaperManager or copies
 * it to the public Pictures folder, registers it in MediaStore and offers an attach-data chooser.
 * A receiver registered in onCreate and removed in onDestroy shows a success toast only while
 * wallpaperSetPending is set. Caption visibility lives in captionsShown, is kept across instance
 * state under "CaptionState", and is pushed to live fragments through the adapter's weak-reference
 * cache.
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

public class Gallery176895 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Request code for the storage-permission request; onRequestPermissionsResult sends only this
     * code on to setAsWallpaper and hands any other code to the superclass.
     */
    private static final int PERMISSION_REQUEST_FILE_SAVE = 2;
    /**
     * Static, so one helper is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    int selectedIndex = -1;
    /**
     * When true, onCreate jumps to the page in the "index_position" intent extra; it starts false,
     * so onCreate skips that jump and the pager opens on page 0.
     */
    private boolean useIndexExtra = false;
    /**
     * Fixed when the activity is constructed; it gates the wallpaper context-menu entry, the
     * options-menu item and setAsWallpaper itself.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    /**
     * Gates both share menu entries and createShareIntent, which returns null while this is false.
     */
    private boolean canShare = true;

    /**
     * Caption state used when there is no saved state; when false, onCreateOptionsMenu also
     * removes the captions toggle.
     */
    private boolean captionsEnabledByDefault = true;

    /**
     * Held in a field so onDestroy unregisters the same object that onCreate registered.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared on failure or when the change
     * broadcast arrives, so the success toast appears only for changes this activity started.
     */
    private boolean wallpaperSetPending = false;

    private boolean captionsShown = captionsEnabledByDefault;
    /**
     * Obtained in onCreate and handed to every fragment that getItem creates.
     */
    private CaptionStore captionStore = null;

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    private Uri exportPhoto(int selectedIndex, boolean saveAsJpeg)
    {
        String assetPath = "";

        // Full asset path such as folder plus "sunset.jpg", or "" when selectedIndex is outside
        // the photo array.
        String assetFolder = getPhotoPath(selectedIndex);

        if (assetFolder != assetPath)
        {
            File destFile = null;
            Uri destinationUri = null;
            String destinationPath = null;
            String destinationFolderPath = null;
            String suggestedFileName = "image";
            String inputSuffix = ".jpg";

            Uri sourceUri = Uri.parse(assetFolder);

            if (sourceUri != null)
            {
                String inputFileName = sourceUri.getLastPathSegment();
                // The suffix is everything from the last dot, e.g. "sunset.jpg" gives ".jpg".
                // Asset names must contain a dot, because lastIndexOf returns -1 otherwise and
                // substring(-1) throws StringIndexOutOfBoundsException.
                inputSuffix = inputFileName.substring(inputFileName.lastIndexOf("."));

                if (saveAsJpeg)
                {
                    if (inputFileName != null && !"".equals(inputFileName))
                    {
                        suggestedFileName = "wallpaper";
                        inputSuffix = inputFileName.substring(inputFileName.lastIndexOf(".")); // e.g. ".jpg"
                    }
                    else
                    {
                        suggestedFileName = "wallpaper";
                        inputSuffix = ".jpg";
                    }
                }
                else
                {
                    if (inputFileName != null && !"".equals(inputFileName))
                    {
                        suggestedFileName = inputFileName;
                    }
                    else
                    {
                        suggestedFileName = "image";
                        inputSuffix = ".jpg";
                    }
                }

                // API 8 and later provide getExternalStoragePublicDirectory; older versions build
                // the same Pictures path by hand under the storage root.
                if (Build.VERSION.SDK_INT >= 8)
                {
                    destinationFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Family Quotes Wallpapers";
                }
                else
                {
                    destinationFolderPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Family Quotes Wallpapers";
                }

                File destDir = new File(destinationFolderPath);
                // If the folder cannot be created, the failure shows up later as an IOException
                // when the copy opens its output file.
                if (!destDir.exists())
                {
                    destDir.mkdirs();
                }

                String destinationRoot = destDir.getAbsolutePath();

                if (destinationRoot != null)
                {
                    // Picks a name no existing file uses, e.g. "wallpaper1.jpg" when
                    // "wallpaper.jpg" is already there.
                    destinationPath = uniqueFileUrl(destinationRoot, suggestedFileName, inputSuffix);
                }

                if (destinationPath != null)
                {
                    destinationUri = Uri.parse(destinationPath);

                    if (destinationUri != null)
                    {
                        destFile = new File(destinationUri.getPath());
                    }
                }

                if (destFile != null)
                {
                    try
                    {
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed asset makes it throw FileNotFoundException, which the
                        // IOException handler below catches.
                        copyAssetToFile(getResources().getAssets().openFd(assetFolder), destFile);

                        // Let Android know the file creation has happened
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);
                        // The scan request makes the media provider index the new file; the
                        // broadcast is asynchronous, so the index may not be ready when this
                        // method returns.
                        sendBroadcast(mediaScanIntent);
                        return destinationUri;
                    }
                    catch (IOException e)
                    {
                        // The caller still gets the URI, which may point to a missing or partly
                        // written file.
                        e.printStackTrace();
                        return destinationUri;
                    }
                }

                return destinationUri;
            }
        }

        return null;
    }

    private static String uniqueFileUrl(String targetDirectory, String targetFileName, String targetSuffix)
    {
        String destinationPath = "";
        File targetFile = new File(targetDirectory, targetFileName + targetSuffix);
        int candidateNumber = 0;

        while (targetFile.exists())
        {
            candidateNumber++;
            targetFile = new File(targetDirectory, targetFileName + candidateNumber + targetSuffix);
        }

        destinationPath = "file://" + targetDirectory + File.separator + targetFile.getName();
        return destinationPath;
    }

    private int permissionRequestCode;

    /**
     * If write permission is already granted, goes straight to setAsWallpaper for the current
     * page. Otherwise it requests the permission, first showing a rationale dialog when the
     * platform asks for one. The grant arrives later in onRequestPermissionsResult, which resumes
     * with the same setAsWallpaper call; a denial does nothing further.
     */
    private void checkStoragePermission()
    {
        // Stored in a field so the dialog listener, which runs later, sends the same request code
        // that onRequestPermissionsResult matches.
        permissionRequestCode = PERMISSION_REQUEST_FILE_SAVE;
        // On API23+ we need to request the storage permission to create a file
        String writePermissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, writePermissionString) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermissionString))
            {
                String promptString = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Only the OK button requests the permission; Cancel just dismisses the
                        // dialog.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176895.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                        }
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(promptString)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create();

                dialog.show();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_FILE_SAVE);
            }
        }
        else
        {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Copies in 8 KB chunks through buffered streams, closes both streams in finally, and logs
     * then rethrows any IOException to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File destFile) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            int length;

            // read returns -1 at end of stream. Only length bytes of each chunk are written,
            // because the last read usually fills the buffer only partly.
            while ((length = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, length);
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    // Closing the buffered output flushes its remaining bytes to the file before
                    // the file stream closes.
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser wrapping ACTION_SEND for the asset on the given page, or null when sharing
     * is off or the index has no asset. The MIME type is always image/jpeg, whatever the asset's
     * extension.
     */
    private Intent createShareIntent(int selectedIndex)
    {
        Intent result = null;

        if (canShare)
        {
            result = new Intent(Intent.ACTION_SEND);
            result.setType("image/jpeg");

            String assetPath = getPhotoPath(selectedIndex);

            if (assetPath != "")
            {
                // Assets have no filesystem path other apps can open, so the receiving app reads
                // the image through a content URI whose path is the asset path; the provider
                // behind that authority resolves it.
                Uri assetUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + assetPath);
                result.putExtra(Intent.EXTRA_STREAM, assetUri);
            }
            else
            {
                result = null;
            }
        }

        if (result != null)
        {
            result = Intent.createChooser(result, getString(R.string.share_using));
        }

        return result;
    }

    /**
     * Maps a page index to its asset path by prefixing the photo-files entry with the gallery
     * folder, and returns "" for an out-of-range index. The same array drives getCount and
     * getItem, so pager positions and these indices line up.
     */
    private String getPhotoPath(int selectedIndex)
    {
        String result = "";
        String assetFolder = "Gallery176895/gallery_736333_498785_176895/";
        Resources r = getResources();
        String[] photoArray = r.getStringArray(R.array.Gallery176895_photo_files);

        if (selectedIndex >= 0 && selectedIndex < photoArray.length)
        {
            String assetName = photoArray[selectedIndex];

            if (assetName != "")
            {
                result = assetFolder + assetName;
            }
        }

        return result;
    }

    /**
     * Takes one of two routes. Below API 9, and only when WallpaperFallback is unsupported, it
     * streams the asset straight into WallpaperManager. Otherwise it exports the file, finds or
     * inserts its MediaStore row and launches an ACTION_ATTACH_DATA chooser. If no activity
     * handles that chooser, it tries WallpaperFallback and then the direct stream.
     */
    private void setAsWallpaper(int selectedIndex)
    {
        if (canSetWallpaper)
        {
            if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported())
            {
                String assetPath = getPhotoPath(selectedIndex);

                if (assetPath != "")
                {
                    try
                    {
                        // The flag must be set before setStream so the receiver finds it set when
                        // the change broadcast arrives.
                        wallpaperSetPending = true;
                        InputStream wallpaperStream = getResources().getAssets().open(assetPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(wallpaperStream);
                        getActivityTitleForAnalytics();
                    }
                    catch (IOException e)
                    {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                if (canSetWallpaper)
                {
                    String assetPath = getPhotoPath(selectedIndex);

                    if (assetPath != "")
                    {
                        // canSetWallpaper is true on this path, so exportPhoto picks the
                        // "wallpaper" base name.
                        Uri exportedPhotoUri = exportPhoto(selectedIndex, canSetWallpaper);

                        Uri mediaStoreUri = null;

                        // Find the MediaStore entry for the exported file, or add one
                        Cursor mediaStoreCursor = null;
                        File exportedFile = new File(exportedPhotoUri.getPath());
                        String exportedFilePath = exportedFile.getAbsolutePath();

                        // Looks up the row by exact path. The scan broadcast sent by exportPhoto
                        // may not have been handled yet, so the branch below inserts a row when
                        // none is found.
                        mediaStoreCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{exportedFilePath}, null);

                        if (mediaStoreCursor != null && mediaStoreCursor.moveToFirst())
                        {
                            int idColumn = mediaStoreCursor.getColumnIndex(MediaStore.Images.Media._ID);
                            int photoId = mediaStoreCursor.getInt(idColumn);

                            mediaStoreUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoId));
                        }
                        else if (exportedFile.exists())
                        {
                            // The inserted row carries only the file path; the media provider
                            // fills in the other columns.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, exportedFilePath);

                            mediaStoreUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        if (mediaStoreUri != null)
                        {
                            // ACTION_ATTACH_DATA with an image type lets any app that accepts
                            // images, such as a wallpaper picker, offer to use it; the "mimeType"
                            // extra repeats the type for receivers that read it from extras.
                            Intent setWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setWallpaperIntent.setDataAndType(mediaStoreUri, "image/*");
                            setWallpaperIntent.putExtra("mimeType", "image/*");

                            // The grant flags let whichever app the user chooses open the
                            // MediaStore URI.
                            setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            setWallpaperIntent = Intent.createChooser(setWallpaperIntent, getString(R.string.set_as_chooser_title));
                            // Added after wrapping, so the flag applies to the chooser launch
                            // itself.
                            setWallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try
                            {
                                startActivity(setWallpaperIntent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                boolean usedWorkaround = false;

                                // When the fallback exists it takes over and the direct
                                // WallpaperManager route below is skipped.
                                if (WallpaperFallback.isAvailable())
                                {
                                    WallpaperFallback.launch(this);
                                    usedWorkaround = true;
                                }

                                if (!usedWorkaround)
                                {
                                    try
                                    {
                                        if (assetPath != "")
                                        {
                                            try
                                            {
                                                // Same direct route as the pre-API-9 branch, used
                                                // only when neither the chooser nor the fallback
                                                // could run.
                                                wallpaperSetPending = true;
                                                InputStream wallpaperStream = getResources().getAssets().open(assetPath);
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(wallpaperStream);
                                                getActivityTitleForAnalytics();
                                            }
                                            catch (IOException ex)
                                            {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    }
                                    catch (NullPointerException nullPointerException)
                                    {
                                    }
                                }
                            }

                        }
                    }

                }
            }
        }
    }

    /**
     * An inner class, so it reads and clears the activity's pending flag. Wallpaper changes made
     * elsewhere arrive while the flag is false and produce no toast.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (wallpaperSetPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int i)
    {
    }

    /**
     * During a drag both the current page and the one to its right can be on screen, so both get
     * the current caption state without animation.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        refreshFragment(position, captionsShown, false);
        refreshFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position)
    {
        pager.activeView = null;
        refreshFragment(position, captionsShown, false);
    }

    /**
     * Skips out-of-range positions. instantiateItem returns the fragment already held for that
     * position or creates one through getItem, and the adapter override also records it in
     * fragmentCache.
     */
    private void refreshFragment(int position, boolean isVisible, boolean animate)
    {
        if (position >= 0 && position < pagerAdapter.getCount())
        {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null)
            {
                fragment.setCaptionVisible(isVisible, animate);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery176895_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts; any other style id passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (result == R.style.DetailOverrides_UnpinnedNoImage)
        {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Dispatches on group id, matching the groups added in onCreateContextMenu: 1 is wallpaper and
     * 3 is share. Group 2 is consumed with no action, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selectedIndex = pager.getCurrentItem();

        if (selectedIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (canSetWallpaper)
                    {
                        // Wallpaper always goes through the permission check, which calls
                        // setAsWallpaper itself once access is granted.
                        checkStoragePermission();
                    }
                    break;

                case 2:
                    break;

                case 3:
                    if (canShare)
                    {
                        Intent shareIntent = createShareIntent(selectedIndex);
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Restores caption state, registers the wallpaper receiver, builds the pager and loads the
     * content ad. The pager and ad views are found by id, so they depend on the layout that
     * setContentView supplies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176895_activity_title);

        // Saved state takes precedence over the default; a bundle without the key yields true.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;
        captionStore = CaptionStore.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16 dp to pixels for the current display, e.g. 32 px at density 2.0.
        int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMarginPx);

        // The adapter is attached before the listener, so the listener's callbacks can rely on
        // pagerAdapter and pager being set.
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (useIndexExtra)
        {
            int newPosition = -1;
            Bundle intentData = getIntent().getExtras();

            if (intentData != null)
            {
                // An extra that is missing or -1 leaves the pager on its first page.
                newPosition = intentData.getInt("index_position", -1);
            }

            if (newPosition != -1)
            {
                pager.setCurrentItem(newPosition, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * Items use id 0 and order 0, so onContextItemSelected tells them apart only by group id: 1
     * for wallpaper and 3 for share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper)
        {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the options menu and removes the captions or wallpaper entries when those features
     * are off. The share item is added in code with R.id.share and always shown as an action, so
     * onOptionsItemSelected can route it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null)
        {
            if (!captionsEnabledByDefault)
            {
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper)
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare)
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

    /**
     * Reloads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; it must receive the same receiver
        // instance.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        switch (id)
        {
            // Flips the state and animates the current page, then updates every other live
            // fragment found through the weak cache without animation. Fragments never created or
            // already collected are skipped; they pick up captionsShown when getItem creates them
            // later.
            case R.id.captions:
                captionsShown = !captionsShown;
                int currentPosition = pager.getCurrentItem();

                refreshFragment(currentPosition, captionsShown, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++)
                {
                    // Only update fragments that are already alive
                    Fragment fragment = null;
                    WeakReference<Fragment> weak = pagerAdapter.fragmentCache.get(i);

                    if (weak != null)
                    {
                        fragment = weak.get();
                    }

                    if (i != currentPosition && fragment != null)
                    {
                        ((PhotoViewerFragment) fragment).setCaptionVisible(captionsShown, false);
                    }
                }

                return true;

            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;

            // Uses the same share chooser as the context menu, built for the page currently
            // showing.
            case R.id.share:
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                startActivity(shareIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_FILE_SAVE:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Reads the same key that onCreate reads. Fragments created before this point keep their
     * caption state until a refresh or toggle reaches them.
     */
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
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The photo_main layout must contain R.id.pager and R.id.contentAdLayout, which onCreate
        // looks up by id.
        setContentView(R.layout.photo_main);
    }

    /**
     * The base adapter creates fragments through getItem and drops them once they are far off
     * screen. fragmentCache keeps weak references keyed by position, so the activity can reach
     * live fragments without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {

        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            // Clears the weak reference but keeps the map entry; a later lookup at this position
            // finds a cleared reference whose get() returns null.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weak = fragmentCache.get(position);

            if (weak != null)
            {
                weak.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // Reads the array on each call; it is the same array that getPhotoPath and getItem
            // index.
            String[] photoArray = getResources().getStringArray(R.array.Gallery176895_photo_files);
            return photoArray.length;
        }

        /**
         * Builds a fragment from the three parallel arrays at index i. The title and caption
         * arrays must be at least as long as the photo array, or indexing throws. The new fragment
         * starts with the current captionsShown and captionStore, and the method returns null only
         * when Resources is null.
         */
        @Override
        public final Fragment getItem(int i)
        {
            Resources r = getResources();
            Fragment f = null;

            if (r != null)
            {
                String[] photoArray = r.getStringArray(R.array.Gallery176895_photo_files);
                String[] titleArray = r.getStringArray(R.array.Gallery176895_photo_titles);
                String[] captionArray = r.getStringArray(R.array.Gallery176895_photo_captions);

                if (photoArray != null && titleArray != null && captionArray != null)
                {
                    final String photoUrl = "Gallery176895/gallery_736333_498785_176895/" + photoArray[i];
                    final String photoTitle = titleArray[i];
                    final String photoCaptionText = captionArray[i];

                    f = PhotoViewerFragment.newInstance(photoUrl, photoTitle, photoCaptionText, captionsShown, captionStore);
                }
            }

            return f;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            Object result = super.instantiateItem(container, position);

            if (result != null)
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                // Any earlier reference at this position is cleared and replaced, so the map holds
                // at most one reference per position.
                WeakReference<Fragment> weak = fragmentCache.get(position);

                if (weak != null)
                {
                    weak.clear();
                }

                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }

            return result;
        }
    }
}
