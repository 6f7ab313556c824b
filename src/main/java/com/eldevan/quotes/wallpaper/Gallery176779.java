/*
 * Shows a swipeable gallery of photos bundled as app assets, with a caption toggle, sharing and a
 * set-as-wallpaper action. Photo file names come from a string-array resource; getPhotoPath and
 * the pager adapter add the same asset folder prefix, and the adapter builds one
 * PhotoViewerFragment per page. Setting a wallpaper goes from a menu item through the storage
 * permission check to setAsWallpaper, which either streams the asset to WallpaperManager or
 * exports a copy, registers it in MediaStore and offers it to a "set as" chooser. The
 * captionsVisible flag is shared by the menu handlers, the page-change callbacks and the adapter,
 * and it is saved and restored with the instance state.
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

public class Gallery176779
   extends AndromoActivity
   implements ViewPager.OnPageChangeListener
{
   /**
    * Static, so one helper serves every instance of this activity; here only isParentReachable
    * uses it.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

   /**
    * Registered in onCreate and unregistered in onDestroy, so both calls must stay paired across
    * the activity lifetime.
    */
   private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
   /**
    * Set to 2 before any request is made; onRequestPermissionsResult matches the same value in its
    * case 2.
    */
   private int storagePermissionRequestCode;
   int lastPosition = -1;
   PhotoPagerAdapter pagerAdapter;
   PhotoViewPager viewPager;
   /**
    * Raised just before a wallpaper stream is set and lowered on IOException, so the receiver
    * shows its success toast only for wallpaper changes made from this screen.
    */
   private boolean wallpaperPending = false;
   /**
    * Obtained in onCreate and handed to every fragment that getItem creates.
    */
   private CaptionStore captionStore = null;

   /**
    * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
    */
   private boolean openAtIndex = false;
   /**
    * Gates the wallpaper entries in both menus and both branches of setAsWallpaper.
    */
   private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
   private boolean shareSupported = true;
   /**
    * Start state for captions when no state was saved; when false, the caption toggle is removed
    * from the options menu.
    */
   private boolean captionsDefault = true;
   private boolean captionsVisible = captionsDefault;

   /**
    * Reacts to the system wallpaper-changed broadcast and shows a toast only when this activity
    * started the change.
    */
   private final class WallpaperReceiver
      extends BroadcastReceiver
   {
      @Override
      public final void onReceive(final Context context, final Intent intent)
      {
         if (wallpaperPending)
         {
            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            // Lowered here so that a later wallpaper change made elsewhere does not show the toast
            // again.
            wallpaperPending = false;
         }
      }
   }

   private Uri exportPhoto(int index, boolean isWallpaper)
   {
      Uri exportedUri = null;
      File exportedFile = null;

      // Get the path of the photo resource to load.
      String sourcePhotoPath = getPhotoPath(index);
      if (sourcePhotoPath != "")
      {
         Uri assetUri = Uri.parse(sourcePhotoPath);
         if (assetUri != null)
         {
            String assetFileName = assetUri.getLastPathSegment();
            // Keeps the extension with its dot, for example "sunset.jpg" gives ".jpg".
            String fileExt = assetFileName.substring(assetFileName.lastIndexOf("."));
            String fileName;
            // Wallpaper copies all use the base name "wallpaper", so repeated exports become
            // wallpaper.jpg, wallpaper1.jpg and so on through buildUniqueFileUrl.
            if (isWallpaper)
            {
               if (assetFileName == null || "".equals(assetFileName))
               {
                  fileName = "wallpaper";
                  fileExt = ".jpg";
               }
               else
               {
                  fileName = "wallpaper";
                  fileExt = assetFileName.substring(assetFileName.lastIndexOf("."));
               }
            }
            else
            {
               if (assetFileName == null || "".equals(assetFileName))
               {
                  fileName = "image";
                  fileExt = ".jpg";
               }
               else
               {
                  fileName = assetFileName;
               }
            }

            // Ensure the export directory exists
            File picsDir;
            // API 8 and later ask the platform for the public Pictures directory; older builds
            // assemble the same location by hand below.
            if (android.os.Build.VERSION.SDK_INT >= 8)
            {
               picsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
            } else
            {
               // ..this is the old way to do it before Android 2.2
               picsDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES  + File.separator + "Family Quotes Wallpapers");
            }
            if (!picsDir.exists())
               picsDir.mkdirs();

            // Get a unique filename for the export file
            String fileUrl = picsDir.getAbsolutePath();
            if (fileUrl != null)
               fileUrl = buildUniqueFileUrl(fileUrl, fileName, fileExt);

            // Parse the file URL again
            if (fileUrl != null)
            {
               exportedUri = Uri.parse(fileUrl);
               if (exportedUri != null)
                  exportedFile = new File(exportedUri.getPath());
            }
         }
      }

      // Check if the export file is valid
      if (exportedFile != null)
      {
         try
         {
            // Copy asset to file
            AssetFileDescriptor afd;
            // sourcePhotoPath is relative to the assets root. AssetManager.openFd works only for
            // assets stored uncompressed in the package; otherwise it throws, and the catch below
            // handles that.
            afd = getResources().getAssets().openFd(sourcePhotoPath);
            copyAssetToFile(afd, exportedFile);

            // Let the media library know that a new file was added
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportedUri));
         } catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      return exportedUri;
   }

   private static String buildUniqueFileUrl(String folderUrl, String fileName, String fileExt)
   {
      File uniqueFile = new File(folderUrl, fileName + fileExt);
      int i = 1;
      while (uniqueFile.exists())
      {
         uniqueFile = new File(folderUrl, fileName + i + fileExt);
         ++i;
      }

      return "file://" + folderUrl + File.separator + uniqueFile.getName();
   }

   /** User can assign permission to save photo as wallpaper
    * if it is not assigned yet. */
   private void checkStoragePermissionAndSet()
   {
      // Must hold 2 before the dialog's positive button uses it, so that the result reaches case 2
      // in onRequestPermissionsResult.
      storagePermissionRequestCode = 2;

      // Queries for WRITE_EXTERNAL_STORAGE runtime permission
      int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // When the permission is already granted, the wallpaper is set at once for the visible page.
      // Otherwise the outcome arrives later through onRequestPermissionsResult.
      if (permissionState != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface di, int i)
               {
                  // Only the positive button requests the permission; cancel falls through the
                  // switch and nothing further happens.
                  switch (i)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(
                        Gallery176779.this,
                        new String[]
                        {
                           Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        storagePermissionRequestCode);
                     break;
                  }
               }
            };
            AlertDialog dialog = new AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, onClickListener)
               .setNegativeButton(android.R.string.cancel, onClickListener).create();
            dialog.show();
         }
         else
         {
            // Requests permission
            ActivityCompat.requestPermissions(
               this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               2);
         }
      }
      else
      {
         setAsWallpaper(viewPager.getCurrentItem());
      }
   }

   /**
    * Updates the photo fragment at position {@param position}.
    * @param position Position of the photo gallery.
    * @param enable True if captions are enabled. False otherwise.
    * @param animate True if animation is required for captions.
    */
   private void updatePhotoFragment(int position, boolean enable, boolean animate)
   {
      // The bounds check lets onPageScrolled pass position+1 on the last page without effect.
      // instantiateItem returns the existing fragment or creates one, and it also refreshes the
      // adapter's weak reference.
      if (position >= 0 && position < pagerAdapter.getCount())
      {
         PhotoViewerFragment pvf = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
         if (pvf != null)
            pvf.setCaptionVisible(enable, animate);
      }
   }

   /**
    * Streams the asset in 8 KB chunks until read returns -1. Errors are printed and rethrown to
    * the caller, and the finally block closes whichever streams were opened.
    */
   private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException
   {
      InputStream inputStream = null;
      OutputStream outputStream = null;
      try
      {
         byte[] buffer = new byte[8192];
         int nRead;

         inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
         outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
         while ((nRead = inputStream.read(buffer)) != -1)
         {
            outputStream.write(buffer, 0, nRead);
         }
      } catch (IOException ex)
      {
         ex.printStackTrace();
         throw ex;
      } finally
      {
         // close input and output streams
         try
         {
            if (inputStream != null)
               inputStream.close();
            if (outputStream != null)
               outputStream.close();
         } catch (IOException ex)
         {
            ex.printStackTrace();
            throw ex;
         }
      }
   }

   /**
    * Builds an ACTION_SEND chooser for the photo, pointing EXTRA_STREAM at a content Uri made of
    * the app's asset provider authority plus the asset path. The result is null when sharing is
    * off or the index has no photo.
    */
   private Intent createShareIntent(int photoIndex)
   {
      Intent shareIntent = null;
      if (shareSupported)
      {
         // Set up the intent to deliver the asset file
         if (shareSupported)
         {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            String path = getPhotoPath(photoIndex);
            if (path != "")
            {
               Uri imageUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + path);
               shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            } else
               shareIntent = null;
         }
      }

      if (shareIntent != null)
         shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));

      return shareIntent;
   }

   /**
    * Reads the file-name array on each call and returns the asset-relative path. For example,
    * index 0 with entry "a.jpg" yields the folder prefix followed by "a.jpg"; an index outside the
    * array yields "".
    */
   private String getPhotoPath(int index)
   {
      String[] photoFiles = getResources().getStringArray(R.array.Gallery176779_photo_files);

      return (index >= 0 && index < photoFiles.length && photoFiles[index] != "") ?
         "Gallery176779/gallery_736333_498785_176779/" + photoFiles[index] :
         "";
   }
   /**
    * Sets the photo at position {@param index} as wallpaper.
    * @param index the position of the photo gallery.
    */
   private void setAsWallpaper(int index)
   {
      // Below API 9, unless WallpaperFallback.isFallbackNeeded() is true, set the wallpaper stream directly.
      if (wallpaperSupported && (android.os.Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()))
      {
         String path = getPhotoPath(index);
         if (path != "")
         {
            try
            {
               // Raised before setStream because the wallpaper-changed broadcast may arrive while
               // this call is still running or soon after it.
               wallpaperPending = true;
               InputStream stream = getResources().getAssets().open(path);
               WallpaperManager.getInstance(this).setStream(stream);
               getActivityTitleForAnalytics();
            } catch (IOException e)
            {
               wallpaperPending = false;
               Toast.makeText(Gallery176779.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
         }
      }

      // Otherwise export the photo and offer it to the system "set as" chooser.
      else if (wallpaperSupported)
      {
         String path = getPhotoPath(index);
         if (path != "")
         {
            // Writes a "wallpaper"-named copy; its absolute path is then used to find or create
            // the MediaStore row.
            Uri imageUri = exportPhoto(index, true);
            Uri externalFileUri = null;
            File fileObj = new File(imageUri.getPath());
            String filePath = fileObj.getAbsolutePath();
            ContentResolver resolver = getContentResolver();

            // Try to find asset in media library
            Cursor cursor = resolver.query(
               MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
               new String[]{MediaStore.Images.Media._ID},
               MediaStore.Images.Media.DATA + "=? ",
               new String[]{filePath},
               null);
            // Matches on the DATA column, which holds the absolute file path. An existing row id,
            // say 42, becomes EXTERNAL_CONTENT_URI plus "/42".
            if (cursor != null && cursor.moveToFirst())
            {
               // Asset file was found in media library, so use it.
               int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
               externalFileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(idx)));
            } else
            {
               // Asset file was not found in media library,
               // so insert it.
               if (fileObj.exists())
               {
                  // The new row carries only the file path; the returned content Uri stays null if
                  // the insert fails, which skips the chooser.
                  ContentValues values = new ContentValues();
                  values.put(MediaStore.Images.Media.DATA, filePath);
                  externalFileUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
               }
            }

            if (externalFileUri != null)
            {
               // ACTION_ATTACH_DATA with a content Uri lets the user pick any app that accepts an
               // image, a wallpaper setter included. The grant flags let that app open the
               // MediaStore Uri.
               Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
               intent.setDataAndType(externalFileUri, "image/*");
               intent.putExtra("mimeType", "image/*");
               intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
               // Needed because the chooser is started with a flag that puts it in its own task.
               chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               getActivityTitleForAnalytics();
               try
               {
                  // If no activity can take the chooser, this tries WallpaperFallback first and
                  // then streams the asset directly, as the first branch does.
                  startActivity(chooserIntent);
               } catch (ActivityNotFoundException e)
               {
                  // No activity handles the chooser, so fall back
                  if (WallpaperFallback.isAvailable())
                     WallpaperFallback.launch(this);
                  else
                  {
                     try
                     {
                        if (path != "")
                        {
                           wallpaperPending = true;
                           InputStream stream = getResources().getAssets().open(path);
                           WallpaperManager.getInstance(this).setStream(stream);
                           getActivityTitleForAnalytics();
                        }
                     } catch (IOException e2)
                     {
                        wallpaperPending = false;
                        Toast.makeText(Gallery176779.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                     } catch (NullPointerException e3)
                     {
                     }
                  }
               }
            }
         }
      }

   }

   @Override
   public final void onPageScrollStateChanged(int arg0)
   {
      // Do nothing.
   }

   @Override
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
   {
      // While a swipe is in progress, both partly visible pages (position and the one after it)
      // are kept in step with the caption flag, without animation.
      updatePhotoFragment(position, captionsVisible, false);
      updatePhotoFragment(position + 1, captionsVisible, false);
   }

   @Override
   public final void onPageSelected(int position)
   {
      // A new page clears the pager's activeView before that page's captions are refreshed.
      viewPager.activeView = null;
      updatePhotoFragment(position, captionsVisible, false);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Gallery176779_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Photo";
   }

   /**
    * Swaps an unpinned detail style for its pinned counterpart, with and without a background
    * image; any other style is passed through unchanged.
    */
   @Override
   protected int getDetailOverridesResId()
   {
      int detailOverridesResId = super.getDetailOverridesResId();
      if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
         detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
      else
         if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
      return detailOverridesResId;
   }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   // Returns the class names of the parent activities of this one
   @Override
   public String[] getParentClassNamesArray()
   {
      // The class names come from a string-array resource rather than from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return true;
   }
   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared static helper with the "material" style key.
      return navigationHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Group ids match those added in onCreateContextMenu: 1 is the wallpaper item and 3 is share.
    * Group 2 is consumed without action, and any other group goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = true;

      int photoIndex = viewPager.getCurrentItem();
      // getCurrentItem returns -1 only in the unlikely case of no position; then every item goes
      // to the superclass.
      if (photoIndex != -1)
      {
         switch (item.getGroupId())
         {
            case 1 : // Set as Wallpaper menu item
            {
               if (wallpaperSupported)
               {
                  checkStoragePermissionAndSet();
               }
               break;
            }
            case 2:
            {
               break;
            }
            case 3: // Share menu item
            {
               if (shareSupported)
               {
                  Intent shareIntent = createShareIntent(photoIndex);
                  if (shareIntent != null)
                     startActivity(shareIntent);
               }
               break;
            }
            default:
               handled = super.onContextItemSelected(item);
               break;
         }
      }
      else
         handled = super.onContextItemSelected(item);

      return handled;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Gallery176779_activity_title);
      // A missing "CaptionState" key in saved state means captions are shown; a fresh start uses
      // captionsDefault.
      captionsVisible = (savedInstanceState != null) ?
         savedInstanceState.getBoolean("CaptionState", true) :
         captionsDefault;
      captionStore = CaptionStore.getInstance(this);

      // Listen for wallpaper changes
      IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
      registerReceiver(wallpaperReceiver, intentFilter);

      pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

      viewPager = (PhotoViewPager) findViewById(R.id.pager);

      // Set page margin size in dp units
      final int PAGE_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
         16, getResources().getDisplayMetrics());
      viewPager.setPageMargin(PAGE_MARGIN);

      // The adapter is set before setCurrentItem below, because the pager can only jump to a page
      // that the adapter reports.
      viewPager.setAdapter(pagerAdapter);
      viewPager.setOnPageChangeListener(this);

      if (openAtIndex)
      {
         int currentIndex = -1;
         Bundle bundle = getIntent().getExtras();
         if (bundle != null)
            currentIndex = bundle.getInt("index_position", -1);
         // Jumps without animation; -1, whether missing from the extras or passed in, leaves the
         // pager on page 0.
         if (currentIndex != -1)
            viewPager.setCurrentItem(currentIndex, false);
      }

      // Load the banner ad
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      // The group ids used here (1 and 3) are the ones onContextItemSelected switches on.
      menu.setHeaderTitle(R.string.photo_context_menu_title);
      if (wallpaperSupported)
         menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
      if (shareSupported)
         menu.add(3, 0, 0, R.string.photo_context_menu_share);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Items are inflated from XML and then pruned by the feature flags. Share is added in code
      // so that it always shows as an icon on the toolbar.
      getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

      if (menu != null)
      {
         if (!captionsDefault)
            menu.removeItem(R.id.captions);
         if (!wallpaperSupported)
            menu.removeItem(R.id.set_as_wallpaper);
      }

      if (shareSupported)
      {
         MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null)
            {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Repeats the banner load from onCreate when the base class signals a delayed ad load.
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // Remove BroadcastReceiver
      unregisterReceiver(wallpaperReceiver);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      final int viewIndex;
      switch (item.getItemId())
      {
         // Flips the shared flag and animates the visible page. Other live fragments, reached
         // through the adapter's weak references, change without animation. Pages not yet created
         // pick up the flag when getItem builds them.
         case R.id.captions :
            captionsVisible = !captionsVisible;
            viewIndex = viewPager.getCurrentItem();
            updatePhotoFragment(viewIndex, captionsVisible, true);

            // Update the captions of the other existing pages as well
            for (int i = 0; i < pagerAdapter.getCount(); ++i)
            {
               Fragment fragment = null;
               // References cleared by destroyItem or by the garbage collector yield null and are
               // skipped.
               WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
               if (ref != null)
                  fragment = ref.get();
               PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;
               if (i != viewIndex && pvf != null)
                  pvf.setCaptionVisible(captionsVisible, false);
            }
            handled = true;
            break;
         case R.id.set_as_wallpaper :
            // Takes the same permission-gated path as the context menu entry.
            checkStoragePermissionAndSet();
            handled = true;
            break;
         case R.id.share :
            startActivity(createShareIntent(viewPager.getCurrentItem()));
            handled = true;
            break;
         default :
            handled = super.onOptionsItemSelected(item);
            break;
      }

      return handled;
   }

   @Override
   protected void onPause()
   {
      super.onPause();

   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         // Matches storagePermissionRequestCode. On a grant, the wallpaper is set for whatever
         // page is current when the result arrives; on a denial, nothing happens.
         case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsWallpaper(viewPager.getCurrentItem());
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // Restored before super, so fragments rebuilt during restoration read the right caption
      // state.
      if (savedInstanceState != null)
         captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState read.
      if (savedInstanceState != null)
         savedInstanceState.putBoolean("CaptionState", captionsVisible);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
   }

   @Override
   protected void setContentView()
   {
      // The layout must provide a PhotoViewPager with id pager and a LinearLayout with id
      // contentAdLayout, because onCreate and onDelayedAdLoad cast to those types.
      setContentView(R.layout.photo_main);
   }

   /**
    * Pages through the photo array, with one fragment per photo. It keeps a weak reference per
    * position, so the activity can reach live fragments without keeping destroyed ones in memory.
    */
   public final class PhotoPagerAdapter
      extends FragmentStatePagerAdapter
   {
      Map<Integer, WeakReference<Fragment>> fragmentRefs =
         new HashMap<Integer, WeakReference<Fragment>>();

      public PhotoPagerAdapter(FragmentManager fm)
      {
         super(fm);
      }

      @Override
      public final void destroyItem(ViewGroup container, int position, Object object)
      {
         // The reference is cleared but the map entry stays; instantiateItem replaces it when that
         // position comes back.
         super.destroyItem(container, position, object);
         WeakReference<Fragment> ref = fragmentRefs.get(position);
         if (ref != null)
            ref.clear();
      }

      @Override
      public final int getCount()
      {
         // Read fresh on each call. The title and caption arrays must be at least this long,
         // because getItem indexes all three with the same position.
         String[] photoFiles = getResources().getStringArray(R.array.Gallery176779_photo_files);
         return photoFiles.length;
      }

      @Override
      public final Fragment getItem(int position)
      {
         Resources resources = getResources();
         if (resources != null)
         {
            String[] photoFiles = resources.getStringArray(R.array.Gallery176779_photo_files);
            String[] photoTitles = resources.getStringArray(R.array.Gallery176779_photo_titles);
            String[] photoCaptions = resources.getStringArray(R.array.Gallery176779_photo_captions);

            if (photoFiles != null && photoTitles != null && photoCaptions != null)
            {
               // Uses the same asset folder prefix as getPhotoPath and passes the caption flag
               // current at creation time.
               String filename = "Gallery176779/gallery_736333_498785_176779/" + photoFiles[position];
               return PhotoViewerFragment.newInstance(filename,
                  photoTitles[position],
                  photoCaptions[position],
                  Gallery176779.this.captionsVisible,
                  Gallery176779.this.captionStore);
            }
         }
         return null;
      }

      @Override
      public final Object instantiateItem(ViewGroup container, int position)
      {
         // The superclass may return a fragment it already holds or restored, so the weak
         // reference is refreshed on every call, not only when a fragment is created.
         Object item = super.instantiateItem(container, position);
         if (item != null)
         {
            PhotoViewerFragment fragment = (PhotoViewerFragment) item;
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null)
               ref.clear();
            fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
         }
         return item;
      }

   }
}
