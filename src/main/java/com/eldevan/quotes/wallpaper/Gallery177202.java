/*
 * Shows the app's bundled photos in a swipeable pager and lets the user toggle captions, share the
 * current photo or set it as wallpaper. Titles and captions come from string arrays indexed in
 * parallel with the photo file array. A FragmentStatePagerAdapter builds one PhotoViewerFragment
 * per index and keeps weak references to them, so a caption toggle can reach pages already
 * created. Setting a wallpaper first passes a storage-permission check. It then copies the asset
 * into the public pictures folder, finds or inserts its MediaStore row and offers an attach-data
 * chooser, falling back to WallpaperManager. A receiver registered in onCreate and unregistered in
 * onDestroy uses a pending flag to report success.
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
 * Activity for displaying photos.
 *
 */

public class Gallery177202 extends AndromoActivity implements ViewPager.OnPageChangeListener {

  /**
   * Caches objects that help with navigation.
   */
  private static NavigationHelper navigationHelper = new NavigationHelper();

  /**
   * Provides data to the pager.
   */
  PhotoPagerAdapter pagerAdapter;

  /**
   * Pager used to navigate photos.
   */
  PhotoViewPager pager;

  /**
   * Request code used for the storage permission request.
   */
  private int permissionRequestCode;

  /**
   * Initial selection
   */
  int selectedIndex = -1;

  /**
   * Whether the initial position is taken from the launching intent.
   */
  private boolean restorePositionFromIntent = false;

  /**
   * Gates the share context-menu entry, the share action-bar item and createShareIntent; nothing
   * in this class changes it after initialization.
   */
  private boolean shareEnabled = true;

  /**
   * When false, the captions toggle is removed from the options menu; it also seeds
   * captionsVisible on a fresh start.
   */
  private boolean captionsDefault = true;

  /**
   * Caption state shared by every page: toggled from the options menu, saved under
   * CAPTION_STATE_KEY, and passed to each new fragment in getItem.
   */
  private boolean captionsVisible = captionsDefault;

  /**
   * Obtained in onCreate and handed to every fragment the adapter creates.
   */
  private CaptionStore captionStore = null;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery177202_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * @return True if we display toolbar for this activity.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // Overridden to set proper theme style when displaying the toolbar with background image
  @Override
  protected int getDetailOverridesResId() {
    // Maps the base style to its pinned variant, so UnpinnedNoImage becomes PinnedNoImage and
    // UnpinnedWithBackgroundImage becomes PinnedWithBackgroundImage; any other style is returned
    // unchanged.
    int resId = super.getDetailOverridesResId();
    switch (resId) {
      case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
        resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        break;
      case R.style.DetailOverrides_UnpinnedNoImage:
        resId = R.style.DetailOverrides_PinnedNoImage;
        break;
    }
    return resId;
  }

  @Override
  // @returns whether this is a top-level activity (as opposed to a detail view)
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  // @returns whether back navigation should always display parent activity --
  // even if the parent activity isn't necessarily on the back stack
  protected boolean isParentReachable() {
    // Delegates to the static helper shared by all instances, passing the "material" argument.
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }


  /**
   * Handle context menu selections.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The group id set in onCreateContextMenu picks the action: 1 sets the wallpaper, 3 shares,
    // and 2 is consumed with no action.
    int index = pager.getCurrentItem();
    if (index != -1) {
      switch(item.getGroupId()) {
        case 1:
          if (wallpaperEnabled) {
            requestStoragePermissionAndSet();
          }
          return true;
        case 2:
          return true;
        case 3:
          if (shareEnabled) {
            Intent intent = createShareIntent(index);
            // createShareIntent returns null when the index has no asset path, and then nothing is
            // launched.
            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;
      }
    }
    // Unrecognised groups fall through to the base handler.
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery177202_activity_title);

    // Restore or initialize caption state
    captionsVisible = savedInstanceState == null ? captionsDefault : savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
    // Must be set before the adapter is created below, because getItem passes the store to each
    // fragment.
    captionStore = CaptionStore.getInstance(this);

    // Register with wallpaper changed broadcast action
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered for the whole activity lifetime and paired with the unregister in onDestroy, so a
    // wallpaper set that finishes while this screen exists can raise the success toast.
    registerReceiver(wallpaperChangedReceiver, filter);

    // Set up and configure image pager
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    pager = (PhotoViewPager) findViewById(R.id.pager);
    // Converts 16 dp to pixels for the current density, e.g. 32 px at density 2.0, and uses it as
    // the gap between pages.
    int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    pager.setPageMargin(margin);
    pager.setAdapter(pagerAdapter);
    // The activity itself receives scroll and selection callbacks, which keep captions in step
    // with the visible pages.
    pager.setOnPageChangeListener(this);

  // When enabled, reads the "index_position" extra and jumps there without animation; a missing
  // extra or -1 leaves the pager at its default page.
  if (restorePositionFromIntent) {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    int index = -1;
    if (extras != null) {
      index = extras.getInt("index_position", -1);
    }
    if (index != -1) {
      pager.setCurrentItem(index, false);
    }
  }

    // Loads the content ad into its layout slot with the CONTENT config; onDelayedAdLoad repeats
    // the same call.
    AdLoader
            .loadAd(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout),
                    AdConfig.CONTENT);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader
            .loadAd(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout),
                    AdConfig.CONTENT);
  }

  // Handles unregister request of wallpaper changed notifications
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    unregisterReceiver(wallpaperChangedReceiver);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // The group ids added here must match the cases in onContextItemSelected; group 1 is added
    // only when wallpaper is enabled, and group 3 only when sharing is.
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
      menu.add(1, 0, 0,R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      // Removes the captions toggle and the wallpaper item when their feature is off, leaving the
      // rest of the inflated menu in place.
      if (!captionsDefault) {
        menu.removeItem(R.id.captions);
      }

      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (shareEnabled) {
      // Added at runtime with the R.id.share id so onOptionsItemSelected can route it, and always
      // shown as an action with the share icon.
      MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.captions:
        // Flips the shared state first, so fragments created later also pick it up through
        // getItem.
        captionsVisible = !captionsVisible;
        int index = pager.getCurrentItem();

        // Explicitly update the visible fragment instead of calling notifyDataSetChanged()
        updateFragmentCaptions(index, captionsVisible, true);
        // Also catch fragments that are "off screen" to the left or right
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          // Every other page the adapter still references is updated without animation; positions
          // whose fragment was never created or has been collected are skipped.
          Fragment fragment = null;
          WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(i);
          if (weakRef != null) {
            fragment = weakRef.get();
          }
          PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
          if (i != index && photoFragment != null) {
            photoFragment.setCaptionVisible(captionsVisible, false);
          }
        }
        return true;
      case R.id.set_as_wallpaper:
        // Goes through the permission check before any file is written.
        requestStoragePermissionAndSet();
        return true;
      case R.id.share:
        startActivity(createShareIntent(pager.getCurrentItem()));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {

    super.onPause();
  }

  /**
   * Handles the callback when the user grants their decision on a permission request.
   *
   * @param requestCode identifying the permission request
   * @param strings containing the requested permissions
   * @param grants containing user decision
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] strings, int[] grants) {
    switch (requestCode) {
      case 2:
        // Code 2 is the one requestStoragePermissionAndSet uses. Only a granted first result goes
        // on to set the current page; a denial does nothing.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
          setWallpaperAt(pager.getCurrentItem());
        }
        return;
    }
    // Other request codes go to the base class.
    super.onRequestPermissionsResult(requestCode, strings, grants);
  }

  // Transfers state from a saved instance (normally after a device rotation)
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Overwrites the value read in onCreate with the same saved flag, defaulting to visible when
      // the key is absent.
      captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Bundle key for captionsVisible.
   */
  private static final String CAPTION_STATE_KEY = "CaptionState";

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      // Saved so the toggle survives rotation; onCreate and onRestoreInstanceState read it back.
      savedInstanceState.putBoolean(CAPTION_STATE_KEY, captionsVisible);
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

  //
  // Private definitions
  //

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Enables wallpaper UI
   */
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();;

  /**
   * Receiver for Android-level wallpaper changed action.  Used to report status of async
   * wallpaper updates to user.
   */
  private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

  /**
   * Flag which identifies if a pending wallpaper-set request has been posted.  Has to do
   * with the fact that wallpaper set events are async and the receiver must determine the
   * status of the pending request.
   */
  private boolean wallpaperSetPending = false;

  /**
   * Asks for storage permission if needed, showing a rationale first when appropriate,
   * and sets the current photo as wallpaper once it is granted.
   */
  private void requestStoragePermissionAndSet() {
    // Kept in a field so the rationale dialog's listener, which runs later, sends the same code 2
    // that onRequestPermissionsResult expects.
    permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the explanation dialog comes first, and only its OK button
      // requests the permission; Cancel does nothing.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
              return;
            }
            ActivityCompat.requestPermissions(Gallery177202.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery177202.this.permissionRequestCode);
          }
        };
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .create().show();
        return;
      }
      // No rationale is needed, so the request goes out directly; the outcome arrives in
      // onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      return;
    }
    // Permission is already granted, so the current page is set at once.
    setWallpaperAt(pager.getCurrentItem());
  }

  /**
   * Set the wallpaper at the indicated pager index into the wallpaper feed.
   * @param index
   */
  private void setWallpaperAt(int index) {
    if (!wallpaperEnabled) {
      return;
    }
    // Below API 9, with no fallback available, the asset stream is written straight to
    // WallpaperManager without copying it to storage.
    if (Build.VERSION.SDK_INT < 9 &&
            !WallpaperFallback.isSupported()) {
      // Set the wallpaper directly from the asset
      String photo = getPhotoAssetPath(index);
      if (photo != "") {
        try {
          // Set before the call so the broadcast receiver shows the success toast when the change
          // is announced; it is reset on failure.
          wallpaperSetPending = true;
          InputStream is = getResources().getAssets().open(photo);
          WallpaperManager wm = WallpaperManager.getInstance(this);
          wm.setStream(is);
          getActivityTitleForAnalytics();
        } catch (IOException e) {
          wallpaperSetPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
      return;
    }
    if (wallpaperEnabled) {
      String photo = getPhotoAssetPath(index);
      if (photo != "") {
        // Copies the asset to public storage, so other apps can reach it through a MediaStore uri.
        Uri uri = exportPhotoToGallery(index, wallpaperEnabled);
        File file = new File(uri.getPath());
        String filepath = file.getAbsolutePath();
        ContentResolver cr = getContentResolver();
        // Looks for an existing MediaStore row whose DATA column equals the exported file's
        // absolute path.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{filepath}, null);
        Uri wallpaperUri = null;
        if (cursor != null && cursor.moveToFirst()) {
          int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
          // Builds a content uri from the row id; e.g. id 42 gives EXTERNAL_CONTENT_URI with /42
          // appended.
          wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.ImageColumns.DATA, filepath);

          wallpaperUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        }
        if (wallpaperUri != null) {
          // ACTION_ATTACH_DATA lets the user pick the app that applies the image, and the flags
          // grant that app read and write access to the uri.
          Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(wallpaperUri, "image/*");
          intent.putExtra("mimeType", "image/*");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivityTitleForAnalytics();
          try {
            startActivity(chooser);
          } catch (ActivityNotFoundException e) {
            // When no app handles the chooser, WallpaperFallback is tried first; otherwise the
            // asset is written directly through WallpaperManager, as in the old-API branch.
            if (WallpaperFallback.isAvailable()) {
              WallpaperFallback.launch(this);
            } else {
              // No activity can handle the request, so set the wallpaper directly.
              try {
                if (photo != "") {
                  try {
                    wallpaperSetPending = true;
                    InputStream is = getResources().getAssets().open(photo);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    wm.setStream(is);
                    getActivityTitleForAnalytics();
                  } catch (IOException e2) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  }
                }
              } catch (NullPointerException e2) {
              }
            }
          }
        }
      }
    }
  }

  private final class WallpaperChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Toasts only for a set this activity started; wallpaper changes made elsewhere are ignored
      // while the flag is false.
      if (wallpaperSetPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }
  }

  /**
   * Builds a file URL for a name not yet taken in the directory, appending a counter to the
   * prefix if needed.
   */
  private static String buildUniqueFileUrl(String directoryPath, String prefix, String ext) {
    String filename = prefix + ext;
    int i = 0;
    File file = new File(directoryPath, filename);
    while (file.exists()) {
      filename = prefix + ++i + ext;
      file = new File(directoryPath, filename);
    }
    return "file://" + directoryPath + File.separator + filename;
  }

  /**
   * Copies source asset to destination file
   */
  private static void copyAssetToFile(AssetFileDescriptor input, File dst) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new BufferedInputStream(input.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(dst));
      // Copies 8 KB chunks until read returns -1 at the end of the stream.
      byte[] buf = new byte[8192];
      int len;
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    } catch (IOException ex) {
      // Logged and rethrown, so the caller sees the failure.
      ex.printStackTrace();
      throw(ex);
    } finally {
      // Both streams are closed on every path, and a failure while closing is also rethrown.
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw(e);
      }
    }
  }

  // Exports the indicated photo to the system gallery
  private Uri exportPhotoToGallery(int index, boolean asWallpaper) {
    String photo = getPhotoAssetPath(index);
    if (photo == "") {
      return null;
    }
    Uri uri = Uri.parse(photo);
    if (uri == null) {
      return null;
    }
    String filename = uri.getLastPathSegment();
    // The extension keeps its dot, e.g. quote.jpg gives .jpg.
    String ext = filename.substring(filename.lastIndexOf("."));
    String prefix = filename;
    // Wallpaper exports are renamed to wallpaper plus the asset's extension, so repeated exports
    // become wallpaper.jpg, wallpaper1.jpg and so on.
    if (asWallpaper) {
      if (filename != null && !"".equals(filename)) {
        ext = filename.substring(filename.lastIndexOf("."));
        prefix = "wallpaper";
      } else {
        ext = ".jpg";
        prefix = "wallpaper";
      }
    } else {
      if (filename == null || "".equals(filename)) {
        ext = ".jpg";
        prefix = "image";
      }
    }

    File dest;
    // From API 8 the public Pictures directory is used; earlier versions build the same Pictures
    // path under the external storage root.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
    } else {
      dest = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
    }
    // Creates the folder tree on the first export.
    if (!dest.exists()) {
      dest.mkdirs();
    }
    String destPath = dest.getAbsolutePath();

    if (destPath != null) {
      // Picks a name that is not yet taken, then turns the URL back into a File.
      destPath = buildUniqueFileUrl(destPath, prefix, ext);
    }
    uri = destPath != null ? Uri.parse(destPath) : null;
    if (uri != null) {
      dest = new File(uri.getPath());
      if (dest != null) {
        try {
          copyAssetToFile(getResources().getAssets().openFd(photo), dest);

          // Tell the media scanner about the new file so that it is immediately available to the user.
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (IOException e) {
          // Copy failures are only logged.
          e.printStackTrace();
        }
      }
    }
    // The target file uri is returned even when the copy failed.
    return uri;
  }

  // Creates an intent to share the current photo
  private Intent createShareIntent(int index) {
    if (!shareEnabled) {
      return null;
    }
    Intent intent = shareEnabled ? new Intent(Intent.ACTION_SEND) : null;
    if (intent != null) {
      intent.setType("image/jpeg");
      String photo = getPhotoAssetPath(index);
      if (photo != "") {
        // The stream uri is the app's asset provider authority with the asset path appended, so
        // the receiving app reads the photo through that provider.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photo));
      } else {
        intent = null;
      }
    }

    // Wraps the send intent in a chooser titled share_using; null when sharing is off or the index
    // has no path.
    return intent != null
            ? Intent.createChooser(intent, getString(R.string.share_using))
            : null;
  }

  // Infers photo path from integer index.
  private String getPhotoAssetPath(int index) {
    Resources resources = getResources();
    String[] photo_paths = resources.getStringArray(R.array.Gallery177202_photo_files);
    // An empty string marks an out-of-range index or a blank entry, e.g. index -1 or 3 with three
    // entries, and callers check for it before using the path.
    if (index >= 0 && index < photo_paths.length && photo_paths[index] != "") {
      // The asset path is the gallery's asset folder followed by the file name from the array.
      String photo = "Gallery177202/gallery_736333_498785_177202" + "/" + photo_paths[index];
      return photo;
    }
    return "";
  }

  //
  // Page change handling
  //

  @Override
  public final void onPageScrollStateChanged(int state) {
    // no-op
  }

  // A page scrolled: update the captions of the current and the next page.
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // During a swipe, both the outgoing page and the incoming one can be visible, so both get the
    // current caption state without animation.
    updateFragmentCaptions(position, captionsVisible, false);
    updateFragmentCaptions(position + 1, captionsVisible, false);
  }

  // Page change
  @Override
  public final void onPageSelected(int position) {
    pager.activeView = null;
    // Immediately update the newly arrived-on caption
    updateFragmentCaptions(position, captionsVisible, false);
  }

  private void updateFragmentCaptions(int position, boolean showCaption, boolean animate) {
    // Out-of-range positions are ignored, such as position + 1 on the last page.
    if ( position >= 0 && position < pagerAdapter.getCount() ) {
      // instantiateItem returns the fragment already held for that position, or creates one, and
      // records it in fragmentRefs.
      PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
      if ( frag != null ) {
        frag.setCaptionVisible(showCaption, animate);
      }
    }
  }

  //
  // Private types
  //

  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    @Override // PagerAdapter
    public final int getCount() {
      // The count is the length of the photo file array.
      Resources r = getResources();
      String[] image_paths = r.getStringArray(R.array.Gallery177202_photo_files);
      return image_paths.length;
    }

    @Override // PagerAdapter
    public final Object instantiateItem(ViewGroup container, int position) {
      // Any earlier reference at this position is cleared and replaced, so the map holds the
      // latest fragment.
      Object frag = super.instantiateItem(container, position);
      if ( frag != null ) {
        PhotoViewerFragment photoFrag = (PhotoViewerFragment) frag;
        WeakReference<Fragment> weakRef = fragmentRefs.get(position);
        if ( weakRef != null ) {
          weakRef.clear();
        }
        fragmentRefs.put(position, new WeakReference<Fragment>(photoFrag));
      }
      return frag;
    }

    @Override // PagerAdapter
    public final void destroyItem(ViewGroup container, int position, Object object) {
      // The weak reference is cleared after the base class removes the fragment, but the map key
      // itself stays.
      super.destroyItem(container, position, object);
      WeakReference<Fragment> weakRef = fragmentRefs.get(position);
      if ( weakRef != null ) {
        weakRef.clear();
      }
    }

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
      Resources r = getResources();
      if (r != null) {
        String[] photo_paths = r.getStringArray(R.array.Gallery177202_photo_files);
        String[] photo_titles = r.getStringArray(R.array.Gallery177202_photo_titles);
        String[] photo_captions = r.getStringArray(R.array.Gallery177202_photo_captions);
        // The three arrays are read in parallel by position, so titles and captions need at least
        // as many entries as the file array or indexing fails.
        if (photo_paths != null && photo_titles != null && photo_captions != null) {
          String photo = "Gallery177202/gallery_736333_498785_177202" + "/" + photo_paths[position];
          String title = photo_titles[position];
          String caption = photo_captions[position];
          // Each fragment starts with the caption state current at its creation.
          return PhotoViewerFragment.newInstance(photo, title, caption, captionsVisible, captionStore);
        }
      }
      // null is returned only when resources are unavailable or an array is null.
      return null;
    }

    /**
     * Weak references let fragments be collected once the manager drops them; the caption toggle
     * walks this map.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
  }

}
