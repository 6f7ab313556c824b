/*
 * An Android activity that pages full-screen through images bundled as app assets, listed by a
 * string-array resource, and lets the user toggle captions, share the current image or set it as
 * wallpaper. The pager adapter builds one viewer fragment per array entry and keeps weak
 * references to the fragments it creates, so caption visibility can be pushed to them from the
 * page-change callbacks and the captions menu item. Setting a wallpaper first checks the
 * storage-write permission, then copies the asset into the public Pictures folder, finds or
 * inserts its MediaStore row and offers an attach-data chooser, falling back to WallpaperFallback
 * or WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy toasts when
 * the wallpaper-changed broadcast arrives while a set is pending. Caption visibility survives
 * recreation through the saved-instance bundle.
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
import android.content.res.AssetManager;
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
 * To add an image to the gallery:
 *
 *  (1) Drop the file into assets/Gallery176738/gallery_736333_498785_176738
 *  (2) Add filename to photo_files string array
 *  (3) Add title to photo_titles string array
 */
public class Gallery176738 extends AndromoActivity implements ViewPager.OnPageChangeListener {
  /**
   * Static, so every instance of the activity shares it; isParentReachable is its only caller
   * here.
   */
  private static NavigationHelper navigationHelper = new NavigationHelper();

  /**
   * Set to 2 in checkPermissionThenSetWallpaper and matched by case 2 in
   * onRequestPermissionsResult, so those two values must stay equal.
   */
  private int permissionRequestCode;
  /**
   * Created in onCreate, as is pager below; both are null before onCreate runs.
   */
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  int pendingIndex = -1;
  /**
   * When false, onCreate ignores the "index_position" extra and the pager opens on its first page.
   */
  private boolean useIndexExtra = false;
  /**
   * Computed once when the instance is constructed; it gates the wallpaper menu items, the
   * context-menu entry and every branch of setAsWallpaper.
   */
  private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
  private boolean shareEnabled = true;
  private boolean captionsEnabled = true;
  /**
   * Final, so the object registered in onCreate is the same one unregistered in onDestroy.
   */
  private final WallpaperChangedReceiver wallpaperReceiver = new WallpaperChangedReceiver();
  /**
   * Only the direct WallpaperManager paths set this to true; the chooser path leaves it false, so
   * no success toast follows a wallpaper set through another app.
   */
  private boolean wallpaperSetPending = false;     /** True after user set as wallpaper, until wallpaper is actually changed */
  /**
   * This initial value is overwritten in onCreate from saved state or from captionsEnabled.
   */
  private boolean captionsVisible = captionsEnabled;

    /**
     * Obtained in onCreate and handed to each fragment by getItem, so it must be set before the
     * adapter builds its first page.
     */
    private CaptionStore captionStore = null;

    private Uri exportPhotoToStorage(int position, boolean forWallpaper) {
        String uriStr =  getPhotoPath(position);
        if (uriStr != "") {
            Uri uri = Uri.parse(uriStr);
            if (uri != null) {
                String filename = uri.getLastPathSegment();

                File destDir = null;
                // The extension is taken from the last dot, so "sunset.jpg" gives ".jpg".
                String suffix = filename.substring(filename.lastIndexOf("."));

                // Wallpaper exports keep the extension but replace the base name, so "sunset.png"
                // is saved as "wallpaper.png", or "wallpaper1.png" once that file exists.
                if (forWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        suffix = ".jpg";
                    } else {
                        suffix = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else {
                    // default to .jpg
                    if (filename == null || "".equals(filename)) {
                        // Other exports keep their original asset file name.
                        filename = "image";
                        suffix = ".jpg";
                    }
                }


                // Exported images are saved to the public Pictures folder

                if (Build.VERSION.SDK_INT >= 8) {
                    // API 8 and later ask the platform for the public Pictures directory; older
                    // builds join the path by hand. Both use the same subfolder name.
                    destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                }
                else {
                    destDir =  new File(Environment.getExternalStorageDirectory()+ File.separator +"Pictures" + File.separator + "Family Quotes Wallpapers");
                }

                if (!destDir.exists()) {
                    // Creates the whole folder chain on the first export.
                    destDir.mkdirs();
                }


                String absoluteDestFilePath = destDir.getAbsolutePath();
                Uri destFileUri = null;

                if (absoluteDestFilePath != null) {
                    absoluteDestFilePath = uniqueFileUri(absoluteDestFilePath, filename, suffix);
                }

                if (absoluteDestFilePath != null) {
                    destFileUri = Uri.parse(absoluteDestFilePath);
                }

                File destFile = null;

                if (destFileUri != null) {
                    destFile = new File(destFileUri.getPath());
                }

                if (destFile != null) {
                    AssetManager am = getResources().getAssets();
                    AssetFileDescriptor afd;
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which lands in the catch below.
                        afd = am.openFd(uriStr);
                        copyAssetToFile(afd, destFile);

                        // Let the media scanner pick up the new file
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(destFileUri);
                        sendBroadcast(intent);
                        return destFileUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return destFileUri;
            }
        }

        return null;
    }

    private static String uniqueFileUri(String path, String name, String extension) {
        String parent = path;
        String fileName = name + extension;
        File tempFile = new File(parent, fileName);
        int i = 0;
        while (tempFile.exists()) {
            i++;
            fileName = name + i + extension;
            tempFile = new File(parent, fileName);
        }
        return "file://" +parent +File.separator +fileName;
    }


    /**
     * Has three outcomes: with the permission already granted it sets the current page as
     * wallpaper at once; otherwise it shows a rationale dialog first when the platform asks for
     * one, or requests the permission directly. In both request cases the wallpaper is set later,
     * from onRequestPermissionsResult.
     */
    private void checkPermissionThenSetWallpaper() {

        // Write permission request code
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Only the positive button sends the permission request; cancel closes the dialog
                // and nothing else happens.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Gallery176738.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        // Nothing to do
                            break;
                    }
                }
            };

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                new AlertDialog.Builder(Gallery176738.this)
                    .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .create().show();
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

        } else {
            // Permission already granted - proceed
            setAsWallpaper(this.pager.getCurrentItem());
        }
        // ContextCompat.checkSelfPermission just checks the status of the permission.
        // It does not prompt the user to grant a permission if the app doesn't already have it.
    }

    /**
     * Positions outside 0..count-1 are ignored, which lets callers pass position + 1 from the last
     * page. instantiateItem returns the fragment the adapter already holds for that slot or builds
     * one through getItem, and the override records it in the weak-reference map.
     */
    private void updateFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
        if (position < 0 || position >= pagerAdapter.getCount()) return;
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
        if (fragment != null) fragment.setCaptionVisible(captionsVisible, animate);
    }

    /**
     * Copies an asset out to a file.
     *
     * @param afd        the AssetFileDescriptor for the file
     * @param targetFile the System file path where the file should go
     * @throws IOException if the asset file could not be opened, or if the file could
     *                     not be copied due to a filesystem error.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {
        // Copy the file out.
        InputStream in = null;
        OutputStream out = null;
        // Holds a copy failure so the streams can be closed before it is rethrown.
        IOException callerIOException = null;
        try {
            // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buf = new byte[8192];
            out = null;

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            callerIOException = e;
            e.printStackTrace();
        } finally {
            // Runs whether or not the copy failed. An IOException from close is rethrown from
            // here, and it then replaces any copy error held above.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

        // Rethrows the copy failure only after both streams have been closed.
        if (callerIOException != null) {
            throw callerIOException;
        }
    }

    private Intent createShareIntent(int position) {

        if (!shareEnabled) return null;

        Intent intent = null,
                tempIntent = null;

        boolean success = false;

        if (shareEnabled) {
            tempIntent = new Intent(Intent.ACTION_SEND);
            tempIntent.setType("image/jpeg");
            String gridUriStr = getPhotoPath(position);
            if (gridUriStr != "") {
                Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + gridUriStr);
                tempIntent.putExtra(Intent.EXTRA_STREAM, uri);
                success = true;

                intent = tempIntent;
            }
        }

        if (success) {
            return Intent.createChooser(intent, getString(R.string.share_using));
        }

        return null;
    }

	/**
	 * Maps a pager position to its path inside the assets folder. It returns "" for out-of-range
	 * positions, so callers test for "" rather than null. Entry "a.jpg" gives
	 * "Gallery176738/gallery_736333_498785_176738/a.jpg".
	 */
	private String getPhotoPath(int position) {
		Resources res = getResources();
		String[] photoFiles = res.getStringArray(R.array.Gallery176738_photo_files);
		
		if (position < 0 || position >= photoFiles.length) return "";
		
		if (photoFiles[position] == "") {
			return "";
		}
		else {
			return "Gallery176738/gallery_736333_498785_176738/" + photoFiles[position];
		}
	}

    /**
     * Does nothing when wallpaper support is off. On API 9 and later, or when WallpaperFallback
     * reports support, it exports the image and offers an attach-data chooser; on other devices it
     * streams the asset straight into WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperSupported) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
                if (wallpaperSupported) {
                    String uriStr = getPhotoPath(position);
                    if (uriStr != "") {
                        // forWallpaper is always true inside this branch, so the exported file is
                        // named wallpaper, wallpaper1 and so on.
                        Uri uri = exportPhotoToStorage(position, wallpaperSupported);
                        File file = new File(uri.getPath());
                        String path = file.getAbsolutePath();

                        ContentResolver cr = getContentResolver();
                        // Looks up the MediaStore row whose DATA column equals the exported file's
                        // absolute path; a row with _ID 42 yields EXTERNAL_CONTENT_URI with "/42"
                        // appended.
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{path}, null);

                        Uri finalUri = null;

                        if (cursor != null && cursor.moveToFirst()) {
                            int idColIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            int photoId = cursor.getInt(idColIndex);
                            finalUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoId));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, path);
                            finalUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        if (finalUri != null) {
                            // ACTION_ATTACH_DATA with an image type lets the user pick any app
                            // that accepts an image, such as a wallpaper setter. The grant flags
                            // give that app access to the content Uri.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(finalUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // Runs only when no activity can handle the chooser.
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.launch(this);
                                } else {
                                    // No chooser available: set the wallpaper directly
                                    try {
                                        if (uriStr != "") {
                                            try {
                                                // Marked pending before setStream so that the
                                                // resulting wallpaper-changed broadcast produces the
                                                // success toast; a failure clears it again.
                                                wallpaperSetPending = true;
                                                InputStream inputStream = getResources().getAssets().open(uriStr);
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                                getActivityTitleForAnalytics();

                                            } catch (IOException ex) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe2) {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Set the wallpaper directly from the asset
                String uriStr = getPhotoPath(position);
                // An empty path means the position has no asset, so nothing is set.
                if (uriStr != "") {
                    try {
                        // Same pending-flag handling as in the fallback path above.
                        wallpaperSetPending = true;
                        InputStream inputStream = getResources().getAssets().open(uriStr);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * An inner class so it can read and clear the activity's wallpaperSetPending flag. Wallpaper
     * changes that arrive while no set is pending produce no toast, and each pending set toasts at
     * most once.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

  @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperSetPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }
  }
  
  // --- ViewPager.OnPageChangeListener overrides ---
  
  @Override
  public final void onPageScrollStateChanged(int state) {
  }
  
  /**
   * position is the page on the left and position + 1 is the page sliding in; both get the current
   * caption state without animation.
   */
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Fade captions in and out if a neighboring view is partially on-screen
    updateFragmentCaptions(position, captionsVisible, false);
    updateFragmentCaptions(position + 1, captionsVisible, false);
  }

  /**
   * Clears the pager's activeView field, then reapplies the caption state to the newly selected
   * page.
   */
  @Override
  public final void onPageSelected(int position) {
    this.pager.activeView = null;
    updateFragmentCaptions(position, captionsVisible, false);
  }
  
  // --- Activity method overrides ---
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery176738_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * Swaps the two unpinned detail styles for their pinned versions and passes any other style
   * through unchanged.
   */
  @Override
  protected int getDetailOverridesResId() {
    int resId = super.getDetailOverridesResId();
    if ( resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage )
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    else if ( resId == R.style.DetailOverrides_UnpinnedNoImage )
      return R.style.DetailOverrides_PinnedNoImage;
    else
      return resId;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray( R.array.activity_000_classes );
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // The "material" argument is passed straight to the shared helper.
    return Gallery176738.navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is
   * consumed and does nothing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = pager.getCurrentItem();
    if (position == -1) return super.onContextItemSelected(item);  // Shouldn't happen
    switch (item.getGroupId()) {
    case 1: // Set as wallpaper
      // Goes through the permission check rather than calling setAsWallpaper directly.
      if (wallpaperSupported) checkPermissionThenSetWallpaper();
      return true;
    case 2:
      return true;
    case 3: // Share
      if (shareEnabled) {
        Intent shareIntent = createShareIntent(position);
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
    // Caption state is decided before the adapter exists, so the first fragments built by getItem
    // already get the right visibility.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery176738_activity_title);

    if (savedInstanceState != null) {
      // A missing key defaults to visible.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }
    else
      captionsVisible = captionsEnabled;

      // Must come before the adapter below, since getItem passes captionStore to each fragment.
      captionStore = CaptionStore.getInstance(this);

      // Register broadcast receiver to handle 'wallpaper successfully set' Toast
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Paired with unregisterReceiver in onDestroy.
    registerReceiver(wallpaperReceiver, filter);
    
    this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    this.pager = (PhotoViewPager) findViewById(R.id.pager);

    // Converts a 16 dp gap between pages to pixels; at density 2.0 that is 32 px.
    this.pager.setPageMargin((int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));

    this.pager.setAdapter(this.pagerAdapter);
    // Routes the scroll and selection callbacks to this activity so captions follow the visible
    // pages.
    this.pager.setOnPageChangeListener(this);
    
    if (useIndexExtra) {
      Bundle extras = getIntent().getExtras();
      // The extra defaults to -1, and -1 leaves the pager on its first page.
      int startIndex = extras != null ? extras.getInt("index_position", -1) : -1;
      if (startIndex != -1) {
          this.pager.setCurrentItem(startIndex, false);
      }
    }
    final int adLayoutResId = R.id.contentAdLayout;
    // The same ad load is repeated in onDelayedAdLoad.
    AdLoader.loadAd(this, (LinearLayout) findViewById(adLayoutResId), AdConfig.CONTENT );
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    // Entries appear only for enabled features; their group ids are read back in
    // onContextItemSelected.
    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (this.wallpaperSupported) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    
    if (this.shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflator = this.getMenuInflater();
    menuInflator.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
        // The inflated menu holds caption and wallpaper items, which are removed when the feature
        // is off.
        if (!this.captionsEnabled) {
          menu.removeItem(R.id.captions);
        }
        if (!this.wallpaperSupported) {
          menu.removeItem(R.id.set_as_wallpaper);
        }
    }

    if (this.shareEnabled) {
      // The share item is added here rather than inflated, always shown as an action with a share
      // icon.
      MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    
    // Calls the superclass last so it can add its own items to the finished menu.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final int adLayoutResId = R.id.contentAdLayout;
        // Repeats the onCreate ad load into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(adLayoutResId), AdConfig.CONTENT );
    }

    @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregister the broadcast receiver (see onCreate)
      unregisterReceiver(wallpaperReceiver);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Flips visibility; the current page fades, and every other fragment still held by the adapter
    // switches at once.
    case R.id.captions:
      captionsVisible = !captionsVisible;
      
      int position = this.pager.getCurrentItem();
      
      // For current fragment, fade text in or out
      updateFragmentCaptions(position, captionsVisible, true);
      
      // For other fragments, set text immediately
      for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
        Fragment fragment = null;
        // The map is keyed by position; get returns null once destroyItem has cleared the
        // reference or the fragment has been collected, and such slots are skipped.
        WeakReference<Fragment> ref = this.pagerAdapter.fragments.get(i);
        if (ref != null) {
          fragment = ref.get();
        }
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
        if (i != position && photoFragment != null) {
          photoFragment.setCaptionVisible(captionsVisible, false);
        }
      }

      return true;
    case R.id.share:
      startActivity(createShareIntent(this.pager.getCurrentItem()));
      return true;
        case R.id.set_as_wallpaper:
            // Goes through the same permission check as the context-menu entry.
            checkPermissionThenSetWallpaper();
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Uses whichever page is current when the result arrives, not necessarily the page
            // shown when permission was requested.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setAsWallpaper(this.pager.getCurrentItem());

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Read again here before super restores the views; the default is visible.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
      // Saved under the same "CaptionState" key that onCreate and onRestoreInstanceState read.
      outState.putBoolean("CaptionState", captionsVisible);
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
    // Inflates the photo_main layout, which supplies the pager and ad layout ids looked up in
    // onCreate.
    setContentView(R.layout.photo_main);
  }
  
  // --- Pager adapter ---
  
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Maps each position to a weak reference, so the map never keeps a fragment alive after the
     * state adapter releases it.
     */
    Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();
    
    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }
    
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // Clears the reference but keeps the key; later lookups then see null.
      WeakReference<Fragment> ref = fragments.get(position);
      if (ref != null) ref.clear();
    }

    @Override
    public final int getCount() {
      // The page count is the number of entries in the photo_files array, read again on every
      // call.
      return getResources().getStringArray(R.array.Gallery176738_photo_files).length;
    }
    
    /**
     * Builds a page from the three parallel arrays at the same index, so the titles and captions
     * arrays need at least as many entries as photo_files. Each fragment gets the activity's
     * caption state at creation time.
     */
    @Override
    public final Fragment getItem(int index) {
      Resources res = getResources();
      if (res == null) return null;
      String[] fileUrls = res.getStringArray(R.array.Gallery176738_photo_files);
      String[] titles = res.getStringArray(R.array.Gallery176738_photo_titles);
      String[] captions = res.getStringArray(R.array.Gallery176738_photo_captions);
      if (fileUrls == null || titles == null || captions == null) return null;
      
      return PhotoViewerFragment.newInstance( 
          "Gallery176738/gallery_736333_498785_176738/" + fileUrls[index],
          titles[index],
          captions[index],
          captionsVisible, captionStore);
    }
    
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      // The superclass returns the fragment it already holds, or one built by getItem.
      Object object = super.instantiateItem(container, position);
      if (object != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) object;
        WeakReference<Fragment> oldRef = fragments.get(position);
        // Clears any earlier reference for this slot before recording the current fragment, so
        // each position keeps one live entry.
        if (oldRef != null) oldRef.clear();
        fragments.put(position, new WeakReference<Fragment>(fragment));
      }
      return object;
    }
  }
}
