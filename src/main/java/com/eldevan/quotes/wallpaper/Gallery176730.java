/*
 * Shows a swipeable pager of photos bundled as assets, with file names, titles and captions read
 * from three parallel string-array resources and one PhotoViewerFragment built per page by
 * PhotoPagerAdapter. Caption visibility is one activity-wide flag: the options menu toggles it,
 * updateFragment and the adapter's weak-reference map push it to live fragments, and it is saved
 * and restored across recreation. Setting a wallpaper first checks or requests storage write
 * permission, then copies the asset into a public Pictures folder, resolves a MediaStore URI and
 * opens an attach-data chooser, with two further fallbacks. Sharing sends a content URI built from
 * the asset path.
 */
package com.eldevan.quotes.wallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
 * Implements OnPageChangeListener so that scrolling and page selection can keep each visible
 * fragment's caption state in step with captionsShown.
 */
public class Gallery176730 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    // Navigation helper used to check whether the parent activity is reachable
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper(); 
    private int lastSelectedIndex = -1; 
    // Is the index of the photo we start on passed in?
    private boolean hasStartIndex = false;
    // Are the platform environment and target device support a set-as wallpaper activity?
    private boolean canSetWallpaper;
    // Are sharing activities supported?
    private boolean canShare = true;
    // Captions are shown by default?
    private static final boolean captionsByDefault = true;
    // Receives notifications when wallpaper is changed
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    // Whether an attempt to set the wallpaper has been made.
    private boolean wallpaperPending = false;
    // Whether captions are shown
    private boolean captionsShown = captionsByDefault;
    // Passed to each PhotoViewerFragment
    private CaptionStore captionStore = null;

    // Provides PhotoViewerFragments
    PhotoPagerAdapter pagerAdapter;

    // ViewPager hosting the gallery
    PhotoViewPager pager;

    /**
     * Constructor for photo gallery
     */
    public Gallery176730() {
        // Computed once per instance; the options menu, context menu and setAsWallpaper all read
        // this value rather than asking WallpaperSupport again.
        canSetWallpaper = !WallpaperSupport.isDisabled();
    }

    /**
     * Because this is a state pager adapter, off-screen fragments are destroyed and rebuilt
     * through getItem. The map keeps weak references by position so the activity can reach
     * fragments that are still alive without keeping them alive itself.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer,WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        /**
         * Re-reads the resource array on each call; the page count is the number of file names,
         * and getItem indexes titles and captions by the same position, so those arrays need at
         * least as many entries.
         */
        public final int getCount() {
            Resources res = getResources();
            String[] files = res.getStringArray(R.array.Gallery176730_photo_files);
            return files.length;
        }

        /**
         * Builds a new fragment for a page that has no live instance; returns null if resources or
         * any of the three arrays are unavailable.
         */
        public final Fragment getItem(int position) {
            Fragment f = null;
            
            Resources res = getResources();
            if(res == null)
                return null;
            
            String[] files = res.getStringArray(R.array.Gallery176730_photo_files);
            String[] titles = res.getStringArray(R.array.Gallery176730_photo_titles);
            String[] captions = res.getStringArray(R.array.Gallery176730_photo_captions);
            
            if(files == null || titles == null || captions == null)
                return null;
            
            // The path is relative to the assets root, e.g. an entry "a.jpg" becomes
            // "Gallery176730/gallery_736333_498785_176730/a.jpg"; getPhotoPath builds the same
            // string for sharing and wallpaper.
            String filename = "Gallery176730/gallery_736333_498785_176730/" + files[position];
            // Passing the current captionsShown means a fragment rebuilt after the user toggled
            // captions starts in the toggled state.
            f = PhotoViewerFragment.newInstance(filename, titles[position], captions[position], captionsShown, captionStore);

            return f;
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already added for this position or calls getItem
            // to make one; the cast below assumes every page is a PhotoViewerFragment.
            Object result = super.instantiateItem(container, position);
            
            if(result != null)
            {
                PhotoViewerFragment f = (PhotoViewerFragment)result;
                
                // Clear existing instance of this fragment
                WeakReference<Fragment> fRef = fragments.get(position);
                // A stale reference for the same position is cleared before being replaced, so
                // each key maps to at most one fragment.
                if(fRef != null)
                    fRef.clear();

                // Store new instance of this fragment
                fRef = new WeakReference<Fragment>(f);
                fragments.put(position, fRef);
            }
            
            return result;
        }

        /**
         * Only the reference is cleared; the key stays in the map, so lookups can return a
         * reference whose get() is null, which the caption loop in onOptionsItemSelected checks
         * for.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Call the parent
            super.destroyItem(container, position, object);
            
            // Clear inactive instances
            WeakReference<Fragment> fRef = fragments.get(position);
            if(fRef != null)
                fRef.clear();
        }
    }
    
    /**
     * Shows the success toast only while wallpaperPending is set, so wallpaper changes made
     * elsewhere stay silent; resetting the flag limits it to one toast per attempt.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    
    @Override
    public final void onPageScrollStateChanged(int state) {
    };
    
    /**
     * While dragging, the current page and the next one are both partly on screen, so both are
     * updated; updateFragment ignores out-of-range positions, e.g. with 5 pages, position 4
     * updates 4 and skips 5.
     */
    @Override 
    public final void onPageScrolled(int position, float fraction, int positionOffsetPixels) {
        // When page scroll happens, have the captions for current and next page update
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    };
    
    /**
     * On selection only the chosen page needs its caption state applied.
     */
    @Override 
    public final void onPageSelected(int position) {
        // Clear the pager's pending state and update the current page's captions
        pager.activeView = null;
        updateFragment(position, captionsShown, false);
    };
    
    /**
     * Applies the caption state to the fragment at the given position, if it exists.
     */
    private void updateFragment(int position, boolean showCaptions, boolean animate) {
        // The range check keeps instantiateItem from being asked for a page that does not exist.
        // Using instantiateItem instead of the map returns the live fragment, or makes one through
        // getItem.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null)
                fragment.setCaptionVisible(showCaptions, animate);
        }
    }
    
    /**
     * Inflates the shared photo menu, then trims it to what this instance supports. Since
     * captionsByDefault is a constant true, the captions item is kept.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        
        // Remove captions capability from the overflow list if captions aren't used
        if (menu != null && !captionsByDefault)
            menu.removeItem(R.id.captions);
        
        // Remove set-as capability from the overflow list if set-as isn't supported
        if (menu != null && !canSetWallpaper)
            menu.removeItem(R.id.set_as_wallpaper);
        
        // Add the "Share" button if share intent is supported
        if (canShare) {
            // The share item is added in code rather than inflated, and is pinned to the toolbar
            // with its own icon.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null){

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean isHandled;
        switch (itemId) {        
            case R.id.captions:
                // Flips the flag first so that every update below, and any fragment later rebuilt
                // by getItem, uses the new value.
                captionsShown = !captionsShown;
                int pos = pager.getCurrentItem();
                // Only the visible page animates; off-screen pages change state without animation.
                updateFragment(pos, captionsShown, true);
                
                // Set captions state for off-screen fragments to match
                for(int i = 0; i < pagerAdapter.getCount(); i++)
                {
                    // Walks every position but touches only fragments whose weak reference is
                    // still set; pages that were destroyed pick up the flag from getItem when
                    // rebuilt.
                    Fragment f = pagerAdapter.fragments.get(i) != null ? 
                                 pagerAdapter.fragments.get(i).get() :null;
                    
                    if(i != pos && f != null)
                    {
                        PhotoViewerFragment p = (PhotoViewerFragment)f;
                        p.setCaptionVisible(captionsShown, false);
                    }
                }
                
                isHandled = true;
                break;
            case R.id.set_as_wallpaper:
                requestStoragePermissionAndSet();

                isHandled = true;
                break;
            case R.id.share:
                // Shares the page shown now; createShareIntent wraps the send intent in a chooser.
                startActivity(createShareIntent(pager.getCurrentItem()));
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
    
    /** 
     * Request storage permissions if needed and perform set as wallpaper
     */
    private int storageRequestCode;
    /**
     * Three outcomes: with the permission already granted, the wallpaper is set at once; if a
     * rationale should be shown, a dialog asks first; otherwise the system request is made
     * directly. Request code 2 is what onRequestPermissionsResult matches.
     */
    private void requestStoragePermissionAndSet()
    {
        final int currentItem = pager.getCurrentItem();
        storageRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                String rationaleMessage = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons; only the positive button goes on to
                // request the permission, and cancel just dismisses.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176730.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break; // no action
                        }
                    }
                };
                
                new AlertDialog.Builder(this)
                    .setMessage(rationaleMessage)
                    .setPositiveButton(android.R.string.ok, positiveListener)
                    .setNegativeButton(android.R.string.cancel, positiveListener)
                    .create().show();
                
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            }
        }
        else {
            setAsWallpaper(currentItem);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            
            // An empty result array, as when the request is interrupted, or a denial, does
            // nothing. The page is re-read here, so the wallpaper comes from the page shown when
            // the result arrives.
            case 2: {

                // If request is granted
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int currentItem = pager.getCurrentItem();
                    setAsWallpaper(currentItem);
                }
                return;
                
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Items are told apart by group id (1 wallpaper, 3 share) while all use item id 0, so
        // onContextItemSelected switches on getGroupId.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        // Add the sharing item to the context menu
        if (canShare)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = pager.getCurrentItem();
        boolean isHandled;
        // Without a current page, leave the item to the superclass
        if (currentItem == -1) {
            isHandled = super.onContextItemSelected(item);
        } else {
            isHandled = true;
            switch (item.getGroupId()) {
                case 1: /* Set wallpaper */
                    if (canSetWallpaper)
                        requestStoragePermissionAndSet(); 
                    break;
                // Group 2 is consumed without any action.
                case 2:
                    break;
                case 3: /* Share */
                    if (canShare) {
                        Intent shareIntent = createShareIntent(currentItem);
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        
        return isHandled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery176730_activity_title);
        
        // restore whether we had captions active or not
        captionsShown = savedInstanceState != null
                        ? savedInstanceState.getBoolean("CaptionState", true)
                        : captionsByDefault;
        
        // Must run before the adapter is created, because getItem passes captionStore to every
        // fragment.
        captionStore = CaptionStore.getInstance(this);
        
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16dp to pixels with the display density, e.g. a density of 2.0 gives a 32 px
        // gap between pages.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Only when hasStartIndex is set is the "index_position" extra read; -1, the default for a
        // missing extra, leaves the pager on page 0, and the jump is made without scroll
        // animation.
        if (hasStartIndex)
        {
            Bundle extras = getIntent().getExtras();
            
            int startIndex = -1;
            startIndex = extras != null ? extras.getInt("index_position", -1) : -1;
            
            if (startIndex != -1)
                pager.setCurrentItem(startIndex, false);
        }

        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats this call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Constructs an intent for image sharing.
     * @param currentItem index of the photo in the array
     */
    private Intent createShareIntent(int currentItem) {
        // Returns a chooser, or null when sharing is off or the page has no file path. The MIME
        // type is always "image/jpeg" whatever the file's extension.
        Intent shareIntent = null;
        
        if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg"); 
            
            String filename = getPhotoPath(currentItem);
            if (filename != "") {
                // The stream URI is the provider authority followed by the asset-relative path
                // from getPhotoPath, so the provider must resolve asset paths of that form.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + filename));   
            } 
            else {
                shareIntent = null;
            }
        }
        
        // Create and return the chooser
        return shareIntent != null ? 
               Intent.createChooser(shareIntent, getString(R.string.share_using)) : 
               null;
    }
    
    /**
     * Returns an empty string for an index outside the file list or a blank entry; every caller
     * tests for that value before using the path.
     */
    private String getPhotoPath(int photoIndex) {
        String result = "";
        Resources res = getResources();
        final String[] photoFileNames = res.getStringArray(R.array.Gallery176730_photo_files);
        if (photoIndex >= 0 && photoIndex < photoFileNames.length) {
            if (photoFileNames[photoIndex] != "") {
                result = "Gallery176730/gallery_736333_498785_176730/" + photoFileNames[photoIndex];
            }
        }
        return result;
    }
    
    /**
     * Chooses between writing the asset stream straight to WallpaperManager (builds older than
     * Gingerbread without WallpaperFallback support) and the chooser path, which copies the image
     * to shared storage and lets another app set it.
     */
    private void setAsWallpaper(int currentItem) {
        
        if (!canSetWallpaper)
            return;
        
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD 
            && !WallpaperFallback.isSupported())
        {
            // Use old technique to set wallpaper

            String filename = getPhotoPath(currentItem);
            if (filename != "") {
                try {
                    // Set before setStream so that the wallpaper-changed broadcast produces the
                    // success toast; reset on failure so a later unrelated change stays silent.
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(filename);
                    WallpaperManager.getInstance(Gallery176730.this).setStream(is);
                    getActivityTitleForAnalytics();
                }
                catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(canSetWallpaper)
        {
            // Use preferred technique to set wallpaper
            String filename = getPhotoPath(currentItem);
            
            if (filename != "") {

                Uri uri = copyImageToPictures(currentItem, canSetWallpaper);
                
                File file = new File(uri.getPath());
                Uri myUri = null;
                String filePath = file.getAbsolutePath();
                
                ContentResolver cr = this.getContentResolver();
                
                // Looks for an existing MediaStore row for the copied file; the scan broadcast
                // sent during the copy may not have finished, so when no row is found one is
                // inserted if the file exists.
                Cursor cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                    new String[] { MediaStore.Images.Media._ID }, 
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[] { filePath }, 
                    null);
                
                if (cursor != null && cursor.moveToFirst()) {
                    // Builds a content URI from the row id, e.g. id 42 gives the external images
                    // URI with "/42" appended.
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    myUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                }
                else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    myUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                
                if(myUri != null) {
                    
                    Intent picAttachmentIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    picAttachmentIntent.setDataAndType(myUri, "image/*");
                    picAttachmentIntent.putExtra("mimeType", "image/*");
                    // The receiving app needs these grants to open the content URI.
                    picAttachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                 Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(picAttachmentIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    boolean started = false;
                    getActivityTitleForAnalytics();
                    // ActivityNotFoundException means no app handles ATTACH_DATA; started stays
                    // false and the fallbacks below run.
                    try {
                        startActivity(chooserIntent);
                        started = true;
                    }
                    catch (ActivityNotFoundException e) {
                        // fall through to old tech below
                    }

                    if(!started)
                    {
                        // Second choice: hand over to WallpaperFallback if it is available.
                        if(WallpaperFallback.isAvailable())
                        {
                            WallpaperFallback.launch(this);
                            started = true;
                        }
                        else {
                            // Fallback to old method
                            try {
                            // Last choice: stream the asset straight into WallpaperManager, as on
                            // the older-build branch.
                            String filename2 = getPhotoPath(currentItem);
                            if (filename2!= "") {
                                wallpaperPending = true;
                                InputStream is = getResources().getAssets().open(filename2);
                                WallpaperManager.getInstance(Gallery176730.this).setStream(is);
                                getActivityTitleForAnalytics();
                            }
                            }
                            catch (IOException e) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                            catch (NullPointerException e2) {
                            }
                        }
                    }
                }
            }

        }
    }
    
    private Uri copyImageToPictures(int currentItem, boolean isWallpaperType) {

        Uri result = null;
        Resources res = getResources();
        
        String filename = getPhotoPath(currentItem);
        if (filename != "") {
            Uri fileUri = Uri.parse(filename);
            
            if((fileUri == null))
                return result;
            
            String imageName = fileUri.getLastPathSegment();
            
            String start = imageName;
            // The extension runs from the last dot, e.g. "a.jpg" gives ".jpg"; file names need a
            // dot, since lastIndexOf returning -1 makes substring throw.
            String extension = imageName.substring(imageName.lastIndexOf("."));
            
            // For wallpaper copies the base name becomes "wallpaper" and the original extension is
            // kept, so "a.jpg" is saved as "wallpaper.jpg" or a numbered variant.
            if(isWallpaperType)
            {
                if(imageName != null && !"".equals(imageName)) {
                    extension = imageName.substring(imageName.lastIndexOf("."));
                    start = "wallpaper";
                }
                else {
                    start = "wallpaper";
                    extension = ".jpg";
                }
            }
            else if(imageName == null || "".equals(imageName))
            {
                start = "image";
                extension = ".jpg";
            }
            
            File folder;
            // Froyo and later use the public Pictures directory API; older builds build the
            // equivalent path under the external storage root by hand.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
            else
                folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            
            String imageFileNameFull = folder.getAbsolutePath();
            if(imageFileNameFull != null)
            {
                // Picks a name that does not yet exist in the folder, so earlier copies are never
                // overwritten.
                imageFileNameFull = uniqueFileUri(imageFileNameFull, start, extension);
            }
            
            File outFile = null;

            if(imageFileNameFull != null)
            {
                result = Uri.parse(imageFileNameFull);
                if(result != null)
                    outFile = new File(result.getPath());
            }
        	
            if(outFile != null)
            {
                AssetFileDescriptor afd = null;
                try {
                    // openFd works only for assets stored uncompressed in the APK; otherwise it
                    // throws an IOException, which is logged below.
                    afd = res.getAssets().openFd(filename);
                    copyStream(afd, outFile);
                    // Tell the media scanner about the new file so that it is immediately available to the user.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
    
    private static String uniqueFileUri(String pathname, String base, String extension)
    {       
        int itr = 0;
        String filename = base + "" + extension;
        File file = new File(pathname, filename);
        while(file.exists())
        {
            itr++;
            filename =  base + itr + extension;
            file = new File(pathname, filename);
        }
        return "file://" + pathname + File.separator + filename;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; errors are logged and rethrown so
     * copyImageToPictures can catch them, and both streams are closed in finally.
     */
    private static void copyStream(AssetFileDescriptor source, File target) throws IOException {
        InputStream fis = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];
            fis = new BufferedInputStream(source.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(target));
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(fis!=null) fis.close();
                if(output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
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
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Stores the caption flag under "CaptionState", the key read back by onCreate and
	 * onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(outState != null)
		    outState.putBoolean("CaptionState", captionsShown);

	}   
	
    /**
     * Sets the flag before calling super so it is in place while the superclass restores saved
     * view and fragment state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { 
        if(savedInstanceState != null)
        {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState); 
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Parent activity classes for navigation come from a resource array.
     */
    @Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);

	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Balances the registerReceiver call in onCreate; without it the activity's receiver would
		// stay registered after destruction.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery176730_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);

	}
    
    /**
     * Maps each unpinned detail style to its pinned counterpart, with or without background image,
     * and passes any other style id through unchanged.
     */
    protected int getDetailOverridesResId() {
        int oldOverridesResId = super.getDetailOverridesResId();
        int newOverridesResId = oldOverridesResId;

        // In detail modes, set pinned style instead of unpinned. 
        if(oldOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            newOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if(oldOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
            newOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        
        return newOverridesResId;
    }
    
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material"); 
    }
    
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad after the superclass handles the delayed load, using the same
        // container and config as onCreate.
        super.onDelayedAdLoad();

        // Load content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
