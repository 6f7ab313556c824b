/*
 * Shows a swipeable gallery of photos that are stored under an assets folder and described by
 * three parallel string-array resources holding file names, titles and captions. The inner pager
 * adapter creates one viewer fragment per position and keeps weak references to the live ones by
 * position, so the activity can push caption visibility to pages as they scroll or when the
 * captions menu item toggles it. Setting a wallpaper first passes a storage-permission check, then
 * copies the asset into public storage, registers it with MediaStore and opens an "attach data"
 * chooser, with fallback paths when no app handles it. A pending flag, set before a direct
 * WallpaperManager call and read by a broadcast receiver that is registered in onCreate and
 * unregistered in onDestroy, decides whether a success toast appears. Sharing sends a content URI
 * built from the asset path.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the page-change listener so that caption visibility follows the user while paging.
 */
public class Gallery176871 extends AndromoActivity implements ViewPager.OnPageChangeListener {
  /**
   * Shared by every instance of this activity and used only by isParentReachable.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * Set to 2 in checkStoragePermission before the rationale dialog uses it;
   * onRequestPermissionsResult matches the literal 2.
   */
  private int permissionRequestCode;
  int selectedPosition = -1;
  PhotoViewPager pager;
  PhotoPagerAdapter pagerAdapter;

  /**
   * Gates whether onCreate reads the index_position extra to open on a given page.
   */
  private boolean hasInitialIndex = false;
  /**
   * Evaluated once, when the activity object is built; when false, the wallpaper menu and
   * context-menu entries are not offered.
   */
  private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
  private boolean canShare = true;
  private boolean captionsEnabledByDefault = true;
  /**
   * True only between a direct WallpaperManager set and the next WALLPAPER_CHANGED broadcast, so
   * the receiver toasts only for sets made here.
   */
  private boolean wallpaperPendingSet = false;
  /**
   * Overwritten in onCreate and onRestoreInstanceState, and saved under "CaptionState" so a
   * rotation keeps the user's toggle.
   */
  private boolean captionsVisible = captionsEnabledByDefault;
  /**
   * Handed to every fragment created in getItem.
   */
  private CaptionStore captionStore = null;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery176871_activity_title);

    if (savedInstanceState != null) {
      // Defaults to visible when the saved bundle lacks the key.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsVisible = captionsEnabledByDefault;
    }

    captionStore = CaptionStore.getInstance(this);
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registration here is paired with unregisterReceiver in onDestroy; the receiver only reacts
    // while wallpaperPendingSet is true.
    registerReceiver(wallpaperReceiver, intentFilter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager) findViewById(R.id.pager);

    // Converts 16dp to pixels for the gap between pages, e.g. 32px on a screen with density 2.0.
    final int margin_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    pager.setPageMargin(margin_size);

    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    if (hasInitialIndex) {
      Bundle startIntentExtras = getIntent().getExtras();
      int index = -1;
      if (startIntentExtras != null) {
        index = startIntentExtras.getInt("index_position", -1);
      }
      if (index != -1) {
        // Jumps straight to the requested page without a scroll animation.
        pager.setCurrentItem(index, false);
      }
    }

    // The same ad slot is loaded again from onDelayedAdLoad.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  /**
   * Copies the asset in 8 KB chunks; an IOException is logged and rethrown so that the caller's
   * catch sees it, and the finally block closes whatever streams were opened.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File toFile) throws IOException {
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      byte[] buffer = new byte[8192];
      inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(toFile));
      int readLen;
      while ((readLen = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, readLen);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (inputStream != null)
          inputStream.close();
        if (outputStream != null)
          outputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  private void setPageCaptions(int position, boolean visible, boolean animate){
    // Drops positions outside the adapter, e.g. position + 1 while scrolling on the last page.
    if(position < 0 || position >= pagerAdapter.getCount()){
      return;
    }

    // instantiateItem returns the fragment already held by the fragment manager or creates one,
    // and either way records it in fragmentsByPosition.
    PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
    if(fragment != null){
      fragment.setCaptionVisible(visible, animate);
    }
  }

  /**
   * Prefers handing the image to another app through an ACTION_ATTACH_DATA chooser; direct
   * WallpaperManager calls are used only when no handler exists or on the older-platform path
   * further down.
   */
  private void setWallpaperAt(int position) {
    String filename ="";

    if (canSetWallpaper) {
      filename = getPhotoPath(position);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperFallback.isSupported()) {
        if (filename != "") {
          // Writes a copy of the asset named "wallpaper" plus the source extension into the public
          // Pictures subfolder, numbered if a file already has that name.
          Uri imagePath = saveWallpaperImage(position, canSetWallpaper);
          File file = new File(imagePath.getPath());
          String data = file.getAbsolutePath();
          ContentResolver cr = getContentResolver();
          // Looks for an existing MediaStore row whose DATA column equals the saved file's
          // absolute path, so repeated sets reuse the row.
          Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{data}, null );
          Uri uriTarget = null;
          if( cursor != null && cursor.moveToFirst() ) {
            int id = cursor.getInt( cursor.getColumnIndex( MediaStore.MediaColumns._ID ));
            uriTarget = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( id ) );
          } else if( file.exists() ){
            ContentValues values = new ContentValues();
            values.put( MediaStore.Images.Media.DATA, data );
            uriTarget = cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
          }

          if(uriTarget != null){
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(uriTarget, "image/*");
            intent.putExtra("mimeType", "image/*");
            // Grants the receiving app read and write access to the MediaStore URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // A new task is needed so that the chooser can start even though the request comes
            // from a menu callback.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();

            try {
              startActivity(chooser);
            } catch (ActivityNotFoundException e) {
              if(WallpaperFallback.isAvailable()){
                WallpaperFallback.launch(this);
                return;
              }
              // No app handles the chooser: set the wallpaper directly from the asset
              try {
                try {
                  // Set before setStream because the WALLPAPER_CHANGED broadcast can arrive while
                  // this method is still running.
                  wallpaperPendingSet = true;
                  InputStream inStream = getResources().getAssets().open(filename);
                  WallpaperManager.getInstance(this).setStream(inStream);
                  getActivityTitleForAnalytics();
                } catch (IOException e1) {
                  wallpaperPendingSet = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
              } catch (NullPointerException e1) {
                // ignored
              }
            }
          }
        }
        // Ends the method after the chooser branch whether or not anything was launched, so the
        // direct set below never runs as well.
        return;
      }
    }

      // Reached on the older-platform path without fallback support; when wallpaper is disabled,
      // filename keeps its initial empty value and nothing happens.
      if (filename != "") {
        try {
          wallpaperPendingSet = true;
          InputStream inStream = getResources().getAssets().open(filename);
          WallpaperManager.getInstance(this).setStream(inStream);
          getActivityTitleForAnalytics();
        } catch (IOException e) {
          wallpaperPendingSet = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }

  /**
   * Builds the asset-relative path for a position, e.g. entry "a.jpg" at index 0 gives
   * "Gallery176871/gallery_736333_498785_176871/a.jpg"; an out-of-range index yields an empty
   * string. getItem builds the same prefix.
   */
  private String getPhotoPath(int position){
    String[] photoFiles = getResources().getStringArray(R.array.Gallery176871_photo_files);

    if(position < 0 || position >= photoFiles.length || photoFiles[position] == ""){
      return "";
    }
    return "Gallery176871" + "/" + "gallery_736333_498785_176871" + "/" + photoFiles[position];
  }

  /**
   * Returns a chooser wrapping an image/jpeg ACTION_SEND whose stream is a content URI made of the
   * provider authority and the asset path, or null when sharing is off or the path is empty.
   */
  private Intent createShareIntent(int position){
    Intent intent = null;
    if (canShare) {
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("image/jpeg");
      String photoPath = getPhotoPath(position);
      if (photoPath != "") {
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider" + "/" + photoPath));
      } else {
        intent = null;
      }
    }
    if(intent != null){
      intent = Intent.createChooser(intent, getString(R.string.share_using));
    }
    return intent;
  }

  /**
   * When the permission is already granted, sets the wallpaper at once; otherwise it asks,
   * optionally after a rationale dialog, and the answer continues in onRequestPermissionsResult.
   */
  private void checkStoragePermission() {
    permissionRequestCode = 2;
    int hasWriteExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String msg = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // -1 is DialogInterface.BUTTON_POSITIVE, so only OK triggers the request; Cancel
              // just closes the dialog.
              case -1:
                ActivityCompat.requestPermissions(Gallery176871.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                return;
              default:
                return;
            }
          }
        };
        new android.support.v7.app.AlertDialog.Builder(this) .setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      }
    } else {
      setWallpaperAt(pager.getCurrentItem());
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before reading index 0.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setWallpaperAt(pager.getCurrentItem());
        }
        return;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private Uri saveWallpaperImage(int position, boolean canSetWallpaper) {
    Uri imagePath = null;
    File imageFile = null;
    String image_name = "image";
    String image_extension = ".jpg";

    String photoPath = getPhotoPath(position);
    if (photoPath != "") {
      Uri imageURI = Uri.parse(photoPath);
      if (imageURI != null) {
        String filename = imageURI.getLastPathSegment();
        // Takes the extension from the last dot, e.g. "sunset.png" gives ".png".
        image_extension = filename.substring(filename.lastIndexOf("."));

        if (canSetWallpaper) {
          if (filename != null && !"".equals(filename)) {
            image_extension = filename.substring(filename.lastIndexOf("."));
          } else {
            image_extension = ".jpg";
          }
          // Wallpaper copies share the base name "wallpaper", giving wallpaper.png, wallpaper1.png
          // and so on.
          image_name = "wallpaper";
        } else {
          if (filename != null && !"".equals(filename)) {
            image_name = filename;
          } else {
            image_extension = ".jpg";
          }
        }

        File fileDir;
        String imageFilePath;
        // The public-directory API exists from Froyo on; older platforms build the same folder
        // path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
        } else{
          fileDir = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
        }

        // mkdirs also creates missing parent folders; its result is not checked.
        if( !fileDir.exists() ) {
          fileDir.mkdirs();
        }
        imageFilePath = fileDir.getAbsolutePath();

        if(imageFilePath != null) {
          imageFilePath = uniqueFilePath(imageFilePath, image_name, image_extension);
        }

        if(imageFilePath != null) {
          imagePath = Uri.parse(imageFilePath);
        }

        if (imagePath != null) {
          imageFile = new File(imagePath.getPath());
        }

        if(imageFile != null) {
          try {
            AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoPath);
            copyAssetToFile(assetFileDescriptor, imageFile);
            // Asks the media scanner to index the new file so that gallery apps can see it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imagePath);
            sendBroadcast(mediaScanIntent);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return imagePath;
  }

  private static String uniqueFilePath(String path, String image_name, String extension){
    String filepath = image_name + extension;
    File file = new File(path, filepath);

    int counter = 0;
    while(file.exists()){
      filepath = image_name + ++counter + extension;
      file = new File(path, filepath);
    }
    return "file://" + path + File.separator + filepath;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = pager.getCurrentItem();

    if(position == -1){
      return super.onContextItemSelected(item);
    }

    // Group IDs match onCreateContextMenu: 1 is wallpaper and 3 is share; group 2 is consumed with
    // no action.
    switch (item.getGroupId()) {
      case 1:
        if(canSetWallpaper){
          checkStoragePermission();
        }
        return true;

      case 2:
        return true;

      case 3:
        if(canShare){
          Intent shareIntent = createShareIntent(position);
          if(shareIntent != null){
            startActivity(shareIntent);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    if(bundle != null) {
      bundle.putBoolean("CaptionState", captionsVisible);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle){
    // Restores the caption flag before super so that fragments restored by super can read the
    // current value.
    if(bundle != null){
      boolean enabled = bundle.getBoolean("CaptionState", true);
      captionsVisible = enabled;
    }
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      // Removes menu entries for features that are turned off, then appends a share action that
      // always shows as a toolbar icon.
      if (!captionsEnabledByDefault) {
        menu.removeItem(R.id.captions);
      }

      if (!canSetWallpaper) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if(canShare){
      MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.share: {
        Intent shareIntent = createShareIntent(pager.getCurrentItem());
        startActivity(shareIntent);
        return true;
      }
      case R.id.set_as_wallpaper: {
        checkStoragePermission();
        return true;
      }
      case R.id.captions: {
        // The current page animates its change, and the other cached pages switch instantly below.
        captionsVisible = !captionsVisible;

        int current = pager.getCurrentItem();
        setPageCaptions(current, captionsVisible, true);

        // Set captions for all other (cached) pages
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          Fragment fragment = null;
          // Entries may hold cleared references after destroyItem or garbage collection, so both
          // the entry and its referent are checked.
          WeakReference<Fragment> wr = pagerAdapter.fragmentsByPosition.get(i);
          if (wr != null) {
            fragment = wr.get();
          }
          PhotoViewerFragment f = (PhotoViewerFragment) fragment;
          if (i == current || f == null) {
            continue;
          }
          f.setCaptionVisible(captionsVisible, false);
        }
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (canSetWallpaper) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (canShare) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public final void onPageSelected(int position) {
    // Clears the pager's activeView whenever a new page settles, then applies the current caption
    // state to that page.
    pager.activeView = null;
    setPageCaptions(position, captionsVisible, false);
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // During a drag both the left page and the page to its right are visible, so both get the
    // current caption state.
    setPageCaptions(position, captionsVisible, false);
    setPageCaptions(position + 1, captionsVisible, false);
  }

  @Override
  protected void onResume(){
      super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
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
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public final void onPageScrollStateChanged(int state) {
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery176871_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected int getDetailOverridesResId() {
    // Maps the two unpinned detail styles to their pinned counterparts; any other style passes
    // through unchanged.
    int themeId = super.getDetailOverridesResId();

    if (themeId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      themeId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (themeId == R.style.DetailOverrides_UnpinnedNoImage) {
      themeId = R.style.DetailOverrides_PinnedNoImage;
    }
    return themeId;
  }

  @Override
  protected boolean isParentReachable() {
    return Gallery176871.navigationHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  /**
   * Stateful adapter: fragments for far-off pages are destroyed and rebuilt from saved state,
   * which is why live fragments are tracked separately.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Position to fragment map, written by instantiateItem, cleared by destroyItem and read by the
     * captions toggle.
     */
    Map<Integer, WeakReference<Fragment>> fragmentsByPosition = new HashMap();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    public final int getCount() {
      String[] photoFiles = getResources().getStringArray(R.array.Gallery176871_photo_files);
      return photoFiles.length;
    }

    /**
     * Indexes the three arrays with the same position, so they must have equal lengths; the
     * fragment captures captionsVisible at creation time.
     */
    public final Fragment getItem(int position) {
      Fragment fragment = null;
      Resources resources = getResources();
      if(resources != null) {
        String[] photoFiles = resources.getStringArray(R.array.Gallery176871_photo_files);
        String[] photoTitles = resources.getStringArray(R.array.Gallery176871_photo_titles);
        String[] photoCaptions = resources.getStringArray(R.array.Gallery176871_photo_captions);
        if (photoFiles != null && photoTitles != null && photoCaptions != null) {
          fragment = PhotoViewerFragment.newInstance("Gallery176871" + "/" + "gallery_736333_498785_176871" + "/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
        }
      }
      return fragment;
    }

    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);

      // Clears the reference but keeps the map entry, so readers must still check get() for null.
      WeakReference<Fragment> wr = fragmentsByPosition.get(position);
      if (wr != null) {
        wr.clear();
      }
    }

    public final Object instantiateItem(ViewGroup container, int position) {
      Object object = super.instantiateItem(container, position);
      if (object != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) object;
        WeakReference<Fragment> wr = fragmentsByPosition.get(position);
        if (wr != null) {
          // Drops any earlier reference for this position before storing the new fragment.
          wr.clear();
        }
        fragmentsByPosition.put(position, new WeakReference(fragment));
      }
      return object;
    }
  }

  private final class WallpaperSetReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Toasts only for sets started here; wallpaper changes from other apps or the chooser path
      // leave the flag false and show nothing.
      if (wallpaperPendingSet) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPendingSet = false;
      }
    }
  }
}
