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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * A gallery activity
 */
public class Gallery176851 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /* Helper to determine navigation targets */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    int selectedIndex = -1;

    /**
     * Get title for use in analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery176851_activity_title);
    }

    /**
     * Get Type for use in analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * PagerAdapter used to communicate with the ViewPager
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        // Keep a reference to the Fragment associated with each page which has not been destroyed
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the files array alone. getItem indexes the titles and
            // captions arrays with the same position, so both must be at least as long.
            return getResources().getStringArray(R.array.Gallery176851_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment item = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery176851_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery176851_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery176851_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // This asset folder prefix must match the root used in getPhotoPath. Pages and
                    // the share and wallpaper actions then refer to the same file.
                    item = PhotoViewerFragment.newInstance("Gallery176851/gallery_736333_498785_176851/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
                }
            }
            return item;
        }

        /**
         * Destroy an item
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The weak reference is cleared but its map entry stays. A later lookup for this
            // position then gets a null fragment rather than a destroyed one.
            WeakReference<Fragment> fref = fragmentRefs.get(position);
            if (fref != null) {
                fref.clear();
            }
        }

        /*
         * Instantiate the item, checking to see if we already have a reference to the Fragment.
         * @see android.support.v4.app.FragmentStatePagerAdapter#instantiateItem(android.view.ViewGroup, int)
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For a position whose fragment is already added, the base adapter returns that
            // existing fragment. Each call replaces any older weak reference for the position, so
            // the map never holds two entries for one page.
            Object item = super.instantiateItem(container, position);

            if (item != null) {
                // Get the fragment for the page and retain a reference
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;

                WeakReference<Fragment> fref = fragmentRefs.get(position);
                if (fref != null) {
                    fref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    };

    /**
     *  Adapter used to control the ViewPager
     */
    PhotoPagerAdapter pagerAdapter;

    /**
     * The ViewPager
     */
    PhotoViewPager pager;


    /**
     * Determines if the activity responds to intent lookups
     */
    private boolean useIntentIndex = false;

    /**
     * Permission request code
     */
    private int permissionRequestCode;

    /**
     * Determines if the activity should use the built-in wallpaper setter
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();

    /**
     * Determines if the activity uses the built-in share
     */
    private boolean canShare = true;

    /**
     * Determines if the activity enables the display of photo captions
     */
    private boolean captionsAvailable = true;

    /**
     * Receiver to check when wallpaper has changed
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    /**
     * Flag used to check if the wallpaper was changed from this activity
     */
    private boolean wallpaperPending = false;

    /**
     * Flag used to determine if captions should be visible
     */
    private boolean captionsVisible = captionsAvailable;

    /**
     * Broadcast receiver to handle notification when the wallpaper has be successfully changed
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast appears only for a change started from this activity. wallpaperPending is
            // set just before setStream, so the broadcast that follows sees it. Changes made
            // elsewhere, or through the attach chooser, show no toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Store for photo title and caption text
     */
    private CaptionStore captionStore = null;

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Gallery176851_activity_title);

        // Check if captions have been hidden
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;

        // Initialise store object
        captionStore = CaptionStore.getInstance(this);

        // Set up the callback for wallpaper change notification
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with unregisterReceiver in onDestroy. Each created activity
        // registers exactly once.
        registerReceiver(wallpaperChangedReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Scale the page margin in relation to the available screen density
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Determine if the activity should respond to intent lookups by checking the index provided in the extras
        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // -1 stands for no index extra and leaves the pager on its default page.
            int index = bundle != null ? bundle.getInt("index_position", -1) : -1;
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // Load ad into the content area
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // The context menu items are told apart only by group id, since every item id is 0. Groups
        // 1 and 3 must match the cases in onContextItemSelected. Group 2 is never added here.
        if (canSetWallpaper) menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (canShare) menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = pager.getCurrentItem();

        // No current page means there is no photo to act on, so the base class handles the item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The dispatch uses the group ids assigned in onCreateContextMenu.
        switch (item.getGroupId()) {
            case 1:
                // Set wallpaper
                if (canSetWallpaper) setWallpaperWithPermission();
                break;
            case 2:
                // Save image
                break;
            case 3:
                // Show sharing tools
                if (canShare) {
                    Intent shareIntent = createShareIntent(position);
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Remove the caption option if there are no captions to display
            if (!captionsAvailable) {
                // When captions are unavailable, the toggle is removed so captionsVisible cannot
                // be flipped.
                menu.removeItem(R.id.captions);
            }

            // Remove the set wallpaper option if it's not supported
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Show a share button in the action bar
        MenuItem shareButton = canShare ? menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share) : null;
        if (shareButton != null) {
            shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareButton.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Toggle the caption visibility
                captionsVisible ^= true;
                int pager_position = pager.getCurrentItem();

                // Set the visibility of the currently displayed caption
                updateFragmentCaptions(pager_position,captionsVisible, true);

                // Update all other fragments that have been loaded
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment loadedFragment = null;
                    WeakReference<Fragment> fref = pagerAdapter.fragmentRefs.get(i);
                    if (fref != null) {
                        loadedFragment = fref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) loadedFragment;
                    // The current page was already updated above, so it is skipped here. Pages
                    // whose fragment is gone pick up captionsVisible when they are created again
                    // in getItem.
                    if ((i != pager_position) && (fragment != null)) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This releases the receiver registered in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set the wallpaper, requesting permission if necessary
     */
    private void setWallpaperWithPermission() {
        // This value must match the case in onRequestPermissionsResult. Otherwise a granted
        // permission never leads on to applyWallpaper.
        permissionRequestCode = 2;
        // Storage write permission is checked because the non-legacy wallpaper path copies the
        // image into the public Pictures folder.
        if (ContextCompat.checkSelfPermission(Gallery176851.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery176851.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button retries the request. Cancel leaves the
                        // permission ungranted and sets no wallpaper.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Retry the permission request
                            ActivityCompat.requestPermissions(Gallery176851.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                };

                android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(Gallery176851.this)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .create();
                builder.show();
            } else {
                ActivityCompat.requestPermissions(Gallery176851.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Get the asset path of a photo
     * @param position position of the photo to get the path for
     * @return the path, or an empty string if there is none
     */
    private String getPhotoPath(int position) {
        String path = "";

        // Get the resources for the activity
        Resources resources = getResources();

        // Get the files array so we can determine the correct image file resource
        String[] photoFiles = resources.getStringArray(R.array.Gallery176851_photo_files);
        // An out-of-range position returns the empty path. Callers treat that as no photo.
        if (position >= 0 && position < photoFiles.length) {

            // Default place in assets structure
            String root = "Gallery176851/gallery_736333_498785_176851/";

            // Build the file path
            if (photoFiles[position] != "") {
                path = root + photoFiles[position];
            }
        }

        return path;
    }

    /**
     * Update the captions for a fragment
     * @param position position of the fragment within the pager
     * @param visible if the caption should be visible
     * @param animate if the caption should be animated
     */
    private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
        // Out-of-range positions are ignored. This covers position + 1 past the last page while
        // scrolling.
        if (position < 0 || position >= pagerAdapter.getCount()) {
            return;
        }
        // instantiateItem returns the fragment already added for this page, or creates it.
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
        if (fragment != null) {
            fragment.setCaptionVisible(visible, animate);
        }
    }

    /**
     * Copy the provided asset to a file
     * @param assetFileDescriptor the descriptor to get
     * @param destinationFile the destination file
     * @throws IOException
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The 8 KiB buffer is reused for every read.
            final byte[] buffer = new byte[8*1024];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

            for (;;) {
                final int bytesRead = inputStream.read(buffer);
                // A return of -1 marks the end of the asset stream.
                if (bytesRead == -1) {
                    break;
                }
                // Only bytesRead bytes are written, because the final read usually fills just part
                // of the buffer.
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the output stream also flushes what remains in the buffered output into the
            // file. Errors are printed and then rethrown to the caller.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Find an unused unique file URI
     * @param rootPath the path where the file will exist
     * @param fileName the filename without extension to find a unique name for
     * @param fileExtension the file extension
     * @return filename to use
     */
    private static String uniqueFileUri(String rootPath, String fileName, String fileExtension) {
        // The counter is appended straight after the base name with no separator. If image.jpg and
        // image1.jpg exist, the result is image2.jpg.
        String uniqueImageName = fileName + fileExtension;
        int nameCount = 0;
        File outputFile = new File(rootPath, fileName + fileExtension);
        while (outputFile.exists()) {
            nameCount ++;
            uniqueImageName = fileName + nameCount + fileExtension;
            outputFile = new File(rootPath, uniqueImageName);
        }

        return "file://" + rootPath + File.separator + uniqueImageName;

    }

    /**
     * Copy the selected photo file to the public pictures folder of the external storage device, creating it if necessary
     * @param position the position of the photo image to use
     * @param isWallpaper if the photo will be used as wallpaper
     * @return the destination URI, or null if there is no photo at the position
     */
    private Uri copyPhotoToStorage(int position, boolean isWallpaper) {
        // Get the current photo path
        String photoPath = getPhotoPath(position);
        if ("" != photoPath) {
            // Build a Uri object from the image path
            Uri imageUri = Uri.parse(photoPath);
            if (imageUri != null) {
                // Get the filename and extension
                String imageFile = imageUri.getLastPathSegment();
                String fileExtension = imageFile.substring(imageFile.lastIndexOf("."));

                String baseName = "image";
                if (isWallpaper) {
                    baseName = "wallpaper";
                    if (imageFile != null && !"".equals(imageFile)) {
                        fileExtension = imageFile.substring(imageFile.lastIndexOf("."));
                    } else {
                        fileExtension = ".jpg";
                    }
                } else if (imageFile != null && !"".equals(imageFile)) {
                    baseName = imageFile;
                } else {
                    fileExtension = ".jpg";
                }

                // Set up the object that links to the specified directory using the public directory helpers
                File destinationDirFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures");

                // Make sure the destination is available for use
                File destinationDir = new File(destinationDirFile, File.separator + "Family Quotes Wallpapers");
                // mkdirs also creates the Pictures parent if it is missing.
                if (!destinationDir.exists()) {
                    // Create the directory
                    destinationDir.mkdirs();
                }

                // Set up a file destination that doesn't already exist and get the full path and file name
                String destinationUri = destinationDir.getAbsolutePath();
                if (destinationUri != null) {
                    destinationUri = uniqueFileUri(destinationUri, baseName, fileExtension);
                }

                // Convert the destination URI into a File
                Uri destinationUriObject = null;
                File destFile = null;
                if (destinationUri != null) {
                    destinationUriObject = Uri.parse(destinationUri);
                    if (destinationUriObject != null) {
                        destFile = new File(destinationUriObject.getPath());
                    }
                }

                // Copy the image from the asset store to the destination file if the file could be created
                if (destFile != null) {
                    try {
                        // The asset is opened by the same relative path that getPhotoPath built.
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(imageUri.toString());
                        copyAssetToFile(assetFileDescriptor, destFile);

                        // Broadcast a media scanner update for this specific file
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUriObject));
                    } catch (IOException e) {
                        // Just log error stack for now
                        e.printStackTrace();
                    }
                }
                return destinationUriObject;
            }
        }
        return null;

    }

    /**
     * Create a share intent for the photo at the specified position
     * @param position the position of the photo in the current pager
     * @return the share intent or null
     */
    private Intent createShareIntent(int position) {
        if (!canShare) {
            return null;
        }
        Intent shareIntent = (Intent) null;
        if (canShare) {

            // Build the share intent
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            // Get the current photo path
            String photoPath = getPhotoPath(position);
            if ("" != photoPath) {
                // Add the photo path to the intent
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath));
            } else {
                // An empty path means there is no photo, so no intent is built.
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            // Wrap the share intent in a chooser intent using the generic message
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Apply the specified photo as a wallpaper
     * @param position Position of the photo to apply
     */
    @SuppressWarnings("deprecation")
    private void applyWallpaper(int position) {
        // Make sure the user has enabled wallpaper use
        if (!canSetWallpaper) return;

        // Set the current context
        final Context context = Gallery176851.this;

        // The direct stream path is used only before Gingerbread, and only when the fallback is
        // not preferred. Every newer device goes through a copy on external storage and the attach
        // chooser.
        boolean useLegacyWallpaper = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported();
        if (useLegacyWallpaper) {
            // Set the wallpaper directly from the asset
            final String photoPath = getPhotoPath(position);
            if ("" != photoPath) {
                try {
                    wallpaperPending = true;
                    // The stream is read straight from the assets, so no storage permission or
                    // file copy is needed on this path.
                    InputStream inputStream = getResources().getAssets().open(photoPath);
                    WallpaperManager.getInstance(context).setStream(inputStream);
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    // The flag is reset on failure so that an unrelated later wallpaper change
                    // does not show the success toast.
                    wallpaperPending = false;
                    Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else if (canSetWallpaper){
            final String photoPath = getPhotoPath(position);
            if ("" != photoPath) {
                // Copy the wallpaper image to the devices picture folder for use with the ATTACH_DATA intent
                Uri destFile = copyPhotoToStorage(position, canSetWallpaper);

                // Create a new content object to allow the image to be found by the image app
                File newFile = new File(destFile.getPath());
                String newFilePath = newFile.getAbsolutePath();

                // Obtain the real path of the file. This ensures that file:// and content:// both work properly with the INTENT_ATTACH_DATA call.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[] {newFilePath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    destFile = Uri.withAppendedPath(baseUri, "" + id);
                } else if (newFile.exists()) {
                    // File exists but is not in the Media database
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, newFilePath);
                    destFile = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // The copy is missing and has no media row, so no attach intent is sent.
                    destFile = null;
                }

                // Attach the wallpaper if we have one
                if (destFile != null) {
                    // Show the attach data wallpaper chooser intent
                    Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(destFile, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // The fragment caption loop below depends on these weak references: each holds
                    // the fragment shown at a position and is cleared once the pager destroys that
                    // page. Only fragments that are still alive can be reached through it.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    attachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                    // The chooser runs in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    // Attempt to show the wallpaper chooser
                    try {
                        // If no activity can handle the chooser, the fallback launcher is tried
                        // first. Failing that, the wallpaper is set directly from the asset
                        // stream.
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // Failed to start default wallpaper handler. Try using the the fallback.
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.launch(this);
                        } else {
                            try {
                                if ("" != photoPath) {
                                    InputStream inputStream = null;
                                    try {
                                        wallpaperPending = true;
                                        inputStream = getResources().getAssets().open(photoPath);
                                        WallpaperManager.getInstance(context).setStream(inputStream);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                                // Just ignore this error for now
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // This is the request code set by setWallpaperWithPermission. An empty result array
            // means the request was interrupted, and that is treated as not granted.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Set the content view for the activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        int resid = super.getDetailOverridesResId();

        // Adjust the detail toolbar for an image and the gallery style (don't display background color)
        if (resid == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resid = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resid == R.style.DetailOverrides_UnpinnedNoImage) {
            resid = R.style.DetailOverrides_PinnedNoImage;
        }

        return resid;
    }

    /**
     *
     * Implement the ViewPager.e interface to handle scrolling events from the ViewPager
     */
    @Override
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // Keep the captions of the current and the next page in sync while scrolling
        updateFragmentCaptions(position, captionsVisible, false);
        // While scrolling, both the current page and the next one are visible, so both have to
        // match the caption state.
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int position) {}

    /* 
     * End implementation of the ViewPager.e interface
     */

    /**
     * Save the caption visibility state and then the instance
     * @param outState The state bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The "CaptionState" key must stay the same as the one read in onCreate and
            // onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    /**
     * Restore the caption visibility state before restoring the instance
     * @param savedInstanceState The state bundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // onRestoreInstanceState runs after onCreate. Setting the flag before super lets
            // fragments restored by the base class see the saved value.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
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
