/*
 * Shows the bundled photo assets in a swipeable pager, with captions that can be toggled, sharing
 * through a content provider, and setting a photo as the wallpaper. The adapter builds one
 * PhotoViewerFragment per entry of the photo file array and keeps weak references to the live
 * fragments, so the activity can push the shared captionsVisible flag to them on page changes and
 * when the captions menu item is picked. Setting a wallpaper first checks the storage permission,
 * then copies the asset into the public Pictures folder, finds or creates its MediaStore row and
 * offers a "set as" chooser. If no activity handles that chooser, a fallback launcher or a direct
 * WallpaperManager call is used, and a receiver registered in onCreate and unregistered in
 * onDestroy reports success. Caption visibility survives recreation under the "CaptionState" key.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery177198 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; here it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" extra; as
     * false the pager starts on its first page.
     */
    private boolean indexExtraEnabled = false;
    /**
     * Read once when the activity is constructed; it gates the wallpaper menu entries and the
     * whole setAsWallpaper flow.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    /**
     * Gates the share context-menu entry, the share toolbar item and createShareIntent.
     */
    private boolean shareEnabled = true;
    /**
     * When false, the captions toggle is removed from the options menu; it is also the caption
     * state used on a fresh start.
     */
    private boolean captionsEnabled = true;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Listens for ACTION_WALLPAPER_CHANGED; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperSetReceiver = new WallpaperSetReceiver();
    /**
     * True only between a direct WallpaperManager.setStream call and the next wallpaper-changed
     * broadcast, so the success toast appears only for wallpapers set directly by this activity.
     */
    private boolean awaitingWallpaperResult = false;
    /**
     * Caption state shared by all pages: new fragments receive it in getItem, and existing ones
     * get it through updateFragmentCaptions or the toggle loop.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Obtained in onCreate before the adapter is attached, and passed to every fragment the
     * adapter creates.
     */
    private CaptionStore captionStore = null;

    private Uri exportPhotoUri(int index, boolean byCopy) {
        String assetPath = getPhotoAssetPath(index);
        File wallpaperExportFile = null;

        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);

            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // The extension keeps its dot, e.g. "q12.png" gives ".png".
                String ext = filename.substring(filename.lastIndexOf("."));

                String TARGET_IMAGE_TITLE = "image";
                String TARGET_IMAGE_EXTENSION = ".jpg";

                if (byCopy) {
                    // Wallpaper naming: for an asset "q12.png" the base becomes "wallpaper" with
                    // extension ".png", so repeated exports produce wallpaper.png, wallpaper1.png
                    // and so on.
                    TARGET_IMAGE_TITLE = "wallpaper";

                    if (filename != null && !"".equals(filename)) {
                        TARGET_IMAGE_EXTENSION = filename.substring(filename.lastIndexOf("."));
                    }
                } else {
                    if (filename != null && !"".equals(filename)) {
                        TARGET_IMAGE_TITLE = filename;
                        TARGET_IMAGE_EXTENSION = ext;
                    }
                }

                File externStore;

                // getExternalStoragePublicDirectory exists from API 8; older systems get the
                // Pictures path built by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= 8) {
                    externStore = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {
                    externStore = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }

                // Creates the folder and any missing parent folders on the first export.
                if (!externStore.exists()) {
                    externStore.mkdirs();
                }

                String url = externStore.getAbsolutePath();

                if (url != null) {
                    // Picks a file name that does not exist yet, so earlier exports are never
                    // overwritten.
                    url = uniqueFileUrl(url, TARGET_IMAGE_TITLE, TARGET_IMAGE_EXTENSION);
                }

                final Uri wallpaperExportUri = url != null ? Uri.parse(url) : null;
                wallpaperExportFile = wallpaperExportUri != null ? new File(wallpaperExportUri.getPath()) : null;

                if (wallpaperExportFile != null) {
                    // copy the asset to external storage and let the media scanner pick it up
                    AssetFileDescriptor afd;
                    try {
                        AssetManager assets = getResources().getAssets();
                        // openFd needs the asset to be stored uncompressed in the package; a
                        // compressed asset throws an IOException, which lands in the catch below.
                        afd = assets.openFd(assetPath);
                        copyAssetToFile(afd, wallpaperExportFile);

                        // Asks the media scanner to index the new file. Scanning runs
                        // asynchronously, so setAsWallpaper may still find no MediaStore row and
                        // insert one itself.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperExportUri);
                        sendBroadcast(mediaScanIntent);

                        return wallpaperExportUri;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // The target Uri is returned even when copying failed; setAsWallpaper then
                        // decides by whether the file exists.
                        return wallpaperExportUri;
                    }
                }
            }
        }

        // Reached when the index maps to no asset.
        return null;
    }

    private static String uniqueFileUrl(String path, String baseName, String ext) {
        String uniqueName = baseName + ext;
        File file = new File(path, uniqueName);

        for (int number = 1; file.exists(); number++) {
            uniqueName = baseName + number + ext;
            file = new File(path, uniqueName);
        }

        return "file://" + path + File.separator + uniqueName;
    }

    /**
     * Request code for the storage permission; onRequestPermissionsResult handles code 2.
     */
    private int permissionRequestCode;

    /**
     * Sets the current page as wallpaper once WRITE_EXTERNAL_STORAGE is granted. If the permission
     * is missing, this method returns without setting anything, and the flow resumes
     * asynchronously in onRequestPermissionsResult, using whichever page is current at that
     * moment.
     */
    private void requestStoragePermissionAndSet() {
        permissionRequestCode = 2;

        // permission needed to write into external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                DialogInterface.OnClickListener permissionSelected = new DialogInterface.OnClickListener() {
                    // Only the OK button goes on to the system permission prompt; Cancel ends the
                    // flow without setting a wallpaper.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // dialog returned OK. Go ahead and ask for permission
                                ActivityCompat.requestPermissions(Gallery177198.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

                                break;
                            default:
                                // dialog returned Cancel
                                break;
                        }
                    }
                };

                // Rationale text shown before the permission is asked for again.
                String fileSavePermissionRequest = getString(R.string.file_save_permission_request);

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(fileSavePermissionRequest).setPositiveButton(android.R.string.ok, permissionSelected).setNegativeButton(android.R.string.cancel, permissionSelected);
                android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                // show() does not block; the dialog's click listener carries the flow on.
                dialog.show();
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // OK. permission granted
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Code 2 continues the wallpaper flow on the pager's current page. A cancelled request arrives
     * with empty grantResults and does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage write permission was granted
                    setAsWallpaper(pager.getCurrentItem());
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**Tells the fragment at the given index whether its caption should be visible.
     * @param index Index of fragment to act on.
     * @param value Whether the caption should be visible.
     * @param animate Whether the change should be animated.*/
    private void updateFragmentCaptions(int index, boolean value, boolean animate) {
        // The bounds check lets callers pass neighbouring positions freely; for example,
        // onScrolled on the last page passes position+1, which equals getCount() and is skipped.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // FragmentStatePagerAdapter returns the fragment it already holds for that position,
            // or builds one through getItem; the override below also records it in fragmentRefs.
            PhotoViewerFragment f = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);

            if (f != null) {
                f.setCaptionVisible(value, animate);
            }
        }
    }

    /**
     * Scroll state changes need no caption handling.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // Both pages that can be visible while scrolling get the current caption state.
        updateFragmentCaptions(position, captionsVisible, false);
        // While dragging, position is the left page and position+1 is the page coming in from the
        // right, so both show the same caption state.
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;

        // The newly selected page gets the current caption state.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    /**
     * Streams the asset into the output file in 8 KB chunks until read returns -1, closing both
     * streams in finally. IOExceptions are logged and rethrown so exportPhotoUri's catch sees
     * them.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File output) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(output));

            int read;

            // Only the bytes actually read are written, so the last partial chunk is not padded
            // with stale buffer data.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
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

    /**
     * Wraps an ACTION_SEND intent in a chooser. The stream Uri is the app's FileAssetProvider
     * authority followed by the asset path, so the receiving app reads the asset through that
     * provider. Returns null when sharing is disabled or the index has no asset.
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            Intent intent = null;

            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                // Every photo is declared as image/jpeg, whatever its file extension.
                intent.setType("image/jpeg");

                String assetPath = getPhotoAssetPath(index);

                if (assetPath != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + assetPath));
                } else {
                    intent = null;
                }
            }

            if (intent != null) {
                String chooseIntentTitle = getString(R.string.share_using);
                // The chooser asks the user to pick a target each time, titled with share_using.
                Intent title = Intent.createChooser(intent, chooseIntentTitle);

                return title;
            }
        }

        return null;
    }

    /**
     * Maps a page index to its asset path under the gallery's asset folder. For example, index 0
     * with entry "a.jpg" gives "Gallery177198/gallery_736333_498785_177198/a.jpg". Returns "" for
     * an index out of range or an empty entry, and callers test for "".
     */
    private String getPhotoAssetPath(int index) {
        Resources res = getResources();
        String[] images = res.getStringArray(R.array.Gallery177198_photo_files);

        // Rejects -1 and indices past the end of the array.
        if (index >= 0 && index < images.length && images[index] != "") {
            return "Gallery177198/" + "gallery_736333_498785_177198" + "/" + images[index];
        }

        return "";
    }

    /**
     * Sets the photo at index as wallpaper along one of two paths. On API 9 and up, or when
     * WallpaperFallback reports support, it exports a file, finds or creates its MediaStore entry
     * and launches an ACTION_ATTACH_DATA chooser. Otherwise it hands the asset stream to
     * WallpaperManager directly.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
                if (wallpaperEnabled) {
                    String assetPath = getPhotoAssetPath(index);

                    if (assetPath != "") {
                        // wallpaperEnabled is true in this branch, so the export uses the
                        // "wallpaper" file naming.
                        Uri wallpaperUri = exportPhotoUri(index, wallpaperEnabled);
                        File wallpaperFile = new File(wallpaperUri.getPath());
                        String absolutePath = wallpaperFile.getAbsolutePath();

                        // Looks for an existing MediaStore row whose DATA column equals the
                        // exported file's absolute path.
                        Cursor cursor = getContentResolver().query(
                                Images.Media.EXTERNAL_CONTENT_URI, new String[] { Images.ImageColumns._ID },
                                Images.Media.DATA + "=? ",
                                new String[] { absolutePath }, null);

                        Uri uri = null;

                        // A matching row gives a content Uri built from its _ID; for example, id
                        // 57 gives EXTERNAL_CONTENT_URI/57.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor    .getColumnIndex(Images.ImageColumns._ID));
                            uri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (wallpaperFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(Images.Media.DATA, absolutePath);
                            uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        // Without a Uri nothing is launched.
                        if (uri != null) {
                            // ACTION_ATTACH_DATA is the system "set as" action, answered by apps
                            // such as wallpaper pickers.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grants let the chosen app open the content Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            String chooserText = getString(R.string.set_as_chooser_title);
                            Intent setAs = Intent.createChooser(intent, chooserText);
                            setAs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            String title = getActivityTitleForAnalytics();

                            try {
                                startActivity(setAs);
                            } catch (ActivityNotFoundException e) {
                                // No activity can handle the set-as chooser.
                                if (WallpaperFallback.isAvailable()) {
                                    // The fallback launcher takes over, and the direct setStream
                                    // path below is skipped.
                                    WallpaperFallback.launch(this);

                                    return;
                                }

                                // Fall back to setting the wallpaper directly.
                                try {
                                    if (assetPath != "") {
                                        InputStream objInputStream = null;

                                        try {
                                            // Set before setStream so that the wallpaper-changed
                                            // broadcast it triggers shows the success toast; it is
                                            // reset on failure so a later, unrelated change does
                                            // not toast.
                                            awaitingWallpaperResult = true;

                                            AssetManager assets = getResources().getAssets();
                                            objInputStream = assets.open(assetPath);

                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                                            wallpaperManager.setStream(objInputStream);

                                            String title1 = getActivityTitleForAnalytics();
                                        } catch (IOException e1) {
                                            awaitingWallpaperResult = false;

                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex) {
                                    // Wallpaper couldn't be set; ignore.
                                }
                            }
                        }
                    }
                }
            } else {
                // Used on systems below API 9 when WallpaperFallback reports no support: the asset
                // stream goes straight to WallpaperManager.
                String assetPath = getPhotoAssetPath(index);

                if (assetPath != "") {
                    InputStream objInputStream = null;

                    try {
                        // Same flag protocol as the fallback path above: WallpaperSetReceiver
                        // clears it when the change broadcast arrives.
                        awaitingWallpaperResult = true;

                        AssetManager assets = getResources().getAssets();
                        objInputStream = assets.open(assetPath);

                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                        wallpaperManager.setStream(objInputStream);

                        String title = getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        awaitingWallpaperResult = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**Notifies the user with a Toast once the wallpaper has changed after it was set directly. */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        /**
         * Registered without a handler, so it runs on the main thread and reads the activity's
         * flag directly. Clearing the flag makes repeated broadcasts toast only once.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (awaitingWallpaperResult == true) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                awaitingWallpaperResult = false;
            }
        }
    }

    /**
     * One page per entry of the photo file array. fragmentRefs maps each position to a weak
     * reference of its live fragment; entries are filled in instantiateItem and cleared in
     * destroyItem, so the captions toggle can reach live pages without keeping destroyed ones in
     * memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * After clear() an entry stays in the map, but get() returns null, so readers have to
         * check the referent.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // After the superclass removes the page, the reference is cleared so the captions loop
            // skips this position.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakRef = fragmentRefs.get(position);

            if (weakRef != null) {
                weakRef.clear();
            }
        }

        // Return number of view pages.
        @Override
        public final int getCount() {
            // Re-read from resources on each call, so it always matches the array that getItem
            // indexes.
            return getResources().getStringArray(R.array.Gallery177198_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // Reads the three arrays at the same position, so titles and captions need at least as
            // many entries as files.
            Fragment result = null;
            final Resources res = getResources();

            if (res != null) {
                final String[] images = res.getStringArray(R.array.Gallery177198_photo_files);
                final String[] titles = res.getStringArray(R.array.Gallery177198_photo_titles);
                final String[] captions = res.getStringArray(R.array.Gallery177198_photo_captions);

                if (images != null && titles != null && captions != null) {
                    String assetPath = "Gallery177198/gallery_736333_498785_177198" + "/" + images[position];
                    String title = titles[position];
                    String caption = captions[position];

                    // The fragment starts with the caption state current at creation, so pages
                    // built after a toggle already match it.
                    result = PhotoViewerFragment.newInstance(assetPath, title, caption, captionsVisible, captionStore);
                }
            }

            return result;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds or creates one through getItem.
            Object result = super.instantiateItem(container, position);

            if (result != null) {
                final PhotoViewerFragment f = (PhotoViewerFragment) result;
                WeakReference<Fragment> weakRef = fragmentRefs.get(position);

                if (weakRef != null) {
                    // Any older reference for this position is cleared before it is replaced.
                    weakRef.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }

            return result;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();

        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }

        if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery177198_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()	{
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here: captionsVisible and captionStore are set before setAdapter, because the
     * pager asks getItem for its first fragments, and getItem reads both fields. The receiver
     * registered here is paired with the unregister in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery177198_activity_title);

        // Saved state wins, defaulting to true if the key is missing; a fresh start uses
        // captionsEnabled.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        captionStore = CaptionStore.getInstance(this);

        IntentFilter wallpaperSetFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperSetReceiver, wallpaperSetFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp page gap to pixels; for example, at density 2.0 it becomes 32px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // This activity receives page events so it can keep captions in sync.
        pager.setOnPageChangeListener(this);

        if (indexExtraEnabled) {
            Bundle extras = getIntent().getExtras();
            int index = -1;

            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad loads it again into the same
        // layout.
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    /**
     * Wallpaper items use group 1 and share items group 3, each with item id 0, so
     * onContextItemSelected tells them apart by group id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the pager's current page, not on the view that opened the menu.
        int index = pager.getCurrentItem();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        requestStoragePermissionAndSet();
                    }

                    return true;
                // Group 2 is consumed with no action; no item with that group is added here.
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(index);

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    return true;
            }
        }

        // Other groups are passed on to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Removes the items for disabled features from the inflated menu, then adds a share action
     * with an icon when sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
            // Added in code with R.id.share, so it is handled by the share case in
            // onOptionsItemSelected.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // The superclass runs first, then the content ad is loaded again.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the single registerReceiver call in onCreate.
        unregisterReceiver(wallpaperSetReceiver);
    }

    /**
     * Handles the wallpaper, captions and share items; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                requestStoragePermissionAndSet();

                return true;
            case R.id.captions:
                // Toggle the caption on the visible page with animation, then on the other live pages.
                captionsVisible = !captionsVisible;

                // The visible page changes with animation; the other live pages change without it.
                int currentItem = pager.getCurrentItem();
                updateFragmentCaptions(currentItem, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(i);

                    if (weakRef != null) {
                        fragment = weakRef.get();
                    }

                    PhotoViewerFragment f = (PhotoViewerFragment) fragment;

                    // The current page is skipped because it was already updated, and positions
                    // whose fragment was destroyed return null here. Pages created later pick up
                    // the state in getItem.
                    if (i != currentItem && f != null) {
                        f.setCaptionVisible(captionsVisible, false);
                    }
                }

                return true;
            case R.id.share:
                // Shares the photo on the current page through the same chooser as the context
                // menu.
                int index = pager.getCurrentItem();
                Intent intent = createShareIntent(index);
                startActivity(intent);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Uses the same key and default as onCreate, so either restore point gives the same state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes captionsVisible under "CaptionState", which onCreate and onRestoreInstanceState read
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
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
}
