/*
 * Shows a swipeable pager of photos bundled under one asset folder. Each page is a fragment built
 * from three parallel string arrays: files, titles and captions. Users can toggle captions, share
 * the current photo as a content URI, or set it as wallpaper. The wallpaper route asks for
 * external-storage write permission, copies the asset into the public Pictures folder, registers
 * it with MediaStore and offers an attach-data chooser, with WallpaperManager as the direct route
 * in some cases. Caption visibility survives recreation under the "CaptionState" key, and the
 * adapter keeps weak references to live fragments so a caption toggle reaches every page.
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

@SuppressWarnings("unused")
public class Gallery176766 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity; here it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Relative asset folder; getPhotoPath and the adapter's getItem append an entry of the
     * photo-files array to it to get the path passed to AssetManager.
     */
    private static final String ASSET_PATH = "Gallery176766/gallery_736333_498785_176766/";

    /**
     * Context-menu group ids; value 2 is also the permission request code, so
     * onRequestPermissionsResult matches the same constant.
     */
    private static final int MENU_GROUP_WALLPAPER = 1;
    private static final int MENU_GROUP_REQUEST_CODE_WRITE_PERMISSIONS = 2;
    private static final int MENU_GROUP_SHARE = 3;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
     * unregisterReceiver throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared by the receiver or by a failed
     * write, so wallpaper changes made elsewhere produce no toast.
     */
    private boolean wallpaperPending = false;
    int selectedPosition = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra; with false the
     * pager starts at page 0.
     */
    private boolean useIntentIndex = false;
    /**
     * Evaluated once, when the activity object is constructed, so later changes to
     * WallpaperSupport do not affect an open gallery.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsByDefault = true;
    /**
     * Current caption state, flipped by the captions menu item and read by getItem whenever a new
     * page fragment is created.
     */
    private boolean captionsVisible = captionsByDefault;
    /**
     * Kept in a field so the rationale dialog's OK button can request the permission with the same
     * code.
     */
    private int permissionRequestCode;
    private CaptionStore captionStore = null;

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    /**
     * Caption state is restored before the adapter is attached because getItem passes
     * captionsVisible to each fragment it creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176766_activity_title);

        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsByDefault;
        }

        // The caption store instance is handed to every fragment the adapter creates.
        captionStore = CaptionStore.getInstance(this);

        // The receiver is registered before any wallpaper write can start, so the success
        // broadcast is not missed.
        final IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current density; at density 2.0 this gives 32 px, and
        // the cast truncates any fraction.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        this.pager.setPageMargin(pageMargin);
        this.pager.setAdapter(pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // An extra value of -1, or no extras at all, leaves the pager on its first page.
        if (useIntentIndex) {
            int selectedPosition = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                selectedPosition = bundle.getInt("index_position", -1);
            }
            if (selectedPosition != -1) {
                this.pager.setCurrentItem(selectedPosition, false);
            }
        }


        // The same ad load is repeated in onDelayedAdLoad for the delayed case.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart; any other style id is returned
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int defaultResId = super.getDetailOverridesResId();
        if (defaultResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (defaultResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return defaultResId;
    }

    @Override
    public void onDestroy() {
        // Unregistering here balances the registerReceiver call in onCreate.
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176766_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Adds at most two items, both with item id 0; onContextItemSelected tells them apart by group
     * id only.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(MENU_GROUP_WALLPAPER, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Non-static inner class so it can read and clear the activity's wallpaperPending flag. It
     * receives every wallpaper-changed broadcast but toasts only when this activity started the
     * change.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Acts on the page currently shown, not on the view the menu was opened from. The permission
     * group is never added as a menu item here, but it is still consumed if it arrives.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_WALLPAPER:
                    if (wallpaperEnabled) {
                        requestWritePermissionAndSet();
                    }
                    return true;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        final Intent shareIntent = createShareIntent(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case MENU_GROUP_REQUEST_CODE_WRITE_PERMISSIONS:
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Three outcomes. If permission is already granted, the wallpaper is set at once. If it is not
     * granted and no rationale is due (first request, or the user chose not to be asked again),
     * the system prompt is shown. Otherwise a dialog explains first, and OK then requests. The
     * prompt's answer arrives in onRequestPermissionsResult.
     */
    private void requestWritePermissionAndSet() {
        permissionRequestCode = MENU_GROUP_REQUEST_CODE_WRITE_PERMISSIONS;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MENU_GROUP_REQUEST_CODE_WRITE_PERMISSIONS);
            } else {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okButtonPress = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The same listener serves both buttons; Cancel just closes the dialog
                        // without requesting.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176766.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, okButtonPress)
                        .setNegativeButton(android.R.string.cancel, okButtonPress);
                alert.create().show();
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Only one permission is requested, so checking the first grant result is enough; a denial or
     * an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_REQUEST_CODE_WRITE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * With captionsByDefault true the captions item stays. The share item is added in code with
     * the R.id.share id that onOptionsItemSelected matches.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                // SHOW_AS_ACTION_IF_ROOM puts share in the toolbar when there is space and in the
                // overflow menu otherwise.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                requestWritePermissionAndSet();
                return true;
            case R.id.share: {
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            }
            // The current page is updated with animation first. The loop then updates the other
            // live pages without animation and skips the current index so it is not set twice.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentItem = pager.getCurrentItem();
                updateFragmentCaptions(currentItem, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // A missing or cleared reference means the page has no live fragment; such
                    // pages pick up captionsVisible from getItem when they are next created.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the same key as onCreate, defaulting to visible, before the superclass restores views.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the caption flag after the superclass has filled the bundle, under the key both
     * restore paths read.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    /**
     * Builds an ACTION_SEND for image/jpeg whose stream is a content URI: the provider authority
     * followed by the asset-relative path. For a photo file "a.jpg" the URI ends in the asset
     * folder plus "/a.jpg". Returns the chooser wrapper, or null when sharing is off or the
     * position has no path.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String path = getPhotoPath(position);
                if (path != "") {
                    Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + path);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Re-reads the array on each call. It returns the asset-relative path, or "" when the position
     * is outside the array; for a three-entry array, position 3 gives "". Callers test against ""
     * to skip the action.
     */
    private String getPhotoPath(int position) {
        final String[] photoFiles = getResources().getStringArray(R.array.Gallery176766_photo_files);
        return (position >= 0 && position < photoFiles.length && photoFiles[position] != "" ? (ASSET_PATH + photoFiles[position]) : "");
    }

    private Uri exportPhotoToPictures(int position, boolean addWallpaper) {
        String assetPath = getPhotoPath(position);
        String uri = "";
        Uri parsed = null;
        File file = null;
        String prefix = null;
        String suffix = null;
        if (assetPath != "") {
            parsed = Uri.parse(assetPath);
            if (parsed != null) {
                // With addWallpaper true, an asset named "photo.jpg" gives prefix ".jpg" and
                // suffix "wallpaper", so the target becomes wallpaper.jpg, or wallpaper1.jpg and
                // so on if that name is taken.
                suffix = parsed.getLastPathSegment();
                prefix = suffix.substring(suffix.lastIndexOf("."));
                if (addWallpaper) {
                    if (suffix != null && !"".equals(suffix)) {
                        prefix = suffix.substring(suffix.lastIndexOf("."));
                        suffix = "wallpaper";
                    } else {
                        prefix = ".jpg";
                        suffix = "wallpaper";
                    }
                } else {
                    if (suffix != null && !"".equals(suffix)) {
                        prefix = suffix.substring(suffix.lastIndexOf("."));
                    } else {
                        prefix = ".jpg";
                        suffix = "image";
                    }
                }
                File picturesFolder = null;
                // From platform level 8 on, the public Pictures directory is asked for directly;
                // older levels build the same location by hand from the storage root.
                if (android.os.Build.VERSION.SDK_INT >= 8) {
                    picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                    picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }
                if (!picturesFolder.exists()) {
                    picturesFolder.mkdirs();
                }
                uri = picturesFolder.getAbsolutePath();
                if (uri != null) {
                    // The arguments are the folder, the base name and then the extension, so the
                    // extension ends up last in the file name.
                    uri = buildUniqueFileUrl(uri, suffix, prefix);
                }
                if (uri != null) {
                    parsed = Uri.parse(uri);
                    if (parsed != null) {
                        file = new File(parsed.getPath());
                    }
                } else {
                    parsed = null;
                }
                if (file != null) {
                    try {
                        // openFd fails for assets stored compressed in the package; that
                        // IOException is caught below and no file is written.
                        AssetFileDescriptor src = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(src, file);
                        // Asks the media scanner to index the new file. Scanning runs
                        // asynchronously, which is why setAsWallpaper falls back to inserting the
                        // MediaStore row itself.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(parsed);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Streams the asset to the file through 8 KB buffers. It logs, then rethrows, any IOException
     * from copying or closing, and closes the input before the output.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static String buildUniqueFileUrl(String root, String suggestedName, String suffix) {
        String fileName = suggestedName + suffix;
        File file = new File(root, fileName);
        int count = 0;
        while (file.exists()) {
            ++count;
            fileName = suggestedName + count + suffix;
            file = new File(root, fileName);
        }
        return "file://" + root + File.separator + fileName;
    }

    /**
     * Two routes. The direct route streams the asset into WallpaperManager and relies on the
     * broadcast receiver for the success toast. The chooser route exports the file, finds or
     * creates its MediaStore entry, and lets another app set the wallpaper.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // The direct route is used only below Gingerbread and only when WallpaperFallback
            // reports no support; it returns without trying the chooser route.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {
                try {
                    String path = getPhotoPath(position);
                    if (path != "") {
                        InputStream inputStream = null;
                        // The flag is raised before the write so the broadcast that follows it
                        // shows the toast; it is cleared again if opening or writing fails.
                        wallpaperPending = true;
                        inputStream = getResources().getAssets().open(path);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);
                        getActivityTitleForAnalytics();
                    }
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (wallpaperEnabled) {
                String filePath = getPhotoPath(position);
                if (filePath != "") {
                    // wallpaperEnabled is true on this path, so the export always uses the
                    // "wallpaper" base name.
                    Uri wallpaperUri = exportPhotoToPictures(position, wallpaperEnabled);
                    File wallpaperFile = new File(wallpaperUri.getPath());
                    String wallpaperFilePath = wallpaperFile.getAbsolutePath();
                    Uri dataUri = null;
                    String[] projection = new String[]{MediaStore.Images.Media._ID};
                    String selection = MediaStore.Images.Media.DATA + "=? ";
                    String[] selectionArgs = new String[]{wallpaperFilePath};
                    // Looks up the exported file by its absolute path in the DATA column to reuse
                    // an existing MediaStore id.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // An id of 42, for example, gives the content URI EXTERNAL_CONTENT_URI/42.
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        dataUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (wallpaperFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, wallpaperFilePath);
                        dataUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (dataUri != null) {
                        // The action string and the "mimeType" extra form the attach-data request;
                        // the grant flags let the chosen app open the content URI.
                        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                        intent.setDataAndType(dataUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String title = getString(R.string.set_as_chooser_title);
                        Intent chooserIntent = Intent.createChooser(intent, title);
                        // NEW_TASK makes the chosen app start in its own task rather than on this
                        // activity's back stack.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    if (filePath != "") {
                                        InputStream inputStream = null;
                                        wallpaperPending = true;
                                        inputStream = getResources().getAssets().open(filePath);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(inputStream);
                                        getActivityTitleForAnalytics();
                                    }
                                } catch (IOException ex) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                } catch (NullPointerException ex) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates one PhotoViewerFragment per photo. fragmentRefs maps each position to a weak
     * reference to the last fragment instantiated there, so the activity can reach live pages
     * without keeping them from being collected.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The titles and captions arrays must have at least as many entries as the photo-files
         * array, because getItem indexes all three with the same position.
         */
        @Override
        public Fragment getItem(int position) {
            final Resources resources = getResources();
            if (resources != null) {
                final String[] photoFiles = resources.getStringArray(R.array.Gallery176766_photo_files);
                final String[] photoTitles = resources.getStringArray(R.array.Gallery176766_photo_titles);
                final String[] photoCaptions = resources.getStringArray(R.array.Gallery176766_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    final String path = ASSET_PATH + photoFiles[position];
                    final String title = photoTitles[position];
                    final String caption = photoCaptions[position];
                    return PhotoViewerFragment.newInstance(path, title, caption, captionsVisible, captionStore);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the photo-files array, so that array decides how
            // many pages exist.
            final String[] photoFiles = getResources().getStringArray(R.array.Gallery176766_photo_files);
            return photoFiles.length;
        }

        /**
         * For a position it already holds, the superclass returns the existing fragment, otherwise
         * a new one from getItem. Any older reference for that position is cleared and replaced.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Object object = super.instantiateItem(container, position);
            if (object != null) {
                final PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                final WeakReference<Fragment> existingFragmentRef = fragmentRefs.get(position);
                if (existingFragmentRef != null) {
                    existingFragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        /**
         * The map entry is kept, but its reference is cleared, so later lookups get null from
         * get() just as they would after garbage collection.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

    }

    /**
     * The bounds check guards the position + 1 passed by onPageScrolled on the last page.
     * instantiateItem is used to fetch the fragment, and for a page already held it returns the
     * existing instance.
     */
    private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * Both pages visible during a swipe are refreshed. Scrolling between pages 2 and 3 gives
     * position 2, so 2 and 3 are updated; on the last page, position + 1 equals the count and is
     * skipped.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // The pager's activeView is cleared before the newly selected page gets the current
        // caption state.
        pager.activeView = null;
        updateFragmentCaptions(position, captionsVisible, false);
    }
}
