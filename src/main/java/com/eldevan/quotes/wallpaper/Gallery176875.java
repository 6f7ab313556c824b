/*
 * Shows a swipeable gallery of photos bundled as assets. Each page is a PhotoViewerFragment built
 * from parallel string arrays of file names, titles and captions. The pager adapter keeps weak
 * references by position, so the activity can push the shared caption-visibility flag to pages
 * that already exist, both while scrolling and when the captions menu item toggles it. Context and
 * options menus lead to sharing through a content URI, or to setting a wallpaper after a
 * storage-write permission check. A receiver for wallpaper-change broadcasts is registered in
 * onCreate and unregistered in onDestroy, and reports success only when the wallpaperPending flag
 * was set by the direct-stream path.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.pm.PackageManager;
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

public class Gallery176875 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity uses the same helper; it is read only by
     * isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * Listens for WALLPAPER_CHANGED between onCreate and onDestroy; the byte argument only selects
     * the receiver's non-private constructor.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver((byte) 0);
    /**
     * Set to 2 by setWallpaperWithPermission and passed by the rationale dialog's listener, so the
     * result reaches the case 2 branch of onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int lastPosition = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of page 0.
     */
    private boolean useIntentIndex = false;
    /**
     * Computed once per instance; it gates the wallpaper menu entries and the whole body of
     * setAsWallpaper.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * True only between a direct WallpaperManager.setStream call and the next WALLPAPER_CHANGED
     * broadcast or IOException, so the success toast is tied to wallpapers this screen wrote
     * itself; the chooser path never sets it.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsDefault, is overwritten from saved state, and is toggled by the captions
     * menu item; getItem passes it to each newly created page.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Obtained in onCreate before the adapter exists, because getItem hands it to every fragment
     * it builds.
     */
    private CaptionStore captionStore = null;

    /**
     * Looks up the fragment for a page through instantiateItem, which on a
     * FragmentStatePagerAdapter returns the fragment already held for that position or creates one
     * via getItem. Positions outside 0..getCount()-1 are ignored; for example, scrolling on the
     * last page of 5 passes position 5, which is dropped here.
     */
    private void applyCaptionState(int position, boolean newState, boolean allowAnimate) {
        PhotoViewerFragment fragment;
        if (position >= 0 && position < this.pagerAdapter.getCount() && (fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position)) != null) {
            fragment.setCaptionVisible(newState, allowAnimate);
        }
    }

    /**
     * Streams the asset into the destination file in fixed-size chunks until read returns -1. On
     * any failure, both streams opened here are closed, input first, and the original throwable is
     * rethrown; on success they are closed after the loop.
     */
    private static void copyAssetToFile(AssetFileDescriptor input, File destination) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            try {
                // With 8192-byte reads, a 20000-byte asset is copied in three writes of 8192, 8192
                // and 3616 bytes.
                byte[] buffer = new byte[8192];
                is = new BufferedInputStream(input.createInputStream());
                os = new BufferedOutputStream(new FileOutputStream(destination));
                while (true) {
                    int count = is.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    os.write(buffer, 0, count);
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        } catch (Throwable th) {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                throw e3;
            }
            throw th;
        }
        // Normal completion: end-of-stream was reached, so both streams are non-null here and are
        // closed in the same order.
        try {
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns null when sharing is off or the position has no photo path. Otherwise it wraps an
     * ACTION_SEND intent in a chooser titled with share_using. The stream extra is the file-asset
     * provider's content URI followed by the asset-relative path from getPhotoPath.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (!this.shareEnabled) {
            return null;
        }
        if (this.shareEnabled) {
            intent = new Intent("android.intent.action.SEND");
            // The MIME type is declared as JPEG whatever the asset's extension is.
            intent.setType("image/jpeg");
            String path = getPhotoPath(position);
            if (path != "") {
                intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + path));
            } else {
                intent = null;
            }
        }
        if (intent == null) {
            return null;
        }
        return Intent.createChooser(intent, getString(R.string.share_using));
    }

    /**
     * Maps a page index to the asset path under the gallery folder, using the same prefix as the
     * adapter's getItem. It returns "" for an index outside the file array; for example, index 3
     * with three entries gives "".
     */
    private String getPhotoPath(int position) {
        String path = "";
        String[] filenames = getResources().getStringArray(R.array.Gallery176875_photo_files);
        if (position >= 0 && position < filenames.length && filenames[position] != "") {
            path = "Gallery176875/gallery_736333_498785_176875/" + filenames[position];
        }
        return path;
    }

    /**
     * Sets the wallpaper for a page. On API 9+, or when the fallback reports support, it saves a
     * copy to public storage and finds or creates a MediaStore row for that file. It then offers
     * an ATTACH_DATA chooser. If no activity handles it, it uses the fallback launcher if
     * available, or else writes the asset stream straight to WallpaperManager. Older platforms
     * without fallback support go directly to the stream write.
     */
    private void setAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
                if (this.wallpaperEnabled) {
                    String photoPath = getPhotoPath(position);
                    if (photoPath != "") {
                        File file = new File(saveImage(position, this.wallpaperEnabled).getPath());
                        String path = file.getAbsolutePath();
                        // Querying by the _data column reuses an existing media row for the same
                        // absolute path rather than inserting a second one.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{path}, null);
                        Uri imageUri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put("_data", path);
                            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (imageUri != null) {
                            Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags let whichever app the user picks read the media URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser2 = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // The chooser is started as a new task, so the target app runs outside
                            // this activity's task.
                            chooser2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser2);
                                return;
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.launch(this);
                                    return;
                                }
                                try {
                                    String path2 = getPhotoPath(position);
                                    if (path2 != "") {
                                        try {
                                            // The flag is raised before setStream so the
                                            // WALLPAPER_CHANGED broadcast it triggers finds it
                                            // true; it is cleared on IOException so no success
                                            // toast follows a failure.
                                            this.wallpaperPending = true;
                                            InputStream input = getResources().getAssets().open(path2);
                                            WallpaperManager.getInstance(this).setStream(input);
                                            getActivityTitleForAnalytics();
                                            return;
                                        } catch (IOException e2) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                    return;
                                } catch (NullPointerException e3) {
                                    return;
                                }
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached only below API 9 when the fallback is unsupported: the asset is written
            // directly with the same pending-flag handling.
            String path3 = getPhotoPath(position);
            if (path3 != "") {
                try {
                    this.wallpaperPending = true;
                    InputStream input2 = getResources().getAssets().open(path3);
                    WallpaperManager.getInstance(this).setStream(input2);
                    getActivityTitleForAnalytics();
                } catch (IOException e4) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private Uri saveImage(int position, boolean forWallpaper) {
        String basename;
        String extension;
        File dir;
        String path = getPhotoPath(position);
        if (path == "") {
            return null;
        }
        Uri inputUri = Uri.parse(path);
        if (inputUri == null) {
            return null;
        }
        String filename = inputUri.getLastPathSegment();
        // The substring keeps the leading dot; for example, "sunset.png" gives ".png".
        String extension2 = filename.substring(filename.lastIndexOf("."));
        if (forWallpaper) {
            if (filename == null || "".equals(filename)) {
                basename = "wallpaper";
                extension = ".jpg";
            } else {
                extension = filename.substring(filename.lastIndexOf("."));
                basename = "wallpaper";
            }
        } else if (filename == null || "".equals(filename)) {
            basename = "image";
            extension = ".jpg";
        } else {
            basename = filename;
            extension = extension2;
        }
        // API 8 and later ask the platform for the public Pictures directory; older versions build
        // the same Pictures path under the external storage root by hand.
        if (Build.VERSION.SDK_INT >= 8) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
        } else {
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
        }
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String url = dir.getAbsolutePath();
        if (url != null) {
            url = uniqueFileUrl(url, basename, extension);
        }
        Uri outputUri = null;
        if (url != null) {
            outputUri = Uri.parse(url);
        }
        File outputFile = null;
        if (outputUri != null) {
            outputFile = new File(outputUri.getPath());
        }
        if (outputFile != null) {
            try {
                copyAssetToFile(getResources().getAssets().openFd(path), outputFile);
                // The scan broadcast asks the media scanner to index the new file so that
                // galleries can see it.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", outputUri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputUri;
    }

    private static String uniqueFileUrl(String directory, String basename, String extension) {
        int counter = 0;
        String filename = basename + extension;
        File destination = new File(directory, filename);
        while (destination.exists()) {
            counter++;
            filename = basename + counter + extension;
            destination = new File(directory, filename);
        }
        return "file://" + directory + File.separator + filename;
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, both the page being left and the page coming in take the current flag
        // without animation, so a page revealed mid-swipe already matches.
        applyCaptionState(position, this.captionsVisible, false);
        applyCaptionState(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView reference before syncing the newly selected page.
        this.pager.activeView = null;
        applyCaptionState(position, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176875_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // The two unpinned detail styles are swapped for their pinned counterparts; any other
        // style id is returned unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return resId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : resId;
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing "material" as the style key.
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
        // Menu actions always apply to the page currently shown in the pager.
        int i = this.pager.getCurrentItem();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is consumed
        // without action, and any other group goes to the superclass.
        switch (item.getGroupId()) {
            case 1:
                if (this.wallpaperEnabled) {
                    setWallpaperWithPermission();
                }
                return true;
            case 2:
                return true;
            case 3:
                if (this.shareEnabled) {
                    Intent shareIntent = createShareIntent(i);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: caption state and captionStore are set before the adapter is created,
        // so the first pages built by getItem get the right flag and store.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176875_activity_title);
        // A missing "CaptionState" key defaults to visible; a fresh start uses captionsDefault.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;
        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter itUpd = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(this.wallpaperReceiver, itUpd);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // The 16dp page gap is converted to pixels for the current density; at density 2.0 it is
        // 32 px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.useIntentIndex) {
            int itemIdx = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Falls back to -1 when there are no extras or no key, which leaves the pager on
                // its first page.
                itemIdx = bundle.getInt("index_position", -1);
            }
            if (itemIdx != -1) {
                this.pager.setCurrentItem(itemIdx, false);
            }
        }
        // The same content ad load runs again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // Group 1 is dispatched to setWallpaperWithPermission by onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            // Group 3 is dispatched to createShareIntent for the current page.
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The inflated resource holds the captions and wallpaper items; each is removed when
            // its feature is off here.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // The share item is added in code, not inflated, and always shows as a toolbar action
            // with the share icon.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment2;
        switch (item.getItemId()) {
            case R.id.captions:
                // Toggles the flag and animates only the visible page. It then walks every
                // position's weak reference and updates the other live pages without animation.
                // Cleared or collected references yield null and are skipped. Pages created later
                // read the new flag in getItem.
                this.captionsVisible = !this.captionsVisible;
                int i = this.pager.getCurrentItem();
                applyCaptionState(i, this.captionsVisible, true);
                for (int j = 0; j < this.pagerAdapter.getCount(); j++) {
                    PhotoPagerAdapter photoPagerAdapter = this.pagerAdapter;
                    // The int j is autoboxed to an Integer key to match the map the adapter fills
                    // in instantiateItem.
                    WeakReference<Fragment> frag = photoPagerAdapter.fragmentRefs.get(j);
                    if (frag == null) {
                        fragment2 = null;
                    } else {
                        fragment2 = frag.get();
                    }
                    PhotoViewerFragment fragment3 = (PhotoViewerFragment) fragment2;
                    if (!(j == i || fragment3 == null)) {
                        fragment3.setCaptionVisible(this.captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Permission is checked first, and the wallpaper is set for the current page once
                // write access is held.
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the value used by setWallpaperWithPermission. A grant sets the wallpaper for
        // the current page; a denial or an empty result array, as on a cancelled request, does
        // nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(this.pager.getCurrentItem());
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The flag is restored before super so it is already in place when restored pages are
            // handled.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
            // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read.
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

    @Override
    protected void setContentView() {
        // Supplies the layout in which onCreate looks up the pager and the ad container.
        setContentView(R.layout.photo_main);
    }

    /**
     * Runs setAsWallpaper at once when WRITE_EXTERNAL_STORAGE is held. Otherwise it requests the
     * permission, showing a rationale dialog first when the system asks for one. The outcome
     * returns through onRequestPermissionsResult with code 2.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The OK button reports BUTTON_POSITIVE, so tapping it starts the
                        // permission request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery176875.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176875.this.permissionRequestCode);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The cancel button reports BUTTON_NEGATIVE, so this check fails and the
                        // dialog just closes without a request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery176875.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176875.this.permissionRequestCode);
                        }
                    }
                }).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        setAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * Shows the success toast only while wallpaperPending is set, then clears the flag so each
     * direct write produces at most one toast.
     */
    private final class WallpaperResultReceiver extends BroadcastReceiver {
        private WallpaperResultReceiver() {
        }

        WallpaperResultReceiver(byte b) {
            this();
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery176875.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery176875.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Builds one PhotoViewerFragment per entry in the photo-files array and records a weak
     * reference to each fragment by position. The titles and captions arrays are indexed with the
     * same position, so each must have at least as many entries as the files array.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the reference leaves its map entry in place; later lookups then get null
            // from get(), and the toggle loop skips them.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakFragment = this.fragmentRefs.get(Integer.valueOf(position));
            if (weakFragment != null) {
                weakFragment.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the files array on each call, so the page count always matches the
            // resource.
            return Gallery176875.this.getResources().getStringArray(R.array.Gallery176875_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            Resources res = Gallery176875.this.getResources();
            if (res == null) {
                return null;
            }
            String[] files = res.getStringArray(R.array.Gallery176875_photo_files);
            String[] titles = res.getStringArray(R.array.Gallery176875_photo_titles);
            String[] captions = res.getStringArray(R.array.Gallery176875_photo_captions);
            if (!(files == null || titles == null || captions == null)) {
                // Uses the same asset folder prefix as getPhotoPath, so a page's display path and
                // its share or wallpaper path match.
                return PhotoViewerFragment.newInstance("Gallery176875/gallery_736333_498785_176875/" + files[i], titles[i], captions[i], Gallery176875.this.captionsVisible, Gallery176875.this.captionStore);
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Any older reference for this position is cleared and replaced, so the map holds at
            // most one live entry per page.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment pvf = (PhotoViewerFragment) obj;
                WeakReference<Fragment> weakFragment = this.fragmentRefs.get(Integer.valueOf(position));
                if (weakFragment != null) {
                    weakFragment.clear();
                }
                this.fragmentRefs.put(Integer.valueOf(position), new WeakReference<Fragment>(pvf));
            }
            return obj;
        }
    }
}
