/*
 * Shows a swipeable photo gallery whose pictures are bundled assets listed in a string-array
 * resource, and lets the user toggle captions, share the current photo or set it as wallpaper.
 * PhotoPagerAdapter builds one PhotoViewerFragment per array entry and keeps weak references to
 * live fragments so that caption changes can reach them. The page-change callbacks and the
 * captions menu item both apply the shared captionsShown flag through refreshPageFragment. Setting
 * a wallpaper first checks the external-storage write permission, then copies the asset to the
 * public Pictures folder, registers it with the MediaStore and offers an attach-data chooser,
 * falling back to WallpaperManager when no activity can take it. A receiver registered in onCreate
 * and unregistered in onDestroy shows a success toast only while wallpaperSetPending is set.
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
import android.support.annotation.NonNull;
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
import android.widget.GridView;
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

@SuppressWarnings("unused")
public class Gallery176859 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares it; in the code shown it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Kept as a field so that the same receiver instance registered in onCreate can be
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    int pendingPosition = -1;
    /**
     * Set to 2 just before each permission request; onRequestPermissionsResult matches on that
     * same value.
     */
    private int permissionRequestCode;
    /**
     * onCreate only looks at the "index_position" intent extra when this flag is true.
     */
    private boolean hasIndexPosition = false;
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    private boolean captionsAvailable = true;
    /**
     * Set to true just before WallpaperManager.setStream and cleared either when that call fails
     * or when the receiver shows its toast, so only a change this activity started gets a success
     * message.
     */
    private boolean wallpaperSetPending = false;
    /**
     * This initializer reads captionsAvailable, so that field must stay declared above it;
     * onCreate overwrites the value in any case.
     */
    private boolean captionsShown = captionsAvailable;
    /**
     * Obtained in onCreate and handed to every fragment that getItem creates.
     */
    private CaptionStore captionStore = null;

    private Uri exportPhotoToGallery(int position, boolean isWallpaper) {
        String fnamePrefix = isWallpaper ? "wallpaper" : "image";
        String fnameSuffix = ".jpg";
        File photoFile;
        String photoAssetFilename = this.getPhotoPath(position);
        Uri photoFileUri = null;
        Uri photoDocumentUri;
        File photoDocumentFile = null;
        if (photoAssetFilename == "") {
            return null;
        }
        photoFileUri = Uri.parse(photoAssetFilename);
        if (photoFileUri == null) return null;
        String fname = photoFileUri.getLastPathSegment();
        // The suffix keeps the dot, so "sunset.png" gives ".png".
        fnameSuffix = fname.substring(fname.lastIndexOf("."));
        if (isWallpaper) {
            if (fname == null || "".equals(fname)) {
                fname = fnamePrefix;
                fnameSuffix = ".jpg";
            } else {
                fnameSuffix = fname.substring(fname.lastIndexOf("."));
                fname = fnamePrefix;
            }
        } else if (fname == null || "".equals(fname)) {
            fname = fnamePrefix;
            fnameSuffix = ".jpg";
        }

        // From API 8 the public Pictures directory comes from the framework; older devices get the
        // same path built by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= 8) {
            photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Family Quotes Wallpapers");
        } else {
            photoFile = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
        }
        // mkdirs also creates any missing parent directories; its result is not checked, so a
        // failure only shows up later when the copy fails.
        if (!photoFile.exists()) photoFile.mkdirs();

        String uniqueFileUri = buildUniqueFileUri(photoFile.getAbsolutePath(), fname, fnameSuffix);

        photoDocumentUri = (uniqueFileUri != null) ? Uri.parse(uniqueFileUri) : null;
        if (photoDocumentUri != null) {
            photoDocumentFile = new File(photoDocumentUri.getPath());
        }

        if (photoDocumentFile != null) {
            try {
                // AssetManager.openFd works only for assets stored uncompressed in the APK;
                // otherwise it throws an IOException, which is caught below.
                copyAssetToFile(getResources().getAssets().openFd(photoAssetFilename), photoDocumentFile);
                // The scan broadcast lets gallery apps and the MediaStore lookup in setAsWallpaper
                // find the new file.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoDocumentUri);
                sendBroadcast(intent);
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        return photoDocumentUri;
    }

    private static String buildUniqueFileUri(String documentFolder, String fname, String suffix) {
        int i = 0;
        String retFilename = fname + suffix;
        File testFile = new File(documentFolder, retFilename);
        while (testFile != null && testFile.exists()) {
            i++;
            retFilename = fname + i + suffix;
            testFile = new File(documentFolder, retFilename);
        }
        return "file://" + documentFolder + File.separator + retFilename;
    }

    /**
     * If write permission is already granted, it sets the current page as wallpaper at once.
     * Otherwise it either shows a rationale dialog whose OK button starts the request, or requests
     * directly; a grant then finishes the work in onRequestPermissionsResult.
     */
    private void checkPermissionThenSetWallpaper() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		        					!= PackageManager.PERMISSION_GRANTED) {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        																Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		CharSequence message = getString(R.string.file_save_permission_request);
        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        			public final void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        					case DialogInterface.BUTTON_POSITIVE:
        						ActivityCompat.requestPermissions(Gallery176859.this,
        								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        																permissionRequestCode);
        						break;
        					// Cancel leaves the permission unrequested, and no wallpaper is set.
        					case DialogInterface.BUTTON_NEGATIVE:
        						break;
        				}
        			}
        		};
        		new AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok, listener)
        		.setNegativeButton(android.R.string.cancel, listener)
        		.create().show();
        	} else {
        		ActivityCompat.requestPermissions(this,
        				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode
        				);
        	}
        } else {
        	setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Indices outside 0..count-1 are ignored, which lets onPageScrolled pass position+1 on the
     * last page. instantiateItem hands back the fragment the adapter already holds for that index,
     * or creates one, and the override also records it in fragmentRefs.
     */
    private void refreshPageFragment(int index, boolean captionsEnabled, boolean retainCaption) {
        PhotoViewerFragment fragment;
        if (index >= 0 && index < pagerAdapter.getCount()) {
            fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsEnabled, retainCaption);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String retString = getString(R.string.Gallery176859_activity_title);
        return retString;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean retValue = false;
        retValue = false;

        return retValue;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery176859_activity_title);
        // When restoring, the key defaults to true if it is absent; on a fresh start captions
        // follow captionsAvailable.
        this.captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsAvailable;
        captionStore = CaptionStore.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The system sends ACTION_WALLPAPER_CHANGED after any wallpaper change, which is what lets
        // WallpaperSetReceiver confirm a setStream call made here.
        registerReceiver(wallpaperChangedReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // A caller can open the gallery at a given photo by passing "index_position"; -1 or a
        // missing extra leaves the pager on page 0.
        if (hasIndexPosition) {
            Bundle extras = this.getIntent().getExtras();
            int indexPosition = (extras != null) ? extras.getInt("index_position", -1) : -1;
            if (indexPosition != -1) {
                viewPager.setCurrentItem(indexPosition, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same container.
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    /**
     * Items are told apart by group ID, 1 for wallpaper and 3 for share, rather than by item ID;
     * onContextItemSelected switches on those groups.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    /**
     * Actions always apply to the pager's current page rather than to the view the menu was opened
     * on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPosition = viewPager.getCurrentItem();
        if (currentPosition == GridView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
				if (canSetWallpaper) {
					checkPermissionThenSetWallpaper();
				}
                return true;
            case 2:
                return true;
            case 3:
                if (canShare) {
                    Intent intent = createShareIntent(currentPosition);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflated items are removed when their feature is off. The share item is added in code with
     * the R.id.share ID so that onOptionsItemSelected can handle it, and it is always shown as a
     * toolbar action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!this.captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Toggling captions updates the current page with retainCaption true and every other
     * still-cached fragment with false. Fragments that have been destroyed or garbage-collected
     * yield null and are skipped; they pick up the new captionsShown value when getItem recreates
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        handled = true;

        switch (item.getItemId()) {
            case R.id.captions:
                this.captionsShown = !this.captionsShown;
                int currentItem = viewPager.getCurrentItem();
                refreshPageFragment(currentItem, captionsShown, true);
                // Loops over every position, but only entries whose weak reference still resolves
                // are touched.
                for (int iterator = 0; iterator < pagerAdapter.getCount(); iterator++) {
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(iterator);
                    if (weakRef != null) {
                        cachedFragment = weakRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (iterator != currentItem && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                checkPermissionThenSetWallpaper();
                break;
            case R.id.share:
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While dragging, both the page at position and the page to its right are partly visible, so
     * both are given the current caption state.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        refreshPageFragment(position, captionsShown, false);
        refreshPageFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.viewPager.activeView = null;
        refreshPageFragment(position, captionsShown, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A grant sets the wallpaper for whichever page is current when the result arrives, not when
     * the request was made. A denial, or an empty result from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
				@NonNull String[] permissions, @NonNull int[] grantResults) {
    	switch (requestCode) {

    	case 2: {
    		// If request is cancelled, the result arrays are empty.
    		if (grantResults.length > 0 &&
    				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(this.viewPager.getCurrentItem());
			}
			break;
		}
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
    }

    /**
     * Uses the same key and default as onCreate, so captionsShown is set before the superclass
     * restores the rest of the state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The "CaptionState" key written here is read back in onCreate and onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("CaptionState", this.captionsShown);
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
     * This layout must contain a PhotoViewPager with ID pager and a LinearLayout with ID
     * contentAdLayout, because onCreate casts both.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart; any other style ID passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();

        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (result == R.style.DetailOverrides_UnpinnedNoImage) result = R.style.DetailOverrides_PinnedNoImage;

        return result;
    }

    /**
     * Streams the asset into outputFile through an 8 KB buffer. Exceptions are printed and then
     * rethrown so that the caller's catch block sees them, and both streams are closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor inputAssetFd, File outputFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(inputAssetFd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            int bytesRead = -1;
            // read returns -1 only at end of stream; a short read writes just the bytesRead bytes.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

        } catch (IOException ioException) {
            ioException.printStackTrace();
            throw ioException;

        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();

            } catch (IOException ioException) {
                ioException.printStackTrace();
                throw ioException;
            }
        }
    }

    private Intent createShareIntent(int position) {
        Intent retIntent = null;

        if (this.canShare) {
            retIntent = this.canShare ? new Intent(Intent.ACTION_SEND) : null;

            if (retIntent == null) return retIntent;

            retIntent.setType("image/jpeg");
            String photoAssetFilename = this.getPhotoPath(position);
            if (photoAssetFilename != "") {
				// Content URI served by the app's FileAssetProvider
				retIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("content://" + "com.eldevan.quotes.wallpaper.provider.FileAssetProvider" +
								"/" + photoAssetFilename));
            } else {
                retIntent = null;
            }
        }

        if (retIntent != null) {
            Intent intentParam = retIntent;
            retIntent = Intent.createChooser(intentParam, this.getString(R.string.share_using));
        }
        return retIntent;
    }

    /**
     * Returns the asset path, meaning the gallery's asset folder, then "/", then the array entry,
     * for example "<folder>/a.jpg" for entry "a.jpg". It returns "" when position is outside the
     * array or the entry is empty, and callers test for that "".
     */
    private String getPhotoPath(int position) {
        String retValue = "";
        String[] photoPaths = getResources().getStringArray(R.array.Gallery176859_photo_files);
        if (position >= 0 && position < photoPaths.length) {
            if (photoPaths[position] != "") {
                retValue = "Gallery176859/gallery_736333_498785_176859" + "/" + photoPaths[position];
            }
        }
        return retValue;
    }

    /**
     * Chooses between two routes. On API 9 and later, or when WallpaperFallback is supported, it
     * exports the photo, resolves a MediaStore content Uri and asks the user which app should use
     * it. Otherwise it writes the asset straight to WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        Intent intent;
        Uri photoUri;
        File file;
        String absolutePath;
        Cursor cursor;
        ContentValues values;
        String photoPath;
        InputStream inputStream;
        if (canSetWallpaper && (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported())) {

            if (canSetWallpaper) {
                photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // canSetWallpaper is true on this path, so the exported file is named
                    // "wallpaper" plus the asset's extension.
                    photoUri = exportPhotoToGallery(position, this.canSetWallpaper);
                    file = new File(photoUri.getPath());
                    absolutePath = file.getAbsolutePath();

                    // Looks up the exported file's MediaStore row by its absolute path in the DATA
                    // column. The scan broadcast sent during export may not have been handled yet.
                    cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{absolutePath}, null);

                    Uri imageFileContentUri = null;

                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(
                                cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        imageFileContentUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));
                    } else if (file.exists()) {
                        // When the scan has not indexed the file yet, a row holding only the DATA
                        // path is inserted so that a content Uri exists to hand to other apps.
                        values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, absolutePath);

                        imageFileContentUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }

                    if (imageFileContentUri != null) {
                        // ACTION_ATTACH_DATA asks another app to use the image, for example as
                        // wallpaper. The grant flags let the chosen app open the content Uri.
                        intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageFileContentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent = Intent.createChooser(intent,
                                getString(R.string.set_as_chooser_title));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.getActivityTitleForAnalytics();

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException activityNfex) {
                            // When no activity handles the chooser, the code launches
                            // WallpaperFallback if it is available and otherwise sets the
                            // wallpaper directly from the asset stream.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    photoPath = getPhotoPath(position);
                                    if (photoPath != "") {
                                        try {
                                            // The flag is raised before setStream because the
                                            // resulting ACTION_WALLPAPER_CHANGED broadcast is what
                                            // shows the success toast. It is cleared on
                                            // IOException so that a later, unrelated wallpaper
                                            // change does not produce that toast.
                                            wallpaperSetPending = true;
                                            inputStream = getResources().getAssets().open(photoPath);
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                            this.getActivityTitleForAnalytics();

                                        } catch (IOException ioException) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npex) {
                                }
                            }
                        }
                    }
                }
            }

        } else if (canSetWallpaper) {
            // Used on devices below API 9 without WallpaperFallback support; the asset is applied
            // directly with no export or chooser.
            photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try {
                    this.wallpaperSetPending = true;
                    inputStream = getResources().getAssets().open(photoPath);
                    WallpaperManager.getInstance(this).setStream(inputStream);
                    this.getActivityTitleForAnalytics();
                } catch (IOException ioException) {
                    this.wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs on every wallpaper change while the activity is registered, and reads and clears the
     * activity's wallpaperSetPending flag, so at most one toast is shown per setStream attempt.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only the fragments near the current page. The position-keyed
     * map of weak references lets the activity reach the live ones without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clears the reference but leaves the map entry, so later lookups for this position
         * resolve to null until instantiateItem stores a new one.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakRef = (WeakReference) this.fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        /**
         * The count is read from the resource array on every call, so it always matches the paths
         * getPhotoPath resolves.
         */
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery176859_photo_files).length;
        }

        /**
         * Builds the fragment from three parallel arrays indexed by position. The titles and
         * captions arrays must be at least as long as the paths array, or indexing throws. The
         * initial caption state comes from captionsShown at creation time.
         */
        public final Fragment getItem(int position) {
            Fragment fragment;
            Resources resources = Gallery176859.this.getResources();
            if (resources != null) {
                String[] photoPaths = resources.getStringArray(R.array.Gallery176859_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery176859_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery176859_photo_captions);

                if (photoPaths != null && photoTitles != null && photoCaptions != null) {
					fragment = PhotoViewerFragment.newInstance("Gallery176859/gallery_736333_498785_176859" + "/" + photoPaths[position], photoTitles[position],
							photoCaptions[position], captionsShown, Gallery176859.this.captionStore);
					return fragment;
                }
            }
            fragment = null;
            return fragment;
        }

        /**
         * super returns the fragment already held for this position, or a new one from getItem.
         * Any earlier reference is cleared and replaced, so the map always points at the latest
         * fragment for each position.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment result = (PhotoViewerFragment) object;
                WeakReference<Fragment> weakRef = (WeakReference) this.fragmentRefs.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }

                this.fragmentRefs.put(position, new WeakReference(result));
            }

            return object;
        }
    }
}
