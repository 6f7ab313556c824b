/*
 * Shows a swipeable pager of photos bundled as app assets, each page a fragment built from
 * parallel resource arrays of file names, titles and captions, with menu actions to toggle
 * captions, share the current photo and set it as wallpaper. Caption visibility lives in
 * captionsShown, survives recreation through the saved-state bundle, and is pushed to pages on
 * each scroll, selection or toggle through updateFragment. Wallpaper setting first checks the
 * storage write permission; once it is held, the asset is copied to a public pictures folder,
 * looked up or inserted in the media store, and offered to other apps through a chooser, with
 * direct WallpaperManager streaming as a last resort. A receiver registered in onCreate and
 * removed in onDestroy shows a confirmation toast when the system reports a wallpaper change while
 * a direct set is pending.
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
 * Activity that also listens to its own pager's page events, so caption visibility can be kept in
 * step as the user swipes.
 */
public class Gallery177186 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the launching intent's index_position extra; while
     * false, the start page is not taken from the intent.
     */
    private boolean useIndexExtra = false;
    /**
     * Read once when the activity is constructed; it gates the wallpaper menu item, the wallpaper
     * context item and setWallpaper itself.
     */
    private boolean wallpaperAllowed = !WallpaperSupport.isDisabled();
    private boolean shareAllowed = true;
    /**
     * Caption state for a fresh launch, and also decides whether the captions toggle stays in the
     * options menu.
     */
    private boolean captionsDefault = true;
    /**
     * Final so that the instance registered in onCreate is the same one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Raised just before a direct setStream call and lowered on failure or once the receiver has
     * shown its toast, so only changes made by this screen are confirmed.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption state, read by the adapter when it builds new pages and by updateFragment
     * when existing pages are refreshed.
     */
    private boolean captionsShown = captionsDefault;
    /**
     * Obtained in onCreate and handed to every fragment the adapter creates.
     */
    private CaptionStore captionStore = null;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Set to 2 before the rationale dialog, matching the case handled in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    private Uri copyPhotoToPictures(int position, boolean wallpaperAllowed) {
        String currentPhotoUrl = photoPath(position);
        if (currentPhotoUrl != "") {
            Uri currentPhotoUri = Uri.parse(currentPhotoUrl);
            if (currentPhotoUri != null) {

                String filename = currentPhotoUri.getLastPathSegment();
                // The extension keeps its leading dot, taken from the last dot in the name; for
                // "sunset.jpg" this is ".jpg".
                String fileExt = filename.substring(filename.lastIndexOf("."));

                String fileType = filename;
                // With wallpaper allowed, the base name becomes "wallpaper" while the original
                // extension is kept, so successive copies of "sunset.jpg" become wallpaper.jpg,
                // wallpaper1.jpg and so on.
                if (wallpaperAllowed) {
                    if (filename != null && !"".equals(filename)) {
                        fileType = "wallpaper";
                        fileExt = filename.substring(filename.lastIndexOf("."));
                    } else {
                        fileType = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        fileType = "image";
                        fileExt = ".jpg";
                    }
                }

                File dstDir = null;
                // getExternalStoragePublicDirectory exists from API level 8; older builds assemble
                // the same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= 8) {
                    dstDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                    dstDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }
                // Creates the target folder and any missing parent folders on first use.
                if (!dstDir.exists()) {
                    dstDir.mkdirs();
                }
                String uniquePath = dstDir.getAbsolutePath();
                if (uniquePath != null) {
                    uniquePath = uniqueFileUrl(uniquePath, fileType, fileExt);
                }
                Uri uniqueUri = null;
                File dstFile = null;
                if (uniquePath != null) {
                    uniqueUri = Uri.parse(uniquePath);
                    if (uniqueUri != null) {
                        dstFile = new File(uniqueUri.getPath());
                    }
                }
                if (dstFile != null) {
                    try {
                        // openFd gives a descriptor over the asset inside the package, which
                        // copyAsset streams into the destination file.
                        copyAsset(getResources().getAssets().openFd(currentPhotoUrl), dstFile);
						// force rescan of the file so that it appears in the gallery
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uniqueUri ));
						
                    } catch (IOException e) {
                        // handle exception
                        e.printStackTrace();
                    }
                }
                return uniqueUri;
            }
        }
        return null;
    }

    private static String uniqueFileUrl(String parent, String name, String extension) {
        int i = 0;
        String fname = name + extension;
        File file = new File(parent, fname);
        while (file.exists()) {
            i++;
            fname = name + i + extension;
            file = new File(parent, fname);
        }
        return "file://" + parent + File.separator + fname;
    }

    /**
     * Entry point for both the options menu and the context menu: sets the wallpaper at once if
     * storage write permission is held; otherwise it asks for it, showing a rationale dialog first
     * when the platform advises one. A granted request resumes in onRequestPermissionsResult,
     * which uses the page that is current at that moment.
     */
    private void requestWallpaperSet() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                String permRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Gallery177186.this is needed because inside the anonymous
                                // listener plain this refers to the listener, not the activity.
                                ActivityCompat.requestPermissions(Gallery177186.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Nothing to do here.
                                break;
                        }
                    }
                };
                // Both buttons share one listener; only OK goes on to request the permission,
                // while Cancel leaves everything unchanged and no wallpaper is set.
                new AlertDialog.Builder(this).setMessage(permRationale)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener).create().show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Permission has already been granted
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Skips positions outside the adapter's range, such as position + 1 on the last page.
     * instantiateItem returns the adapter's fragment for that page, creating it if needed, and the
     * override below records it in the weak-reference map.
     */
    private void updateFragment(int position, boolean shown, boolean runAnimation) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(shown, runAnimation);
            }
        }
    }

    /**
     * Streams the asset into dstFile in 8 KB chunks and closes both streams in the finally block.
     * IOExceptions are printed and rethrown, so copyPhotoToPictures's catch sees them.
     */
    private static void copyAsset(AssetFileDescriptor sourceFileDescriptor, File dstFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8 * 1024];
            int n = 0;
            in = new BufferedInputStream(sourceFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            // Only n bytes are written because the last read can fill the buffer partly; a
            // 20,000-byte asset is read as 8192, 8192, then 3616 bytes before read returns -1.
            while((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        catch (IOException e) {
            // handle exception
            e.printStackTrace();
            throw e;
        }
        finally {
            // An IOException thrown while closing is also rethrown, and by Java's rules it takes
            // the place of any exception already leaving the try block.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent whose stream is a content Uri made from the app's asset
     * provider authority followed by the asset path, wrapped in a chooser titled from resources.
     * Returns null when sharing is off or the position has no photo path.
     */
    private Intent createShareIntent(int position) {
        if (shareAllowed) {
            Intent shareIntent = null;
            if (shareAllowed) {
                // pass the image to another application
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The MIME type is fixed to image/jpeg whatever the asset's extension.
                shareIntent.setType("image/jpeg");
                String currentPhotoUrl = photoPath(position);
                if (currentPhotoUrl != "") {
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + currentPhotoUrl));
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a pager position to its asset path by prefixing the gallery's asset folder to the file
     * name at that index of the photo-files array; returns "" for out-of-range positions, which
     * callers test for. The array is re-read from resources on each call.
     */
    private String photoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery177186_photo_files);
        if (position >= 0 && position < photoFiles.length && photoFiles[position] != "") {
            return "Gallery177186/gallery_736333_498785_177186/" + photoFiles[position];
        }
        return "";
    }

    /**
     * Sets the photo at the given position as wallpaper through one of two routes picked by
     * platform level and fallback support; does nothing when wallpaper is not allowed.
     */
    private void setWallpaper(int position) {
        if (!wallpaperAllowed) {
            // wallpaper not allowed so do nothing
            return;
        }
        // Platforms below API level 9 without fallback support stream the asset straight into
        // WallpaperManager, and the change broadcast then triggers the confirmation toast.
        if(Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
            // asset path of the selected photo
            String currentPhotoUrl = photoPath(position);
            if (currentPhotoUrl != "") {
                 try {
                    // attempt to set as wallpaper
                    wallpaperPending = true;
                    InputStream inputStream = getResources().getAssets().open(currentPhotoUrl);
                    WallpaperManager.getInstance(this).setStream(inputStream);
                    getActivityTitleForAnalytics();
                } catch (IOException ex) {
                    // just show a toast saying that there was an error
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }

            }
        } else {
            if (wallpaperAllowed) {
                // asset path of the selected photo
                String photoPath = photoPath(position);
                if (photoPath != "") {
                    // Only the row id is fetched; it is all that is needed to build the content
                    // Uri.
                    String[] filePathColumn = {MediaStore.Images.Media._ID};

                    // The copy places the photo on shared storage under a real file path, which
                    // the media store can index and other apps can be handed.
                    Uri photoUri = copyPhotoToPictures(position, wallpaperAllowed);

                    File dstFile = new File(photoUri.getPath());
                    String imagePath = dstFile.getAbsolutePath();

                    // Looks for a media store row whose DATA column equals the copy's absolute
                    // path; the row exists if the scanner has already indexed the file.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            filePathColumn, MediaStore.Images.Media.DATA + "=? ",
                            new String[]{imagePath}, null);
                    Uri screenUri = null;
                    if (cursor != null && cursor.moveToFirst()) {

                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                        screenUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (dstFile.exists()) {

                        // The scan broadcast is asynchronous, so when no row exists yet but the
                        // file does, a row pointing at the file is inserted directly to get a
                        // content Uri.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, imagePath);

                        screenUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }


                    if (screenUri != null) {
                        // ACTION_ATTACH_DATA asks other apps to use the image, for example as
                        // wallpaper; the grant flags let the chosen app read the content Uri.
                        Intent wallpaperChooser = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperChooser.setDataAndType(screenUri, "image/*");
                        wallpaperChooser.putExtra("mimeType", "image/*");
                        wallpaperChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(wallpaperChooser, getString(R.string.set_as_chooser_title));
                        // The chooser is started as a new task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();
                        try {
                            // If no app can handle the chooser, the code turns to
                            // WallpaperFallback when it is available, otherwise it streams the
                            // asset into WallpaperManager as on older platforms.
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            // alternative approach is required
                            if (WallpaperFallback.isAvailable()) {
                                // fallback approach is required
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        try {
                                            // attempt to set as wallpaper
                                            wallpaperPending = true;
                                            InputStream inputStream = getResources().getAssets().open(photoPath);
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex) {
                                            // just show a toast saying that there was an error
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch(NullPointerException ex) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the same key that onSaveInstanceState writes, defaulting to shown when the key is
     * absent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the caption state under CaptionState so onCreate and onRestoreInstanceState can bring
     * it back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the caption visibility state
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsShown);
        }
    }

    /**
     * Inflates the photo menu, drops the captions item when captions start hidden and the
     * wallpaper item when wallpaper is off, then adds the share item in code so it can always be
     * shown in the action bar with its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareAllowed) {
            // Added with id R.id.share so that onOptionsItemSelected routes it to the share case.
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

    /**
     * Sets up the pager, caption state, wallpaper receiver and content ad. captionsShown is
     * assigned before the adapter is built so that the first pages are created with the restored
     * state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery177186_activity_title);
        // On recreation the saved caption state is used, defaulting to shown if missing; on a
        // fresh launch captionsDefault applies.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        captionStore = CaptionStore.getInstance(this);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        final Resources res = getResources();
        // A 16 dp gap between pages, converted to pixels with the display density; at density 2.0
        // this is 32 px.
        viewPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, res.getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        // The activity receives page events so it can refresh captions while the user swipes.
        viewPager.setOnPageChangeListener(this);

        // get the page index from the parameters
        if (useIndexExtra) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 stands for no extra, in which case the current page is left alone.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // false jumps straight to the page without a smooth-scroll animation.
                viewPager.setCurrentItem(index, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the ad container of this layout, using the CONTENT
        // configuration.
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    /**
     * Repeats the content ad load into the same container when a delayed load is triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        // Load the ad, based on configuration constants.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Flips the caption state, animates the change on the current page, then applies it
            // without animation to every other page the adapter still holds through weak
            // references; pages built later read captionsShown in getItem.
            case R.id.captions:
                // compute the negation of last requested state
                captionsShown = !captionsShown;
                // update the fragments to reflect the new state
                int currentPagerItem = viewPager.getCurrentItem();
                updateFragment(currentPagerItem, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    // The map has no entry for pages never created, and get returns null for
                    // references cleared when a page was destroyed.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragments.get(i);
                    if (fragmentRef != null) {
                        cachedFragment = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentPagerItem && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Goes through the permission check rather than calling setWallpaper directly.
                requestWallpaperSet();
                return true;
            case R.id.share:
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Supplies the layout that holds the pager and the ad container looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Builds a context menu whose items all have id 0; group ids tell them apart, 1 for wallpaper
     * and 3 for sharing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Works on the page shown now, not the one the menu was opened for.
        int currentPagerItem = viewPager.getCurrentItem();
        if (currentPagerItem != -1) {
            // Dispatches on group id because the item ids are all 0; group 2 is consumed without
            // any action.
            switch (item.getGroupId()) {
                case 1:
                    // Wallpaper
                    if (wallpaperAllowed) {
                        requestWallpaperSet();
                    }
                    return true;
                case 2:
                    // Default
                    return true;
                case 3:
                    // Sharing
                    if (shareAllowed) {
                        Intent shareIntent = createShareIntent(currentPagerItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Case 2 matches the request code used in requestWallpaperSet; an empty result array means the
     * request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted so invoke wallpaper again
                    setWallpaper(viewPager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * While a swipe is under way, the page at position and the one to its right are both partly
     * visible, so both receive the current caption state without animation; swiping from page 3 to
     * page 4 reports position 3 and refreshes pages 3 and 4.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    }

    /**
     * Clears the pager's activeView when a new page settles, then refreshes that page's caption
     * state.
     */
    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        // refresh the caption state of the selected page
        updateFragment(position, captionsShown, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Photo"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Gallery177186_activity_title); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Delegates to the shared static helper, asking about the "material" style.
     */
    @Override
    protected boolean isParentReachable() { return navigationHelper.isParentReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Maps the two unpinned detail styles to their pinned versions and passes any other style
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int originalResId = super.getDetailOverridesResId();
        switch(originalResId) {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                return R.style.DetailOverrides_PinnedWithBackgroundImage;
            case R.style.DetailOverrides_UnpinnedNoImage:
                return R.style.DetailOverrides_PinnedNoImage;
        }
        return originalResId;
    }

    /**
     * One helper shared by all instances of this activity, used by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Creates page fragments on demand from the resource arrays and keeps a weak reference to each
     * live fragment by position, so the caption toggle can reach them without keeping destroyed
     * fragments in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo-files array; the titles and captions
            // arrays are indexed by the same position in getItem.
            return getResources().getStringArray(R.array.Gallery177186_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            final Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery177186_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery177186_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery177186_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Each new fragment receives the current captionsShown, so pages created after
                    // a toggle already match it.
                    return PhotoViewerFragment.newInstance("Gallery177186/gallery_736333_498785_177186/" + photoFiles[position],
                            photoTitles[position], photoCaptions[position], captionsShown, captionStore);
                } else {
                    return null;
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment for this page, creating it if needed; any older
            // reference stored for the position is cleared before the new one replaces it.
            Object item = super.instantiateItem(container, position);

            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> fragmentRef = fragments.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the reference lets the caption loop skip this position; the map entry
            // itself stays until instantiateItem replaces it.
            super.destroyItem(container, position, object);

            final WeakReference<Fragment> fragment = fragments.get(position);
            if (fragment != null) {
                fragment.clear();
            }
        }
     }

   /**
    * Runs on every wallpaper-change broadcast, including changes made by other apps, but shows the
    * success toast only while wallpaperPending is set, then lowers the flag so a later change
    * shows no toast.
    */
   private final class WallpaperSetReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           if (wallpaperPending) {
               // we requested this wallpaper operation so show a confirmation
               Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
               wallpaperPending = false;
           }
       }
   }
}
