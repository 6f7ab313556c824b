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

/**
 * A full-screen photo viewer with captions, sharing, and wallpaper setting.
 */
public class Gallery176769 extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Shared {@link com.eldevan.quotes.wallpaper.AndromoActivity.NavigationHelper} instance.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * This is set to 2 in ensureStoragePermission before any permission request is made.
     */
    private int permissionRequestCode;

    /**
     * A pager view, that allows the user to swipe between fragments.
     */
    PhotoViewPager viewPager;

    /**
     * A fragment pager adapter that manages the fragment ordering and position.
     */
    PhotoPagerAdapter pagerAdapter;

    /**
     * The currently selected index.
     */
    int selectedIndex = -1;

    /**
     * Controls whether or not the current position of the detail view is restored when this
     * activity is created.
     */
    private boolean restorePosition = false;

    /**
     * Controls whether or not the 'Set as wallpaper' option is available for images in this
     * activity.
     */
    private boolean wallpaperEnabled =
            !WallpaperSupport.isDisabled();

    /**
     * Controls whether or not the 'Share' option is available for images in this activity.
     */
    private boolean shareEnabled = true;

    /**
     * Controls whether or not the the 'Captions on |  off' option is available for images in this
     * activity.
     */
    private boolean captionsEnabled = true;

    /**
     * A {@link android.content.BroadcastReceiver} to display a toast that the wallpaper was
     * successfully set, when the relevant broadcast intent is received.
     */
    private final BroadcastReceiver wallpaperChangedReceiver =
            new WallpaperSetReceiver();

    /**
     * Indicates whether the user has requested to set the wallpaper, but a response has not yet
     * been received.
     */
    private boolean wallpaperPending = false;

    /**
     * Stores the current caption display state.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Shared helper instance passed to each photo viewer fragment.
     */
    private CaptionStore captionStore = null;


    /**
     * Return a uri for the exported photo. Which can then be used to share the card image via an
     * intent or set the photo as a wallpaper.
     *
     * @param isWallpaper If this is a wallpaper set request, the file will be
     *                    named 'wallpaper' rather than after the asset.
     * @return A file uri for the exported photo.
     */
    private Uri exportPhoto(int position, boolean isWallpaper) {
        Uri contentUri = null;

        // Obtain and parse the asset name/path to extract actual file name and extension.
        String preLoadPhotoPath = getPhotoPath(position);
        if (preLoadPhotoPath != "") {
            Uri photoUri = Uri.parse(preLoadPhotoPath);
            if (photoUri != null) {

                // Obtain a copy of the image in the detail view for sharing or wallpaper setting.
                String fileName = null;
                String fileExt = null;
                String lastPathSegment = photoUri.getLastPathSegment();
                // Only the text from the last dot onward is kept, dot included. For example,
                // "family.quote.jpg" gives ".jpg".
                fileExt = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                // Every wallpaper export shares the base name "wallpaper". Repeated exports become
                // wallpaper.jpg, wallpaper1.jpg and so on through uniqueFilePath.
                if (isWallpaper) {
                    if ((lastPathSegment != null) && (!"".equals(lastPathSegment))) {
                        fileExt = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileExt = ".jpg";
                        fileName = "wallpaper";
                    }
                } else {
                    if ((lastPathSegment != null) && (!"".equals(lastPathSegment))) {
                        fileName = lastPathSegment;
                    } else {
                        fileExt = ".jpg";
                        fileName = "image";
                    }
                }

                // Create a new file in the 'Pictures' directory in external storage.
                File destinationFile = null;
                File externalStorageLocation = null;
                // getExternalStoragePublicDirectory exists only from API 8. Below that, the
                // Pictures folder is built by hand under the storage root, so the same subfolder
                // results.
                if (Build.VERSION.SDK_INT >= 8) {
                    externalStorageLocation = new File(Environment.
                            getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Family Quotes Wallpapers");
                } else {
                    externalStorageLocation = new File(
                            Environment.getExternalStorageDirectory() + File.separator +
                                    "Pictures" + File.separator +
                                    "Family Quotes Wallpapers");
                }
                // The folder is created on the first export so the copy below has somewhere to
                // write.
                if (!externalStorageLocation.exists()) {
                    externalStorageLocation.mkdirs();
                }
                String pictureDirPath = externalStorageLocation.getAbsolutePath();
                String filePath = null;
                if (pictureDirPath != null) {
                    filePath = uniqueFilePath(pictureDirPath, fileName, fileExt);
                }
                if (filePath != null) {
                    contentUri = Uri.parse(filePath);
                    if (contentUri != null) {
                        destinationFile = new File(contentUri.getPath());
                    }
                }

                // Copy the image to the shared file location.
                if (destinationFile != null) {
                    // An IOException is only logged. contentUri is still returned, so the caller
                    // gets a uri whether or not the copy completed.
                    try {
                        // openFd needs the asset to be stored uncompressed in the package.
                        // Otherwise it throws, and the throw lands in the catch below.
                        AssetFileDescriptor photoFd = getResources().getAssets().openFd(
                                preLoadPhotoPath);
                        copyAssetToFile(photoFd, destinationFile);
                        // The scan request lets MediaStore index the new file. setAsWallpaper
                        // later looks the file up in MediaStore by its path.
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }
        // This is null when the position has no photo path or no file path could be built.
        return contentUri;
    }

    /**
     * Used to check for an existing file, that has the same name as fileName.
     *
     * @param path
     * @param fileName
     * @param ext
     * @return a unique Uri string for a file path.
     */
    private static String uniqueFilePath(String path, String fileName, String ext) {
        // The count goes before the extension. For example, if wallpaper.jpg and wallpaper1.jpg
        // exist, the result is wallpaper2.jpg. The first free name wins.
        String result = fileName + ext;
        File newPath = new File(path, result);
        int count = 0;
        while (newPath.exists()) {
            count++;
            String newFileName = fileName + count + ext;
            newPath = new File(path, newFileName);
            result = newFileName;
        }
        // The returned string is a file uri and not a bare path. exportPhoto relies on Uri.parse
        // to turn it back into a path.
        return "file://" + path + File.separator + result;
    }

    /**
     * Checks for storage permissions to export the image to external storage.
     * <p/>
     * If the device has been upgraded to Marshmallow, or higher, then a permission request will be
     * displayed, if necessary, when this method is called. The displayed permission request has a
     * rationale explaining why the permission is required, if needed.
     */
    private void ensureStoragePermission() {
        // The code 2 must match case 2 in onRequestPermissionsResult. The dialog listener also
        // reads this field when it fires, after this method has returned.
        permissionRequestCode = 2; // Arbitrary request code used to track permission results.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted previously. Check if a rationale should be shown.
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Build the alert dialog.
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons. Cancel falls through without a request, so
                // nothing more happens until the user picks the option again.
                DialogInterface.OnClickListener requestListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface uiInterface, int buttonId) {
                                // Only continue with dialog if user pressed OK button.
                                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                                    // Permission has been denied before. Request it again.
                                    ActivityCompat.requestPermissions(
                                            Gallery176769.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        };
                new AlertDialog.Builder(
                        Gallery176769.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, requestListener)
                        .setNegativeButton(android.R.string.cancel, requestListener)
                        .create()
                        .show();

            } else {
                // No rationale needs to be shown. Request permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission has already been granted. Set the wallpaper.
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Refresh the fragment view and caption visibility at the passed in position.
     *
     * @param position        the index of the fragment to update in the pager view.
     * @param visible         true or false to set the caption visibility.
     * @param animateChanges  true to animate the caption if changing state, or false to just
     *                        change the state without an animation.
     */
    private void refreshFragment(int  position,
                                 boolean visible,
                                 boolean animateChanges) {
        // Out-of-range positions are ignored. This lets callers pass position + 1 on the last
        // page.
        if ((position >= 0) && (position < pagerAdapter.getCount())){
            // instantiateItem returns the live fragment for the position when the adapter already
            // holds one, and it also refreshes the weak-reference cache.
            PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(
                            viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animateChanges);
            }
        }
    }


    /**
     * A helper function that copies an asset to an external file.
     *
     * @param fd    The asset to copy.
     * @param out   The location of the asset copy.
     * @throws IOException  Thrown if the copy operation fails.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File out) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            // Data is copied in 8 KiB chunks.
            byte[] buffer = new byte[8192];
            int length;
            is = new BufferedInputStream(fd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(out));

            // read returns -1 at the end. Only length bytes are written because the last read may
            // fill part of the buffer.
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // An exception thrown while closing replaces any exception already leaving the try
            // block.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }


    /**
     * A {@link android.content.BroadcastReceiver} to display a toast that the wallpaper was
     * successfully set, when the relevant broadcast intent is received.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver hears every wallpaper change. A toast shows only while a request made
            // here is pending, and the flag is then cleared, so each request gives at most one
            // toast. Only the direct WallpaperManager paths set the flag, so a wallpaper set
            // through the chooser shows no toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Creates an {@link android.content.Intent} for sharing the selected image. If sharing is
     * disabled, or there is no valid photo path, then null is returned.
     *
     * @return the intent used to start the share activity.
     */
    private Intent createShareIntent(int position) {
        Intent result = null;
        if (shareEnabled) {
            result = (shareEnabled) ? new Intent(Intent.ACTION_SEND) : null;
            if (result != null) {
                // Obtain a copy of the image in the detail view for sharing.
                result.setType("image/jpeg");
                String preLoadPhotoPath = getPhotoPath(position);
                if (preLoadPhotoPath != "") {
                    // Sharing points at the app's asset provider with the asset path appended, so
                    // no file is exported for sharing. The type is always image/jpeg, whatever the
                    // file extension.
                    result.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                            "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" +
                                    preLoadPhotoPath));
                } else {
                    result = null;
                }
            }
        }
        if (result != null) {
            // The chooser wraps the send intent. The result is null when sharing is disabled or
            // the position has no photo.
            result = Intent.createChooser(result,
                    getString(R.string.share_using));
        }
        return result;
    }

    /**
     * A helper function to obtain the asset path for the current selected image.
     *
     * @return The asset path, if valid, or an empty string otherwise.
     */
    private String getPhotoPath(int position) {

        // The file names for the gallery images.
        String gallery176769PhotoFiles[] = getResources().getStringArray(
                R.array.Gallery176769_photo_files);

        // A bounds check on the index.
        if ((position >= 0) && (position < gallery176769PhotoFiles.length)) {
            // An empty entry in the array yields "", the same as an out-of-range position.
            if (gallery176769PhotoFiles[position] != "") {
                // This asset folder prefix must match the one used in PhotoPagerAdapter.getItem.
                return "Gallery176769/gallery_736333_498785_176769/" +
                        gallery176769PhotoFiles[position];
            }
        }

        // No valid photo asset path.
        return "";
    }

    /**
     * Sets the wallpaper for the device. Below API level 9, unless the chooser is forced, the
     * platform wallpaper service is used directly; otherwise the image is exported and a chooser
     * is used to allow the user to set the wallpaper.
     */
    private void setAsWallpaper(int position) {
        // Degrade behavior to exit gracefully, if set wallpaper is disabled.
        if (!wallpaperEnabled) {
            return;
        }

        // Below API 9, unless the chooser is forced, the asset is streamed straight to
        // WallpaperManager with no export and no storage permission use.
        if (Build.VERSION.SDK_INT < 9 &&
                !WallpaperFallback.isSupported()) {

            // Platform default behavior. Set the wallpaper using the default wallpaper service.
            String preLoadPhotoPath = getPhotoPath(position);
            if (preLoadPhotoPath != "") {
                try {
                    // The flag is set before setStream so the change broadcast finds it pending.
                    // It is reset on failure so a later unrelated change shows no toast.
                    wallpaperPending = true;

                    // Tell the OS to use our image as the wallpaper.
                    InputStream is = getResources().getAssets().
                            open(preLoadPhotoPath);
                    WallpaperManager.getInstance(this).setStream(is);

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {

            // Degrade behavior to exit gracefully, if wallpaper setting is disabled.
            if (!wallpaperEnabled) {
                return;
            }

            String preLoadPhotoPath = getPhotoPath(position);
            if (preLoadPhotoPath != "") {

                // Dump the image to a file and then use a chooser.
                Uri contentUri = null;
                // wallpaperEnabled is always true at this point because of the early return, so
                // the export is named "wallpaper" and not after the asset.
                contentUri = exportPhoto(position, wallpaperEnabled);
                File imageFile = new File(contentUri.getPath());

                // Use the MediaStore APIs to find the content URI
                // for the image to set as wallpaper.
                // The path to our photo file.
                String mPhotoPath = imageFile.getAbsolutePath();

                // Construct a database selection statement that
                // searches for the image based on the passed in
                // path to the photo file.
                String[] projection = {
                        MediaStore.Images.ImageColumns._ID};
                // The DATA column holds the absolute file path. The media scanner broadcast sent
                // by exportPhoto is asynchronous, so the row may not exist yet when this query
                // runs. In that case the insert branch below creates it.
                String selection = MediaStore.Images.ImageColumns.DATA +
                        "=? ";
                String[] selectionArgs = {mPhotoPath};
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, selectionArgs, null);

                // If we have found the image in the MediaStore, then
                // store a content URI for the photo file.
                if (cursor != null && cursor.moveToFirst()) {
                    // This builds the MediaStore item uri from the row id. For example, id 42
                    // gives EXTERNAL_CONTENT_URI with "/42" appended.
                    int id = cursor.getInt(cursor.
                            getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    Uri baseUri =
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    contentUri = Uri.withAppendedPath(baseUri,
                            String.valueOf(id));
                } else if (imageFile.exists()) {

                    // We couldn't find an entry in the MediaStore
                    // for the image. If the file exists, insert it
                    // into the MediaStore.
                    ContentValues values = new ContentValues();
                    // This inserts a row that holds only the path, so a content uri can be handed
                    // to the chooser without waiting for the scanner.
                    values.put(MediaStore.Images.Media.DATA,
                            mPhotoPath);
                    contentUri =
                            getContentResolver().insert(
                                    MediaStore.Images.Media.
                                            EXTERNAL_CONTENT_URI, values);
                } else {
                    contentUri = null;
                }

                // Second stage. Use an intent chooser to start
                // an activity to set the device wallpaper.
                if (contentUri != null) {

                    // Tell the OS to use the chosen image as the device wallpaper.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    // ACTION_ATTACH_DATA with an image type offers the "set as" handlers. The
                    // "mimeType" extra repeats the type for receivers that read it from extras.
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // These flags let the chosen app open the MediaStore uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    // The chooser is started as a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {

                        // Activity to set wallpaper is not available.
                        // Use the fallback or degrade behavior as appropriate.
                        if (WallpaperFallback.isAvailable()) {

                            // Show the fallback message.
                            WallpaperFallback.launch(this);
                        } else {

                            // Set the wallpaper using the platform wallpaper service.
                            try {
                                if (preLoadPhotoPath != "") {
                                    try {
                                        wallpaperPending = true;

                                        // Tell the OS to use our image as the wallpaper.
                                        InputStream is = getResources().getAssets().
                                                open(preLoadPhotoPath);
                                        WallpaperManager.getInstance(this).setStream(is);

                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException  e) {
                                // Ignored.
                            }
                        }
                    } // End catch Activity Not Found Exception
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Update the caption state of the current page, and the next page.
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        refreshFragment(position, captionsVisible, false);
    }


    /**
     * An adapter that provides photo viewer fragments.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * A hash map of fragment weak references.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<
                Integer, WeakReference<Fragment>>();

        /**
         * Create an adapter with a reference to the calling activity's fragment manager.
         *
         * @param fragmentManager   The fragment manager for the calling activity.
         */
        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Titles and captions are indexed by the same position as the files. getCount uses only
         * the files array, so the other two arrays must have at least as many entries. The method
         * returns null if resources are unavailable or an array is missing.
         */
        @Override
        public final Fragment getItem(int position) {

            Resources resources = getResources();
            if (resources != null) {

                // The file names for the gallery images.
                String gallery176769PhotoFiles[] = resources.getStringArray(
                        R.array.Gallery176769_photo_files);

                // The titles for the gallery images.
                String gallery176769Titles[] = resources.
                        getStringArray(R.array.Gallery176769_photo_titles);

                // The captions for the gallery images.
                String gallery176769Captions[] = resources.
                        getStringArray(R.array.Gallery176769_photo_captions);

                // Make sure the file, title, and caption arrays are all available.
                if ((gallery176769PhotoFiles != null) && (gallery176769Titles != null) &&
                        (gallery176769Captions != null)) {

                    // Create the photo viewer fragment for the specified index.
                    PhotoViewerFragment photoViewerFragment = PhotoViewerFragment.newInstance(
                            "Gallery176769/gallery_736333_498785_176769/" +
                                    gallery176769PhotoFiles[position],
                            gallery176769Titles[position],
                            gallery176769Captions[position],
                            captionsVisible,
                            captionStore);

                    return photoViewerFragment;
                }
            }
            return null;
        }

        /**
         * Adds a weak reference to a fragment to a list of cached fragments. A weak reference
         * allows garbage collection to remove the stale reference to the fragment if garbage
         * collection is needed down the road.
         *
         * @param container the fragment container.
         * @param position  the position of the fragment.
         * @return the instantiated fragment.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already held for this position when there is one. The
            // cache entry for the position is therefore replaced, never duplicated.
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment toCache = (PhotoViewerFragment) result;

                // Clear out any old cached weak reference.
                WeakReference<Fragment> oldRef = fragmentCache.get(position);
                if (oldRef != null) {
                    oldRef.clear();
                }

                // Add a new weak reference to the list of cached fragments, indexed
                // by position.
                fragmentCache.put(position, new WeakReference<Fragment>(toCache));
            }

            return result;
        }

        /**
         * Clears the fragment weak reference when the fragment is destroyed.
         *
         * @param container the fragment container.
         * @param position  the position of the fragment.
         * @param object    the fragment object.
         */

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The entry's referent is cleared but its key stays in the map. Readers must treat a
            // null from get() as "no fragment".
            super.destroyItem(container, position, object);

            // Clear out any old cached weak reference.
            WeakReference<Fragment> oldRef = fragmentCache.get(position);
            if (oldRef != null) {
                oldRef.clear();
            }
        }

        /**
         * @return the number of pages in this adapter.
         */
        @Override
        public final int getCount() {
            // The resource array is read on every call, so the page count always tracks the files
            // array.
            return getResources().getStringArray(R.array.Gallery176769_photo_files).
                    length;
        }
    }

    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();
        // Unpinned detail styles are mapped to their pinned counterparts. Any other style passes
        // through unchanged.
        if (result ==
                R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result =
                    R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result ==
                R.style.DetailOverrides_UnpinnedNoImage) {
            result =
                    R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176769_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
            // Group 2 is consumed with no action.
            switch (item.getGroupId()) {
                // Share photo.
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Set as wallpaper menu. Perform the detail view specific behavior
                // for the wallpaper option.
                case 1:
                    if (wallpaperEnabled) {
                        // Setting the wallpaper goes through the permission check first, because
                        // the chooser path exports to external storage.
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                default:
                    break;
            }
        }

        // Not a context menu action handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title that appears at the top of the toolbar if the toolbar is visible.
        setToolbarTitle(R.string.Gallery176769_activity_title);

        // Restore the caption visibility state if we have a saved instance state.
        captionsVisible = (savedInstanceState != null) ?
                savedInstanceState.getBoolean(
                        "CaptionState",
                        true) : captionsEnabled;


        // Create the helper instance passed to the fragments.
        captionStore = CaptionStore.getInstance(
                this);

        // Registration here is paired with unregisterReceiver in onDestroy. Unregistering a
        // receiver that was never registered throws IllegalArgumentException, so both calls must
        // stay in step.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, intentFilter);

        // Create the pager adapter.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Look up the view pager in main view and assign it to our pager reference.
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Set a padding to offset page margin.
        viewPager.setPageMargin((int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));

        // Bind the pager adapter to the view pager.
        viewPager.setAdapter(pagerAdapter);

        // Listen for page changes to keep caption visibility in sync.
        viewPager.setOnPageChangeListener(this);

        // Determine if we should restore the position in the view pager.
        if (restorePosition) {
            // Get the starting index position from the intent extras.
            Bundle intentExtras = getIntent().getExtras();
            int index_position = -1;
            if (intentExtras != null) {
                // A missing extra gives -1, which means no jump.
                index_position = intentExtras.getInt("index_position", -1);
            }

            // If we have a starting index position then jump to that index position.
            if (index_position != -1) {
                viewPager.setCurrentItem(index_position, false);
            }
        }

        // The ad is loaded here and again in onDelayedAdLoad into the same layout.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group ids 1 and 3 must match the cases in onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Photo viewer actions.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // Hide disabled menu options.
        if (menu != null) {
            // Disabled options are removed from the inflated menu. Share is added in code under
            // R.id.share, which onOptionsItemSelected handles.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add the share action.
        if (shareEnabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clean up receiver for broadcast intents related to wallpaper.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions:
                // Change the caption state and refresh the current view.
                captionsVisible = !captionsVisible;
                int  currentPosition = viewPager.getCurrentItem();
                refreshFragment(currentPosition,
                        captionsVisible,
                        true);
                // Update the caption state for the cached fragments at other positions...
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // The cache can hold cleared references, and positions never created have no
                    // entry; both are skipped. Fragments created later pick up captionsVisible
                    // through getItem.
                    PhotoViewerFragment fragment =
                            (PhotoViewerFragment) (pagerAdapter.fragmentCache.get(
                                    i) != null ? pagerAdapter.fragmentCache.get(
                                    i).get() : null);
                    // Only the current page animates. The other cached pages change state without
                    // animation.
                    if ((i != currentPosition) && (fragment != null)) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.share:
                // Share the current photo.
                int position = viewPager.getCurrentItem();
                startActivity(createShareIntent(position));
                return true;
            // Set the current photo as wallpaper.
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
        }

        // Not an option menu action handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Perform the set-as-wallpaper option.
                    int position = viewPager.getCurrentItem();
                    setAsWallpaper(position);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate and reads the same "CaptionState" key. The value saved in
        // onSaveInstanceState wins over the onCreate default.
        if (savedInstanceState != null) {

            // Restore the caption visibility state.

            captionsVisible = savedInstanceState.getBoolean(
                    "CaptionState", true);
        }
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(outState);

        // Save the current caption visibility state.
        if (outState != null) {
           // The key "CaptionState" must match the one read in onCreate and
           // onRestoreInstanceState.
           outState.putBoolean(
                    "CaptionState",
                    captionsVisible);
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
}
