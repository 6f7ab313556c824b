/*
 * Pages through a fixed set of photos bundled as assets, and lets the user toggle captions, share
 * the current photo or set it as wallpaper. The pager adapter builds each page from three parallel
 * string resource arrays and keeps weak references to live page fragments so caption changes can
 * reach them. The wallpaper flow runs from a menu item through checkStoragePermission, an optional
 * rationale dialog and onRequestPermissionsResult into applyWallpaper. applyWallpaper copies the
 * asset into the public Pictures folder and offers it to a system chooser, or streams it straight
 * into WallpaperManager. The wallpaperPending flag is shared between applyWallpaper and the
 * receiver registered in onCreate, so only wallpaper changes started by the direct stream path
 * produce a success toast.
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
 * The activity listens to its own pager, so caption visibility is pushed to each page as it
 * scrolls into view or is selected.
 */
public class Gallery176856 extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Request code for the storage permission request; onRequestPermissionsResult acts on this
     * code and passes every other code to the superclass.
     */
    private static final int PERMISSION_REQUEST_SAVE_IMAGE = 2;

    /**
     * Static, so one helper is shared by all instances; it is only read by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int pendingIndex = -1;

    /**
     * While this stays false, onCreate skips reading the "index_position" extra, and the pager
     * opens on its default or restored page.
     */
    private boolean useIntentIndex = false;

    /**
     * Each page is a PhotoViewerFragment built on demand from the photo file, title and caption
     * found at the same index in three resource arrays.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps page position to a weak reference of its fragment; destroyItem clears the reference
         * but leaves the key, so a lookup may return a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> photoFragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null if resources are unavailable. The three arrays are indexed by the same
            // position while getCount uses only the file array, so they must have equal lengths.
            // Example: position 2 gives "Gallery176856/gallery_736333_498785_176856/" plus
            // photoFiles[2]. The activity's current captionsVisible is passed in, so a newly
            // created page opens in the current caption state.
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery176856_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery176856_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery176856_photo_captions);
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    String path = "Gallery176856/gallery_736333_498785_176856" + "/" + photoFiles[position];
                    fragment = PhotoViewerFragment.newInstance(
                            path,
                            photoTitles[position],
                            photoCaptions[position],
                            captionsVisible,
                            captionStore);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Re-reads the array on every call, so the page count always equals the number of
            // photo file entries.
            return getResources().getStringArray(R.array.Gallery176856_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position if one
            // exists, which is why updateFragmentAt can call this method to reach a live page.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                // Cache a reference to all instantiated fragments
                WeakReference<Fragment> oldReference = photoFragments.get(position);
                // The older reference is cleared before being replaced, so any holder of it stops
                // resolving to a stale fragment.
                if (oldReference != null) {
                    oldReference.clear();
                }
                photoFragments.put(
                        position,
                        new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // After the base class releases the fragment, only the reference is cleared and the
            // map key stays.
            super.destroyItem(container, position, object);
            // Clear the cached reference to the destroyed fragment
            WeakReference<Fragment> oldReference = photoFragments.get(position);
            if (oldReference != null) {
                oldReference.clear();
            }
        }
    }

    /**
     * Evaluated once when the activity object is built; it gates both menu entries and all the
     * work in applyWallpaper.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a wallpaper stream is applied and reset on failure. WallpaperSetReceiver
     * shows the success toast and resets it on the next wallpaper change broadcast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled; onCreate then overwrites it from saved state when there is any.
     */
    private boolean captionsVisible = captionsEnabled;
    private CaptionStore captionStore = null;
    /**
     * Written by checkStoragePermission and read later by the rationale dialog's OK handler.
     */
    private int permissionRequestCode;

    private static String uniqueFileUri(String basePath, String baseName, String ext) {
        String fileName = baseName + ext;
        File destinationFile = new File(basePath, fileName);
        int counter = 0;
        while (destinationFile.exists()) {
            counter++;
            fileName = baseName + counter + ext;
            destinationFile = new File(basePath, fileName);
        }
        String finalFileName = fileName;
        return "file://" + basePath + File.separator + finalFileName;
    }

    /**
     * Does nothing when wallpaper is disabled. Otherwise it chooses between streaming the asset
     * directly and handing a copy to another app.
     */
    private void applyWallpaper(int position) {
        if (wallpaperEnabled) {
            String photoPath;
            // Below API 9, when the fallback is unsupported, the asset is streamed straight into
            // WallpaperManager; the receiver then reports success.
            if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
                photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        wallpaperPending = true;
                        // Asset paths are relative to the assets root, as built by getPhotoPath.
                        InputStream ins = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(ins);
                        getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(
                                this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {

                    photoPath = getPhotoPath(position);
                    if (photoPath != "") {
                        // Copies the asset to public storage, then looks up an existing media
                        // store row whose DATA column equals the copy's absolute path.
                        Uri fileUri = copyPhotoToPictures(position, wallpaperEnabled);
                        File destinationFile = new File(fileUri.getPath());

                        String destinationFilePath = destinationFile.getAbsolutePath();
                        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                                new String[]{destinationFilePath}, null);
                        Uri contentUri = null;
                        // An existing row gives a content URI built from its _ID. Otherwise a new
                        // row is inserted for the file, but only if the copy exists. If neither
                        // happens, contentUri stays null and nothing is launched.
                        if (cursor != null && cursor.moveToFirst()) {
                            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            if (destinationFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, destinationFilePath);
                                contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if ( contentUri != null ) {
                            // ACTION_ATTACH_DATA with read and write grants lets whichever app the
                            // user picks open the media store URI. The type is also passed as a
                            // "mimeType" extra.
                            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(contentUri,
                                    "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(attachIntent,
                                    getString(R.string.set_as_chooser_title));
                            // NEW_TASK makes the chosen target start in its own task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.launch(this);
                                }
                                else {
                                    try {
                                        if (photoPath != "") {
                                            try {
                                                wallpaperPending = true;
                                                InputStream ins = getResources().getAssets().open(photoPath);
                                                WallpaperManager.getInstance(this).setStream(ins);
                                                getActivityTitleForAnalytics();

                                            } catch (IOException e1) {
                                                wallpaperPending = false;
                                                Toast.makeText(
                                                        this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
        String tempFileName = "image";
        String tempFileExtension = ".jpg";
        String photoPath;
        File picturesDirectory = null;
        photoPath = getPhotoPath(position);
        if (photoPath != "") {

            Uri photoUri = null;
            photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                // Example: an asset path ending in "quote3.png" gives the last segment
                // "quote3.png" and the extension ".png". Wallpaper copies are named "wallpaper"
                // with that extension, and uniqueFileUri adds a counter on later copies. Other
                // copies use the asset's file name as the base name.
                String fileName = photoUri.getLastPathSegment();
                tempFileExtension = fileName.substring(fileName.lastIndexOf("."));

                if(isWallpaper) {
                    if ((fileName == null) || "".equals(fileName)) {
                        tempFileName = "wallpaper";
                        tempFileExtension = ".jpg";
                    } else {
                        tempFileExtension = fileName.substring(fileName.lastIndexOf("."));
                        tempFileName = "wallpaper";
                    }
                }
                else {
                    if ((fileName == null) || "".equals(fileName)) {
                        tempFileName = "image";
                        tempFileExtension = ".jpg";
                    } else {
                        tempFileExtension = fileName.substring(fileName.lastIndexOf("."));
                        tempFileName = fileName;
                    }
                }


                // From API 8 the platform's public Pictures directory is used; older builds
                // assemble the same location from the external storage root. Both use the same
                // subfolder.
                if (Build.VERSION.SDK_INT >= 8) {
                    picturesDirectory = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                            File.separator + "Family Quotes Wallpapers");
                } else {
                    picturesDirectory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "Family Quotes Wallpapers");
                }

                String directoryPath = "";
                // The target folder is created on demand before the unique name is chosen inside
                // it.
                if (!picturesDirectory.exists()) {
                    picturesDirectory.mkdirs();
                }
                directoryPath = picturesDirectory.getAbsolutePath();
                final String destinationFileUri;
                if (directoryPath != null) {
                    destinationFileUri = uniqueFileUri(directoryPath, tempFileName, tempFileExtension);
                } else {
                    destinationFileUri = null;
                }

                Uri destinationUri = null;
                File destinationFile = null;
                if (destinationFileUri != null) {
                    destinationUri = Uri.parse(destinationFileUri);
                    if (destinationUri != null) {
                        destinationFile = new File(destinationUri.getPath());
                    }
                }
                if (destinationFile != null) {
                    try {
                        // openFd reads the asset through a file descriptor. The scan broadcast
                        // asks the media scanner to index the new file so gallery apps and the
                        // media store query in applyWallpaper can see it.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), destinationFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return destinationUri;
            } else {
                return photoUri;
            }

        } else {
            return null;
        }
    }

    /**
     * Streams the asset in 8 KB chunks. Errors are logged and rethrown, and both streams are
     * closed in finally, with a close failure also rethrown.
     */
    private static void copyAssetToFile(final AssetFileDescriptor asset, final File destination) throws IOException {
        final int BUFFER_SIZE = 8192;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (final IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser wrapping ACTION_SEND whose stream is a content URI on the app's
     * FileAssetProvider authority followed by the asset path. It returns null when sharing is
     * disabled or the path is empty. The type is always image/jpeg, whatever the file's extension.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"+photoPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                shareIntent =
                        Intent.createChooser(
                                shareIntent,
                                getString(R.string.share_using));
                return shareIntent;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids match those given in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed without action, and onCreateContextMenu adds no item with that group.
        switch (item.getGroupId()) {
            case 2:
                // A current index of -1 falls through to the superclass instead of consuming the
                // item.
                int index = pager.getCurrentItem();
                if (index != -1) {
                    return true;
                } else {
                    break;
                }
            case 1:
                index = pager.getCurrentItem();
                if (index != -1) {
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    return true;
                } else {
                    break;
                }
            case 3:
                index = pager.getCurrentItem();
                if (index != -1) {
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(index);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                } else {
                    break;
                }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The caption flag must be settled before the adapter is attached, because getItem passes
        // captionsVisible to every new page.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176856_activity_title);

        if (savedInstanceState != null) {
            // Defaults to true when the saved bundle lacks the key.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }
        captionStore = CaptionStore.getInstance(this);

        IntentFilter intentFilter
                = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) (findViewById(R.id.pager));
        // 16 dp of space between pages, converted to pixels; for example, at a display density of
        // 2.0 this is 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            final Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Group ids here must match the cases in onContextItemSelected; the item id is 0 for
            // both.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is pruned of disabled entries; the share action is added in code and
        // always shown in the toolbar.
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
            // Uses R.id.share as the item id so onOptionsItemSelected can match it.
            final MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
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
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;

            case R.id.share:
                int currentIndex = pager.getCurrentItem();
                Intent shareIntent = createShareIntent(currentIndex);
                startActivity(shareIntent);
                return true;

            case R.id.captions:
                // The current page is flipped with animation, and other pages still cached by the
                // adapter are flipped without it. Pages created later read the new value in
                // getItem.
                captionsVisible = !captionsVisible;

                int currentIndex1 = pager.getCurrentItem();
                updateFragmentAt(currentIndex1, captionsVisible, true);
                for (int iPage = 0; iPage < pagerAdapter.getCount(); iPage++) {
                    // Only fragments that are still cached by the adapter are updated
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.photoFragments.get(iPage);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (iPage != currentIndex1) {
                        if (fragment != null) {
                            fragment.setCaptionVisible(captionsVisible, false);
                        }
                    }
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_IMAGE:
                // Applies the wallpaper only when the first result is a grant; a denial ends the
                // flow silently.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same "CaptionState" key as onCreate and defaults to true when it is
            // missing.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key written here is read back in onCreate and onRestoreInstanceState.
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
     * Has three outcomes: if permission is already held, applyWallpaper runs at once; if a
     * rationale is due, a dialog is shown first; otherwise the permission is requested directly.
     * The later paths continue in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {

        permissionRequestCode = PERMISSION_REQUEST_SAVE_IMAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The dialog's OK button requests the permission with permissionRequestCode, and
            // Cancel does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Gallery176856.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(message).setPositiveButton(android.R.string.ok, listener1)
                        .setNegativeButton(android.R.string.cancel, listener1)
                        .create().show();
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_SAVE_IMAGE);
            }

        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Runs for every wallpaper change while registered, including changes made by other apps, but
     * shows the toast only while wallpaperPending is set.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(
                        context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }
    }

    /**
     * Ignores indices outside the page range. Otherwise instantiateItem returns the page fragment
     * the adapter already holds, or has a new one created.
     */
    private void updateFragmentAt(int index, final boolean captionVisibility, final boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(captionVisibility, animate);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, both the current page and the next one can be visible, so both are
        // synced. Example: on the last page of five, position 4 is updated and position 5 is
        // dropped by the range check.
        updateFragmentAt(position, captionsVisible, false);
        updateFragmentAt(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // The newly selected page is synced without animation.
        updateFragmentAt(position, captionsVisible, false);
    }

    /**
     * Returns "" when the position is outside the file array or the entry is empty; callers test
     * for "" before using the path. Example: position 7 with five files gives "".
     */
    private String getPhotoPath(int position) {
        String photoPath = "";
        String photoDirectory = "Gallery176856/gallery_736333_498785_176856";

        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery176856_photo_files);
        if ((position >= 0) && (position < photoFiles.length)) {
            if (photoFiles[position] != "") {
                photoPath = photoDirectory + "/" + photoFiles[position];
            }
        }
        return photoPath;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts, and any other style id
        // is returned unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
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
        // Parent class names come from a shared resource array rather than being fixed in this
        // activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static navigation helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


}
