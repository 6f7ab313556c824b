/*
 * Shows a fixed set of bundled image assets in a swipeable pager with optional captions, and lets
 * the user share the current image or set it as wallpaper. A string-array resource lists the file
 * names, and both the adapter and getPhotoPath put the same asset folder in front of each one, so
 * an array index is also a page index. Caption visibility lives in captionState: the options menu
 * toggles it, each new page fragment reads it, and instance state saves and restores it. Setting a
 * wallpaper goes through ensureStoragePermission, then either streams the asset to
 * WallpaperManager or copies it to external storage, registers it with the media store and offers
 * an ACTION_ATTACH_DATA chooser. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy reports success only while wallpaperPending is set.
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
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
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

public class Gallery176751 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Created in onCreate; refreshFragment and the captions toggle reach the live pages through
     * it.
     */
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager pager;

    int selectedIndex = -1;

    /**
     * Only when true does onCreate move the pager to the page named by the "index_position" intent
     * extra.
     */
    private boolean hasIndexExtra = false;

    /**
     * Evaluated once when the activity is constructed; it decides whether the context menu item,
     * the options menu item and setAsWallpaper are available.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isDisabled();

    private boolean shareEnabled = true;

    private boolean captionsEnabled = true;

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, so unregistering
     * finds the registration.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();

    /**
     * Set just before a wallpaper write and cleared by the receiver after its toast, so wallpaper
     * changes from other apps show no success message.
     */
    private boolean wallpaperPending = false;

    /**
     * Caption visibility shared by all pages; it starts as captionsEnabled and is replaced by the
     * saved "CaptionState" value when one exists.
     */
    private boolean captionState = captionsEnabled;

    /**
     * Stays null until onCreate fetches it; the adapter hands it to every fragment it creates, so
     * the adapter must not build pages before onCreate.
     */
    private CaptionStore captionStore = null;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Builds one viewer fragment per entry in the files array, on demand. It also keeps a weak
     * reference per position so the captions toggle can update pages that are still alive without
     * keeping destroyed pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Maps a position to the fragment last instantiated there. Entries are cleared on destroy
         * but never removed, so get() on a stored reference can return null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // Re-reads the array on every call. The titles and captions arrays must be at least
            // this long, because getItem indexes all three arrays with the same position.
            return getResources().getStringArray(R.array.Gallery176751_photo_files).length;
        }

        @Override
        public Fragment getItem(int position)
        {
            Resources resources = getResources();

            if (resources != null)
            {
                String[] photos = resources.getStringArray(R.array.Gallery176751_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery176751_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery176751_photo_captions);

                if (photos != null && titles != null && captions != null)
                {
                    // Uses the same folder prefix as getPhotoPath and passes the current
                    // captionState, so a page created after a toggle already shows the current
                    // caption state.
                    return PhotoViewerFragment.newInstance("Gallery176751/gallery_736333_498785_176751/" + photos[position], titles[position], captions[position], captionState, captionStore);
                }
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The base class returns the fragment already held for this position if there is one,
            // and otherwise calls getItem. Because of this, refreshFragment normally gets the
            // existing page instead of a new one.
            Fragment item = (Fragment)super.instantiateItem(container, position);

            if (item != null)
            {
                // The cast holds because getItem only produces PhotoViewerFragment instances.
                PhotoViewerFragment viewer = (PhotoViewerFragment)item;
                WeakReference<Fragment> reference = fragmentRefs.get(position);

                if (reference != null)
                {
                    // The old reference is cleared before it is replaced, so nothing reaches a
                    // fragment that an earlier instantiation left behind.
                    reference.clear();
                }

                fragmentRefs.put(position, new WeakReference<>((Fragment)viewer));
            }

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> reference = fragmentRefs.get(position);

            if (reference != null)
            {
                // Clearing the reference makes the captions loop in onOptionsItemSelected skip
                // pages the adapter has destroyed.
                reference.clear();
            }
        }
    }

    /**
     * Receives every ACTION_WALLPAPER_CHANGED broadcast while the activity is registered; the
     * pending flag decides whether a toast is shown.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }
    }

    /**
     * Set to 2 by ensureStoragePermission; onRequestPermissionsResult compares the result code
     * against the literal 2.
     */
    private int permissionRequestCode;

    private Uri exportPhoto(int position, boolean setWallpaper)
    {
        String relativePath = getPhotoPath(position);

        File copy = null;

        if (relativePath != "")
        {
            AssetFileDescriptor fd = null;

            Uri uri = Uri.parse(relativePath);

            if (uri != null)
            {
                String fileName = uri.getLastPathSegment();

                // The extension keeps its dot; for example "photo.jpg" gives ".jpg".
                String extension = fileName.substring(fileName.lastIndexOf("."));

                // In wallpaper mode the base name becomes "wallpaper" and the original extension
                // is kept, so repeated exports produce wallpaper.jpg, wallpaper1.jpg,
                // wallpaper2.jpg and so on.
                if (setWallpaper)
                {
                    if (fileName != null && !"".equals(fileName))
                    {
                        extension = fileName.substring(fileName.lastIndexOf("."));

                        fileName = "wallpaper";
                    }
                    else
                    {
                        fileName = "wallpaper";

                        extension = ".jpg";
                    }
                }
                else if (fileName == null || "".equals(fileName))
                {
                    fileName = "image";

                    extension = ".jpg";
                }

                File directory;

                // API 8 and later use the platform's public Pictures directory; older versions
                // build the same location by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= 8)
                {
                    directory = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                }
                else
                {
                    directory = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                }

                // Creates the folder hierarchy the first time a photo is exported.
                if (!directory.exists())
                {
                    directory.mkdirs();
                }

                String targetFile = directory.getAbsolutePath();

                if (targetFile != null)
                {
                    targetFile = buildUniqueFileUrl(targetFile, fileName, extension);
                }

                Uri wallpaperUri = null;

                if (targetFile != null)
                {
                    wallpaperUri = Uri.parse(targetFile);

                    if (wallpaperUri != null)
                    {
                        copy = new File(wallpaperUri.getPath());
                    }
                }

                if (copy != null)
                {
                    try
                    {
                        fd = getResources().getAssets().openFd(relativePath);

                        copyAssetToFile(fd, copy);

                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperUri));
                    }
                    catch (IOException exn)
                    {
                        exn.printStackTrace();
                    }
                }

                return wallpaperUri;
            }
        }

        return null;
    }

    private static String buildUniqueFileUrl(String directoryFilePath, String baseName, String extension)
    {
        int i = 0;

        File file = new File(directoryFilePath, baseName + extension);

        while (file.exists())
        {
            i++;

            file = new File(directoryFilePath, baseName + i + extension);
        }

        return "file://" + directoryFilePath + File.separator + file.getName();
    }

    /**
     * Runs before any wallpaper is set. If storage write permission is already granted, it sets
     * the current page at once. If not, it shows a rationale dialog when the platform asks for
     * one, or requests the permission directly; a grant then reaches setAsWallpaper through
     * onRequestPermissionsResult, using the page that is current at that moment.
     */
    private void ensureStoragePermission()
    {
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Gallery176751.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

                                break;
                            }

                            // Cancel only closes the dialog, so no permission request is made.
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                break;
                            }
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener).create().show();
            }
            else
            {
                ActivityCompat.requestPermissions(Gallery176751.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else
        {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Items are told apart by group id: 1 is wallpaper and 3 is share. Every item id is 0, so
     * onContextItemSelected switches on the group.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperSupported)
        {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Positions outside the adapter's range are ignored. For example, on the last page
     * onPageScrolled passes position+1, which fails the bounds check and does nothing. The refresh
     * flag is passed straight to the fragment's setCaptionVisible.
     */
    private void refreshFragment(int position, boolean setVisible, boolean refresh)
    {
        if (position >= 0 && position < pagerAdapter.getCount())
        {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);

            if (fragment != null)
            {
                fragment.setCaptionVisible(setVisible, refresh);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                startActivity(buildShareIntent(pager.getCurrentItem()));

                handled = true;

                break;
            }

            case R.id.set_as_wallpaper:
            {
                ensureStoragePermission();

                handled = true;

                break;
            }

            case R.id.captions:
            {
                // Flips the shared state first, so pages created later by getItem pick up the new
                // value.
                captionState = !captionState;

                int currentItem = pager.getCurrentItem();

                // The visible page is updated with refresh=true; the loop below updates the other
                // live pages with refresh=false.
                refreshFragment(currentItem, captionState, true);

                // Visits every position but only updates fragments whose weak reference is still
                // set. Pages that are destroyed or never created are left to read captionState
                // when getItem builds them.
                for (int i=0; i < pagerAdapter.getCount(); i++)
                {
                    Fragment page = null;

                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);

                    if (reference != null)
                    {
                        page = reference.get();
                    }

                    PhotoViewerFragment fragment = (PhotoViewerFragment)page;

                    if (i != currentItem && fragment != null)
                    {
                        fragment.setCaptionVisible(captionState, false);
                    }
                }

                handled = true;

                break;
            }

            default:
            {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 2 is the value ensureStoragePermission uses for both of its request paths; any other
        // code is passed to the superclass.
        if (requestCode == 2)
        {
            // An empty result (for example an interrupted request) or a denial does nothing and
            // shows no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsWallpaper(pager.getCurrentItem());
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int currentItem = pager.getCurrentItem();

        if (currentItem != -1)
        {
            // Dispatches on the group ids assigned in onCreateContextMenu.
            switch (item.getGroupId())
            {
                case 2:
                {
                    handled = true;

                    break;
                }

                case 3:
                {
                    // buildShareIntent returns null when the page has no asset path, so the null
                    // check prevents startActivity from being called with null.
                    if (shareEnabled)
                    {
                        Intent shareIntent = buildShareIntent(currentItem);

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;

                    break;
                }

                case 1:
                {
                    if (wallpaperSupported)
                    {
                        // The permission check leads to setAsWallpaper on the current page, either
                        // at once or after the grant.
                        ensureStoragePermission();
                    }

                    handled = true;

                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);

                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        // Items come from the menu resource and disabled ones are then removed. The share item is
        // added in code instead and is always placed in the app bar with a share icon.
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null)
        {
            if (!captionsEnabled)
            {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperSupported)
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled)
        {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    private Intent buildShareIntent(int index)
    {
        Intent result = null;

        if (shareEnabled)
        {
            Intent shareIntent = null;

            if (shareEnabled)
            {
                shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("image/jpeg");

                String relativePath = getPhotoPath(index);

                if (relativePath != "")
                {
                    Uri shareUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + relativePath);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                }
                else
                {
                    shareIntent = null;
                }
            }

            if (shareIntent != null)
            {
                String chooserTitle = getString(R.string.share_using);

                result = Intent.createChooser(shareIntent, chooserTitle);
            }
        }

        return result;
    }

    /**
     * Returns "" for an out-of-range index. With three files, for example, index 3 or -1 gives "",
     * and callers treat "" as "nothing to act on".
     */
    private String getPhotoPath(int index)
    {
        String relativePath = "";

        String[] files =  getResources().getStringArray(R.array.Gallery176751_photo_files);

        if (index >= 0 && index < files.length)
        {
            String photo = files[index];

            if (photo != "")
            {
                relativePath = "Gallery176751/gallery_736333_498785_176751/" + photo;
            }
        }

        return relativePath;
    }

    /**
     * Has two routes. Before Gingerbread, when WallpaperFallback is not supported, it streams the
     * asset straight into WallpaperManager. Otherwise it exports a copy, finds or creates its
     * MediaStore row, and offers an ACTION_ATTACH_DATA chooser so the user picks the app that sets
     * the wallpaper. If no activity can handle the chooser, it launches WallpaperFallback when
     * that is available, and otherwise streams the asset directly.
     */
    private void setAsWallpaper(int index)
    {
        if (wallpaperSupported)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported())
            {
                String relativePath = getPhotoPath(index);

                if (relativePath != "")
                {
                    try
                    {
                        // The flag is set before the stream is written, so the resulting
                        // ACTION_WALLPAPER_CHANGED broadcast shows the success toast; the catch
                        // clears it again.
                        wallpaperPending = true;

                        InputStream input = getResources().getAssets().open(relativePath);

                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                        wallpaperManager.setStream(input);

                        String result = getActivityTitleForAnalytics();
                    }
                    catch (IOException exn)
                    {
                        wallpaperPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (wallpaperSupported)
            {
                String relativePath = getPhotoPath(index);

                if (relativePath != "")
                {
                    // wallpaperSupported is true in this branch, so the copy is named "wallpaper"
                    // plus a number.
                    Uri wallpaperUri = exportPhoto(index, wallpaperSupported);

                    File file = new File(wallpaperUri.getPath());

                    String filePath = file.getAbsolutePath();

                    String[] projection = {MediaStore.Images.Media._ID};

                    // Match on the file path
                    String selection = MediaStore.Images.Media.DATA + "=? ";
                    String[] selectionArgs = new String[]{filePath};

                    // Looks up an existing media row for the exact file path so repeated runs
                    // reuse it. Otherwise it inserts a new row, but only if the copy exists; if
                    // neither applies, insertUri stays null and nothing is launched.
                    Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

                    Uri insertUri = null;

                    if (query != null && query.moveToFirst())
                    {
                        int idColumn = query.getColumnIndex(MediaStore.Images.Media._ID);
                        // Appends the row id to the collection Uri; for example, id 42 gives
                        // EXTERNAL_CONTENT_URI followed by "/42".
                        insertUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(query.getInt(idColumn)));
                    }
                    else if (file.exists())
                    {
                        ContentValues values = new ContentValues();

                        values.put(MediaStore.Images.Media.DATA, filePath);

                        // Insert the row into your table
                        insertUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }

                    if (insertUri != null)
                    {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                        String mimeType = "image/*";

                        intent.setDataAndType(insertUri, mimeType);

                        intent.putExtra("mimeType", mimeType);

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        String result = getActivityTitleForAnalytics();

                        try
                        {
                            startActivity(chooserIntent);
                        }
                        catch (ActivityNotFoundException exn)
                        {
                            // This runs only when no activity can handle the chooser.
                            if (WallpaperFallback.isAvailable())
                            {
                                WallpaperFallback.launch(this);
                            }
                            else
                            {
                                try
                                {
                                    if (relativePath != "")
                                    {
                                        try
                                        {
                                            // Same direct stream as the pre-Gingerbread route,
                                            // with the same pending flag so success is reported.
                                            wallpaperPending = true;

                                            InputStream input = getResources().getAssets().open(relativePath);

                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                                            wallpaperManager.setStream(input);

                                            result = getActivityTitleForAnalytics();
                                        }
                                        catch (IOException e)
                                        {
                                            wallpaperPending = false;

                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                catch (NullPointerException npe)
                                {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected int getDetailOverridesResId()
    {
        // Maps the unpinned detail styles to their pinned counterparts and keeps the choice
        // between background image and no image; any other style id is returned unchanged.
        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
        {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The order matters: captionState and captionStore must be set before the adapter is attached,
     * because attaching can create the first fragments, and each one reads both values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176751_activity_title);

        captionState = captionsEnabled;

        if (savedInstanceState != null)
        {
            // Defaults to true when the bundle has no "CaptionState" key.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        captionStore = CaptionStore.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        registerReceiver(wallpaperChangeReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager)findViewById(R.id.pager);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Converts 16dp to pixels; for example, a density of 2.0 gives a 32px gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);

        pager.setPageMargin(pageMargin);

        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(this);

        if (hasIndexExtra)
        {
            int index = -1;

            Bundle extras = getIntent().getExtras();

            if (extras != null)
            {
                // -1 means "no extra given", and the pager then stays on its first page.
                index = extras.getInt("index_position", -1);
            }

            if (index != -1)
            {
                // Passing false jumps to the page without a scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, layout, AdConfig.CONTENT);
    }

    /**
     * Copies the asset in 8 KB blocks through buffered streams. Both streams are closed in
     * finally, the input first. Any IOException is printed and rethrown; an exception thrown while
     * closing replaces one from the copy loop, as Java's finally semantics require.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File copy) throws IOException
    {
        InputStream is = null;

        OutputStream os = null;

        try
        {
            byte[] block = new byte[8192];

            is = new BufferedInputStream(fd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(copy));

            int length;

            while ((length = is.read(block)) != -1)
            {
                os.write(block, 0, length);
            }
        }
        catch(IOException exn)
        {
            exn.printStackTrace();

            throw exn;
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }

                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException exn)
            {
                exn.printStackTrace();

                throw exn;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int position)
    {
    }

    /**
     * Updates the page being scrolled from and the page to its right; refreshFragment ignores a
     * right-hand position past the end.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        refreshFragment(position, captionState, false);

        refreshFragment(position + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int position)
    {
        ((PhotoViewPager) pager).activeView = null;

        refreshFragment(position, captionState, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState != null)
        {
            // Saved under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String result = "Photo";

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String result = getString(R.string.Gallery176751_activity_title);

        return result;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes "material" to the shared navigation helper.
        boolean result = navigationHelper.isParentReachable(this, "material");

        return result;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        boolean result = true;

        return result;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Runs after onCreate when there is saved state, and reapplies the same key with the
            // same default of true.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // Loads the ad into the same container that onCreate uses.
        AdLoader.loadAd(this, layout, AdConfig.CONTENT);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the pager and contentAdLayout views that onCreate looks up by
        // id.
        setContentView(R.layout.photo_main);
    }
}
