/*
 * Shows a swipeable gallery of photos bundled as app assets, one page per entry in a string-array
 * resource, with actions to share the current photo, toggle captions and set it as the wallpaper.
 * The pager adapter builds each page from parallel file, title and caption arrays, and keeps weak
 * references to the fragments it has created, by position, so the caption toggle can reach pages
 * that already exist. Setting a wallpaper first checks write-storage permission, then copies the
 * asset into a public pictures folder, registers it in the media store and offers a "set as"
 * chooser; if no app handles that, it falls back to streaming the asset to the wallpaper manager.
 * A broadcast receiver, registered in onCreate and unregistered in onDestroy, shows a toast when a
 * wallpaper change started here is reported. Caption visibility survives recreation through the
 * instance state bundle.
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
 * Listens to its own pager so caption visibility can be pushed to pages as they scroll into view.
 */
public class Gallery176870 extends AndromoActivity implements ViewPager.OnPageChangeListener {

  /**
   * Static, so one helper serves every instance; only isParentReachable uses it.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  PhotoViewPager viewPager;
  PhotoPagerAdapter pagerAdapter;

  int currentIndex = -1;
  /**
   * While false, onCreate ignores any index_position extra and the pager opens on its first page.
   */
  private boolean restorePositionFromIntent = false;
  /**
   * Read once when the instance is built; it gates the wallpaper menu entries and the whole of
   * setAsWallpaper.
   */
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
  private boolean shareEnabled = true;
  private boolean captionsDefault = true;
  private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
  /**
   * Set just before a wallpaper stream is written, so the receiver toasts only for changes this
   * screen started, then resets it.
   */
  private boolean wallpaperPending = false;
  /**
   * onCreate overwrites this from saved state, or from captionsDefault on a fresh start.
   */
  private boolean captionsVisible = captionsDefault;
  /**
   * Stays null until onCreate and is handed to every fragment getItem creates.
   */
  private CaptionStore captionStore = null;

  private final class WallpaperChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
      // Wallpaper changes from other sources leave the flag false and are ignored.
      if (Gallery176870.this.wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        Gallery176870.this.wallpaperPending = false;
      }
    }
  }

  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by page position; the weak references keep the adapter from holding fragments the
     * pager has dropped, and the caption toggle in onOptionsItemSelected walks this map.
     */
    Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

    public PhotoPagerAdapter(final FragmentManager fm) {
      super(fm);
    }
    
    @Override
    public final Fragment getItem(final int position) {
      // Returns null when resources are unavailable. The three arrays are read on each call and
      // matched by index, so titles and captions must be at least as long as the files array.
      Fragment result = null;
      final Resources resources = getResources();
      String[] files;
      String[] titles;
      String[] captions;
      
      if (resources != null) {
        files = resources.getStringArray(R.array.Gallery176870_photo_files);
        titles = resources.getStringArray(R.array.Gallery176870_photo_titles);
        captions = resources.getStringArray(R.array.Gallery176870_photo_captions);
        
        if (files != null && titles != null && captions != null) {
          // The asset folder prefix here must match the one getPhotoAssetPath builds, or sharing
          // and wallpaper would point at a different file than the page shows.
          result = PhotoViewerFragment.newInstance("Gallery176870/gallery_736333_498785_176870/" + files[position],
              titles[position], captions[position],
              Gallery176870.this.captionsVisible, Gallery176870.this.captionStore);
        }
      }
      
      return result;
    }
    
    @Override
    public final Object instantiateItem(final ViewGroup container, final int position) {
      // The superclass returns the fragment already added for this position, or calls getItem to
      // make one; the cast below assumes every page is a PhotoViewerFragment.
      final Object fragment = super.instantiateItem(container, position);
      if (fragment != null) {
        final PhotoViewerFragment thisFragment = (PhotoViewerFragment) fragment;
        WeakReference<Fragment> thisRef = fragmentCache.get(position);

        if (thisRef != null) {
          // updateFragmentCaptions calls instantiateItem repeatedly for the same position, so the
          // old reference is cleared and the entry replaced rather than added.
          thisRef.clear();
        }

        fragmentCache.put(position, new WeakReference<Fragment>(thisFragment));
      }
      return fragment;
    }

    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object) {
      super.destroyItem(container, position, object);
      // The map entry stays but is cleared, so later get() returns null and the caption loop skips
      // this page.
      WeakReference<Fragment> thisRef = fragmentCache.get(Integer.valueOf(position));
      if (thisRef != null) {
        thisRef.clear();
      }
    }

    @Override
    public final int getCount() {
      // The page count follows the files array alone.
      return getResources().getStringArray(R.array.Gallery176870_photo_files).length;
    }

  }
  
  @Override
  protected int getDetailOverridesResId() {
    // Swaps only the two unpinned styles for their pinned variants; any other style passes through
    // unchanged.
    int detailOverrides = super.getDetailOverridesResId();
      
    if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
      detailOverrides = R.style.DetailOverrides_PinnedNoImage;
    }
      
    return detailOverrides;
  }

  private Uri exportPhotoToStorage(final int position, final boolean isWallpaper) {
    Uri photoUri = null;
    final String photoAssetPath = getPhotoAssetPath(position);
    if (photoAssetPath != "") {
      photoUri = Uri.parse(photoAssetPath);
    }
    if (photoUri == null) {
      return null;
    }

    // Generate destination file name
    File outputFile = null;
    final String photoPathLastSegment = photoUri.getLastPathSegment();
    // Keeps the extension with its dot; for example "sunset.png" gives ".png".
    String photoFileName = photoPathLastSegment.substring(photoPathLastSegment.lastIndexOf("."));

    String outFilePrefix = photoPathLastSegment;
    String outFileSuffix = photoFileName;

    // Wallpaper copies are named "wallpaper" plus the source extension, so "sunset.png" becomes
    // wallpaper.png, then wallpaper1.png once that exists.
    if (isWallpaper) {
      outFilePrefix = "wallpaper";

      if (photoPathLastSegment != null && !"".equals(photoPathLastSegment)) {
        outFileSuffix = photoPathLastSegment.substring(photoPathLastSegment.lastIndexOf("."));
      } else {
        outFileSuffix = ".jpg";
      }
    } else if (photoPathLastSegment == null || "".equals(photoPathLastSegment)) {
      outFilePrefix = "image";
      outFileSuffix = ".jpg";
    }

    // Ensure directory
    File exportDirectory;
    
    // API 8 and later ask for the public Pictures directory; older builds assemble the same path
    // by hand, and both end in the same subfolder.
    if (Build.VERSION.SDK_INT >= 8) {
      exportDirectory = new File(
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
    } else {
      exportDirectory = new File(
          Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
    }
    
    if (!exportDirectory.exists()) {
      exportDirectory.mkdirs();
    }
    
    // Check for filename conflict
    String uniquePath = exportDirectory.getAbsolutePath();
    if (uniquePath != null) {
      // uniqueFileUrl never returns null, so the branch below always gets a path.
      uniquePath = uniqueFileUrl(uniquePath, outFilePrefix, outFileSuffix);
    }

    if (uniquePath != null) {
      photoUri = Uri.parse(uniquePath);
      if (photoUri != null) {
        outputFile = new File(photoUri.getPath());
      }
    } else {
      photoUri = null;
    }
    
    // Write out the file
    if (outputFile != null) {
      try {
        // openFd needs the asset stored uncompressed in the package; otherwise it throws an
        // IOException, which is caught below.
        final AssetFileDescriptor photoFile = getResources().getAssets().openFd(photoAssetPath);
        copyAssetToFile(photoFile, outputFile);
        // Asks the media scanner to index the new file so it appears to gallery and wallpaper
        // apps.
        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
        sendBroadcast(mediaScanIntent);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    return photoUri;
  }

  private static String uniqueFileUrl(final String filePath, final String filePrefix, final String fileSuffix) {
    String fileName = filePrefix + fileSuffix;
    File testFile = new File(filePath, fileName);
    int extraIndex = 0;

    while (testFile.exists()) {
      extraIndex++;
      fileName = filePrefix + extraIndex + fileSuffix;
      testFile = new File(filePath, fileName);
    }

    return "file://" + filePath + File.separator + fileName;
  }

  /**
   * Set to 2 before each request; onRequestPermissionsResult matches on the literal 2.
   */
  private int permissionRequestCode;
  
  /**
   * Already granted means the current page is set at once; after an earlier denial a rationale
   * dialog asks first and only OK starts the request; otherwise the request starts directly.
   * Either request finishes in onRequestPermissionsResult.
   */
  private void checkPermissionAndSetWallpaper() {
    permissionRequestCode = 2;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final String fileSaveNotice = getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery176870.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // Cancel leaves the wallpaper unchanged and asks nothing further.
                break;
            }
          }
        };
        
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(fileSaveNotice).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).create().show();
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
      }
    } else {
      setAsWallpaper(viewPager.getCurrentItem());
    }
  }

  @Override
  public final void onPageScrollStateChanged(final int state) {
    // Do nothing
  }

  private void updateFragmentCaptions(final int index, final boolean value, final boolean animate) {
    // The bounds check makes the position + 1 call from onPageScrolled a no-op on the last page.
    // instantiateItem returns the existing fragment or creates one, and refreshes its cache entry.
    if (index >= 0 && index < pagerAdapter.getCount()) {
      final PhotoViewerFragment thisFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
      if (thisFragment != null) {
        thisFragment.setCaptionVisible(value, animate);
      }
    }
  }

  /**
   * Fires repeatedly during a drag; both the page leaving and the page coming in get the current
   * visibility, without animation, so the incoming page matches before it settles.
   */
  @Override
  public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    // Update the caption visibility on this fragment
    updateFragmentCaptions(position, captionsVisible, false);
    
    // Apply the same caption visibility to the fragment for the next page
    updateFragmentCaptions(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(final int position) {
    // Remove listener reference
    viewPager.activeView = null;
    // Update the caption visibility on this fragment
    updateFragmentCaptions(position, captionsVisible, false);
  }

  /**
   * Copies in 8 KiB chunks until read returns -1. Both streams are closed in the finally block,
   * and any IOException is printed and rethrown to the caller.
   */
  private static void copyAssetToFile(final AssetFileDescriptor sourceFd, final File destFile) throws IOException {
    InputStream is = null;
    OutputStream os = null;
    try {
      final byte[] buffer = new byte[8 * 1024];
      is = new BufferedInputStream(sourceFd.createInputStream());
      os = new BufferedOutputStream(new FileOutputStream(destFile));

      while (true) {
        int bytesRead = is.read(buffer);
        if (bytesRead == -1) {
          break;
        }
        os.write(buffer, 0, bytesRead);
      }

    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Returns a chooser wrapping an ACTION_SEND intent, or null when sharing is off or the index has
   * no asset. The MIME type is fixed at image/jpeg whatever the file extension.
   */
  private Intent createShareIntent(final int currentItem) {
    Intent resultIntent = null;
    Intent shareIntent = null;
    
    if (shareEnabled) {
      if (shareEnabled) {
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        
        final String photoAssetPath = getPhotoAssetPath(currentItem);
        if (photoAssetPath != "") {
          shareIntent.putExtra(Intent.EXTRA_STREAM,
              Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoAssetPath));
          resultIntent = shareIntent;
        }
      }
      
      if (resultIntent != null) {
        resultIntent = Intent.createChooser(resultIntent, getString(R.string.share_using));
      }
    }
    
    return resultIntent;
  }

  /**
   * Returns "" for an index outside the files array, such as -1 or the page count; callers test
   * for "" before using the path.
   */
  private String getPhotoAssetPath(final int index) {
    
    final String[] photoFiles = getResources().getStringArray(R.array.Gallery176870_photo_files);
    String photoAssetPath = "";

    if (index >= 0 && index < photoFiles.length) {
      if (photoFiles[index] != "") {
        photoAssetPath = "Gallery176870/gallery_736333_498785_176870/" + photoFiles[index];
      }
    }

    return photoAssetPath;
  }

  /**
   * Does nothing unless wallpaper support is enabled. Each path that writes the stream directly
   * sets wallpaperPending first so the resulting change broadcast produces the success toast.
   */
  private void setAsWallpaper(final int index) {
    
    if (wallpaperEnabled) {
      // On API 9 and later, or when the fallback reports support, the photo is exported and a
      // chooser offered; otherwise the asset is streamed straight to the wallpaper manager.
      if (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
        if (wallpaperEnabled) {
          final String photoAssetPath = getPhotoAssetPath(index);
          if (photoAssetPath != "") {
            // wallpaperEnabled is true here, so the copy gets the "wallpaper" file name.
            final Uri pictureUri = exportPhotoToStorage(index, wallpaperEnabled);
            
            final File savedImage = new File(pictureUri.getPath());
            String imagePath = savedImage.getAbsolutePath();
            Uri newUri = null;
  
            // Check to see if image resource needs to be inserted
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ", new String[] { imagePath }, null);
            // A media row already exists for this path, so its id is reused to build the content
            // Uri; id 42, for example, gives the images base Uri followed by /42.
            if (cursor != null && cursor.moveToFirst()) {
              final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
              final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
              newUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
            } else if (savedImage.exists()) {
              // Image not available in media resource so insert it
              final ContentValues contentValues = new ContentValues();
              // Registers the file by its DATA path alone. If the file neither has a row nor
              // exists, newUri stays null and nothing is launched.
              contentValues.put(MediaStore.MediaColumns.DATA, imagePath);
              newUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
            if (cursor != null) {
              cursor.close();
            }
  
            // Post a "set as" intent for the image file
            if (newUri != null) {
              // ATTACH_DATA lets the user pick what to use the image for, wallpaper included; the
              // grant flags let the chosen app open the media Uri.
              final Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
              setAs.setDataAndType(newUri, "image/*");
              setAs.putExtra("mimeType", "image/*");
              setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              final Intent intent = Intent.createChooser(setAs, getString(R.string.set_as_chooser_title));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

              getActivityTitleForAnalytics();
              
              try {
                startActivity(intent);
              } catch (ActivityNotFoundException anf) {
                // Reached only when no activity handles the chooser; the fallback launcher is
                // tried first, and the direct stream write only when it is unavailable.
                if (WallpaperFallback.isAvailable()) {
                  WallpaperFallback.launch(this);
                } else {
                  try {
                    if (photoAssetPath != "") {
                      wallpaperPending = true;
                      final InputStream is = getResources().getAssets().open(photoAssetPath);
                      final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                      wallpaperManager.setStream(is);
                      
                      getActivityTitleForAnalytics();
                    }
                  } catch (IOException ioe) {
                    // Resetting the flag keeps a later, unrelated wallpaper change from showing a
                    // success toast.
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  } catch (NullPointerException npe) {
                  }
                }
              }
            }
          }
        }
      } else {
        // Set the wallpaper directly from the asset
        final String photoAssetPath = getPhotoAssetPath(index);
        if (photoAssetPath != "") {
          try {
            wallpaperPending = true;
            final InputStream is = getResources().getAssets().open(photoAssetPath);
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            wallpaperManager.setStream(is);
            
            getActivityTitleForAnalytics();
          } catch (IOException ioe) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // Uses the same title resource that onCreate shows in the toolbar.
    return getString(R.string.Gallery176870_activity_title);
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
    // The base activity reads these class names for parent navigation.
    int stringArrayId = R.array.activity_000_classes;
    
    return getResources().getStringArray(stringArrayId);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper with the "material" style name.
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
  public boolean onContextItemSelected(final MenuItem item) {
    // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper, 3 shares; group 2
    // is consumed without action.
    final int currentItem = viewPager.getCurrentItem();
    
    if (currentItem != -1) {
      // shared handlers
      switch (item.getGroupId()) {
        case 1:
          if (wallpaperEnabled) {
            checkPermissionAndSetWallpaper();
          }
          return true;

        case 2:
          return true;
          
        case 3:
          if (shareEnabled) {
            final Intent shareIntent = createShareIntent(currentItem);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          return true;
          
        default:
          return super.onContextItemSelected(item);
      }
    }
    
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Bundle bundle;
    
    setToolbarTitle(R.string.Gallery176870_activity_title);
    if (savedInstanceState != null) {
      // Key "CaptionState" defaults to true when the bundle lacks it.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsVisible = captionsDefault;
    }
    
    // Init caption helper
    captionStore = CaptionStore.getInstance(this);

    // Register the WallpaperChangeReceiver
    final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
    // registered throws IllegalArgumentException, so the two must stay balanced.
    registerReceiver(wallpaperChangeReceiver, filter);

    // getItem reads captionStore and captionsVisible, so both are set before the adapter is
    // attached.
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    viewPager = (PhotoViewPager) findViewById(R.id.pager);
    // Converts 16 dp to pixels for this display, e.g. 32 px at density 2.0.
    viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);
    
    if (restorePositionFromIntent) {
      bundle = getIntent().getExtras();
      int position = -1;
      
      if (bundle != null) {
        position  = bundle.getInt("index_position", -1);
      }
      
      if (position != -1) {
        // Jumps without animation so the pager opens directly on the requested page.
        viewPager.setCurrentItem(position, false);
      }
    }

    // Loaded again from onDelayedAdLoad.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
    
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    
    if (wallpaperEnabled) {
      // Group 1 here and group 3 below are the ids onContextItemSelected switches on.
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    
    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuItem menuItem;
    
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    
    // The flags are fixed per instance, so these removals give the same menu each time it is
    // built.
    if (menu != null) {
      // Hide captions item when captions are disabled
      if (!captionsDefault) {
        menu.removeItem(R.id.captions);
      }
      // Hide wallpaper item when setting the wallpaper isn't available
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    
    int iconId = 0;
    
    if (shareEnabled) {
      iconId = R.drawable.ic_share_black_24dp;
      // Uses R.id.share so onOptionsItemSelected handles it, and pins it to the toolbar with the
      // share icon.
      menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(iconId);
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
    // Unregister the receiver
    super.onDestroy();
    unregisterReceiver(wallpaperChangeReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int itemId;
    int currentItem;
    
    itemId = item.getItemId();
    switch (itemId) {
      case R.id.set_as_wallpaper:
        checkPermissionAndSetWallpaper();
        return true;
        
      case R.id.share:
        currentItem = viewPager.getCurrentItem();
        startActivity(createShareIntent(currentItem));
        return true;
        
      case R.id.captions:
        // The current page animates its change; other cached pages switch instantly. Pages not yet
        // created pick up the new value from getItem when built.
        captionsVisible = !captionsVisible;
        currentItem = viewPager.getCurrentItem();
        updateFragmentCaptions(currentItem, captionsVisible, true);
        
        // Update the other fragments that are still cached
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          Fragment cachedFragment = null;
          final WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentCache.get(i);
          if (fragmentRef != null) {
            cachedFragment = fragmentRef.get();
          }
          final PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
          
          // Cleared or collected references give null and are skipped, as is the current page,
          // already updated above.
          if ((i != currentItem) && (fragment != null)) {
            fragment.setCaptionVisible(captionsVisible, false);
          }
        }
        
        return true;
    }
    
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // The results arrays are empty when the request was interrupted, so that case is treated
        // as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(viewPager.getCurrentItem());
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Restored before super, which restores the view hierarchy and pager state.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }
    
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    super.onSaveInstanceState(bundle);
    
    if (bundle != null) {
      // Written after super under the same key that onCreate and onRestoreInstanceState read.
      bundle.putBoolean("CaptionState", captionsVisible);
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
    // The layout must hold R.id.pager as a PhotoViewPager and R.id.contentAdLayout as a
    // LinearLayout, since onCreate and onDelayedAdLoad cast them.
    setContentView(R.layout.photo_main);
  }

}
