/*
 * Shows a gallery of bundled asset images in a swipeable pager, where each page is a viewer
 * fragment built from three parallel string arrays of files, titles and captions. One
 * caption-visibility flag is applied to the current and neighbouring pages while scrolling, is
 * toggled from the options menu, and is kept in the saved instance state. Sharing builds a send
 * intent whose stream is a content URI for the asset. Setting a wallpaper first checks the
 * external-storage write permission, copies the asset into public Pictures storage, finds or
 * inserts its MediaStore row and offers an attach-data chooser; in some cases it instead writes
 * the asset straight through WallpaperManager. A receiver registered in onCreate and unregistered
 * in onDestroy shows a success toast only after one of those direct writes.
 */
package com.eldevan.quotes.wallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

/**
 * Acts as the page-change listener for its own pager, which onCreate registers, so scroll and
 * selection events come back here to keep captions in step.
 */
public class Gallery176852 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Creates page fragments on demand and lets FragmentStatePagerAdapter destroy pages that move
     * off screen, so only pages near the current one exist; fragmentCache keeps weak handles to
     * them by position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position. Entries are cleared but never removed, so a lookup can return a
         * reference whose get() yields null, and callers must check for that.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fragmentmanager) {
            super(fragmentmanager);
            fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
        }

        /**
         * Clearing the handle here keeps the caption-toggle loop in onOptionsItemSelected from
         * reaching a fragment the pager has already destroyed.
         */
        public void destroyItem(ViewGroup viewgroup, int i, Object object) {
            super.destroyItem(viewgroup, i, object);
            WeakReference<Fragment> weakreference = fragmentCache.get(i);
            if (weakreference != null) {
                weakreference.clear();
            }
        }

        /**
         * Read from resources on every call. getItem indexes the titles and captions arrays with
         * the same position, so they must be at least as long as the files array.
         */
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery176852_photo_files).length;
        }

        /**
         * Prefixes the asset folder in the same way getPhotoPath does. It passes the current
         * captionsVisible value so that a newly created page opens in the caption state the user
         * last chose.
         */
        public Fragment getItem(int i) {
            Resources resources = getResources();
            if (resources == null) {
                return null;
            }
            String files[] = resources.getStringArray(R.array.Gallery176852_photo_files);
            String titles[] = resources.getStringArray(R.array.Gallery176852_photo_titles);
            String captions[] = resources.getStringArray(R.array.Gallery176852_photo_captions);
            if (files == null || titles == null || captions == null) {
                return null;
            } else {
                return PhotoViewerFragment.newInstance("Gallery176852/gallery_736333_498785_176852/" + files[i], titles[i], captions[i], captionsVisible, captionStore);
            }
        }

        /**
         * The superclass returns the fragment that already exists for a position, or calls getItem
         * to make one. This is why setFragmentCaptions can call this method just to fetch a page.
         */
        public Object instantiateItem(ViewGroup viewgroup, int i) {
            Object item = super.instantiateItem(viewgroup, i);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;

                // Keep a weak handle to each live fragment so captions can be toggled on all of them.
                WeakReference<Fragment> weakreference = fragmentCache.get(i);
                // The old handle for this position is cleared before it is replaced, so only the
                // most recent fragment for each position is tracked.
                if (weakreference != null) {
                    weakreference.clear();
                }
                fragmentCache.put(Integer.valueOf(i), new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    /**
     * Reacts to the WALLPAPER_CHANGED broadcast. It toasts only while wallpaperPending is true,
     * and only the direct WallpaperManager paths in setAsWallpaper set that flag, so a wallpaper
     * chosen through the chooser gives no toast. Resetting the flag limits the toast to one per
     * direct write.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

        private WallpaperChangedReceiver() {
        }

        WallpaperChangedReceiver(byte byte0) {
            this();
        }
    }

    private Uri exportPhoto(int photoposition, boolean forWallpaper) {
        String imagePath = getPhotoPath(photoposition);
        if (imagePath != "") {
            Uri uri = Uri.parse(imagePath);
            if (uri != null) {
                String name_to_be_used = uri.getLastPathSegment();

                // Takes the extension from the last dot of the asset's file name, with the dot
                // included, such as ".png".
                String filefinalname = name_to_be_used.substring(name_to_be_used.lastIndexOf("."));

                // Wallpaper exports all share the base name "wallpaper", so repeated exports are
                // numbered by uniqueFileUri instead of being named after the asset.
                if (forWallpaper) {
                    if (name_to_be_used != null && !"".equals(name_to_be_used)) {
                        filefinalname = name_to_be_used.substring(name_to_be_used.lastIndexOf("."));
                        name_to_be_used = "wallpaper";
                    }else{
                        name_to_be_used = "wallpaper";
                        filefinalname = ".jpg";
                    }
                }else if (name_to_be_used == null || "".equals(name_to_be_used)) {
                    name_to_be_used = "image";
                    filefinalname = ".jpg";
                }

                File file;

                // API 8 and later ask the platform for the public Pictures directory. Older
                // versions build the same Pictures path by hand from the storage root, and both
                // use one fixed subfolder.
                if (Build.VERSION.SDK_INT >= 8) {

                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                } else {

                    file = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory()).append(File.separator)
                        .append("Pictures").append(File.separator).append("Family Quotes Wallpapers").toString());
                }
                // Creates any missing folders so that the copy has a target directory.
                if (!file.exists()) {
                    file.mkdirs();
                }

                String fileUri = null;
                String directoryPath = file.getAbsolutePath();
                if (directoryPath != null) {
                    fileUri = uniqueFileUri(directoryPath, name_to_be_used, filefinalname);
                }

                Uri savedUri = null;
                File savedFile = null;
                if (fileUri != null) {
                    savedUri = Uri.parse(fileUri);
                    if (savedUri != null) {
                        savedFile = new File(savedUri.getPath());
                    }
                }
                // An IOException from the copy is printed and swallowed, so the Uri comes back
                // whether or not the copy worked. setAsWallpaper checks imageFile.exists() before
                // it inserts a MediaStore row.
                if (savedFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(imagePath), savedFile);
                        // Asks the media scanner to index the new file so that MediaStore and
                        // gallery apps can find it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", savedUri));
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                    return savedUri;
                } else {
                    return savedUri;
                }
            }
        }
        return null;
    }

    private static String uniqueFileUri(String path, String name, String extension) {

        String name_to_save = name + extension;
        File file = new File(path, name_to_save);
        for (int filenumber = 0; file.exists(); file = new File(path, name_to_save)) {
            filenumber++;
            name_to_save = (new StringBuilder()).append(name).append(filenumber).append(extension).toString();
        }
        return (new StringBuilder()).append("file://").append(path).append(File.separator).append(name_to_save).toString();
    }

    /**
     * Request code 2 pairs with the case 2 branch of onRequestPermissionsResult, which sets the
     * wallpaper once permission is granted. If permission is already held, the current page is set
     * at once. If the platform wants a rationale, a dialog explains the request before the
     * permission prompt appears.
     */
    private void checkPermissionThenSetWallpaper() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        default:
                            return;

                        // Cancel and any other button just close the dialog.
                        case DialogInterface.BUTTON_POSITIVE:
                            // permissionRequestCode was set to 2 at the start of the enclosing
                            // method, so the result reaches the same handler as the direct
                            // request.
                            ActivityCompat.requestPermissions(Gallery176852.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            break;

                        }
                    }

                };

                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).create().show();
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, 2);
                return;
            }
        } else {
            int i = viewPager.getCurrentItem();
            setAsWallpaper(i);
            return;
        }
    }

    /**
     * Ignores positions outside the adapter, such as i + 1 when scrolling past the last page. The
     * cast expects every pager item to be a PhotoViewerFragment.
     */
    private void setFragmentCaptions(int i, boolean visible, boolean animate) {

        if(i >= 0 && i < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, i);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset to the file in 8 KB chunks. Read and write errors are printed and then
     * rethrown to the caller, and both streams are closed in the finally block, where close errors
     * are also rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetfiledescriptor, File file) throws IOException {
        InputStream inputstream = null;
        OutputStream outputstream = null;
        byte data[] = new byte[8192];

        try {
            inputstream = new BufferedInputStream(assetfiledescriptor.createInputStream());
            outputstream = new BufferedOutputStream(new FileOutputStream(file));
            // read returns the number of bytes filled, up to 8192, or -1 at the end. Writing only
            // that count keeps a short last chunk from being padded with stale buffer bytes.
            for (int i = 0; (i = inputstream.read(data)) != -1; ) {
                outputstream.write(data, 0, i);
            }

        } catch(IOException ioexception) {
            ioexception.printStackTrace();
            throw ioexception;
        } finally {
            try {
                if (inputstream != null) {
                    inputstream.close();
                }
                if (outputstream != null) {
                    outputstream.close();
                }
            } catch(IOException ioexception) {
                ioexception.printStackTrace();
                throw ioexception;
            }
        }
    }

    /**
     * Static, so every instance of this activity shares the same helper for parent-navigation
     * checks.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    private int permissionRequestCode;
    int selectedIndex;
    PhotoViewPager viewPager;
    /**
     * Left false by the constructor, so onCreate skips the index_position extra and the pager
     * opens at its default page.
     */
    private boolean useIndexExtra;
    private boolean canSetWallpaper;
    private boolean canShare;
    private boolean captionsEnabled;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * True from the start of a direct WallpaperManager write until the next WALLPAPER_CHANGED
     * broadcast or a failed write.
     */
    private boolean wallpaperPending;
    /**
     * A single caption state for every page, pushed to fragments through setFragmentCaptions,
     * getItem and the toggle loop.
     */
    private boolean captionsVisible;
    private CaptionStore captionStore;

    /**
     * Captions start visible only if the feature is enabled, and wallpaper support depends on
     * WallpaperSupport.isDisabled().
     */
    public Gallery176852() {
        selectedIndex = -1;
        useIndexExtra = false;
        canSetWallpaper = !WallpaperSupport.isDisabled();
        canShare = true;
        captionsEnabled = true;
        wallpaperPending = false;
        captionsVisible = captionsEnabled;
        captionStore = null;
    }

    public void onPageScrollStateChanged(int i) {
    }

    /**
     * While a page is dragged, both the page at i and the one being revealed at i + 1 are on
     * screen, so both get the current caption state without animation.
     */
    public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
        setFragmentCaptions(i, captionsVisible, false);
        setFragmentCaptions(i + 1, captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery176852_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned version and keeps every other style as it
     * is.
     */
    protected int getDetailOverridesResId() {
        int i = super.getDetailOverridesResId();
        if (i == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            i = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else {
            if (i == R.style.DetailOverrides_UnpinnedNoImage) {
                return R.style.DetailOverrides_PinnedNoImage;
            }
        }
        return i;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Clears the pager's activeView on every page change, then brings the newly selected page into
     * the current caption state.
     */
    public void onPageSelected(int i) {
        viewPager.activeView = null;
        setFragmentCaptions(i, captionsVisible, false);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Branches on the group ids used in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
     * Group 2 is consumed without any action, and group 0 and any unknown group go to the
     * superclass. Handled items return true.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = viewPager.getCurrentItem();
        if (i != -1) {
            switch (menuitem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuitem);

            case 0:
                return super.onContextItemSelected(menuitem);

            case 1:
                if(canSetWallpaper) {
                     checkPermissionThenSetWallpaper();
                }
                break;

            case 2:
                break;

            case 3:
                if(canShare) {
                    Intent intent = createShareIntent(i);
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            }
        } else {
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up caption state, the wallpaper broadcast receiver, the pager and its adapter, and then
     * the content ad.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery176852_activity_title);
        // After recreation the saved CaptionState is used, with visible as the default. On a fresh
        // start the value follows captionsEnabled.
        captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : captionsEnabled;
        captionStore = CaptionStore.getInstance(this);
        IntentFilter intentfilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");

        registerReceiver(wallpaperChangedReceiver, intentfilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages. For example, a display density of
        // 2.0 gives 32 px.
        viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // An index_position of -1, or no extras at all, leaves the pager on its default page.
        if(useIndexExtra) {
            Bundle bundle1 = getIntent().getExtras();
            int i;
            if(bundle1 != null) {
                i = bundle1.getInt("index_position", -1);
            } else {
                i = -1;
            }
            if(i != -1) {
                viewPager.setCurrentItem(i, false);
            }
        }

        // Loads the content ad into contentAdLayout. onDelayedAdLoad repeats the same call.
        LinearLayout linear = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linear, AdConfig.CONTENT);
    }

    /**
     * The group ids 1 and 3 are what onContextItemSelected switches on, so the two methods must
     * keep them in step.
     */
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        contextmenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            contextmenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            contextmenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the caption and wallpaper items when those features are off. The share item is added
     * with id R.id.share so that onOptionsItemSelected can route it, and it is shown as an action
     * with a share icon.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem ourMenuItem;
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if(!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            ourMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(ourMenuItem != null) {
                ourMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(ourMenuItem != null) {
                    ourMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    ourMenuItem.setIcon(com.eldevan.quotes.wallpaper.R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu) ;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linear = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linear, AdConfig.CONTENT);
    }

    /**
     * Pairs with the registerReceiver call in onCreate, so the receiver lives as long as the
     * activity.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * The caption item flips the shared flag, animates the change on the visible page and applies
     * it without animation to other live fragments. Share and set-as-wallpaper are matched by id,
     * and everything else goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if(i != R.id.captions) {
            switch (i) {
                case R.id.share:
                    startActivity(createShareIntent(viewPager.getCurrentItem()));
                    return true;

                case R.id.set_as_wallpaper:
                    checkPermissionThenSetWallpaper();
                    return true;
            }

            return super.onOptionsItemSelected(menuitem);
        } else {
            captionsVisible = !captionsVisible;
            int selected_position = viewPager.getCurrentItem();
            setFragmentCaptions(selected_position, captionsVisible, true);

            // Apply the new caption state to every other cached fragment without animation.
            for (int page = 0; page < pagerAdapter.getCount(); page++) {
                Fragment cached = null;
                // A missing entry or a cleared reference gives null, and that page is skipped; if
                // it is created later, getItem gives it the current state.
                WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(page);
                if (reference != null) {
                    cached = reference.get();
                }
                PhotoViewerFragment viewerfrag = (PhotoViewerFragment)cached;

                if (page != selected_position && viewerfrag != null) {
                    viewerfrag.setCaptionVisible(captionsVisible, false);
                }

            }

            return true;

        }

    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Code 2 comes from checkPermissionThenSetWallpaper. On a grant it sets whichever page is
     * current when the result arrives. A denial or an empty result does nothing more.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(viewPager.getCurrentItem());
            }
           break;
        }
    }

    /**
     * Reads the same CaptionState key that onSaveInstanceState writes and onCreate reads, with
     * visible as the default.
     */
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", captionsVisible);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Supplies the photo_main layout, which must contain the pager and contentAdLayout views that
     * onCreate looks up by id.
     */
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Returns a chooser around a SEND intent with type image/jpeg whose stream extra is the asset
     * provider's authority followed by the asset path. It returns null when sharing is off or the
     * position has no asset.
     */
    private Intent createShareIntent(int imageposition) {

        if(canShare) {
            Intent intent = null;
            if(canShare) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String imagePath = getPhotoPath(imageposition);
                if(imagePath != "")
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse((new StringBuilder()).append("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/").append(imagePath).toString()));
                else
                    intent = null;
            }
            if(intent != null)
            return Intent.createChooser(intent, getString(R.string.share_using));
        } else {
            return null;
        }

        return null;
    }

    /**
     * Maps a page index to its asset-relative path, using the same folder prefix as getItem. An
     * index outside the files array, such as 3 when there are 3 files, gives the empty string.
     */
    private String getPhotoPath(int index) {
        String files[] = getResources().getStringArray(R.array.Gallery176852_photo_files);
        if (index >= 0 && index < files.length ) {
            if (files[index] != "") {
                return (new StringBuilder()).append("Gallery176852/gallery_736333_498785_176852/").append(files[index]).toString();
            }
        }
        return "";
    }

    /**
     * Exports the asset, resolves a MediaStore content URI for the copy, and opens an ATTACH_DATA
     * chooser so the user can pick a wallpaper app. Direct WallpaperManager writes are used only
     * on old platforms, or when no app handles the chooser and WallpaperFallback is unavailable.
     */
    private void setAsWallpaper(int photoposition) {
        if (canSetWallpaper) {
            // On old platforms without chooser support the asset is written straight to the WallpaperManager.
            boolean useDirectSet = (android.os.Build.VERSION.SDK_INT < 9) ? !WallpaperFallback.isSupported() : false;
            if (!useDirectSet) {
                if (canSetWallpaper) {
                    String imagePath = getPhotoPath(photoposition);
                    if (imagePath != "") {
                        // canSetWallpaper is true inside this branch, so the export always uses
                        // the "wallpaper" file name.
                        Uri uri = exportPhoto(photoposition, canSetWallpaper);
                        File imageFile = new File(uri.getPath());
                        String pathtoimage = imageFile.getAbsolutePath();

                        // Looks up an existing MediaStore row by the exported file's absolute
                        // path, so that a row the scanner has already made is reused instead of
                        // duplicated.
                        String selection = "_data=? ";
                        String selectionArgs[] = new String[1];
                        selectionArgs[0] = pathtoimage;

                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                            "_id"
                        }, selection, selectionArgs, null);

                        Uri contentUri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int imageId = cursor.getInt(cursor.getColumnIndex("_id"));

                            Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            String idString = String.valueOf(imageId);

                            Uri appendedUri = Uri.withAppendedPath(mediaUri, idString);
                            contentUri = appendedUri;
                        } else {
                            // If there is no row yet, for example because the scanner has not
                            // finished, a row is inserted with just the file path, as long as the
                            // copy produced a file.
                            if (imageFile.exists()) {

                                ContentValues contentvalues = new ContentValues();
                                String dataColumn = "_data";

                                String dataValue = pathtoimage;
                                contentvalues.put(dataColumn, dataValue);

                                ContentResolver contentResolver = getContentResolver();
                                Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                                ContentValues insertValues = contentvalues;
                                contentUri = contentResolver.insert(insertUri, insertValues);
                            }
                        }
                        if (contentUri != null) {
                            Intent attachIntent;
                            attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                            attachIntent.setDataAndType(contentUri, "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            // Lets the app picked in the chooser read, and write, the content URI
                            // it receives.
                            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                            // Starts the chooser in a new task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {

                                // This runs only when no app handles ATTACH_DATA.
                                // WallpaperFallback is launched if it is available; otherwise the
                                // asset is streamed into WallpaperManager and the receiver's toast
                                // confirms the change.
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.launch(this);
                                } else {
                                    try {
                                        if (imagePath != "") {
                                            try {
                                                // The flag is set before the write so that the
                                                // broadcast that follows shows the success toast. On
                                                // failure it is reset and an error toast is shown
                                                // instead.
                                                wallpaperPending = true;

                                                InputStream inputstream = getResources().getAssets().open(imagePath);
                                                WallpaperManager.getInstance(this).setStream(inputstream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioexception) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException nullpointerexception) {
                                        // ignored
                                    }
                                }

                            }
                        }
                    }
                }
            } else {
                // Older platforms without WallpaperFallback support write the asset straight to
                // WallpaperManager, with the same flag and toast handling as the fallback in the
                // chooser path.
                String imagePathshort = getPhotoPath(photoposition);
                if (imagePathshort != "") {
                    try {
                        wallpaperPending = true;
                        String path = imagePathshort;

                        InputStream wallpaperStream = getResources().getAssets().open(path);
                        WallpaperManager.getInstance(this).setStream(wallpaperStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException ioexception) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }

                }

            }
        }
    }

}
