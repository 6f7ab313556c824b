/*
 * Pages through a fixed list of photo assets named in a string-array resource, and lets the user
 * set the current photo as wallpaper or share it. onCreate wires PhotoPagerAdapter into the pager.
 * The adapter builds one PhotoViewerFragment per position and keeps weak references, so a caption
 * toggle can reach the pages that are still alive. Wallpaper requests go through
 * setWallpaperWithPermission, which asks for storage write permission (request code 2) and resumes
 * in onRequestPermissionsResult before calling applyWallpaper. applyWallpaper either streams the
 * asset to WallpaperManager and waits for the wallpaper-changed broadcast via the shared
 * wallpaperPending flag, or copies the asset to public storage, resolves a MediaStore URI and
 * opens a "set as" chooser. Caption visibility survives recreation under the "CaptionState" key.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

// Shows the gallery photos in a pager, with "set as wallpaper" and share actions.
public class Gallery176731 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Created in onCreate; its fragmentRefs map is read directly by the captions toggle in
	 * onOptionsItemSelected.
	 */
	PhotoPagerAdapter pagerAdapter;
	/**
	 * The pager's current item is the position every menu action works on.
	 */
	PhotoViewPager pager;
	
    int currentPosition = -1;
    /**
     * While false, onCreate ignores the "index_position" extra and the pager opens at its first
     * page.
     */
    private boolean hasIndexExtra = false;              // indicates if activity reads an "index" extra
    /**
     * Evaluated once when the activity is constructed; it gates the menu entries and every
     * wallpaper path.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled(); // indicates if wallpaper feature is enabled
    private boolean shareEnabled = true;               // indicates if share feature is enabled
    private boolean captionsEnabled = true;             // indicates if captions feature is enabled

    /**
     * Final so that the same instance is passed to registerReceiver in onCreate and
     * unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set true just before a direct setStream call and cleared on failure or by the receiver. A
     * wallpaper-changed broadcast that arrives while this is false shows no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled, is replaced from saved state, and is passed into each newly
     * created fragment.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Null until onCreate fetches it, which happens before the adapter creates any fragments that
     * receive it.
     */
    private CaptionStore captionStore = null;
    /**
     * Held in a field so the rationale dialog's listener reuses it; onRequestPermissionsResult
     * matches the literal 2.
     */
    private int permissionRequestCode;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper(); // used to determine if back navigation has parent

    // Copies the photo asset to the public pictures folder and returns the file URI of the copy.
    private Uri saveWallpaperFile(int position, boolean suggestWallpaperFileName) {
        // getPhotoPath gives "" for a position with no photo, and then the method falls through to
        // return null.
        String localPath = getPhotoPath(position);

        if(localPath != "") {
            Uri localFileUri = Uri.parse(localPath);
            if (localFileUri != null) {
                // The copy's name comes from the asset's last segment, e.g. ".../sunset.png" gives
                // "sunset.png" with ext ".png".
                String fileName = localFileUri.getLastPathSegment();
                String ext = fileName.substring(fileName.lastIndexOf("."));

                // When a wallpaper name is requested, the base name becomes "wallpaper" but the
                // asset's extension is kept, so "sunset.png" is saved as wallpaper.png, or
                // wallpaper1.png if that name is taken.
                if(suggestWallpaperFileName) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    // Otherwise the asset's own file name is kept, and "image.jpg" is used only
                    // when there is no segment.
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        ext = ".jpg";
                    }
                }

                File dir;
                // FROYO (API 8) and later use the public-directory API. Earlier builds assemble
                // the same Pictures location from the storage root, and both end in the same fixed
                // subfolder.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Family Quotes Wallpapers");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() +
                            File.separator + Environment.DIRECTORY_PICTURES +
                            File.separator + "Family Quotes Wallpapers");
                }

                // Creates the folder and any missing parents before uniqueFileUrl checks which
                // names exist in it.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String uniqueFileUrl = dir.getAbsolutePath();
                if (uniqueFileUrl != null) {
                    uniqueFileUrl = uniqueFileUrl(uniqueFileUrl, fileName, ext);
                }

                Uri uniqueFile = null;
                File destination = null;
                if (uniqueFileUrl != null) {
                    uniqueFile = Uri.parse(uniqueFileUrl);
                    if (uniqueFile != null) {
                        destination = new File(uniqueFile.getPath());
                    }
                }

                if (destination != null) {
                    try {
                        // openFd needs the asset to be stored uncompressed in the package; if it
                        // cannot open the asset it throws an IOException, which lands in the catch
                        // below.
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(localPath);
                        copyStream(assetFileDescriptor, destination);
                        // Asks the media scanner to index the copy, so the MediaStore lookup in
                        // applyWallpaper can find it by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uniqueFile));
                        return uniqueFile;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // When the copy fails, the intended destination URI is still returned.
                // applyWallpaper then relies on its exists() check to decide whether to insert a
                // MediaStore row.
                return uniqueFile;
            }
        }

        return null;
    }

    // Returns a file:// URL for a file name that does not yet exist in the given folder
    private static String uniqueFileUrl(String path, String filename, String extension) {
        String fullName = filename + extension;

        File file = new File(path, fullName);
        int n = 0;
        while (file.exists()) {
            n++;
            fullName = filename + n + extension;
            file = new File(path, fullName);
        }

        return "file://" + path + File.separator + fullName;
    }

    // called when user taps "wallpaper" context menu item or the "set as wallpaper" options-menu item
    private void setWallpaperWithPermission() {
        // Stored before any request so the dialog listener below sends the same code that
        // onRequestPermissionsResult handles.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports that a rationale should be shown after an earlier denial. The
            // request is then sent only if the user taps OK; Cancel drops the wallpaper action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176731.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(Gallery176731.this);
                builder.setMessage(permissionRationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
            } else {
                // On a first request the system dialog appears, and the outcome reaches
                // onRequestPermissionsResult, which continues with applyWallpaper on a grant.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // With permission already held, the wallpaper is applied at once to the page visible
            // now.
            int position = pager.getCurrentItem();
            applyWallpaper(position);
        }
    }

    // updates the caption visibility of the page at the given position
    private void refreshFragment(int position, boolean captionsVisible, boolean force) {
        // The guard matters because onPageScrolled passes position + 1, which is past the end
        // while the last page is showing.
        if (position < 0 || position >= pagerAdapter.getCount()) return;
        // instantiateItem returns the fragment already added for this position, or builds one
        // through getItem; the adapter's override also refreshes its weak reference.
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

        if (fragment != null) {
            fragment.setCaptionVisible(captionsVisible, force);
        }
    }

    // builds a chooser for sharing the photo at the given position
    private Intent createShareIntent(int position) {
        // Returns null when sharing is off or the position has no photo; onContextItemSelected
        // checks for null before starting it.
        if (!shareEnabled) return null;

        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String localPath = getPhotoPath(position);

            if(localPath != "") {
                // No file is copied for sharing. The receiving app is handed a content URI whose
                // path is the asset path, under this app's FileAssetProvider authority.
                Uri cpUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + localPath);
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, cpUri);
            } else {
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            // Wraps the send intent in a chooser titled with share_using, so the user picks the
            // target app.
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Streams the asset into the destination in 8 KB chunks. Errors are logged and rethrown, so
     * saveWallpaperFile's catch sees them and skips the scanner broadcast.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File destination) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));
            byte[] buffer = new byte[8192];
            int index;
            // read returns how many bytes were filled, and only that many are written, so the
            // final partial chunk is copied exactly.
            while ((index = in.read(buffer)) != -1) {
                out.write(buffer, 0, index);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) in.close();
                // Closing the buffered output flushes its last bytes; the file on disk is complete
                // only after this call.
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a pager index to an asset path by prefixing the gallery's asset folder, and returns ""
     * for an index outside the array or an empty entry.
     */
    private String getPhotoPath(int position) {
        String photoFiles[] = getResources().getStringArray(R.array.Gallery176731_photo_files);
        if(position >= 0 && position < photoFiles.length && photoFiles[position] != "") {
            return "Gallery176731/gallery_736333_498785_176731/" + photoFiles[position];
        } else {
            return "";
        }
    }

    /**
     * Listens for ACTION_WALLPAPER_CHANGED and shows the success toast only for a direct setStream
     * request. Clearing the flag keeps it to one toast per request.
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

    private void applyWallpaper(int position) {
        // Two routes follow: a direct setStream when the build is below API 9 and
        // WallpaperFallback.isSupported() is false, otherwise a copy to storage plus a "set as"
        // chooser.
        if (!wallpaperEnabled) return;

        if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
            String localPath = getPhotoPath(position);

            if (localPath != "") {
                try {
                    // Set before setStream so that the broadcast it triggers finds the request
                    // pending; the IOException branch resets it.
                    wallpaperPending = true;
                    InputStream ins = getResources().getAssets().open(localPath);
                    WallpaperManager.getInstance(this).setStream(ins);

                    getActivityTitleForAnalytics();
                    // the success message is shown when the wallpaper-changed broadcast arrives
                } catch (IOException e)
                {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (!wallpaperEnabled) return;
            String localPath = getPhotoPath(position);
            if (localPath != "") {
                // Passes wallpaperEnabled, which is true on this route, so the copy is named
                // "wallpaper" plus the asset's extension.
                Uri wallpaperFileUri = saveWallpaperFile(position, wallpaperEnabled);
                File wallpaperFile = new File(wallpaperFileUri.getPath());

                String absPath = wallpaperFile.getAbsolutePath();

                ContentResolver resolver = getContentResolver();
                // Looks up a MediaStore row whose DATA column equals the copy's absolute path; the
                // scanner broadcast in saveWallpaperFile may already have indexed it.
                Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absPath}, null);

                Uri contentUri = null;
                if (cursor != null && cursor.moveToFirst()) {
                    // Builds the row's content URI from its id, e.g. id 42 gives
                    // EXTERNAL_CONTENT_URI with "/42" appended.
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (wallpaperFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, absPath);
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

                if(contentUri != null) {
                    // ATTACH_DATA with an image content URI lets the user pick a "set as" handler
                    // in another app.
                    Intent localIntent = new Intent("android.intent.action.ATTACH_DATA");
                    localIntent.setDataAndType(contentUri, "image/*");
                    localIntent.putExtra("mimeType", "image/*");

                    // let the receiving app read and write the content URI
                    localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent localIntent2 = Intent.createChooser(localIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen handler start in its own task.
                    localIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(localIntent2);
                    } catch (ActivityNotFoundException e) {
                        // no activity handles the "set as" chooser
                        if (WallpaperFallback.isAvailable()) {
                            // When no app handles the chooser, WallpaperFallback.launch takes over
                            // if it reports itself available.
                            WallpaperFallback.launch(this);
                        } else {
                            // fallback disabled, so set the wallpaper directly
                            try {
                                if (localPath != "") {
                                    try {
                                        // Same direct route as the pre-API-9 branch; the success
                                        // toast again waits for the wallpaper-changed broadcast.
                                        wallpaperPending = true;
                                        InputStream ins = getResources().getAssets().open(localPath);
                                        WallpaperManager.getInstance(this).setStream(ins);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e3) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string resource is the toolbar title set in onCreate.
		return getString(R.string.Gallery176731_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from a resource for the base class's up
        // navigation.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();

        // switch unpinned detail styles to their pinned counterparts
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // set Toolbar title
        setToolbarTitle(R.string.Gallery176731_activity_title);

        // Must run before the adapter is built, because getItem passes captionsVisible into each
        // new fragment. A restored state defaults to true when the key is missing.
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // Fetched before the adapter exists so that every fragment receives a non-null store.
        captionStore = CaptionStore.getInstance(this);

        IntentFilter wallpaperChangeIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole life, so the broadcast is received while the
        // activity is stopped too; the matching unregister is in onDestroy.
        registerReceiver(wallpaperChangeReceiver, wallpaperChangeIntentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16 dp to pixels for the gap between pages, e.g. 32 px at a display density of
        // 2.0.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

		pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if(hasIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            // -1 marks a missing extra. Otherwise the pager jumps straight to the index without a
            // scroll animation.
            if(index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad load from onCreate into the same layout when the base class signals a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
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

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if(wallpaperEnabled) {
            // Every context item has id 0, so the group id (1 for wallpaper, 3 for share) is what
            // onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(shareEnabled)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();

        // Any position other than -1 runs the group switch below.
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                if(wallpaperEnabled) {
                    // setWallpaperWithPermission reads the pager's current item itself, so
                    // position is not passed on.
                    setWallpaperWithPermission();
                }
                break;
            }
            // No item is added with group 2, but the group is still consumed and returns true.
            case 2:
                break;
            case 3:
            {
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is trimmed afterwards: captions and set-as-wallpaper entries are
        // removed when their feature is off.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // hide the captions option if not enabled
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            // hide the set as wallpaper option if not enabled
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(shareEnabled)
        {
            // The share item is added in code with the R.id.share id, so the R.id.share case in
            // onOptionsItemSelected handles it.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
			case R.id.captions:
                // The visible page is refreshed with force set; other live pages get the new state
                // without force.
                captionsVisible = !captionsVisible;

                int selectedPosition = pager.getCurrentItem();
                refreshFragment(selectedPosition, captionsVisible, true);

                // don't actually need to forceRefresh the items that aren't visible
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Keys are positions. Fragments destroyed by the adapter leave cleared
                    // references that yield null and are skipped.
                    WeakReference<Fragment> fragmentReference = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment fragment = (PhotoViewerFragment) (fragmentReference == null ? null : fragmentReference.get());
                    if (i != selectedPosition && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }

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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;

        // don't actually need to forceRefresh the items that aren't visible
        refreshFragment(position, captionsVisible, false);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // don't actually need to forceRefresh the items that aren't visible
        refreshFragment(position, captionsVisible, false);
        // Refreshes both pages that are on screen during a swipe, e.g. 3 and 4 while moving
        // between them; an index past the end is dropped by refreshFragment.
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // The result arrays are empty when the request was interrupted, so the length
                // check comes before reading grantResults[0].
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pager.getCurrentItem();
                    // Uses the page current when the result arrives, which may differ from the
                    // page when the request was made.
                    applyWallpaper(position);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This runs after onCreate, which has already read the same key, so the value matches
            // what new fragments received.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Read back by onCreate and onRestoreInstanceState after recreation.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void setContentView() {
        // The layout must hold the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * FragmentStatePagerAdapter drops off-screen fragments and keeps their saved state; this
     * subclass also tracks live fragments by position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
			/**
			 * Weak references keep the map from holding destroyed fragments in memory.
			 */
			Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
			
			public PhotoPagerAdapter(FragmentManager fm) {
				super(fm);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				super.destroyItem(container, position, object);
				// Clears the reference so the captions loop sees null for a page that no longer
				// exists.
				WeakReference<Fragment> fragmentReference = fragmentRefs.get(position);
				if (fragmentReference != null)
					fragmentReference.clear();
			}

			@Override
			public int getCount() {
				// The page count is the file array's length; the title and caption arrays are
				// indexed by the same position in getItem.
				String[] files = getResources().getStringArray(R.array.Gallery176731_photo_files);
				return files.length;
			}

			@Override
			public Fragment getItem(int position) {
                Resources resources = getResources();
                if (resources != null) {
                    String[] photoFiles = resources.getStringArray(R.array.Gallery176731_photo_files);
                    String[] photoTitles = resources.getStringArray(R.array.Gallery176731_photo_titles);
                    String[] photoCaptions = resources.getStringArray(R.array.Gallery176731_photo_captions);

                    if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                        // Uses the same asset folder prefix as getPhotoPath, so the pager shows
                        // the asset that saving and sharing use.
                        return PhotoViewerFragment.newInstance("Gallery176731/gallery_736333_498785_176731/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
                    }
                }

                // Reached only when resources or one of the arrays is unavailable.
                return null;
			}

			@Override
		    public Object instantiateItem(ViewGroup container, int position) {
		        // super returns the existing fragment or a new one from getItem, and the old weak
		        // reference is replaced with one to it.
		        Object object = super.instantiateItem(container, position);
		        if (object != null) {
		        	PhotoViewerFragment fragment = (PhotoViewerFragment) object;
		        	WeakReference<Fragment> fragmentReference = fragmentRefs.get(position);
		        	if (fragmentReference != null)
		        		fragmentReference.clear();
		        	fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
		        }
		        return object;
		    }
	}
}
