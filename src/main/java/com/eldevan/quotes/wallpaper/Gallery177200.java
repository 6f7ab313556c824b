/*
 * Shows a swipeable gallery of bundled asset photos with optional captions, and lets the user
 * share the current photo or set it as wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment
 * per entry of the photo-file string array. The activity keeps one caption flag, which each
 * fragment gets when it is created and again on scroll, selection and menu toggles. Setting a
 * wallpaper first passes a storage-permission check; the asset is then copied into a public
 * pictures folder, registered with the media store and handed to a system chooser, with direct
 * WallpaperManager streaming as a fallback. A receiver registered for the activity's lifetime
 * shows a success toast only when this activity itself streamed the wallpaper.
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
import android.provider.BaseColumns;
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
 * The activity is its own page-change listener, so caption state can be pushed to pages as they
 * scroll into view or become selected.
 */
public class Gallery177200 extends AndromoActivity implements ViewPager.OnPageChangeListener {
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  int currentPosition = -1;
  private boolean restoreToIndex = false;
  /**
   * Set to 2 before each permission request; onRequestPermissionsResult matches that same literal
   * to resume the wallpaper flow.
   */
  private int storagePermissionRequestCode;
  /**
   * Computed once per instance; it gates the wallpaper menu entries and is rechecked inside
   * setAsWallpaper.
   */
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
  private boolean shareEnabled = true;
  private boolean captionsEnabledByDefault = true;
  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static NavigationHelper navigationHelper = new NavigationHelper();

  @Override
  protected int getDetailOverridesResId() {
    // Forces the pinned variant of the detail style: an unpinned style with or without a
    // background image maps to its pinned counterpart, and any other style is returned unchanged.
    int res = super.getDetailOverridesResId();
    if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (res == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    }
    return res;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery177200_activity_title);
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
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activities come from an array resource, so changing navigation needs no code
    // change here.
    String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
    return parentClassNames;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * Set true just before a direct WallpaperManager write and cleared by the receiver or on
   * IOException; the chooser path never sets it, so a wallpaper applied through another app shows
   * no toast here.
   */
  private boolean wallpaperSetPending = false;

  /**
   * Non-static inner class, so onReceive can read and reset the activity's wallpaperSetPending
   * flag.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperSetPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }

    private WallpaperChangeReceiver() {
    }

    /**
     * Only delegates to the no-argument constructor; the field initializer below uses this form.
     */
    private WallpaperChangeReceiver(byte b) {
        this();
    }

  }

  /**
   * One receiver per activity instance, registered in onCreate and unregistered in onDestroy;
   * registering without that pairing would leak the receiver.
   */
  private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver((byte) 0);

  /**
   * Starts from the default but is overwritten in onCreate and onRestoreInstanceState, and is read
   * by getItem for every new page.
   */
  private boolean captionsVisible = captionsEnabledByDefault;
  private CaptionStore captionStore = null;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery177200_activity_title);
    // Uses the same "CaptionState" key that onSaveInstanceState writes; a bundle without that key
    // yields true.
    captionsVisible = savedInstanceState != null
        ? savedInstanceState.getBoolean("CaptionState", true)
        : captionsEnabledByDefault;
    // Must be fetched before the adapter is attached, because getItem passes it into every
    // fragment it creates.
    captionStore = CaptionStore.getInstance(this);
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperChangeReceiver, filter);
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager) (findViewById(R.id.pager));
    // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32 px.
    int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
        getResources().getDisplayMetrics());
    pager.setPageMargin(pageMargin);
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);
    // The "index_position" extra selects the start page without animation; a missing extra or
    // bundle leaves pos at -1 and the pager on page 0.
    if (restoreToIndex) {
      Intent intent = getIntent();
      int pos = -1;
      Bundle bundle;
      if ((bundle = intent.getExtras()) != null) {
        pos = bundle.getInt("index_position", -1);
      }
      if (pos != -1) {
        pager.setCurrentItem(pos, false);
      }
    }
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // During a drag both the page at position and the one to its right can be visible, so both get
    // the current caption state synchronously.
    refreshFragmentAt(position, captionsVisible, false);
    refreshFragmentAt(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageScrollStateChanged(int arg0) {
  }

  @Override
  public final void onPageSelected(int arg0) {
    pager.activeView = null;
    refreshFragmentAt(arg0, captionsVisible, false);
  }

  /**
   * The bounds check keeps instantiateItem from being asked for a page that does not exist, for
   * example position + 1 while dragging on the last page. instantiateItem returns the existing
   * fragment or creates one, and in either case records it in fragmentRefs.
   */
  private void refreshFragmentAt(int position, boolean showCaption, boolean async) {
    if (position >= 0 && position < pagerAdapter.getCount()) {
      PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager,
          position);
      if (fragment != null) {
        fragment.setCaptionVisible(showCaption, async);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Paired with the registerReceiver call in onCreate.
    unregisterReceiver(wallpaperChangeReceiver);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      // Without default captions the toggle item is dropped; the same happens to the wallpaper
      // item when wallpaper support is off.
      if (captionsEnabledByDefault == false) {
        menu.removeItem(R.id.captions);
      }
      if (wallpaperEnabled == false) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    // The share item is added in code rather than from the menu resource, always shown in the
    // toolbar with a share icon.
    if (shareEnabled) {
      MenuItem mi = menu
          .add(0, R.id.share, 0, R.string.options_menu_share);
      if (mi != null) {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (mi != null) {
          mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          mi.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Does not set the wallpaper directly; the permission flow calls setAsWallpaper now or after
      // the user grants access.
      case R.id.set_as_wallpaper:
        requestStoragePermissionAndSave();
        return true;
      case R.id.share:
        startActivity(createShareIntent(pager.getCurrentItem()));
        return true;
      case R.id.captions:
        // Only the visible page is updated asynchronously; every other live page is updated
        // synchronously in the loop below.
        captionsVisible = !captionsVisible;
        int currentIndex = pager.getCurrentItem();
        refreshFragmentAt(currentIndex, captionsVisible, true);
        // Only already created pages are updated; the others pick up the state when created.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          Fragment cached = null;
          // Entries for destroyed pages hold cleared references, so get() returns null and those
          // pages are skipped; they take captionsVisible when getItem recreates them.
          WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
          if (ref != null) {
            cached = ref.get();
          }
          PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
          if (i != currentIndex && fragment != null) {
            fragment.setCaptionVisible(captionsVisible, false);
          }
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
      MenuItem mi = menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      MenuItem mi = menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int currentIndex = pager.getCurrentItem();
    // Any index other than -1 dispatches on the group; -1 falls through to the superclass.
    if (currentIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (wallpaperEnabled) {
            requestStoragePermissionAndSave();
          }
          return true;
        // Group 2 is consumed without any action.
        case 2:
          return true;
        case 3:
          if (shareEnabled) {
            Intent intent = createShareIntent(currentIndex);
            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;
        default:
          return super.onContextItemSelected(item);
      }
    }
    return super.onContextItemSelected(item);
  }

  protected void onStart() {
    super.onStart();
  }

  protected void onStop() {
    super.onStop();
  }

  protected void onResume() {
    super.onResume();
  }

  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written under "CaptionState" so both onCreate and onRestoreInstanceState can restore the
    // toggle after recreation.
    if (outState != null) {
      outState.putBoolean("CaptionState", captionsVisible);
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Read before calling super, so the flag is already updated when the superclass restores the
      // remaining state.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Sets the photo at pos as wallpaper: old platforms without fallback support stream the asset
   * straight into WallpaperManager, newer ones save a copy and offer it to a "set as" chooser.
   */
  private void setAsWallpaper(int pos) {
    if (!wallpaperEnabled) {
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
        && !WallpaperFallback.isSupported()) {
      String riv = getPhotoPath(pos);
      if (riv != "") {
        try {
          // The flag must be raised before setStream, because setStream fires the
          // wallpaper-changed broadcast that the receiver turns into a success toast; failure
          // lowers it again.
          wallpaperSetPending = true;
          InputStream data = getResources().getAssets().open(riv);
          WallpaperManager.getInstance(this).setStream(data);
          getActivityTitleForAnalytics();
        } catch (IOException e) {
          wallpaperSetPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
              .show();
        }
      }
    } else {
      if (!wallpaperEnabled) {
        return;
      }
      String riv = getPhotoPath(pos);
      if (riv != "") {
        Uri saveUri = saveImage(pos, wallpaperEnabled);
        File imageFile = new File(saveUri.getPath());
        String imagePath = imageFile.getAbsolutePath();
        ContentResolver cr = getContentResolver();
        // Looks for an existing media-store row whose DATA column equals the saved file's absolute
        // path.
        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{BaseColumns._ID}, MediaStore.Images.ImageColumns.DATA
                + "=? ", new String[]{imagePath}, null);
        Uri uri = null;
        // An existing row becomes a content URI ending in its id; for id 42 that is the external
        // images URI followed by "/42".
        if (c != null && c.moveToFirst()) {
          int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
          uri = Uri.withAppendedPath(
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (imageFile.exists()) {
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.ImageColumns.DATA, imagePath);
          uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri != null) {
          // ACTION_ATTACH_DATA with read and write grants lets the user pick any app that accepts
          // an image, such as a wallpaper setter.
          Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(uri, "image/*");
          intent.putExtra("mimeType", "image/*");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
              | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          Intent chooser = Intent.createChooser(intent,
              getString(R.string.set_as_chooser_title));
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivityTitleForAnalytics();
          try {
            startActivity(chooser);
          } catch (ActivityNotFoundException ane) {
            if (WallpaperFallback.isAvailable()) {
              WallpaperFallback.launch(this);
            } else {
              try {
                String riv1 = getPhotoPath(pos);
                if (riv1 != "") {
                  try {
                    wallpaperSetPending = true;
                    InputStream data = getResources().getAssets().open(riv1);
                    WallpaperManager.getInstance(this).setStream(data);
                    getActivityTitleForAnalytics();
                  } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                        Toast.LENGTH_LONG).show();
                  }
                }
              } catch (NullPointerException e) {
              }
            }
          }
        }
      }
    }
  }

  /**
   * In wallpaper mode the copy is named "wallpaper" with the asset's own extension: asset
   * "sunset.png" gives "wallpaper.png", or "wallpaper1.png" if that file exists. The returned URI
   * is the target path even when the copy throws, because IOException is only printed here.
   */
  private Uri saveImage(int pos, boolean forWallpaper) {
    String riv = getPhotoPath(pos);
    Uri fileUri = null;
    File destFile = null;
    if (riv != "") {
      Uri uri = Uri.parse(riv);
      if (uri != null) {
        String origFileBaseName = uri.getLastPathSegment();
        // Precondition: the last path segment must contain a dot, since substring is taken from
        // the last "." onward.
        String origFileExt = origFileBaseName.substring(origFileBaseName.lastIndexOf("."));
        String name = "image";
        String ext = ".jpg";
        if (forWallpaper) {
          name = "wallpaper";
          if (origFileBaseName != null && !"".equals(origFileBaseName)) {
            ext = origFileBaseName.substring(origFileBaseName.lastIndexOf("."));
          }
        } else if (origFileBaseName != null && !"".equals(origFileBaseName)) {
          name = origFileBaseName;
          ext = origFileExt;
        }
        File destFileDir;
        // FROYO and later use the public Pictures directory; older builds compose a Pictures path
        // under the external storage root. Both add the same subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          destFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              File.separator + "Family Quotes Wallpapers");
        } else {
          destFileDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
              + File.separator + "Family Quotes Wallpapers");
        }
        if (destFileDir.exists() == false) {
          destFileDir.mkdirs();
        }
        String destPath = destFileDir.getAbsolutePath();
        String filePath = null;
        if (destPath != null) {
          // Picks a name not yet taken in the folder, so earlier saved copies are never
          // overwritten.
          filePath = uniqueFilePath(destPath, name, ext);
        }
        if (filePath != null) {
          fileUri = Uri.parse(filePath);
          if (fileUri != null) {
            destFile = new File(fileUri.getPath());
          }
        }
        if (destFile != null) {
          try {
            AssetFileDescriptor src = getResources().getAssets().openFd(riv);
            copyAssetToFile(src, destFile);
            // Asks the media scanner to index the new file so it appears in gallery apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return fileUri;
  }

  private static String uniqueFilePath(String dir, String prefix, String ext) {
    int i = 0;
    String name = prefix + ext;
    File f = new File(dir, name);
    while (f.exists()) {
      name = prefix + (++i) + ext;
      f = new File(dir, name);
    }
    return "file://" + dir + File.separator + name;
  }

  private void requestStoragePermissionAndSave() {
    storagePermissionRequestCode = 2;
    int storagePermissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, a dialog explains why; only its OK button issues
      // the real request, and Cancel ends the flow.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                    Gallery177200.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    storagePermissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
          }
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .create();
        dialog.show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            storagePermissionRequestCode);
      }
    } else {
      // Permission already granted, so the wallpaper is set at once for the page now on screen.
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // An empty grantResults array, as delivered when the request is interrupted, is treated as
        // a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(pager.getCurrentItem());
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /**
   * Returns "" for a position outside the array or an empty entry, and callers test for "" before
   * using the path. Entry "a.jpg" at pos 0 gives
   * "Gallery177200/gallery_736333_498785_177200/a.jpg".
   */
  private String getPhotoPath(int pos) {
    String result = "";
    String[] riv_photo_files = getResources().getStringArray(R.array.Gallery177200_photo_files);
    if (pos >= 0 && pos < riv_photo_files.length && riv_photo_files[pos] != "") {
      result = "Gallery177200/gallery_736333_498785_177200/" + riv_photo_files[pos];
    }
    return result;
  }

  /**
   * Returns a chooser wrapping an ACTION_SEND for the photo at pos, or null when sharing is off or
   * the position has no photo.
   */
  private Intent createShareIntent(int pos) {
    if (shareEnabled) {
      Intent intent = null;
      if (shareEnabled) {
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        String riv = getPhotoPath(pos);
        if (riv != "") {
          // The asset path is exposed through the app's FileAssetProvider content URI so receiving
          // apps can read a file that exists only inside the APK.
          Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + riv);
          intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
          intent = null;
        }
      }
      if (intent != null) {
        Intent chooser = Intent.createChooser(intent, getString(R.string.share_using));
        return chooser;
      }
    }
    return null;
  }

  /**
   * Copies in 8 KB chunks and closes both streams in finally; an IOException from copying or
   * closing is printed and rethrown to the caller.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetFile, File file)
      throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      byte[] buffer = new byte[8192];
      int read;
      in = new BufferedInputStream(assetFile.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(file));
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw ioe;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
        throw ioe;
      }
    }
  }

  /**
   * FragmentStatePagerAdapter may destroy off-screen fragments, so this subclass also tracks live
   * fragments itself for the caption toggle.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Weak references keyed by position let the caption toggle reach live fragments without
     * keeping destroyed ones in memory.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Reads the files, titles and captions arrays in parallel by position, so the titles and
     * captions arrays must be at least as long as the files array that sets getCount. New pages
     * take the current captionsVisible.
     */
    @Override
    public Fragment getItem(int position) {
      Fragment fx = null;
      Resources res = getResources();
      if (res != null) {
        String[] photoFiles = res.getStringArray(R.array.Gallery177200_photo_files);
        String[] photoTitles = res.getStringArray(R.array.Gallery177200_photo_titles);
        String[] photoCaptions = res.getStringArray(R.array.Gallery177200_photo_captions);
        if (photoFiles != null && photoTitles != null && photoCaptions != null) {
          fx = PhotoViewerFragment.newInstance(
              "Gallery177200/gallery_736333_498785_177200/" + photoFiles[position],
              photoTitles[position],
              photoCaptions[position],
              captionsVisible,
              captionStore);
        }
      }
      return fx;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // The map entry stays in place with a cleared reference, which the caption loop then skips.
      WeakReference<Fragment> w = fragmentRefs.get(position);
      if (w != null) {
        w.clear();
      }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The superclass returns the existing fragment for this position or creates one through
      // getItem; any older reference is cleared and replaced so the map points at the current
      // fragment.
      Object object = super.instantiateItem(container, position);
      if (object != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) object;
        WeakReference<Fragment> w = fragmentRefs.get(position);
        if (w != null) {
          w.clear();
        }
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }
      return object;
    }

    @Override
    public int getCount() {
      // The count is re-read from the resource on every call and equals the number of photo files.
      return getResources().getStringArray(R.array.Gallery177200_photo_files).length;
    }
  }
}
