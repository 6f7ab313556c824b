/*
 * Shows a swipeable gallery of bundled asset photos with one page per entry in a string-array
 * resource, and offers caption toggling, sharing and set-as-wallpaper actions. The inner pager
 * adapter builds each page fragment from parallel resource arrays of file names, titles and
 * captions. It also keeps weak references to live fragments, so a caption toggle reaches only
 * pages that already exist. Setting a wallpaper first checks the external-storage write
 * permission, then either streams the asset into WallpaperManager or copies it to a public
 * Pictures folder, registers it with MediaStore and offers an attach-data chooser. The
 * settingWallpaper flag links those paths to the wallpaper-changed receiver, which shows a success
 * toast once and clears the flag.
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

public class Gallery176885 extends AndromoActivity implements ViewPager.OnPageChangeListener {
  /**
   * Static, so every instance of this activity shares one helper; here it is used only for the
   * parent-reachability check.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  PhotoViewPager pager;
  PhotoPagerAdapter pagerAdapter;

  int currentPosition = -1;

  private boolean hasPositionExtra = false;
  /**
   * Evaluated once when the activity object is built; it decides whether the wallpaper menu
   * entries exist and whether setAsWallpaper does anything.
   */
  private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
  private boolean canShare = true;

  private boolean captionsEnabledDefault = true;

  private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
  /**
   * Set to true just before a direct setStream call and cleared by the receiver or on IOException,
   * so the receiver can tell a change started here from other wallpaper changes.
   */
  private boolean settingWallpaper = false;
  private boolean captionsVisible = captionsEnabledDefault;

  /**
   * Obtained in onCreate and passed to every page fragment that getItem creates.
   */
  private CaptionStore captionStore = null;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery176885_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * Swaps each unpinned detail style for its pinned counterpart and passes any other style
   * through; for example, UnpinnedNoImage becomes PinnedNoImage.
   */
  @Override
  protected int getDetailOverridesResId() {
    int theResId = super.getDetailOverridesResId();

    if (theResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (theResId == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    } else {
      return theResId;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery176885_activity_title);

    // A bundle without the "CaptionState" key restores captions as visible.
    if (savedInstanceState != null) {
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsVisible = captionsEnabledDefault;
    }

    // Must be ready before the adapter exists, because getItem hands it to each new fragment.
    captionStore = CaptionStore.getInstance(this);

    // Paired with unregisterReceiver in onDestroy; the receiver lives for the whole activity
    // lifetime.
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperChangeReceiver, filter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    this.pager = (PhotoViewPager) findViewById(R.id.pager);

    // Converts 16dp to pixels; at a density of 2.0 this gives a 32 px gap between pages.
    int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        16f, getResources().getDisplayMetrics());

    this.pager.setPageMargin(pageMargin);
    this.pager.setAdapter(pagerAdapter);
    this.pager.setOnPageChangeListener(this);

    // The jump to a start page runs only when hasPositionExtra is true; a missing "index_position"
    // extra leaves -1 and the pager stays on its first page, and passing false skips the scroll
    // animation.
    if (hasPositionExtra) {
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      int position = -1;

      if (extras != null) {
        position = extras.getInt("index_position", -1);
      }

      if (position != -1) {
        this.pager.setCurrentItem(position, false);
      }
    }

    // onDelayedAdLoad repeats this same call into contentAdLayout.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Actions are told apart by group id, not item id (every item id is 0): group 1 sets the
    // wallpaper and group 3 shares.
    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (canSetWallpaper) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    if (canShare) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    // This local, not the field of the same name, decides which photo the action uses.
    int currentPosition = this.pager.getCurrentItem();

    if (currentPosition != -1) {
      switch (item.getGroupId()) {
        // Set as wallpaper
        case 1:
          if (canSetWallpaper) {
            requestAndSetWallpaper();
          }
          result = true;
          break;

        // Group 2 is consumed with no action; no item is added with that group here.
        case 2:
          result = true;
          break;

        // Share
        case 3:
          if (canShare) {
            // createShareIntent returns null when no asset path resolves, so the start is guarded.
            Intent shareIntent = createShareIntent(currentPosition);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          result = true;
          break;

        default:
          result = super.onContextItemSelected(item);
      }
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Entries from the inflated menu are removed according to the flags, and Share is then
    // appended in code as an always-visible action with an icon.
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      if (!captionsEnabledDefault) {
        menu.removeItem(R.id.captions);
      }

      if (!canSetWallpaper) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if (canShare) {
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
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    unregisterReceiver(wallpaperChangeReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.captions:
        // Flips the shared state, then updates the current page with updateCaption true and the
        // other live pages with false.
        captionsVisible = !captionsVisible;

        int thisPosition = this.pager.getCurrentItem();

        updateFragmentAt(thisPosition, captionsVisible, true);

        // Reads only weak references, so pages that were destroyed or collected give null and are
        // skipped, and no new fragment is created.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          // Only touch fragments that are already alive; never create new ones here
          Fragment fragment = null;
          WeakReference<Fragment> fragmentWeakRef = this.pagerAdapter.fragmentRefs.get(i);

          if (fragmentWeakRef != null) {
            fragment = fragmentWeakRef.get();
          }

          // The cast relies on getItem producing only PhotoViewerFragment pages.
          PhotoViewerFragment pageFragment = (PhotoViewerFragment) fragment;

          if ((i != thisPosition) && (pageFragment != null)) {
            pageFragment.setCaptionVisible(captionsVisible, false);
          }
        }
        return true;

      case R.id.share:
        int currentPosition = this.pager.getCurrentItem();
        // Starts the share chooser straight from the toolbar action.
        Intent intent = createShareIntent(currentPosition);

        startActivity(intent);
        return true;

      case R.id.set_as_wallpaper:
        requestAndSetWallpaper();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Set to 2 on each request, matching the case handled in onRequestPermissionsResult.
   */
  private int permissionRequestCode;

  private void requestAndSetWallpaper() {
    permissionRequestCode = 2;

    // Write access is needed because the MediaStore path copies the asset into the public Pictures
    // directory before offering it.
    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    boolean canWriteToExternalStorage = (permissionCheck == PackageManager.PERMISSION_GRANTED);

    if (!canWriteToExternalStorage) {
      // True after an earlier denial without "don't ask again"; a dialog explains the need, and
      // only OK goes on to the system prompt.
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (showRationale) {
        String rationaleText = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener rationaleDialogListener = new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery176885.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                // do nothing
                break;
            }
          }
        };

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationaleText)
            .setPositiveButton(android.R.string.ok, rationaleDialogListener)
            .setNegativeButton(android.R.string.cancel, rationaleDialogListener)
            .create()
            .show();
      } else {
        // Uses the same code 2 as the rationale path.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            2);
      }
    } else {
      // Permission is already held, so the current page is exported right away.
      setAsWallpaper(this.pager.getCurrentItem());
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 2:
        // grantResults can be empty if the request was interrupted; only the first entry is read
        // because a single permission was asked for, and a denial does nothing.
        if (grantResults.length > 0 &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          int currentPosition = this.pager.getCurrentItem();
          setAsWallpaper(currentPosition);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Writes the same "CaptionState" key that onCreate and onRestoreInstanceState read.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (outState != null) {
      outState.putBoolean("CaptionState", captionsVisible);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Reads the same key as onCreate, with a default of true, and does so before the base class
    // restores its own state.
    if (savedInstanceState != null) {
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  public void onPageScrollStateChanged(int position) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Both the page being left and the one sliding in get the current caption state; position + 1
    // past the last page is filtered out in updateFragmentAt.
    updateFragmentAt(position, captionsVisible, false);
    updateFragmentAt(position + 1, captionsVisible, false);
  }

  @Override
  public void onPageSelected(int position) {
    this.pager.activeView = null;

    // Reapplies the current caption state to the newly selected page.
    updateFragmentAt(position, captionsVisible, false);
  }

  /**
   * Ignores positions outside the adapter's range. Unlike the loop in onOptionsItemSelected,
   * instantiateItem returns the existing fragment or creates one through getItem, and the adapter
   * override records a weak reference either way.
   */
  private void updateFragmentAt(int position, boolean captionsVisible, boolean updateCaption) {
    if ((position >= 0) && (position < pagerAdapter.getCount())) {
      PhotoViewerFragment pageFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);

      if (pageFragment != null) {
        pageFragment.setCaptionVisible(captionsVisible, updateCaption);
      }
    }
  }

  /**
   * Builds an ACTION_SEND of type image/jpeg whose stream is a content URI made of this app's
   * FileAssetProvider authority followed by the asset path. The intent is wrapped in a chooser.
   * Returns null when sharing is off or the position has no path.
   */
  private Intent createShareIntent(int currentPosition) {
    Intent shareIntent = null;

    if (canShare) {
      shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/jpeg");

      String fileName = getPhotoPath(currentPosition);

      // An empty path means the position was out of range or its entry was blank, so no intent is
      // offered.
      if (fileName != "") {
        Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + fileName);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
      } else {
        shareIntent = null;
      }
    }

    if (shareIntent != null) {
      shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
    }

    return shareIntent;
  }

  /**
   * Maps a page position to its asset-relative path by prefixing the gallery folder. For example,
   * position 0 with entry "x.jpg" gives "Gallery176885/gallery_736333_498785_176885/x.jpg", and an
   * out-of-range position gives an empty string.
   */
  private String getPhotoPath(int position) {
    String fileName = "";

    Resources resources = getResources();
    String[] photoFiles = resources.getStringArray(R.array.Gallery176885_photo_files);

    if ((position >= 0) && (position < photoFiles.length)) {
      String fileUri = photoFiles[position];

      if (fileUri != "") {
        fileName = "Gallery176885/gallery_736333_498785_176885/" + fileUri;
      }
    }

    return fileName;
  }

  /**
   * Copies a page's asset into a Pictures subfolder under a name that does not overwrite an
   * existing file, then asks the media scanner to index it. Returns the file URI of the copy, or
   * null when no target path could be built.
   */
  private Uri exportPhoto(int position, boolean isForWallpaper) {
    String fileName = getPhotoPath(position);
    Uri fileUri = null;
    File fileOutput = null;

    if (fileName != "") {
      fileUri = Uri.parse(fileName);

      if (fileUri != null) {
        String fileBaseName = fileUri.getLastPathSegment();
        // The extension keeps its dot: "x.jpg" gives ".jpg".
        String fileExtension = fileBaseName.substring(fileBaseName.lastIndexOf("."));
        String baseName = fileBaseName;

        if (isForWallpaper) {
          if ((fileBaseName != null) && (!"".equals(fileBaseName))) {
            fileExtension = fileBaseName.substring(fileBaseName.lastIndexOf("."));
          } else {
            fileExtension = ".jpg";
          }

          // Wallpaper copies are named "wallpaper" plus the asset's extension; other copies keep
          // the asset's own base name.
          baseName = "wallpaper";
        } else {
          if ((fileBaseName == null) || ("".equals(fileBaseName))) {
            baseName = "image";
            fileExtension = ".jpg";
          }
        }

        File picturesDir;

        // getExternalStoragePublicDirectory arrived in API 8, so older builds assemble the
        // Pictures path by hand.
        if (Build.VERSION.SDK_INT >= 8) {
          picturesDir = new File(
              Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              File.separator + "Family Quotes Wallpapers");
        } else {
          picturesDir = new File(
              Environment.getExternalStorageDirectory() +
                  File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
        }

        // Creates the folder, including any missing parents, on first use.
        if (!picturesDir.exists()) {
          picturesDir.mkdirs();
        }

        String directory = picturesDir.getAbsolutePath();
        String outputUri = null;

        if (directory != null) {
          outputUri = uniqueFilePath(directory, baseName, fileExtension);
        }

        if (outputUri != null) {
          fileUri = Uri.parse(outputUri);

          if (fileUri != null) {
            fileOutput = new File(fileUri.getPath());
          }
        } else {
          fileUri = null;
        }

        if (fileOutput != null) {
          try {
            copyStream(getResources().getAssets()
                .openFd(fileName), fileOutput);

            // The scan broadcast lets gallery apps index the new file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return fileUri;
  }

  /**
   * Tries baseName plus extension first, then baseName1, baseName2 and so on. If wallpaper.jpg and
   * wallpaper1.jpg already exist, it returns the file URI for wallpaper2.jpg in the directory.
   */
  private static String uniqueFilePath(String directory, String baseName, String extension) {
    int counter = 0;
    String filename = baseName + extension;
    File file = new File(directory, filename);

    while (file.exists()) {
      counter++;
      filename = baseName + counter + extension;
      file = new File(directory, filename);
    }

    return "file://" + directory + File.separator + filename;
  }

  private void setAsWallpaper(int currentPosition) {
    if (canSetWallpaper) {
      boolean skipMediaStore = false;

      // Below API 9, when WallpaperFallback is not supported, the asset goes straight to
      // WallpaperManager and the MediaStore copy is skipped.
      if (Build.VERSION.SDK_INT < 9) {
        skipMediaStore = !WallpaperFallback.isSupported();
      }

      if (skipMediaStore) {
        if (canSetWallpaper) {
          String fileName = getPhotoPath(currentPosition);

          if (fileName != "") {
            try {
              // Raised before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows
              // shows the success toast.
              settingWallpaper = true;

              InputStream fin = getResources().getAssets().open(fileName);
              WallpaperManager.getInstance(this).setStream(fin);

              getActivityTitleForAnalytics();
            } catch (IOException e) {
              settingWallpaper = false;

              Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
      } else {
        if (canSetWallpaper) {
          String fileName = getPhotoPath(currentPosition);

          if (fileName != "") {
            Uri fileUri = exportPhoto(currentPosition, canSetWallpaper);
            File fileOutput = new File(fileUri.getPath());

            Uri uri = null;
            // Looks for an existing MediaStore row whose _data column equals the exported file's
            // absolute path, so its id can be reused instead of inserting a duplicate.
            Cursor cursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    "_data=? ", new String[]{fileOutput.getAbsolutePath()}, null);

            if ((cursor != null) && cursor.moveToFirst()) {
              int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
              // The content URI is EXTERNAL_CONTENT_URI with the row id appended.
              uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else {
              if (fileOutput.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, fileOutput.getAbsolutePath());

                // Registers the file as a new image row when the scanner has not added it yet.
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
              }
            }

            if (uri != null) {
              // ATTACH_DATA lets the user pick an app to use the image, such as a wallpaper
              // setter; the read and write grants cover the MediaStore URI.
              Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
              intent.setDataAndType(uri, "image/*");
              intent.putExtra("mimeType", "image/*");
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

              String title = getString(R.string.set_as_chooser_title);
              Intent chooser = Intent.createChooser(intent, title);
              chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

              getActivityTitleForAnalytics();

              try {
                startActivity(chooser);
              } catch (ActivityNotFoundException e) {
                // When no activity can take the chooser, WallpaperFallback is launched if
                // available; otherwise the asset is set directly like the pre-API-9 path.
                boolean showFallback = WallpaperFallback.isAvailable();

                if (showFallback) {
                  WallpaperFallback.launch(this);
                } else {
                  // No app can take the image, so set it directly
                  try {
                    if (fileName != "") {
                      try {
                        settingWallpaper = true;

                        InputStream fin = getResources().getAssets().open(fileName);
                        WallpaperManager.getInstance(this).setStream(fin);

                        getActivityTitleForAnalytics();
                      } catch (IOException e2) {
                        settingWallpaper = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                            .show();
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
    }
  }

  /**
   * Copies the asset through 8 KB buffers into the target file. An IOException from the copy or
   * from closing is logged and rethrown to exportPhoto, and the input stream is closed before the
   * output stream.
   */
  private static void copyStream(AssetFileDescriptor assetFileDescriptor, File fileOutput) throws IOException {
    InputStream in = null;
    OutputStream out = null;

    try {
      in = new BufferedInputStream(assetFileDescriptor.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(fileOutput));

      byte[] buffer = new byte[8192];
      int read;

      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (in != null) {
          in.close();
        }

        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Builds one PhotoViewerFragment per photo entry; because it extends FragmentStatePagerAdapter,
   * off-screen pages can be destroyed and their state saved.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Maps a position to the last fragment instantiated there. The references are weak so the map
     * does not keep destroyed pages alive, and entries are cleared, never removed.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // The count is re-read from resources on every call and equals the number of photo file
      // entries.
      return getResources().getStringArray(R.array.Gallery176885_photo_files).length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);

      WeakReference<Fragment> fragmentWeakRef = fragmentRefs.get(position);

      if (fragmentWeakRef != null) {
        // Clearing the reference makes later lookups see null for this position.
        fragmentWeakRef.clear();
      }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);

      if (fragment != null) {
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

        WeakReference<Fragment> fragmentWeakRef = fragmentRefs.get(position);

        if (fragmentWeakRef != null) {
          // The previous reference for this position is cleared before it is replaced.
          fragmentWeakRef.clear();
        }

        fragmentRefs.put(position, new WeakReference<>(photoFragment));
      }

      return fragment;
    }

    @Override
    public Fragment getItem(int i) {

      Resources resources = getResources();
      Fragment result = null;

      if (resources != null) {
        String[] fileUris = resources.getStringArray(R.array.Gallery176885_photo_files);
        String[] photoNames = resources.getStringArray(R.array.Gallery176885_photo_titles);
        String[] photoCaptions = resources.getStringArray(R.array.Gallery176885_photo_captions);

        if ((fileUris != null)
            && (photoNames != null)
            && (photoCaptions != null)) {

          // Uses the same folder prefix as getPhotoPath. The title and caption arrays are indexed
          // with the same i, so they need at least as many entries as the file array.
          String fileName = "Gallery176885/gallery_736333_498785_176885/" + fileUris[i];

          // New pages start in whatever caption state is current when they are created.
          result = PhotoViewerFragment.newInstance(fileName, photoNames[i], photoCaptions[i], captionsVisible, captionStore);
        }
      }

      return result;
    }
  }

  /**
   * Runs for every wallpaper change on the device; it shows the success toast only when this
   * activity raised the flag, then clears the flag so later changes stay silent.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (settingWallpaper) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
            .show();
        settingWallpaper = false;
      }
    }
  }
}
