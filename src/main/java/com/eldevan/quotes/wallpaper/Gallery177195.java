/*
 * Displays a swipeable gallery of photos stored as app assets, one PhotoViewerFragment per page,
 * and offers caption toggling, setting the current photo as wallpaper, and sharing it from the
 * options and context menus. Photo file names, titles and captions come from parallel string-array
 * resources, and getPhotoPath and the adapter both prefix the same asset folder to a file name.
 * Caption visibility lives in one activity field that survives recreation through the saved-state
 * bundle and is pushed to fragments when pages are selected, scrolled or toggled. Setting a
 * wallpaper first secures storage-write permission, then either streams the asset into
 * WallpaperManager or exports it to the public Pictures folder, registers it with MediaStore and
 * opens an attach-data chooser. A receiver registered in onCreate shows a confirmation toast when
 * a direct wallpaper set was pending.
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

public class Gallery177195 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper is shared by every instance of this activity; here it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedPosition = -1;
    private boolean useIntentIndex = false; // Use the index stored in the calling intent
    /**
     * Fixed when the activity is constructed; it gates the wallpaper menu entries, the
     * context-menu entry and setPhotoAsWallpaper itself.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    private boolean defaultCaptionState = true; // Default to captions shown when first opened
    /**
     * Kept as one final instance so the object registered in onCreate is the same one unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperSetPending = false; // Used in conjunction with 'wallpaperChangedReceiver' to report wallpaper change result to the user
    private boolean captionsVisible = defaultCaptionState; // Current captions visibility state; update across all PhotoViewerFragment instances
    /**
     * Filled in onCreate and handed to every fragment the adapter builds, so it must be set before
     * the adapter creates pages.
     */
    private CaptionStore captionStore = null; // A preference store for photo specific settings
    /**
     * Set to 2 in setWallpaperWithPermission; onRequestPermissionsResult handles the result under
     * case 2.
     */
    private int storagePermissionRequestCode;

    @Override
    protected void setContentView() {
        // The layout must contain the views with ids pager and contentAdLayout, because onCreate
        // looks both up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Copies the photo to a public location on the device.
     */
    private Uri exportPhotoToPictures(int position, boolean wallpaper) {
        // getPhotoPath returns an empty string for a position outside the photo array, in which
        // case nothing is exported and null is returned.
        String photoFileName = getPhotoPath(position);
        File destPhotoFile = null;
        Uri destPhotoUri = null;
        if (photoFileName != "") {
            Uri photoUri = Uri.parse(photoFileName);
            if (photoUri != null) {
                String fileName = photoUri.getLastPathSegment();
                // The extension keeps its leading dot, so "sunset.jpg" yields ".jpg".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));

                // A wallpaper export keeps the extension but renames the base to "wallpaper", so
                // "sunset.png" becomes "wallpaper.png" before buildUniqueFileUri numbers it; a
                // non-wallpaper export keeps the asset's own name.
                if (wallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                final File EXPORT_DIR;
                // getExternalStoragePublicDirectory exists from API 8, so older devices build the
                // same Pictures subfolder path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    EXPORT_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                    EXPORT_DIR = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }
                // Create the public pictures directory if for some reason it doesn't exist
                if (!EXPORT_DIR.exists()) {
                    // The result of mkdirs is not checked; if the folder cannot be created,
                    // opening the output file fails inside the try below.
                    EXPORT_DIR.mkdirs();
                }

                String path = EXPORT_DIR.getAbsolutePath();
                if (path != null) {
                    String unique_photo_uri = buildUniqueFileUri(path, fileName, fileExtension);
                    if (unique_photo_uri != null) {
                        destPhotoUri = Uri.parse(unique_photo_uri);
                        if (destPhotoUri != null) {
                            destPhotoFile = new File(destPhotoUri.getPath());
                        }
                    }
                }

                if (destPhotoFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; otherwise it throws an IOException, which lands in the catch
                        // below.
                        copyAssetToFile(getResources().getAssets().openFd(photoFileName), destPhotoFile);
                        // Tell Android to index the photos
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destPhotoUri));
                    } catch (IOException e) {
                        // A failed copy is only logged, and the destination URI computed above is
                        // still returned.
                        e.printStackTrace();
                    }
                }

            }
        }
        return destPhotoUri;
    }

    /**
     * Builds a unique file URI based on a desired base file name. If the base file name already exists, an integer is appended to the
     * end of the base file name to create a unique file name.
     */
    private static String buildUniqueFileUri(String path, String baseFileName, String ext) {
        String rval = null;
        String full_file_name = baseFileName + ext;
        File file = new File(path, full_file_name);
        int count = 0;
        while (file.exists()) {
            count++;
            full_file_name = baseFileName + Integer.toString(count) + ext;
            file = new File(path, full_file_name);
        }
        // The result is built by string concatenation and is not null on any path through this
        // method.
        rval = "file://" + path + File.separator + full_file_name;
        return rval;
    }

    private void setWallpaperWithPermission() {
        // This value has to match the case label in onRequestPermissionsResult for the granted
        // permission to trigger the wallpaper set.
        storagePermissionRequestCode = 2;
        // Check if the storage permission has been granted or not
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Our permission has been denied in the past; offer more information here to explain why we need the permission
                String userMessage = getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener; cancel does nothing, and OK asks the
                // system for the permission again.
                DialogInterface.OnClickListener diListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User has chosen to cancel this dialog
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // User has given permission to continue with the request; make them request it again
                                ActivityCompat.requestPermissions(Gallery177195.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                                break;
                        }
                    }
                };
                // The rationale dialog appears when the user has denied the permission before; the
                // actual request happens only if they press OK.
                new AlertDialog.Builder(this).setMessage(userMessage).setPositiveButton(android.R.string.ok, diListener).setNegativeButton(android.R.string.cancel, diListener).create().show();
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // We have permission already; handle it
            setPhotoAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * instantiateItem returns the fragment already attached for pos or creates one through
     * getItem; positions outside the adapter's range are ignored, so onPageScrolled can pass pos +
     * 1 on the last page.
     */
    private void updatePhotoFragment(int pos, boolean captionsVisible, boolean refresh) {
        if (pos >= 0 && pos < pagerAdapter.getCount()) {
            Fragment frag = (Fragment) pagerAdapter.instantiateItem(viewPager, pos);
            if (frag != null) {
                PhotoViewerFragment pvf = (PhotoViewerFragment) frag;
                pvf.setCaptionVisible(captionsVisible, refresh); // Update caption visibility and refresh
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu actions apply to whichever page is showing, not to the view the menu was
        // opened on.
        int currentPhotoPosition = viewPager.getCurrentItem();
        if (currentPhotoPosition != -1) {
            // The context menu was invoked and was associated with a photo
            switch (item.getGroupId()) {
                case 1: // Set as wallpaper menu item
                    if (canSetWallpaper) {
                        setWallpaperWithPermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3: // Share menu item
                    if (canShare) {
                        Intent shareIntent = createShareIntent(currentPhotoPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Caption state is restored before the adapter is created so that pages built by getItem
        // receive the right visibility.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery177195_activity_title);
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = defaultCaptionState;
        }
        captionStore = CaptionStore.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the whole life of the activity and unregistered in onDestroy; the
        // receiver reacts only when wallpaperSetPending is true.
        registerReceiver(wallpaperChangedReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp into pixels for the gap between pages; at a density of 2.0 this gives 32
        // px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        // The adapter and page listener must be set before setCurrentItem below, so that the jump
        // lands on a real page and fires the caption update.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // When enabled, the starting page comes from the intent extra "index_position"; a missing
        // extra or -1 leaves the pager on page 0.
        if (useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            int selectedPosition = -1;
            if (extras != null) {
                selectedPosition = extras.getInt("index_position", -1);
            }
            if (selectedPosition != -1) {
                viewPager.setCurrentItem(selectedPosition, false);
            }
        }

        // onDelayedAdLoad repeats this call with the same container and config.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Case 2 is the code used by setWallpaperWithPermission. An empty grantResults array, as
        // when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page showing when the result arrives, which may differ from the
                    // page showing when the request was made.
                    setPhotoAsWallpaper(viewPager.getCurrentItem());
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same "CaptionState" key that onSaveInstanceState writes, defaulting to
            // shown when the key is absent.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        // Make sure that you always call back to the super implementation
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // This key is read back both in onCreate and in onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when a page becomes selected
    @Override
    public final void onPageSelected(int pos) {
        // Clears the pager's activeView before the new page's captions are applied.
        viewPager.activeView = null;
        updatePhotoFragment(pos, captionsVisible, false);
    }

    // Called while the pages are scrolled
    @Override
    public final void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
        // While scrolling, pos is the left page and pos + 1 the page entering from the right, so
        // both get the current caption state without a refresh.
        updatePhotoFragment(pos, captionsVisible, false); // Apply the caption state to the photo at pos
        updatePhotoFragment(pos + 1, captionsVisible, false); // Keep the adjacent photo in sync with the caption state
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries are added in group 1 or 3 with item id 0, so onContextItemSelected must switch
        // on the group id rather than the item id.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Creates a share intent that can share the photo.
     *
     * @param position The position of the photo within the viewer.
     *
     * @return The share intent to fire.
     */
    private Intent createShareIntent(int position) {
        // Returns null when sharing is off or the position has no photo; otherwise returns a
        // chooser that wraps the send intent.
        if (!canShare)
            return null;
        Intent shareIntent = null;
        if (canShare) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The MIME type is fixed to JPEG whatever the asset's extension is.
            shareIntent.setType("image/jpeg");
            String photoFileName = getPhotoPath(position);
            if (photoFileName != "") {
                // The stream is a content URI on the app's own asset provider, with the asset path
                // appended after the authority, so the receiving app reads the asset through that
                // provider.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoFileName));
            } else {
                shareIntent = null; // Nothing to share, so don't share
            }
        }
        if (shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return shareIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // The captions item is removed when captions default to hidden, and the wallpaper item
        // when wallpaper setting is disabled.
        if (menu != null) {
            if (!defaultCaptionState) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            // The share item is added in code with id R.id.share, which is the id
            // onOptionsItemSelected matches.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The captions button was pressed
                captionsVisible = !captionsVisible;
                int currentPos = viewPager.getCurrentItem();
                // Give priority to the current fragment and then update the others
                updatePhotoFragment(currentPos, captionsVisible, true);
                // Other pages are reached through the adapter's weak references; a page whose
                // fragment has been collected or destroyed gets the state when getItem builds it
                // again.
                for (int pos = 0; pos < pagerAdapter.getCount(); pos++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(pos);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment tempFrag = (PhotoViewerFragment) fragment;
                    if (pos != currentPos && tempFrag != null) {
                        tempFrag.setCaptionVisible(captionsVisible, false); // Set caption visibility without refreshing stuff that's not shown right now
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // The set as wallpaper button was pressed
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                // The share photo button was pressed
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets a photo as the wallpaper based on its position in the gallery.
     *
     * @param position Position of the photo within the activity to be set as the wallpaper.
     */
    private void setPhotoAsWallpaper(int position) {
        // Two routes: below API 9, when WallpaperFallback is unsupported, the asset is streamed
        // straight into WallpaperManager; otherwise the photo is exported and handed to a chooser.
        if (!canSetWallpaper) {
            return;
        }
        if ((Build.VERSION.SDK_INT < 9) && !WallpaperFallback.isSupported()) {
            // Below gingerbread...
            if (canSetWallpaper) {
                // Get the file path to the photo
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Set before the stream is applied so that the ACTION_WALLPAPER_CHANGED
                        // broadcast triggers the success toast; cleared again on failure so that
                        // no toast follows.
                        wallpaperSetPending = true;
                        InputStream iStream = getResources().getAssets().open(photoPath);
                        WallpaperManager wmgr = WallpaperManager.getInstance(this);
                        wmgr.setStream(iStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            if (canSetWallpaper) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // Get a local copy of the photo and save it to the file system
                    Uri photoUri = exportPhotoToPictures(position, canSetWallpaper);
                    File photoFile = new File(photoUri.getPath());
                    String filePath = photoFile.getAbsolutePath();
                    // Get the URI for the file we created so that we can create an Intent
                    // First, we must discover the MediaStoreId (_id) so that we can build the URI for the local file
                    Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{filePath}, null);
                    Uri mediaStoreUri = null;
                    if (c != null && c.moveToFirst()) {
                        int media_id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        mediaStoreUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(media_id));
                    } else if (photoFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        mediaStoreUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (mediaStoreUri != null) {
                        // ACTION_ATTACH_DATA lets the user choose which app applies the image,
                        // with read and write access to the MediaStore URI granted to it.
                        Intent intent1 = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent1.setDataAndType(mediaStoreUri, "image/*");
                        intent1.putExtra("mimeType", "image/*");
                        intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent1 = Intent.createChooser(intent1, getString(R.string.set_as_chooser_title));
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(intent1);
                        } catch (ActivityNotFoundException e) {
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                                return;
                            }
                            // No chooser available; set the wallpaper directly
                            try {
                                if (photoPath != "") {
                                    try {
                                        // Same pending-flag handling as the direct route above, so
                                        // the receiver can confirm success.
                                        wallpaperSetPending = true;
                                        InputStream iStream = getResources().getAssets().open(photoPath);
                                        WallpaperManager wmgr = WallpaperManager.getInstance(this);
                                        wmgr.setStream(iStream);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, with or without a
        // background image; any other style is returned unchanged.
        int finalVal = super.getDetailOverridesResId();
        if (finalVal == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            finalVal = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (finalVal == R.style.DetailOverrides_UnpinnedNoImage) {
            finalVal = R.style.DetailOverrides_PinnedNoImage;
        }
        return finalVal;
    }

    /**
     * Copies the contents of one AssetFileDescriptor to a destination File.
     *
     * @param aFD   Source asset descriptor.
     * @param dest The destination file.
     *
     * @throws IOException Thrown if there is a problem reading from src or writing to dest.
     */
    private static void copyAssetToFile(AssetFileDescriptor aFD, File dest) throws IOException {
        InputStream from = null;
        OutputStream to = null;
        try {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] srcBuffer = new byte[8192];
            from = new BufferedInputStream(aFD.createInputStream());
            to = new BufferedOutputStream(new FileOutputStream(dest));
            int bytesRead;
            while ((bytesRead = from.read(srcBuffer)) != -1) {
                to.write(srcBuffer, 0, bytesRead);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            // Both streams are closed in finally; an IOException thrown while closing is rethrown
            // and replaces any exception from the copy.
            try {
                if (from != null) {
                    from.close();
                }
                if (to != null) {
                    to.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the string "material".
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the same title resource that onCreate puts in the toolbar.
        return getString(R.string.Gallery177195_activity_title);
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
    protected boolean isDetailActivity() {
        return true;
    }

    private String getPhotoPath(int position) {
        // With photos {"a.jpg", "b.jpg"}, position 1 returns the gallery's asset folder prefix
        // plus "b.jpg", while position 2 or -1 returns "".
        final String[] photos = getResources().getStringArray(R.array.Gallery177195_photo_files);
        String photoPath = "";
        if (position >= 0 && position < photos.length && photos[position] != "") {
            photoPath = "Gallery177195/gallery_736333_498785_177195/" + photos[position];
        }
        return photoPath;
    }

    /**
     * Shows a confirmation once a pending wallpaper change has been applied.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Wallpaper changes from the attach-data chooser leave the flag false, so only direct
            // sets made by this activity produce the toast.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after one toast so that a later wallpaper change made elsewhere shows
                // nothing.
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Pager adapter for the photos in this gallery.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /* package */Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        /**
         * The adapter keeps a weak reference to each live fragment, keyed by position, so that
         * onOptionsItemSelected can update pages it did not create itself without keeping
         * destroyed fragments in memory.
         */
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays after destroyItem, but its reference is cleared and a later
            // instantiateItem replaces it.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            Resources r = getResources();
            // Reads the resource array on each call, so the page count always equals the number of
            // photo file names.
            return r.getStringArray(R.array.Gallery177195_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources r = getResources();
            if (r != null) {
                // The three arrays are indexed in parallel, so titles and captions need at least
                // as many entries as photos.
                final String[] photos = r.getStringArray(R.array.Gallery177195_photo_files);
                final String[] titles = r.getStringArray(R.array.Gallery177195_photo_titles);
                final String[] captions = r.getStringArray(R.array.Gallery177195_photo_captions);
                if (photos != null && titles != null && captions != null) {
                    // Each new fragment receives the activity's current caption state and the
                    // shared caption store.
                    PhotoViewerFragment fragment = PhotoViewerFragment.newInstance("Gallery177195/gallery_736333_498785_177195/" + photos[position], titles[position], captions[position], captionsVisible, captionStore);
                    return fragment;
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = null;
            // Returns the fragment already restored for this position or one just made by getItem;
            // any older weak reference is cleared and replaced with one to the fragment returned
            // now.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                f = (PhotoViewerFragment) obj;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(f));
            }
            return f;
        }
    }
}
