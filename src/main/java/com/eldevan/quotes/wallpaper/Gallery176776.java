/*
 * Shows a swipeable gallery of photos bundled as app assets, and lets the user toggle captions,
 * share the current photo or set it as wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment
 * per entry of the photo-files string array and keeps weak references to the fragments it
 * instantiates, so caption changes can reach pages that are already loaded. A wallpaper request
 * first checks the external-storage write permission. The photo is then either streamed straight
 * into WallpaperManager, or copied into the public Pictures folder, registered with MediaStore and
 * offered to other apps through an attach-data chooser. A receiver registered in onCreate shows a
 * success toast only while a direct set is pending, and caption visibility survives recreation
 * through the saved instance state.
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
 * Displays an image gallery.
 */
public class Gallery176776 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
  /**
   * Both are assigned in onCreate, and the menu, page and permission handlers all dereference
   * them, so none of those may run before onCreate.
   */
  PhotoViewPager pager;
  PhotoPagerAdapter pagerAdapter;

  int currentPageIndex = -1;

  /**
   * When true, onCreate reads an "index_position" extra from the launching intent to choose the
   * first page; it starts out false.
   */
  private boolean hasStartIndex = false;

  /**
   * Fixed when the activity is constructed; it gates the context-menu entry, the options-menu item
   * and both wallpaper paths in setPhotoAsWallpaper.
   */
  private boolean canSetWallpaper = !WallpaperSupport.isDisabled();

  private boolean canShare = true;

  private boolean captionsAvailable = true;

  // Listens for successful auto-wallpaper set
  private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
  /**
   * Set just before a direct WallpaperManager.setStream call and cleared on failure or by
   * WallpaperSetReceiver, so the success toast appears once per direct set and not for wallpaper
   * changes made through the chooser or by other apps.
   */
  private boolean wallpaperSetPending = false;

  /**
   * Starts from captionsAvailable, is overwritten from the "CaptionState" bundle key in onCreate
   * and onRestoreInstanceState, is flipped by the captions menu item and is passed to every
   * fragment created in getItem.
   */
  private boolean captionsEnabled = captionsAvailable;

  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * Filled in onCreate before the adapter exists, because getItem hands it to each new
   * PhotoViewerFragment.
   */
  private CaptionStore captionStore = null;

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected int getDetailOverridesResId()
  {
    // Maps the two unpinned styles from the superclass to their pinned counterparts and returns
    // any other style id unchanged; for example UnpinnedNoImage becomes PinnedNoImage.
    int overridesResId = super.getDetailOverridesResId();

    // Use the pinned variant of the detail overrides style
    switch (overridesResId)
    {
      case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
        overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        break;
      case R.style.DetailOverrides_UnpinnedNoImage:
        overridesResId = R.style.DetailOverrides_PinnedNoImage;
        break;
    }
    return overridesResId;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Photo";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Gallery176776_activity_title);
  }


  /** Exports the photo with the specified index to pictures directory.
   * @param index the photo index
   * @param toPrivateDir whether the exported file is named as a wallpaper
   * @return the Uri of the created photo or null on failure
   * */
  private Uri exportPhotoToGallery(int index, boolean toPrivateDir)
  {
    // Stays null when the asset path is empty or no target file could be named. It is assigned
    // before the copy, so it is returned even if copyAssetToFile throws; setPhotoAsWallpaper later
    // checks whether the file exists.
    Uri sdDirUri = null;

    String imageFilePath = getPhotoAssetPath(index);

    if (imageFilePath != "")
    {
      final Uri assetUri = Uri.parse(imageFilePath);

      if (assetUri != null)
      {
        // For an asset path ending in "sunset.png" this yields "sunset.png".
        String fileName = assetUri.getLastPathSegment();

        File outFile = null;
        String prefix = fileName;
        String suffix = fileName.substring(fileName.lastIndexOf("."));

        // For a wallpaper export the base name is replaced by "wallpaper" and the original
        // extension is kept, so "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" once
        // that name is taken.
        if (toPrivateDir)
        {
          if (fileName != null && !"".equals(fileName))
          {
            suffix = fileName.substring(fileName.lastIndexOf(".")); // get suffix
            prefix = "wallpaper";
          }
          else
          {
            prefix = "wallpaper";
            suffix = ".jpg";
          }
        }
        else if (fileName == null || "".equals(fileName))
        {
          prefix = "image";
          suffix = ".jpg";
        }

        // Save image file to pictures directory so that it gets indexed by MediaStore
        File dirFile;
        // getExternalStoragePublicDirectory exists only from API 8, so older devices build the
        // same Pictures subfolder path by hand under the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
          // Export images to Pictures directory
          dirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
        }
        else
        {
          // Export images to root Pictures folder on older APIs
          dirFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
        }

        // The mkdirs result is not checked; if the folder cannot be made, opening the output
        // stream in copyAssetToFile fails and the IOException is logged below.
        if (!dirFile.exists())
          dirFile.mkdirs();

        String dirPath = dirFile.getAbsolutePath();
        String fileUri = null;

        if (dirPath != null)
        {
          fileUri = buildUniqueFileUri(dirPath, prefix, suffix);
        }

        if (fileUri != null)
        {
          sdDirUri = Uri.parse(fileUri);
          if (sdDirUri != null)
          {
            outFile = new File(sdDirUri.getPath());
          }
        }

        // Copy the asset into the pictures directory
        if (outFile != null)
        {
          try
          {
              // Opens the asset as a file descriptor and copies it byte for byte into the chosen
              // file.
              copyAssetToFile(getResources().getAssets().openFd(imageFilePath), outFile);

              // Asks the media scanner to index the new file; the scan is asynchronous, which is
              // why setPhotoAsWallpaper may still have to insert the MediaStore row itself.
              Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sdDirUri);
              sendBroadcast(mediaScanIntent);
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    return sdDirUri;
  }

  // Creates a unique file URI in the specified directory
  private static String buildUniqueFileUri(String dirPath, String fileNamePrefix, String fileNameSuffix)
  {
    File newFile;

    int uid = 0;  // proposed uid integer for unique filename
    String fullFileName = fileNamePrefix + fileNameSuffix;

    // Try to get a unique file name
    newFile = new File(dirPath, fullFileName);

    while (newFile.exists())
    {
      // Update the newFileName using the next unique id
      uid++;
      fullFileName = fileNamePrefix + uid + fileNameSuffix;
      newFile = new File(dirPath, fullFileName);
    }
    return "file://" + dirPath + File.separator + fullFileName;
  }

  /* Checks that permission has been granted to write to external storage and then attempts to set
      the current photo as the wallpaper.
  */
  private void checkStoragePermissionThenSet()
  {
    // The code is copied into a field because the anonymous dialog listener below reads it;
    // onRequestPermissionsResult matches the same value 2.
    final int permissionRequestCode = 2;
    storagePermissionRequestCode = permissionRequestCode; // Save the code in field that can be accessed by click handler

    // If the permission is already held, the wallpaper is set at once; otherwise the request
    // result arrives later in onRequestPermissionsResult.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dlg, int i)
          {
            // Only the positive button re-requests the permission; cancelling closes the dialog,
            // and no wallpaper is set.
            if (i == DialogInterface.BUTTON_POSITIVE)
            {
              ActivityCompat.requestPermissions(Gallery176776.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  storagePermissionRequestCode);
            }
          }
        };

        String message = getString(R.string.file_save_permission_request);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener);

        builder.create().show();
      }
      else
      {
        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionRequestCode);
      }
    }
    else
    {
      // Uses whichever page is visible at the moment the request is made.
      setPhotoAsWallpaper(pager.getCurrentItem());
    }
  }

  /**
   * Read by the rationale dialog's click listener; it holds 2 once checkStoragePermissionThenSet
   * has run.
   */
  private int storagePermissionRequestCode;


  // Tries to set the caption visibility on the fragment at the specified index
  private void setFragmentCaptionState(int itemIndex, boolean captionsEnabled, boolean animate)
  {
    // Does the item-index exist?
    if (itemIndex >= 0 &&  itemIndex < pagerAdapter.getCount())
    {
      // Goes through the adapter's instantiateItem, which hands back the fragment already held for
      // that position or creates one through getItem. The override below also refreshes the weak
      // reference for that position.
      final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, itemIndex);
      if (fragment != null)
      {
        // Out-of-range indices never reach this point, so callers may pass position + 1 past the
        // last page.
        fragment.setCaptionVisible(captionsEnabled, animate);
      }
    }
  }

  // Copies the specified asset to a file
  private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException
  {
    InputStream inputStream = null;
    OutputStream outputStream = null;

    IOException ex = null;
    try
    {
      // Copies in 8 KB chunks; write uses only bytesRead because the final read usually fills part
      // of the buffer.
      final byte[] fileBuffer = new byte[8192];

      inputStream = new BufferedInputStream(assetFd.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

      int bytesRead = 0;

      while ((bytesRead = inputStream.read(fileBuffer)) != -1)
      {
        outputStream.write(fileBuffer, 0, bytesRead);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // The failure is remembered rather than thrown, so the streams are closed before it is
      // rethrown below.
      ex = e;
    }
    finally
    {
      try
      {
        if (inputStream != null)
        {
          inputStream.close();
        }

        if (outputStream != null)
        {
          outputStream.close();
        }
      }
      catch (IOException ioEx)
      {
        ioEx.printStackTrace();
        // A failure while closing replaces any earlier copy failure, so the caller sees the last
        // IOException.
        ex = ioEx;
      }
    }

    if (ex != null)
    {
      throw ex;
    }
  }

  // Creates an intent that can be used to launch the built-in share view-intent
  private Intent createSharePhotoIntent(int photoIndex)
  {
    // Returns null when sharing is off or the index has no asset path; otherwise the send intent
    // is wrapped in a chooser.
    Intent shareIntent = null;
    if (canShare)
    {
      if (canShare)
      {
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        String photoPath = getPhotoAssetPath(photoIndex);

        if (photoPath != "")
        {
          // The stream extra is a content URI made of the provider authority followed by the asset
          // path, so sharing makes no file copy.
          Uri imageUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath);
          shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        else
        {
          shareIntent = null;
        }
      }
    }
    if (shareIntent != null)
    {
      // Will contain all matched activities to the share intent
      shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
    }
    return shareIntent;
  }

  // Gets the appropriate photo asset path; checks that the index is in range and returns empty string if it isn't
  private String getPhotoAssetPath(int index)
  {
    String result = "";
    // The array is read on every call; index 3 with entry "x.jpg" yields the gallery folder
    // followed by "/x.jpg", and an index outside the array yields "".
    String[] photoFiles = getResources().getStringArray(R.array.Gallery176776_photo_files);

    if (index >= 0 && index < photoFiles.length && photoFiles[index] != "")
    {
      result = "Gallery176776/gallery_736333_498785_176776/" + photoFiles[index];
    }
    return result;
  }

  // Gets the image of the current page and sets it as the wallpaper
  private void setPhotoAsWallpaper(int photoIndex)
  {
    // Direct path: streams the asset straight into WallpaperManager with no export, and
    // WallpaperSetReceiver confirms success with a toast.
    if (canSetWallpaper && Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported())
    {
      String assetPath = getPhotoAssetPath(photoIndex);
      if (assetPath != "")
      {
        try
        {
          // Set before setStream so the flag is already true when the wallpaper-changed broadcast
          // is delivered.
          wallpaperSetPending = true;
          InputStream imgStream = getResources().getAssets().open(assetPath);
          WallpaperManager wpManager = WallpaperManager.getInstance(this);
          wpManager.setStream(imgStream);

          getActivityTitleForAnalytics();
        }
        catch (IOException e)
        {
          wallpaperSetPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (canSetWallpaper)
    {
      String assetPath = getPhotoAssetPath(photoIndex);
      if (assetPath != "")
      {
        // Make a copy of the asset for storing to external file and sharing with target apps
        Uri imageUri = exportPhotoToGallery(photoIndex, canSetWallpaper);

        File wallpaperFile = new File(imageUri.getPath());
        // This absolute path is the key for the MediaStore DATA-column query below.
        String imagePath = wallpaperFile.getAbsolutePath();

        // Query for entity using image file path
        ContentResolver contentResolver = getContentResolver();

        // If the scanner has already indexed the file, its row id gives a content URI, e.g. id 42
        // gives EXTERNAL_CONTENT_URI/42. If it has not, but the file exists, a row holding only
        // the path is inserted. If neither holds, nothing further happens.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaStore.Images.Media._ID },
            MediaStore.Images.Media.DATA + "=? ",
            new String[] { imagePath }, null);

        if (cursor != null && cursor.moveToFirst())
        {
          int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
          imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (wallpaperFile.exists())
        {
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.Media.DATA, imagePath);

          imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        else
        {
          imageUri = null;
        }

        if (imageUri != null)
        {
            // ATTACH_DATA with an image type lets the user pick a "set as" handler; the flags let
            // that handler read and write the MediaStore URI.
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Will contain all matched activities to the attach-data intent
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // NEW_TASK makes the chooser start as a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();

            try
            {
              startActivity(chooser); // Always show the chooser
            }
            catch (ActivityNotFoundException e)
            {
              // With no handler for the chooser, WallpaperFallback is launched if available;
              // otherwise the asset is streamed into WallpaperManager as on the direct path.
              if (WallpaperFallback.isAvailable())
                WallpaperFallback.launch(this);
              else
              {
                try
                {
                  // Fall back to setting the wallpaper directly from the asset
                  try
                  {
                    wallpaperSetPending = true;
                    InputStream imgStream = getResources().getAssets().open(assetPath);
                    WallpaperManager.getInstance(this).setStream(imgStream);

                    getActivityTitleForAnalytics();
                  }
                  catch (IOException ioe)
                  {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  }
                }
                catch ( NullPointerException npe)
                {
                  // Ignored
                }
              }
            }
        }
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Each entry gets item id 0 and a distinct group id, 1 for wallpaper and 3 for share, so
    // onContextItemSelected dispatches on getGroupId.
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (canSetWallpaper)
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

    if (canShare)
      menu.add(3, 0, 0, R.string.photo_context_menu_share);

  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // Get the index of the currently visible image
    int photoIndex = pager.getCurrentItem();

    if (photoIndex != -1)
    {
      boolean handled = true;
      // Every group other than 1, 2 and 3 is passed to the superclass below.
      switch (menuItem.getGroupId())
      {
        case 1:
          if (canSetWallpaper)
          {
            checkStoragePermissionThenSet();
          }
          break;

        case 2:
          break;

        case 3:
          if (canShare)
          {
            Intent shareIntent = createSharePhotoIntent(photoIndex);
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;

        default:
          handled = false;
          break;
      }

      if (!handled)
      {
        handled = super.onContextItemSelected(menuItem);
      }

      return handled;
    }
    else
    {
      return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * FragmentStatePagerAdapter keeps only the saved state of off-screen pages and drops their
   * fragments, so memory stays bounded however many photos the arrays list.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
  {
    public PhotoPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }

    @Override
    public final Fragment getItem(int index)
    {
      // Titles and captions are parallel arrays indexed like the files array; each must hold at
      // least getCount() entries, or this lookup throws.
      Fragment fragment = null;

      Resources resources = getResources();
      if (resources != null)
      {
        String[] photoFiles = resources.getStringArray(R.array.Gallery176776_photo_files);
        String[] photoTitles = resources.getStringArray(R.array.Gallery176776_photo_titles);
        String[] photoCaptions = resources.getStringArray(R.array.Gallery176776_photo_captions);

        if (photoFiles != null && photoTitles != null && photoCaptions != null)
        {
          String photoPath = "Gallery176776/gallery_736333_498785_176776/" + photoFiles[index];
          fragment = PhotoViewerFragment.newInstance(photoPath, photoTitles[index], photoCaptions[index], captionsEnabled, captionStore);
        }
      }
      return fragment;
    }

    @Override
    public final int getCount()
    {
      // The page count is the length of the files array, read again on each call.
      return getResources().getStringArray(R.array.Gallery176776_photo_files).length;
    }

    // Create a weak reference to the fragment for the specified position, destroying the previous one (if any)
    @Override
    public final Object instantiateItem(ViewGroup container, int position)
    {
      // Records a weak reference so the activity can reach loaded fragments without keeping them
      // alive after the fragment manager drops them; an older reference for the same position is
      // cleared first.
      Object obj = super.instantiateItem(container, position);
      if (obj != null)
      {
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) obj;

        WeakReference<Fragment> oldRef = fragmentReferences.get(position);
        if (oldRef != null)
        {
          oldRef.clear();
        }
        fragmentReferences.put(position, new WeakReference<Fragment>(photoFragment));

      }
      return obj;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object)
    {
      // The map entry stays, but its reference is cleared, so later get() calls return null, which
      // onOptionsItemSelected skips.
      super.destroyItem(container, position, object);

      WeakReference<Fragment> ref = fragmentReferences.get(position);
      if (ref != null)
      {
        ref.clear();
      }
    }

    /**
     * Keyed by page position, with at most one reference per position; read by the captions menu
     * handler.
     */
    Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();
  }

  // Implement the pager's page change listener

  @Override
  public final void onPageScrollStateChanged(int state)
  {
  }

  /**
   * Invoked when the current page is scrolled.
   * @param position Position index of the first page currently being displayed.
   * @param positionOffset Value indicating the offset from the page at position.
   */
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    // Update captions on the current and next fragments
    setFragmentCaptionState(position, captionsEnabled, false);
    // During a swipe both position and position + 1 are on screen, so both are updated; past the
    // last page the bounds check ignores the call.
    setFragmentCaptionState(position + 1, captionsEnabled, false);
  }

  /**
   * Invoked with the position of a page; updates the captions of that page.
   * @param position Position index of the page.
   */
  @Override
  public final void onPageSelected(int position)
  {
    pager.activeView = null;
    // Applies the current caption state without animation, since the page has already come into
    // view.
    setFragmentCaptionState(position, captionsEnabled, false);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from a resource array instead of being fixed in code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
      if (menu != null )
      {
          // Inflated items the activity cannot support are removed before the share item is added.
          if (!captionsAvailable)
              menu.removeItem(R.id.captions);
          if (!canSetWallpaper)
            menu.removeItem(R.id.set_as_wallpaper);
      }

      MenuItem shareMenuItem = null;
      if (canShare)
      {
          // The share item is added in code, not inflated, and always shown as an action with its
          // icon.
          shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

          if (shareMenuItem != null)
          {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null )
            {
              shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
          }

      }

      return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
        case R.id.captions:
            // Only the current page animates. The loop then updates the other loaded pages through
            // their weak references, and pages not yet created pick up the new value in getItem.
            captionsEnabled = !captionsEnabled;

            // Animate the caption change on the current item
            int currentItemIndex = pager.getCurrentItem();
            setFragmentCaptionState(currentItemIndex, captionsEnabled, true);

            for (int itemIndex = 0; itemIndex < pagerAdapter.getCount(); itemIndex++)
            {
              Fragment cachedFragment = null;
              WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentReferences.get(itemIndex);
              if (fragmentRef != null)
              {
                cachedFragment = fragmentRef.get();
              }
              final PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
              if (itemIndex != currentItemIndex && fragment != null)
              {
                // Update the other loaded fragments without animation
                fragment.setCaptionVisible(captionsEnabled, false);
              }
            }
            return true;

        case R.id.set_as_wallpaper:
            // Goes through the permission check, as the context menu does.
            checkStoragePermissionThenSet();
            return true;

        case R.id.share:
            startActivity(createSharePhotoIntent(pager.getCurrentItem()));
            return true;

    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      // Matches the code used by checkStoragePermissionThenSet; a denial or an empty result array
      // leaves the wallpaper unchanged.
      case 2:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {

            // Uses the page visible when the result arrives, which may differ from the page
            // visible at request time.
            setPhotoAsWallpaper(pager.getCurrentItem());
        }
      }
      break;
      default:
      {
        // Results for any other request code are left to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Runs the same ad load as the end of onCreate, into the same contentAdLayout container.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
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
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Uses the same key and default (true) as onCreate when the bundle lacks the key.
    if (savedInstanceState != null)
      captionsEnabled = savedInstanceState.getBoolean("CaptionState", true);

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Written after super, under the key that onCreate and onRestoreInstanceState read back.
    if (savedInstanceState != null)
      savedInstanceState.putBoolean("CaptionState", captionsEnabled);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Pairs with the registerReceiver call in onCreate.
    unregisterReceiver(wallpaperChangeReceiver);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery176776_activity_title);

    // Read before the adapter is built, so the fragments created by setAdapter start with the
    // restored caption state.
    if (savedInstanceState != null)
      captionsEnabled = savedInstanceState.getBoolean("CaptionState", true);

    // Must be set before the adapter is created, since getItem passes it to each fragment.
    captionStore = CaptionStore.getInstance(this);

    // Set up listener for successful wallpaper set actions.
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Stays registered until onDestroy, so broadcasts from a direct set are seen even while the
    // activity is paused.
    registerReceiver(wallpaperChangeReceiver, filter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    pager = (PhotoViewPager) findViewById(R.id.pager);

    // Set the page margin to 16dp, converting to raw pixels as appropriate for screen density
    int pageMarginDp = 16;
    // Converts density-independent pixels to raw pixels; at a density of 2.0, 16dp becomes 32px,
    // and the cast drops any fraction.
    int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageMarginDp, getResources().getDisplayMetrics());
    pager.setPageMargin(pageMargin);

    pager.setAdapter(pagerAdapter);

    // The activity listens for page changes itself, to keep caption visibility in step while
    // swiping.
    pager.setOnPageChangeListener(this);

    int startIndex = -1;

    // For example, an extra of 5 opens on the sixth photo without a scroll animation, while the
    // default -1 leaves the pager on the first page.
    if (hasStartIndex)
    {
      Bundle extras = this.getIntent().getExtras();
      if (extras != null)
        startIndex = extras.getInt("index_position", -1);

      if (startIndex != -1)
        pager.setCurrentItem(startIndex, false);
    }

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  protected void setContentView()
  {
    // The layout must contain the pager and contentAdLayout views that onCreate looks up.
    setContentView(R.layout.photo_main);
  }

  // Define a custom broadcast receiver class to listen for successful wallpaper setting
  private final class WallpaperSetReceiver extends BroadcastReceiver
  {
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      // Wallpaper changes with no direct set pending, such as those made through the chooser or by
      // other apps, show no toast.
      if (wallpaperSetPending)
      {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }
  }
}
