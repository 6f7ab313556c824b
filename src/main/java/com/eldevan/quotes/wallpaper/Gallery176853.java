/*
 * Shows the bundled gallery photos in a swipeable pager, with each page's title and caption taken
 * from string arrays. It also lets the user toggle captions, share the current photo and set it as
 * wallpaper. The caption flag captionsOn is restored from the saved bundle and reaches each page
 * in two ways: through getItem when a page is created, and through updateFragment or the adapter's
 * weak-reference map when it changes. Setting a wallpaper runs through checkStoragePermission, and
 * through onRequestPermissionsResult when a grant is needed. setWallpaper then calls
 * prepareWallpaperUri to copy the asset into public storage before offering it to other apps. The
 * wallpaper receiver is registered in onCreate and unregistered in onDestroy, so those two calls
 * must stay paired.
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

public class Gallery176853 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Listens for WALLPAPER_CHANGED broadcasts, using the filter registered in onCreate. It shows
     * the success toast only when wallpaperPending was raised by a direct
     * WallpaperManager.setStream call in setWallpaper. It then clears the flag, so wallpaper
     * changes made later by other apps produce no toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        /**
         * The byte argument is ignored; this constructor only delegates to the private no-argument
         * one and is what the wallpaperReceiver field initializer calls.
         */
        WallpaperReceiver(byte b) {
            this();
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri prepareWallpaperUri(int position, boolean forWallpaper) {
        File file;
        String photoPath = photoPath(position);
        Uri uri;
        // photoPath returns the "" literal itself for a missing photo, so this reference
        // comparison matches that case.
        if (photoPath != "" && (uri = Uri.parse(photoPath)) != null) {
            String lastPathSegment = uri.getLastPathSegment();
            String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
            // setWallpaper passes canSetWallpaper, which is true whenever it reaches this call, so
            // the wallpaper branch decides the base name there.
            if (forWallpaper) {
                if (lastPathSegment != null && !"".equals(lastPathSegment)) {
                    extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                    lastPathSegment = "wallpaper";
                } else {
                    lastPathSegment = "wallpaper";
                    extension = ".jpg";
                }
            } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                lastPathSegment = "image";
                extension = ".jpg";
            }
            // Pictures directory lookup through getExternalStoragePublicDirectory needs API level
            // 8; older devices build the same folder path by hand from the external storage root.
            if (Build.VERSION.SDK_INT >= 8) {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
            } else {
                file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            String absolutePath = file.getAbsolutePath();
            if (absolutePath != null) {
                absolutePath = uniqueFileUri(absolutePath, lastPathSegment, extension);
            }
            Uri fileUri = absolutePath != null ? Uri.parse(absolutePath) : null;
            File photoFile = fileUri != null ? new File(fileUri.getPath()) : null;
            if (photoFile != null) {
                try {
                    copyStream(getResources().getAssets().openFd(photoPath), photoFile);
                    // Asks the media scanner to index the new copy so that gallery apps see it;
                    // this is sent only after copyStream has finished without an exception.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    return fileUri;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return fileUri;
        }
        return null;
    }

    /**
     * Creates one PhotoViewerFragment per entry of the photo file array. Weak references to the
     * created fragments are kept by position so that onOptionsItemSelected can reach live pages
     * without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by pager position; a value whose referent has been cleared or collected yields
         * null from get().
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
            WeakReference<Fragment> weakReference = this.fragments.get(Integer.valueOf(position));
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            return Gallery176853.this.getResources().getStringArray(R.array.Gallery176853_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery176853.this.getResources();
            if (resources == null) {
                return null;
            }
            String[] files = resources.getStringArray(R.array.Gallery176853_photo_files);
            String[] titles = resources.getStringArray(R.array.Gallery176853_photo_titles);
            String[] captions = resources.getStringArray(R.array.Gallery176853_photo_captions);
            if (files != null && titles != null && captions != null) {
                return PhotoViewerFragment.newInstance("Gallery176853" + File.separator + "gallery_736333_498785_176853" + File.separator + files[position], titles[position], captions[position], Gallery176853.this.captionsOn, Gallery176853.this.captionStore);
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            Object item = super.instantiateItem(viewGroup, position);
            if (item != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakReference = this.fragments.get(Integer.valueOf(position));
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragments.put(Integer.valueOf(position), new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }
    }

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Always set to 2 in checkStoragePermission; onRequestPermissionsResult handles only request
     * code 2, so the two must agree.
     */
    private int permissionRequestCode;
    int selectedPosition = -1;
    /**
     * When true, onCreate opens the page given by the "index_position" extra; with false the pager
     * starts at its first page.
     */
    private boolean useIndexExtra = false;
    /**
     * Evaluated once, when the activity object is constructed; it controls the wallpaper entries
     * in both menus and the check inside setWallpaper.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    private boolean captionsEnabledDefault = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver((byte) 0);
    private boolean wallpaperPending = false;
    /**
     * Only a starting value; onCreate replaces it with the saved "CaptionState" or the default
     * before any page is built.
     */
    private boolean captionsOn = this.captionsEnabledDefault;
    private CaptionStore captionStore = null;

    /**
     * If write permission is already granted, sets the current page as wallpaper at once.
     * Otherwise it requests the permission, first showing a rationale dialog when the platform
     * asks for one, and the wallpaper is set later in onRequestPermissionsResult if the user
     * grants it.
     */
    private void checkStoragePermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String string = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // -1 is DialogInterface.BUTTON_POSITIVE, so only the OK button starts
                            // the permission request; Cancel just closes the dialog.
                            case -1:
                                ActivityCompat.requestPermissions(Gallery176853.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery176853.this.permissionRequestCode);
                                // fall through
                            default:
                                return;
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        setWallpaper(this.pager.getCurrentItem());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176853_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Streams the asset into the file in 8192-byte chunks until read returns -1. Failures are
     * logged and rethrown, so prepareWallpaperUri sees them, and the finally block closes both
     * streams whether or not the copy succeeded.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (this.canShare) {
            if (this.canShare) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String photoPath = photoPath(position);
                if (photoPath != "") {
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.canSetWallpaper) {
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (this.canShare) {
                        Intent createShareIntent = createShareIntent(currentItem);
                        if (createShareIntent != null) {
                            startActivity(createShareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176853_activity_title);
        // Falls back to true when the saved bundle lacks "CaptionState", and to
        // captionsEnabledDefault on a fresh start. This is set before the adapter exists so the
        // first pages are built with the right caption state.
        this.captionsOn = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabledDefault;
        this.captionStore = CaptionStore.getInstance(this);
        // Must be balanced by the unregisterReceiver call in onDestroy, or the receiver would
        // outlive the activity.
        registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels for this screen; at a density of 2.0 this
        // gives 32 px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // The extra defaults to -1 when it is absent, and -1 means the pager stays on its first
        // page.
        if (this.useIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int startIndex = extras != null ? extras.getInt("index_position", -1) : -1;
            if (startIndex != -1) {
                this.pager.setCurrentItem(startIndex, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, android.view.ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Removes the captions toggle when captions are not enabled by default, and the
            // wallpaper item when wallpapers are disabled.
            if (!this.captionsEnabledDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.canShare) {
            // The share item is added here rather than in the inflated menu and is always shown as
            // an action with the share icon.
            MenuItem add = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (add != null) {
                add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (add != null) {
                    add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    add.setIcon(R.drawable.ic_share_black_24dp);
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions: {
                // Flips the caption state, animates the change on the current page only, and then
                // sets it without animation on every other page whose fragment is still reachable
                // through the adapter's weak references. Pages not alive now get the new state
                // from getItem when they are created.
                this.captionsOn = !this.captionsOn;
                int currentItem = this.pager.getCurrentItem();
                updateFragment(currentItem, this.captionsOn, true);
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = this.pagerAdapter.fragments.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoFragment != null) {
                        photoFragment.setCaptionVisible(this.captionsOn, false);
                    }
                }
                return true;
            }
            case R.id.share:
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            // This item is removed in onCreateOptionsMenu when wallpapers are disabled, so it can
            // only be chosen when canSetWallpaper is true.
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        updateFragment(position, this.captionsOn, false);
        updateFragment(position + 1, this.captionsOn, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.activeView = null;
        updateFragment(position, this.captionsOn, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults array means the request was interrupted, so the wallpaper
                // is set only on an explicit grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(this.pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Uses the same key and the same true default as onCreate, so restoring state gives
            // the same caption flag either way.
            this.captionsOn = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Stores the caption flag that onCreate and onRestoreInstanceState read back after the
            // activity is recreated.
            bundle.putBoolean("CaptionState", this.captionsOn);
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
     * Returns the asset path for a photo, or the "" literal when position is out of range or the
     * entry is that same literal. For example, position 3 in a three-file array returns "".
     * Callers compare the result with != "" against this literal.
     */
    private String photoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery176853_photo_files);
        return (position < 0 || position >= files.length || files[position] == "") ? "" : "Gallery176853" + File.separator + "gallery_736333_498785_176853" + File.separator + files[position];
    }

    /**
     * Asks the user to pick an app for the photo when the platform allows it. The photo is first
     * copied to public storage, and a MediaStore content URI for the copy is found or created and
     * sent with ACTION_ATTACH_DATA through a chooser. If no app handles the chooser, it uses
     * WallpaperFallback or calls WallpaperManager directly. Below API level 9, without fallback
     * support, it calls WallpaperManager directly.
     */
    private void setWallpaper(int position) {
        if (this.canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
                if (this.canSetWallpaper) {
                    String photoPath = photoPath(position);
                    if (photoPath != "") {
                        Uri fileUri = prepareWallpaperUri(position, this.canSetWallpaper);
                        File file = new File(fileUri.getPath());
                        String absolutePath = file.getAbsolutePath();
                        // Looks up an existing MediaStore row whose _data column equals the copy's
                        // absolute path, so repeated requests reuse one row instead of inserting
                        // duplicates.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                        Uri uri = null;
                        if (cursor == null || !cursor.moveToFirst()) {
                            if (file.exists()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_data", absolutePath);
                                // A row is inserted only when the copy exists on disk; if the copy
                                // failed, uri stays null and the method returns without offering
                                // anything.
                                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            }
                        } else {
                            // Builds the item's content URI from its _id; an _id of 42 gives the
                            // images URI with /42 appended.
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                        }
                        if (uri != null) {
                            Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The read and write URI permission grant flags let the chosen app open
                            // the MediaStore item.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chosen app start in its own task rather than
                            // inside this activity's task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                                return;
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.launch(this);
                                    return;
                                }
                                try {
                                    if (photoPath != "") {
                                        try {
                                            // Raised before setStream so the WALLPAPER_CHANGED
                                            // receiver can show the success toast. It is lowered
                                            // again on IOException, so a failed attempt shows only
                                            // the failure toast.
                                            this.wallpaperPending = true;
                                            WallpaperManager.getInstance(this).setStream(getResources().getAssets().open(photoPath));
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e2) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e3) {
                                    return;
                                }
                                return;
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
            // Reached only when the check above fails, meaning an API level below 9 with no
            // fallback support; then the asset stream goes straight to WallpaperManager.
            String photoPath = photoPath(position);
            if (photoPath != "") {
                try {
                    this.wallpaperPending = true;
                    WallpaperManager.getInstance(this).setStream(getResources().getAssets().open(photoPath));
                    getActivityTitleForAnalytics();
                } catch (IOException e4) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Ignores out-of-range positions, which lets callers pass position + 1 on the last page.
     * instantiateItem returns the pager's existing fragment for the position, or creates one, and
     * refreshes its weak reference.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    private static String uniqueFileUri(String directory, String fileName, String extension) {
        String name = fileName + extension;
        int counter = 0;
        File file = new File(directory, name);
        while (file.exists()) {
            name = fileName + (counter + 1) + extension;
            file = new File(directory, name);
            counter++;
        }
        return "file://" + directory + File.separator + name;
    }
}
