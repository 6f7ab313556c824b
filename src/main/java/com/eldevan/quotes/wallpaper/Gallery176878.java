/*
 * Shows a swipeable pager of photos from the app's assets, one PhotoViewerFragment per entry of
 * the photo files string-array, each with a title and a caption that can be shown or hidden. The
 * context menu and the options menu both lead to setWallpaperWithPermission, and from there to
 * setAsWallpaper, which either streams the asset straight into WallpaperManager or copies it to a
 * public Pictures folder and offers it to other apps through an ACTION_ATTACH_DATA chooser. The
 * wallpaperSetPending flag is shared with an inner broadcast receiver, which shows a success toast
 * when a direct set completes. Caption visibility is one activity-wide flag that is pushed to the
 * live fragments and saved in instance state under "CaptionState".
 */
package com.eldevan.quotes.wallpaper;

import android.Manifest;
import android.app.Dialog;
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
 * Registers itself as the pager's page-change listener in onCreate, so the caption state reaches
 * each page as the user swipes.
 */
public class Gallery176878 extends AndromoActivity implements
        ViewPager.OnPageChangeListener {

    int selectedIndex = -1;
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Gates the jump to the "index_position" intent extra in onCreate; while this stays false the
     * pager always opens on page 0.
     */
    private boolean restoreIndexEnabled = false;
    /**
     * Static, so every instance shares one helper; used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Read once when the activity is constructed; it gates the menu entries and every route in
     * setAsWallpaper.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call and cleared on failure or
     * when the receiver reacts. This way the success toast follows only wallpaper changes that
     * this activity made itself.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Set to 2 before each request; onRequestPermissionsResult matches the literal 2, so the two
     * values must stay in step.
     */
    private int permissionRequestCode;
    private boolean captionsVisible = captionsDefault;
    /**
     * Obtained in onCreate and handed to every fragment the adapter creates.
     */
    private CaptionStore captionStore = null;

    private Uri copyPhotoToPictures(int i, boolean wallpaper) {

        final String photoFile = getPhotoPath(i);
        File outputFile = null, outdir = null;
        Uri uri = null, uri_assets = null;

        if (photoFile != "") {
            uri_assets = Uri.parse(photoFile);

            if (uri_assets != null) {

                String filename = uri_assets.getLastPathSegment();
                // The extension keeps its leading dot, e.g. "sunset.png" gives ".png", so it can
                // be appended directly after the stem.
                String ext = filename.substring(filename.lastIndexOf(".")), base = "image";


                //OVERRIDE VALUES FOR WALLPAPER
                if (wallpaper == true) {
                    // In wallpaper mode the stem is always "wallpaper", so repeated sets make
                    // buildUniqueFileUrl add counters: wallpaper.png, then wallpaper1.png, and so
                    // on.
                    base = "wallpaper";
                    if (filename != null && !"".equals(filename)) {
                        ext = filename.substring(filename.lastIndexOf("."));
                    } else {
                        ext = ".jpg";
                    }
                    filename = base;

                } else if (filename == null || "".equals(filename)) {
                    filename = base;
                    ext = ".jpg";
                }

                String storagePath = "";

                // FROYO (API 8) is the first level with getExternalStoragePublicDirectory; older
                // devices build the equivalent Pictures path by hand under the external storage
                // root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                    outdir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                    String FROYO_PHOTODIR = File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers";
                    storagePath = Environment.getExternalStorageDirectory().toString() + FROYO_PHOTODIR;
                    outdir = new File(storagePath);

                }

                // The folder is created on demand so that the uniqueness check and the
                // FileOutputStream in copyStream have a directory to work in.
                if (!outdir.exists()) {
                    outdir.mkdirs();
                }
                storagePath = outdir.getAbsolutePath();

                if (storagePath != null) {
                    storagePath = buildUniqueFileUrl(storagePath, filename, ext);

                }

                if (storagePath != null) {
                    uri = Uri.parse(storagePath);

                    if (uri != null) {
                        outputFile = new File(uri.getPath());
                    }
                }

                if (outputFile != null) {
                    AssetFileDescriptor fileDescriptor = null;
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; a compressed asset throws here, and the copy and the scan are
                        // both skipped.
                        fileDescriptor = getResources().getAssets().openFd(photoFile);
                        copyStream(fileDescriptor, outputFile);
                        // Asks the media scanner to index the new file so that setAsWallpaper can
                        // find it in MediaStore by path. The scan runs asynchronously, which is
                        // why setAsWallpaper also inserts a row itself.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(intent);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return uri;
            }
        }

        return null;
    }

    // get unique file path name
    private static String buildUniqueFileUrl(String parent, String filename, String ext) {
        int i = 0;
        String name = filename + ext;
        File file = new File(parent, name);
        while (file.exists()) {
            i++;
            name = filename + i + ext;
            file = new File(parent, name);
        }
        return "file://"+ parent + File.separator + name;
    }

    /**
     * Writing to public external storage needs WRITE_EXTERNAL_STORAGE. If it is already granted,
     * the wallpaper is set for the current page at once. Otherwise a rationale dialog is shown
     * when the system asks for one, or the permission is requested directly, and the answer comes
     * back through onRequestPermissionsResult.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(Gallery176878.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // user accepted the explanation, ask for the permission
                                ActivityCompat.requestPermissions(Gallery176878.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // user declined
                                break;
                        }
                    }
                };
                // Both buttons share one listener; Cancel does nothing, so the wallpaper is simply
                // not set.
                new AlertDialog.Builder(this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create().show();
            } else {
                // request permission without explanation
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Only one permission is ever requested, so only the first grant result is checked. The page
     * used is whichever one is current when the answer arrives, not necessarily the one that was
     * current when the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 2: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * On a FragmentStatePagerAdapter, instantiateItem returns the existing fragment for a position
     * or creates one through getItem. The bounds check keeps onPageScrolled's i + 1 from going
     * past the end: on the last page of 5, i + 1 = 5 is rejected.
     */
    private void refreshFragment(int pos, boolean visible, boolean instant) {

        if (pos >= 0 && pos < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(
                    viewPager, pos);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, instant);
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int i, float offset, int positionOffsetPixels) {

        // During a swipe, both the page on the left and the page coming into view receive the
        // current caption state, without the instant flag.
        refreshFragment(i, captionsVisible, false);
        refreshFragment(i + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        refreshFragment(position, captionsVisible, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Copies in 8 KB chunks through buffered streams. IOExceptions are printed and then rethrown
     * so that the caller's catch block decides what happens next, and the finally block closes the
     * input before the output.
     */
    private static void copyStream(AssetFileDescriptor fd, File dst) throws IOException {

        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream (fd.createInputStream());
            out = new BufferedOutputStream (new FileOutputStream(dst));
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        finally {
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
     * Builds an ACTION_SEND intent of type image/jpeg whose stream extra is a content URI with the
     * relative asset path appended, and wraps it in a chooser. It returns null when sharing is off
     * or when the index has no asset path.
     */
    private Intent createShareIntent(int index) {

        Intent shareIntent;

        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String shareFile = getPhotoPath(index);
                if (shareFile != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + shareFile));
                } else {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Joins the fixed asset folder prefix with the pos-th entry of the photo files array, so entry
     * "a.jpg" becomes "<prefix>a.jpg". Callers treat the empty string as meaning there is no
     * photo. The resource array is re-read on every call.
     */
    private String getPhotoPath(int pos) {

        String path = "Gallery176878/gallery_736333_498785_176878/";

        String[] files;

        files = getResources().getStringArray(R.array.Gallery176878_photo_files);

        if (pos >= 0 && pos < files.length && files[pos] != "") {
            path = path + files[pos];
            return path;
        }
        return "";
    }

    /**
     * Takes one of three routes. Below API 9, when WallpaperFallback is not supported, the asset
     * is streamed straight into WallpaperManager. Otherwise the asset is copied to Pictures, given
     * a MediaStore content URI and offered through an ACTION_ATTACH_DATA chooser. If no app can
     * handle that intent, WallpaperFallback is launched when available, and failing that the asset
     * is streamed in directly.
     */
    private void setAsWallpaper(int i) {

        if (wallpaperEnabled) {

            String photoFile;

            if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
                photoFile = getPhotoPath(i);

                if (photoFile != "") {
                    try {
                        // The flag has to be set before setStream, because the resulting
                        // WALLPAPER_CHANGED broadcast is what triggers the success toast.
                        wallpaperSetPending = true;
                        InputStream is = getResources().getAssets().open(photoFile);
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException ioe) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }

                // Returning here stops the older-API path from falling through into the
                // copy-and-chooser path.
                return;

            } else if (wallpaperEnabled) {

                photoFile = getPhotoPath(i);

                if (photoFile != "") {

                    // wallpaperEnabled is true on this branch, so the copy is always saved under
                    // the "wallpaper" stem.
                    Uri wallpaperUri = copyPhotoToPictures(i, this.wallpaperEnabled);
                    File tempFile = new File(wallpaperUri.getPath());
                    String filePath = tempFile.getAbsolutePath();
                    // Looks up the MediaStore row whose DATA column equals the copy's absolute
                    // path; a row exists only if the media scanner has already indexed the file.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID },
                            MediaStore.MediaColumns.DATA + "=? ",
                            new String[] { filePath }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        // Builds the row's content URI from its id, e.g. id 42 gives
                        // EXTERNAL_CONTENT_URI/42.
                        wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (tempFile.exists()) {
                        // The scan has not caught up yet, so a row holding only the path is
                        // inserted by hand to get a content URI without waiting.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, filePath);
                        wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        wallpaperUri = null;
                    }

                    // let the user pick an app to set the image with
                    if (wallpaperUri != null) {
                        Intent i2 = new Intent(Intent.ACTION_ATTACH_DATA);
                        i2.setDataAndType(wallpaperUri, "image/*"); //$NON-NLS-1$
                        i2.putExtra("mimeType", "image/*"); //$NON-NLS-1$ //$NON-NLS-2$
                        // The grant flags let the app the user picks open the content URI.
                        i2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(i2, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ex) {
                            // Thrown when no installed app handles ACTION_ATTACH_DATA.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                //
                                // Fall back to setting the wallpaper directly.
                                //
                                try {

                                    if (photoFile != "") {
                                        try {
                                            wallpaperSetPending = true;
                                            InputStream is = getResources().getAssets().open(photoFile);
                                            WallpaperManager.getInstance(this).setStream(is);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ioe) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }

                                } catch (NullPointerException npe) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Loads the content ad into contentAdLayout again once the base class signals its delayed
     * load; onCreate makes the same call.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate runs first because the findViewById calls below need the content views
        // to be in place.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176878_activity_title);

        // A saved bundle without the key gives true; otherwise the state restored from rotation or
        // process death wins over the default.
        captionsVisible = savedInstanceState != null ? savedInstanceState
                .getBoolean("CaptionState", true) : captionsDefault;
        captionStore = CaptionStore.getInstance(this);


        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        // The adapter must exist before setAdapter below; it reads captionsVisible, which is why
        // that flag is restored first.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts a 16 dp gap between pages to pixels, e.g. 32 px at density 2.0.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (restoreIndexEnabled) {
            Bundle extras = getIntent().getExtras();
            // -1 stands for "no index given", both when there are no extras and when the key is
            // missing.
            int index = (extras != null) ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    /**
     * Unregistering here balances the registerReceiver call in onCreate, so the receiver does not
     * outlive the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);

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
    protected void onStart() {
        super.onStart();
    }

    /**
     * Wallpaper goes in group 1 and share in group 3 (type + 2), both with item id 0.
     * onContextItemSelected dispatches on the group id, so these numbers must match its cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        int type;
        super.onCreateContextMenu(menu, v, menuInfo);

        type = 1;
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (this.wallpaperEnabled) {
            menu.add(type, 0, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (this.shareEnabled) {
            menu.add(type + 2, 0, Menu.NONE, R.string.photo_context_menu_share);
        }

    }

    /**
     * Returns true for groups 1–3 even when the matching feature is off; any other group is passed
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = viewPager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    //not used in this unit
                    break;
                case 3:
                    if (this.shareEnabled) {
                        Intent shareIntent = createShareIntent(index);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Removes the captions entry when captions are off by default and the wallpaper entry when
     * wallpaper is disabled. Share is added in code with the R.id.share id that
     * onOptionsItemSelected handles, and it is always shown as an action with its own icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        MenuItem menuItem;
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (captionsDefault != true) {
                menu.removeItem(R.id.captions);
            }
            if (wallpaperEnabled != true) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {

            menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                    R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style id
     * passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int i = super.getDetailOverridesResId();
        switch(i) {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                return R.style.DetailOverrides_PinnedWithBackgroundImage;
            case R.style.DetailOverrides_UnpinnedNoImage:
                return R.style.DetailOverrides_PinnedNoImage;
            default:
                return i;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style key.
        return Gallery176878.navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176878_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Stores caption visibility under "CaptionState", the same key that onCreate and
     * onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The flag is restored before calling super, so it is already in place when restored
        // fragments ask for state.
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int nItem;

        switch (item.getItemId()) {
            case R.id.share:
                intent = createShareIntent(viewPager.getCurrentItem());
                startActivity(intent);
                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.captions:
                // Toggling updates the current page instantly and the other live pages without the
                // instant flag. Pages that are not alive pick up the new value when getItem
                // creates them.
                captionsVisible = !captionsVisible;
                nItem = viewPager.getCurrentItem();
                refreshFragment(nItem, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // The weak reference can be missing or already cleared by destroyItem; such
                    // positions are skipped.
                    PhotoViewerFragment fragment = pagerAdapter.photoFragments.get(i) != null ?
                            (PhotoViewerFragment) pagerAdapter.photoFragments.get(i).get() : null;
                    if (i != nItem && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps a position-to-fragment map of weak references so that the activity can reach live
     * pages without holding them in memory after the pager releases them.
     */
    public final class PhotoPagerAdapter extends
            FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> photoFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the reference is cleared; the map entry stays, and a later get() on it returns
            // null.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> f = photoFragments.get(position);
            if (f != null) {
                f.clear();
            }
        }

        @Override
        public int getCount() {
            // Re-reads the files array on each call, so the page count always equals that array's
            // length.
            return getResources().getStringArray(R.array.Gallery176878_photo_files).length;
        }

        /**
         * Files, titles and captions are indexed by the same position, so the three arrays must be
         * aligned and at least as long as the files array. Each new fragment gets the caption
         * state in effect at the moment it is created.
         */
        @Override
        public Fragment getItem(int position) {

            Resources r = getResources();
            if (r != null) {

                String[] files = r.getStringArray(R.array.Gallery176878_photo_files);
                String[] titles = r.getStringArray(R.array.Gallery176878_photo_titles);
                String[] captions = r.getStringArray(R.array.Gallery176878_photo_captions);

                if (files != null && titles != null && captions != null) {
                    String file = "Gallery176878/gallery_736333_498785_176878/" + files[position];
                    String title = titles[position];
                    String caption = captions[position];
                    return PhotoViewerFragment.newInstance(file, title, caption, captionsVisible, captionStore);
                }
            }
            return null;
        }

        /**
         * Every time a page is produced or reused, its fragment is recorded under its position,
         * and any earlier reference for that position is cleared first.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object o = super.instantiateItem(container, position);
            PhotoViewerFragment f = (PhotoViewerFragment) o;
            if (f != null) {
                WeakReference<Fragment> wr = photoFragments.get(position);
                if (wr != null) {
                    wr.clear();
                }
                photoFragments.put(position, new WeakReference<Fragment>(f));
            }
            return o;
        }

    }

    /**
     * ACTION_WALLPAPER_CHANGED fires for any wallpaper change, including changes made by other
     * apps. The pending flag limits the toast to changes that follow this activity's own direct
     * set, and clearing it means one toast per set.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                final String msg = getString(R.string.wallpaper_set_successfully);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
