/*
 * Shows the bundled asset photos in a swipeable pager with optional captions, and lets the user
 * share the current photo or set it as the wallpaper. The pager adapter builds one viewer fragment
 * per entry of the photo file array, and its weak-reference cache lets the caption toggle reach
 * fragments that already exist. Setting a wallpaper goes through the storage permission check
 * first. It then copies the asset into the public pictures folder, finds or adds its MediaStore
 * row and offers an attach-data chooser, with direct WallpaperManager calls as the last resort. A
 * wallpaper-change receiver, registered in onCreate and unregistered in onDestroy, reports success
 * only while a set started here is pending.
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

public class Gallery176733 extends AndromoActivity implements
        ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate and shared with the pager; its fragment cache is also read directly by
     * the caption toggle.
     */
    PhotoPagerAdapter adapter;

    PhotoViewPager pager;

    int pendingIndex = -1;

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra. With its initial
     * value the pager starts on the first photo.
     */
    private boolean useIntentIndex = false;

    /**
     * Fixed when the activity is constructed. False removes the wallpaper menu entries and makes
     * setAsWallpaper return at once.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();

    /**
     * Gates the share entries in both menus and the intent built by createShareIntent.
     */
    private boolean canShare = true;

    private boolean captionsAvailable = true;

    /**
     * Set to 2 by ensureStoragePermission before any request, so the rationale dialog asks with
     * the same code that onRequestPermissionsResult handles.
     */
    private int permissionRequestCode;

    /**
     * Kept as one final instance so the object unregistered in onDestroy is the one registered in
     * onCreate.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    /**
     * True from just before WallpaperManager.setStream until the change broadcast arrives or an
     * IOException resets it. This lets the receiver tell a change made here from one made
     * elsewhere.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts as captionsAvailable and is replaced by the saved "CaptionState" value on recreation.
     * Every fragment created by the adapter reads it.
     */
    private boolean captionsVisible = captionsAvailable;

    /**
     * Fetched once in onCreate and passed into every PhotoViewerFragment the adapter builds.
     */
    private CaptionStore captionStore = null;

    @SuppressWarnings({"deprecation"})
    private Uri exportPhotoToStorage(final int index,
                                     final boolean makeWallpaper) {
        android.content.res.AssetFileDescriptor fd = null;
        Uri shareUri = null;
        File shareFile = null;
        String shareFileName = null;
        String shareFileExtension = null;
        final String shareFileDir;

        // getPhotoPath returns "" for an index out of range or a blank array entry.
        final String assetPath = this.getPhotoPath(index);
        if (assetPath == "") {
            return null;
        }

        final Uri photoUri = Uri.parse(assetPath);

        if (photoUri != null) {
            // For an asset path ending in "sunset.png", the last segment is "sunset.png" and the
            // extension taken from the last dot is ".png".
            shareFileName = photoUri.getLastPathSegment();
            shareFileExtension = shareFileName.substring(shareFileName
                    .lastIndexOf("."));

            // With makeWallpaper, "sunset.png" becomes "wallpaper.png" in the folder, or a
            // numbered variant if that name is taken.
            if (makeWallpaper) {
                if (shareFileName == null || "".equals(shareFileName) == true) {
                    shareFileName = "wallpaper";
                    shareFileExtension = ".jpg";
                } else {
                    shareFileExtension = shareFileName.substring(shareFileName
                            .lastIndexOf("."));
                    shareFileName = "wallpaper";
                }
            } else {
                if (shareFileName == null || "".equals(shareFileName) == true) {
                    shareFileName = "image";
                    shareFileExtension = ".jpg";
                }
            }

            // API 8 and later ask the platform for the public Pictures directory. Older builds
            // assemble the same Pictures path under the external storage root.
            if (Build.VERSION.SDK_INT >= 8) {
                final File sharePictureDir = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                shareFileDir = sharePictureDir
                        + File.separator
                        + "Family Quotes Wallpapers";
            } else {
                shareFileDir = Environment.getExternalStorageDirectory()
                        + File.separator + "Pictures" + File.separator
                        + "Family Quotes Wallpapers";
            }

            final File mediaStorageDir = new File(shareFileDir);
            // mkdirs creates every missing folder in the chain, so the first export works on a
            // fresh device.
            if (mediaStorageDir.exists() == false) {
                mediaStorageDir.mkdirs();
            }

            // Create File URI
            shareUri = null;
            String uniqueFileUri = mediaStorageDir.getAbsolutePath();
            if (uniqueFileUri != null) {
                uniqueFileUri = Gallery176733.makeUniqueFileUri(
                        uniqueFileUri, shareFileName, shareFileExtension);
            }

            // Parse back into a URI
            if (uniqueFileUri != null) {
                shareUri = Uri.parse(uniqueFileUri);
                if (shareUri != null) {
                    shareFile = new File(shareUri.getPath());
                }
            }

            if (shareFile != null) {
                try {
                    // AssetManager.openFd needs the asset stored uncompressed in the package.
                    // Otherwise it throws FileNotFoundException, which is caught below as an
                    // IOException.
                    fd = this.getResources().getAssets().openFd(assetPath);
                    Gallery176733.copyAssetToFile(fd, shareFile);

                    // The scanner broadcast asks the media scanner to index the new file so
                    // gallery apps and MediaStore can find it.
                    final Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            shareUri);
                    this.sendBroadcast(mediaScanIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return shareUri;
    }

    private static String makeUniqueFileUri(final String path,
                                            final String fileStem, final String extension) {
        String fileNameString = fileStem + extension;

        File testFile = new File(path, fileNameString);

        int count = 0;
        while (testFile.exists() == true) {
            count++;
            fileNameString = fileStem + count + extension;

            testFile = new File(path, fileNameString);
        }

        return "file://" + path + File.separator + fileNameString;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery176733_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Turns the two unpinned detail styles into their pinned versions, with and without a
     * background image. Any other style id from the parent passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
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
        // Delegates to the shared static helper, with the "material" style name passed through.
        return Gallery176733.navigationHelper.isParentReachable(this,
                "material");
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
     * Acts on the group ids that onCreateContextMenu adds: 1 sets the wallpaper and 3 shares.
     * Group 2 is consumed with no action, and any other group goes to super. Setting the wallpaper
     * goes through the permission check rather than setAsWallpaper, because the export writes to
     * external storage.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int currentIndex = this.pager.getCurrentItem();
        if (currentIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // set as wallpaper
                if (this.canSetWallpaper) {
                    this.ensureStoragePermission();
                }
                break;
            case 2:
                        /* intentionally blank */
                break;
            case 3: // share
                if (this.canShare) {
                    final Intent shareIntent = this.createShareIntent(currentIndex);
                    // createShareIntent returns null when the current index has no photo path, so
                    // nothing is launched.
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Caption state is settled before the adapter is attached, because fragments built by getItem
     * read captionsVisible when they are created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Gallery176733_activity_title);

        // A saved state takes priority over captionsAvailable; a missing key defaults to visible.
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState",
                    true);
        } else {
            this.captionsVisible = this.captionsAvailable;
        }

        this.captionStore = CaptionStore.getInstance(this);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(this.wallpaperChangedReceiver, filter);

        this.adapter = new PhotoPagerAdapter(
                this.getSupportFragmentManager());
        this.pager = (PhotoViewPager) this.findViewById(R.id.pager);

        // Converts a 16dp gap between pages into pixels for this screen. For example, density 2.0
        // gives a 32px margin.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources()
                        .getDisplayMetrics()));

        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        if (this.useIntentIndex) {
            int startPosition = -1;

            final Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                startPosition = extras.getInt("index_position", -1);
            }

            // A missing extra leaves -1, which keeps the pager on its default first page.
            if (startPosition != -1) {
                this.pager.setCurrentItem(startPosition, false);
            }
        }

        AdLoader.loadAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    /**
     * Only the group ids matter to onContextItemSelected, so every item uses item id 0. Each entry
     * is added only when its matching flag allows it.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (this.canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Trims the inflated menu to match the capability flags. Share is added in code as an
     * always-visible toolbar action with a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (this.captionsAvailable == false) {
                menu.removeItem(R.id.captions);
            }
            if (this.canSetWallpaper == false) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // menu was already used by inflate above, so it is non-null by this point.
        if (this.canShare) {
            final MenuItem shareItem = menu.add(0, R.id.share, 0,
                    R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad into the same layout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Flips the flag, then updates the visible page with animation. Other fragments still
            // in the weak cache change without animation. Fragments created later pick up the new
            // value in getItem.
            case R.id.captions:
                this.captionsVisible = !this.captionsVisible;

                final int currentIndex = this.pager.getCurrentItem();
                this.updateFragmentAt(currentIndex, this.captionsVisible, true);
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    // Positions never instantiated have no entry, and references that were cleared
                    // or collected return null. Both cases are skipped.
                    final WeakReference<Fragment> ref = this.adapter.fragmentCache.get(i);
                    if (ref != null) {
                        cachedFragment = ref.get();
                    }
                    final PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentIndex && fragment != null) {
                        fragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                this.ensureStoragePermission();
                break;
            case R.id.share:
                this.startActivity(this.createShareIntent(this.pager
                        .getCurrentItem()));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrollStateChanged(final int arg0) {
    }

    /**
     * During a drag, the page at gotoIndex and the one to its right are both on screen, so both
     * get the current caption state. On the last page, gotoIndex + 1 equals the count, and
     * updateFragmentAt ignores it.
     */
    @Override
    public void onPageScrolled(final int gotoIndex, final float positionOffset, final int positionOffsetPixels) {
        this.updateFragmentAt(gotoIndex, this.captionsVisible, false);
        this.updateFragmentAt(gotoIndex + 1, this.captionsVisible, false);
    }

    @Override
    public void onPageSelected(final int gotoIndex) {
        this.pager.activeView = null;
        // Also covers pages selected in code, such as the start position set in onCreate.
        this.updateFragmentAt(gotoIndex, this.captionsVisible, false);
    }

    /**
     * If storage permission is already granted, this sets the current photo as wallpaper right
     * away. Otherwise it either shows a rationale dialog, which requests permission only when OK
     * is pressed, or requests permission directly. The result comes back to
     * onRequestPermissionsResult under code 2. Cancel closes the dialog without any request, so
     * nothing further happens.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;

        final int permission = ContextCompat
                .checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String requestString = this
                        .getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener buttonClickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            final DialogInterface dialogInterface,
                            final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Gallery176733.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Gallery176733.this.permissionRequestCode);

                                break;
                            default:
                                /* intentionally blank */
                        }
                    }
                };

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(requestString);
                builder.setPositiveButton(android.R.string.ok, buttonClickHandler);
                builder.setNegativeButton(android.R.string.cancel, buttonClickHandler);
                final AlertDialog alert = builder.create();

                alert.show();
            } else {
                // The literal 2 matches permissionRequestCode and the case handled in
                // onRequestPermissionsResult.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2
                        );
            }
        } else {
            this.setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    /**
     * For code 2, the wallpaper is set only if the first result is a grant. An empty grantResults
     * array, as when the request is interrupted, or a denial leaves things unchanged.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsWallpaper(this.pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }

    /**
     * Reads the same "CaptionState" key as onCreate, with the same default of true.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState",
                    true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the caption flag under the key that onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("CaptionState", this.captionsVisible);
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
     * Streams the asset into destFile in 8192-byte chunks until read returns -1. Only bytesRead
     * bytes are written from each chunk, so a short final chunk is copied exactly. Errors are
     * printed and rethrown so exportPhotoToStorage can see them.
     */
    private static void copyAssetToFile(
            final android.content.res.AssetFileDescriptor fd, final File destFile)
            throws IOException {
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            final byte[] buffer = new byte[8192];
            int bytesRead;

            inStream = new BufferedInputStream(fd.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(destFile));

            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream flushes its last buffered bytes into the file, so
            // this close is what completes the copy.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent typed image/jpeg, whatever the file's extension. Its stream is
     * a content Uri made of the app's FileAssetProvider authority followed by the asset path, and
     * the intent is wrapped in a chooser titled from share_using. It returns null when sharing is
     * off or the index has no photo path.
     */
    private Intent createShareIntent(final int index) {
        Intent shareIntent = null;

        if (this.canShare) {
            String assetPath = "";

            if (this.canShare) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                assetPath = this.getPhotoPath(index);
                if (assetPath != "") {
                    shareIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.parse(
                                    "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"
                                            + assetPath
                            )
                    );
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent,
                        this.getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Maps a pager index to an asset-relative path by prefixing the gallery's fixed asset folder
     * to the array entry. It returns "" for a negative index, an index past the end or a blank
     * entry. The adapter's getCount reads the same array, so valid pager positions match valid
     * indexes here.
     */
    private String getPhotoPath(final int index) {
        String photoPath = "";

        final Resources resources = this.getResources();
        final String[] photoFiles = resources
                .getStringArray(R.array.Gallery176733_photo_files);

        if (index >= 0 && index < photoFiles.length
                && photoFiles[index] != "") {
            photoPath = "Gallery176733/gallery_736333_498785_176733/" + photoFiles[index];
        }

        return photoPath;
    }

    /**
     * On Gingerbread and later, or when WallpaperFallback reports support, the photo is exported
     * and given a MediaStore Uri. That Uri is then offered to "attach data" handlers through a
     * chooser. On other platforms the asset stream goes straight to WallpaperManager.
     */
    private void setAsWallpaper(final int index) {
        if (this.canSetWallpaper == false) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                || WallpaperFallback.isSupported()) {
            android.content.ContentResolver cr;
            Cursor photocursor;
            Uri ringUri = null;

            if (this.canSetWallpaper == false) {
                return;
            }

            final String assetPath = this.getPhotoPath(index);
            if (assetPath == "") {
                return;
            }

            // The image is exported to external storage so that it can be
            // registered with the MediaStore and handed to other apps
            final Uri shareUri = this.exportPhotoToStorage(index,
                    this.canSetWallpaper);
            final File file = new File(shareUri.getPath());
            final String filePath = file.getAbsolutePath();
            cr = this.getContentResolver();
            // Looks up an existing MediaStore row whose DATA column equals the exported file's
            // absolute path. If the scanner has already indexed the file, that row's _ID is
            // reused.
            photocursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.MediaColumns.DATA + "=? ", new String[]{filePath},
                    null);
            if ((photocursor != null) && (photocursor.moveToFirst() == true)) {
                final int come = photocursor.getInt(photocursor
                        .getColumnIndex(MediaStore.Images.ImageColumns._ID));

                // For example, an _ID of 42 gives the images content Uri with "/42" appended.
                ringUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(come));
            } else if (file.exists()) {
                // When no row exists yet but the file is on disk, a row holding only the DATA path
                // is inserted, and its Uri is used instead.
                final ContentValues values = new ContentValues();

                // Set the MediaStore DB path to the MediaStore
                // for this image
                values.put(MediaStore.MediaColumns.DATA, filePath);

                // Insert the updated values into the MediaStore
                // for this image
                ringUri = cr.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            if (ringUri != null) {
                // ACTION_ATTACH_DATA lets the user pick an app to use the image, such as a
                // wallpaper or contact picker. The grant flags let that app read and write the
                // MediaStore Uri.
                final Intent cropIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                cropIntent.setDataAndType(ringUri, "image/*");
                cropIntent.putExtra("mimeType", "image/*");
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                final Intent chooserIntent = Intent.createChooser(cropIntent,
                        this.getString(R.string.set_as_chooser_title));
                // NEW_TASK makes the chooser start in its own task.
                chooserIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.getActivityTitleForAnalytics();

                try {
                    startActivity(chooserIntent);
                } catch (final ActivityNotFoundException ex) {
                    // If the chooser cannot be started, WallpaperFallback is launched when
                    // available. Otherwise the raw asset stream is handed to WallpaperManager.
                    if (WallpaperFallback.isAvailable()) {
                        WallpaperFallback.launch(this);
                    } else {
                        try {
                            if (assetPath != "") {
                                try {
                                    // Set before setStream so the change broadcast that follows
                                    // finds it true. On an IOException it is reset and a failure
                                    // toast is shown.
                                    this.wallpaperPending = true;
                                    final InputStream assetStream = this
                                            .getResources().getAssets()
                                            .open(assetPath);
                                    WallpaperManager.getInstance(this).setStream(
                                            assetStream);
                                    this.getActivityTitleForAnalytics();
                                } catch (final IOException e) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this,
                                            R.string.failed_to_set_wallpaper,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        } catch (final NullPointerException e) {
                            /* intentionally blank */
                        }
                    }
                }
            }
        } else {
            // Path for platforms before Gingerbread without fallback support: the wallpaper is set
            // directly from the asset stream, with no export or MediaStore step.
            String assetPath = "";

            if (this.canSetWallpaper == false) {
                return;
            }

            assetPath = this.getPhotoPath(index);
            if (assetPath != "") {
                try {
                    this.wallpaperPending = true;
                    final InputStream assetStream = this.getResources()
                            .getAssets().open(assetPath);
                    WallpaperManager.getInstance(this).setStream(assetStream);
                    this.getActivityTitleForAnalytics();
                } catch (final IOException e) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Shows the success toast only when wallpaperPending is true, then clears it. A single set
     * from here produces one toast, and changes made by other apps produce none.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending == true) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Updates captions on the fragment at index, ignoring indexes outside the adapter's range.
     * FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for that
     * position, or builds one through getItem. The override below also refreshes the weak cache.
     */
    private void updateFragmentAt(final int index, final boolean showCaptions,
                                  final boolean animate) {
        if (index >= 0 && index < this.adapter.getCount()) {
            final PhotoViewerFragment fragment = (PhotoViewerFragment) this.adapter
                    .instantiateItem(this.pager, index);

            if (fragment != null) {
                fragment.setCaptionVisible(showCaptions, animate);
            }

        }
    }

    /**
     * fragmentCache maps each position to a weak reference to the last fragment instantiated
     * there. This lets the caption toggle reach live fragments without keeping them from being
     * collected.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, java.lang.ref.WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);

            this.fragmentCache = new HashMap<Integer, java.lang.ref.WeakReference<Fragment>>();
        }

        /**
         * Clears the reference but keeps the map entry, so later lookups for this position return
         * null.
         */
        @Override
        public final void destroyItem(final ViewGroup container,
                                      final int position, final Object object) {
            super.destroyItem(container, position, object);

            final WeakReference<Fragment> ref = this.fragmentCache.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Rereads the resource array on each call; the page count is always the number of photo
         * file entries.
         */
        @Override
        public final int getCount() {
            final String[] photoNames = Gallery176733.this.getResources()
                    .getStringArray(R.array.Gallery176733_photo_files);

            return photoNames.length;
        }

        /**
         * Builds the fragment from the same index in the file, title and caption arrays. The title
         * and caption arrays need at least as many entries as the file array, or indexing throws.
         * It returns null if resources are unavailable.
         */
        @Override
        public final Fragment getItem(final int index) {
            Fragment f = null;

            final Resources res = Gallery176733.this.getResources();
            if (res != null) {
                final String[] photoFiles = res
                        .getStringArray(R.array.Gallery176733_photo_files);
                final String[] photoTitles = res
                        .getStringArray(R.array.Gallery176733_photo_titles);
                final String[] photoCaptions = res
                        .getStringArray(R.array.Gallery176733_photo_captions);

                if (photoFiles != null && photoTitles != null
                        && photoCaptions != null) {
                    f = PhotoViewerFragment.newInstance(
                            "Gallery176733/gallery_736333_498785_176733/" + photoFiles[index],
                            photoTitles[index], photoCaptions[index],
                            Gallery176733.this.captionsVisible,
                            Gallery176733.this.captionStore
                    );
                }
            }

            return f;
        }

        /**
         * Each instantiation clears any previous reference for the position and stores a fresh
         * weak reference to the fragment now in use.
         */
        @Override
        public final Object instantiateItem(final ViewGroup container,
                                            final int position) {
            final Object item = super.instantiateItem(container, position);

            if (item != null) {
                final PhotoViewerFragment pvf = (PhotoViewerFragment) item;

                final WeakReference<Fragment> ref = this.fragmentCache.get(position);
                if (ref != null) {
                    ref.clear();
                }

                this.fragmentCache.put(position, new WeakReference<Fragment>(pvf));
            }

            return item;
        }
    }
}
