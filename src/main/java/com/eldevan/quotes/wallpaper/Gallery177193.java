/*
 * Shows a swipeable pager of photos bundled as app assets, whose file names, titles and captions
 * come from three parallel string arrays, and lets the user toggle captions, share the current
 * photo or set it as wallpaper. onCreate restores the caption flag, builds PhotoPagerAdapter and
 * registers this activity as the page listener. Paging and the options menu then push the shared
 * captionsVisible flag into the fragments, either through updateFragmentAt or through the
 * adapter's weak fragment cache. Wallpaper requests go through ensureStoragePermission, which
 * either asks for write access (resuming in onRequestPermissionsResult) or calls setAsWallpaper at
 * once. setAsWallpaper either streams the asset straight to WallpaperManager or copies it to
 * public Pictures storage via saveImage and offers it through a "set as" chooser, while a
 * registered receiver confirms the change with a Toast when wallpaperPending is set.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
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

public class Gallery177193 extends AndromoActivity implements
		ViewPager.OnPageChangeListener {
	PhotoViewPager pager;
	PhotoPagerAdapter adapter;
	int currentPosition = -1;

	/**
	 * Static, so one helper is shared by every instance of this activity; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Request code used to identify "WRITE_EXTERNAL_STORAGE" permission request
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

	// Request code used by the permission rationale dialog
	private int permissionRequestCode;

	/**********************************************************************/

	private boolean hasIndexExtra = false; // When true, the "index_position" int intent extra selects the initial page

	/**
	 * Fixed when the activity is constructed; it gates the context menu item, the options menu
	 * item and the whole body of setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	/**
	 * Seeds captionsVisible when no saved state exists, and onCreateOptionsMenu removes the
	 * captions toggle when it is false.
	 */
	private boolean captionsDefault = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * the activity exists.
	 */
	private final BroadcastReceiver wallpaperSetReceiver = new WallpaperSetReceiver();

	/**
	 * Set to true just before a direct WallpaperManager write and cleared on failure or by the
	 * first broadcast that arrives, so WALLPAPER_CHANGED broadcasts with no pending request here
	 * produce no Toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * This initializer runs before onCreate; onCreate and onRestoreInstanceState then overwrite
	 * the value from the "CaptionState" key.
	 */
	private boolean captionsVisible = captionsDefault;

	/**
	 * Stays null until onCreate, which must assign it before the adapter starts creating
	 * fragments.
	 */
	private CaptionStore captionStore = null;

	/**
	 * Creates one PhotoViewerFragment per page and keeps weak references to them keyed by
	 * position, so the captions toggle can reach every live fragment without keeping destroyed
	 * ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Entries are never removed, only cleared, so a lookup can return a WeakReference whose
		 * get() is null; readers must check both levels.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int position) {
			// Stays null when resources are unavailable or any of the three arrays is null.
			Fragment f = null;

			Resources res = Gallery177193.this.getResources();
			if (res != null) {
				// The title and caption arrays must have at least as many entries as the file
				// array, because getCount is based on the file array alone; page 2 reads
				// fileNames[2], titles[2] and desc[2].
				String[] fileNames = res.getStringArray(R.array.Gallery177193_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery177193_photo_titles);
				String[] desc = res.getStringArray(R.array.Gallery177193_photo_captions);

				if (fileNames != null && titles != null && desc != null)
				{
					// The asset folder prefix must match the one in getPhotoPath, since sharing
					// and wallpaper rebuild the path from the file name alone.
					f = PhotoViewerFragment.newInstance("Gallery177193/gallery_736333_498785_177193/" + fileNames[position], titles[position], desc[position], captionsVisible, captionStore);
				}
			}
			return f;
		}

		@Override
		public final int getCount() {
			// The array is read again on every call, so the count always follows the resource
			// rather than a stored size.
			return Gallery177193.this.getResources().getStringArray(R.array.Gallery177193_photo_files).length;
		}

		@Override
          public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass either returns the fragment it already holds for this position or
            // builds a new one through getItem; the cache is refreshed in both cases so it points
            // at the instance actually in use.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                Fragment frag = (PhotoViewerFragment) obj;
                WeakReference<Fragment> cache = fragmentCache.get(position);
                if (cache != null) {
                    // The old reference is cleared before being replaced so any stale holder of it
                    // sees null.
                    cache.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(frag));
            }

            return obj;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The key is kept after clearing, so later reads for this position yield a reference
            // whose get() is null until the page is instantiated again.
            WeakReference<Fragment> cache = fragmentCache.get(position);
            if (cache != null) {
                cache.clear();
            }
        }

	}

	/********************************************************/

	private void ensureStoragePermission()
	{
        // Match on/bind with vars in onRequestPermissionsResult()
        permissionRequestCode = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;
		// With the permission already granted, control goes straight to setAsWallpaper for the
		// page shown now.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// True when the user has denied the request before; the dialog explains why, and the
			// system request is made only if OK is pressed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = (DialogInterface dialog, int which)-> {
					// Cancel leaves the flow here, so no request is made and no wallpaper is set.
					if (which != DialogInterface.BUTTON_POSITIVE)
					{
						return;
					}

					// Request
					ActivityCompat.requestPermissions(Gallery177193.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							permissionRequestCode);
				};

				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create()
						.show();
				// The result arrives asynchronously in onRequestPermissionsResult, which then
				// resumes the wallpaper flow.
				return;
			}
			// Request
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
			return;
		}
		setAsWallpaper(pager.getCurrentItem());
  } // end ensureStoragePermission()
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	  switch (requestCode) {
		// Both request paths in ensureStoragePermission use code 2, so this case handles either.
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
		  // If request is cancelled, the result arrays are empty
		  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Uses the page shown when the answer arrives, which can differ from the page shown
			// when the request began.
			setAsWallpaper(pager.getCurrentItem());
		  }
		  return;
		}
  
		default: {
		  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	  }
	} // end onRequestPermissionsResult()
	
    private Uri saveImage(int position, boolean isWallpaper) {
		String assetPath = getPhotoPath(position);
		if (assetPath == "") {
			return null;
		}

		Uri imagePathUri = Uri.parse(assetPath);
		if(imagePathUri == null) {
			return null;
		}

		String fileNameAndExt = imagePathUri.getLastPathSegment();

		String fileName = fileNameAndExt;
		String fileExt = fileNameAndExt.substring(fileNameAndExt.lastIndexOf("."));

		// With isWallpaper, a last segment such as "sunset.png" gives the name "wallpaper" and the
		// extension ".png", so the copy is named wallpaper.png or a numbered variant of it.
		if (isWallpaper) {
			if(fileNameAndExt == null || "".equals(fileNameAndExt)) {
				fileName = "wallpaper";
				fileExt = ".jpg";
			} else {
				fileExt = fileNameAndExt.substring(fileNameAndExt.lastIndexOf("."));
				fileName = "wallpaper";
			}
		}
		else {
			if(fileNameAndExt == null || "".equals(fileNameAndExt)) {
				fileName = "image";
				fileExt = ".jpg";
			}
		}

		// Prep for saving

		File directory;
		// From API 8 the platform's public Pictures directory is used; older releases build the
		// same folder by hand under the external storage root.
		if (Build.VERSION.SDK_INT >= 8) {
			directory = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
		}
		else {
			directory = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
		}

		if(!directory.exists()){
			// Creates the folder and any missing parents the first time something is saved.
			directory.mkdirs();
		}

		// Get desired file path

		String singleEscapeColonHack = directory.getAbsolutePath();
		if (singleEscapeColonHack != null) {
			singleEscapeColonHack = uniqueFilePath(singleEscapeColonHack, fileName, fileExt);
		}

		// Create and save file

		Uri newImageUri = null;
		File newImageFile = null;

		if (singleEscapeColonHack != null) {
			newImageUri = Uri.parse(singleEscapeColonHack);
		}

		if(newImageUri != null) {
			newImageFile = new File(newImageUri.getPath());
		}

		if(newImageFile != null) {
			try {
				// Assets are read through a file descriptor and copied byte for byte, so the saved
				// file has the same format as the bundled image.
				AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
				copyDescriptorToFile(afd, newImageFile);
					
				// Tell the media scanner about the new file so that it is
				// immediately available to the user/app via the gallery or any other such viewer.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newImageUri);
				// The scan broadcast makes the file visible to gallery apps without waiting for a
				// full media rescan.
				sendBroadcast(mediaScanIntent);
			}
			catch (IOException e) {
				// The error is only printed, and the Uri built above is still returned to the
				// caller.
				e.printStackTrace();
			}
		}

		return newImageUri;
	}  // end saveImage()
	
	/**
	 * Appends a counter before the extension, starting at 1, until the name is free; if
	 * wallpaper.jpg and wallpaper1.jpg exist, the result ends in wallpaper2.jpg.
	 */
	private static String uniqueFilePath(String directoryPath, String fileName, String fileExt)
	{
		String workingFileName = fileName + fileExt;

		File f = new File(directoryPath, workingFileName);

		int num = 0;

		while(f.exists()) {
			num++;
			workingFileName = fileName + num + fileExt;
			f = new File(directoryPath, workingFileName);
		}

		// Return as a file:// URI string
		return "file://" + directoryPath + File.separator + workingFileName;

	} // end uniqueFilePath()
	
	/**
	 * Streams the descriptor into the file in 8192-byte chunks, closes both streams in finally,
	 * and rethrows any IOException after printing it.
	 */
	private static void copyDescriptorToFile(AssetFileDescriptor afd, File f) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		byte[] buf = new byte[8192];
		int bytesRead;

		try {
			is = new BufferedInputStream(afd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(f));

			// read returns -1 at end of stream and otherwise the count just read, so only that
			// many bytes are written.
			while ((bytesRead = is.read(buf)) != -1) {
				os.write(buf, 0, bytesRead);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try
			{
				if(is != null) {
					is.close();
				}
				
				if(os != null) {
					os.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	} // end copyDescriptorToFile()
	
	private void updateFragmentAt(int position, boolean visible, boolean animate)
	{
		// Out-of-range positions are ignored, which covers position + 1 on the last page and
		// position -1.
		if(position >= 0 && position < adapter.getCount()) {
			// instantiateItem returns the existing fragment or creates one, which also refreshes
			// the adapter's weak cache.
			PhotoViewerFragment frag = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
			if(frag != null)
			{
				frag.setCaptionVisible(visible, animate);
			}
		}
	} // end updateFragmentAt()
	
	@Override
	public final void onPageScrollStateChanged(int state)
	{

	}

	/**
	 * While dragging, position is the left-hand page and position + 1 the page coming into view,
	 * so both are kept in step with the caption flag.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// The pages on either side of the current page need to show the captions
		updateFragmentAt(position, captionsVisible, false);
		updateFragmentAt(position + 1, captionsVisible, false);
	}
	
	/**
	 * On selection the pager's activeView is reset and the newly selected page receives the
	 * current caption state without animation.
	 */
	@Override
	public final void onPageSelected(int position)
	{
		pager.activeView = null;
		updateFragmentAt(position, captionsVisible, false);
	}

	/**
	 * Reacts to the system's wallpaper-changed broadcast registered in onCreate.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Confirm only a wallpaper change started by this activity
			if(wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean retVal;
		int currentItem = pager.getCurrentItem();
		if (currentItem == -1) {
			retVal = super.onContextItemSelected(item);
		}
		else {
			retVal = true;

            // Group ids match those passed to menu.add in onCreateContextMenu: 1 for wallpaper and
            // 3 for share.
            switch (item.getGroupId()) {
              case 1: //set as wallpaper
                  {
                    if(wallpaperEnabled) {
                      // Wallpaper goes through the permission check first, because the chooser
                      // path writes a copy to external storage.
                      ensureStoragePermission();
                    }
                    break;
                  }
              case 2: //save
                  {
                    break;
                  }
              case 3: //share
                  {
                    if(shareEnabled) {
                      // Returns null when the current page has no file name, in which case nothing
                      // is started.
                      Intent shareIntent = createShareIntent(currentItem);
                      if(shareIntent != null) {
                        startActivity(shareIntent);
                      }
                    }
                    break;
                  }
              default:
                  retVal = super.onContextItemSelected(item);
            }
		}

		return retVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery177193_activity_title);
		
		Bundle params;
    if (savedInstanceState != null) {
      params = savedInstanceState;
    }
    else {
      params = null;
    }
    // After a rotation the saved "CaptionState" wins; on a fresh start captionsDefault, which is
    // true here, applies.
    captionsVisible = ((params != null) ? params.getBoolean("CaptionState", true) : captionsDefault);

		// captionStore and captionsVisible must be set before setAdapter, because getItem passes both to
		// each fragment it creates.
		captionStore = CaptionStore.getInstance(this);

		// Listening for every wallpaper change lets the receiver confirm a wallpaper set through
		// WallpaperManager.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperSetReceiver, filter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		this.pager = (PhotoViewPager)findViewById(R.id.pager);

		// 16 dp converted to pixels for the gap between pages; at a density of 2.0 this gives 32
		// px.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
				.getDisplayMetrics());
		this.pager.setPageMargin(margin);

		this.pager.setAdapter(adapter);
		this.pager.setOnPageChangeListener(this);

		if(hasIndexExtra)
		{
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if(extras != null) {
				index = extras.getInt("index_position", -1);
			}
			// -1 means the extra was missing, so the pager stays on its default first page.
			if(index != -1) {
				this.pager.setCurrentItem(index, false);
			}
		}

    // Load content ad
    LinearLayout contentAdLayout = 
        (LinearLayout) Gallery177193.this.findViewById(R.id.contentAdLayout);
    // Loads the content ad into the layout's ad container.
    AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if(wallpaperEnabled) {
			// Group 1 is the wallpaper action and group 3 share, the ids onContextItemSelected
			// switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if(shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			// The captions toggle stays in the menu only when captions are on by default.
			if(!captionsDefault)
			{
				menu.removeItem(R.id.captions);
			}

			if(!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if(shareEnabled)
		{
			// Share is added in code so it exists only when sharing is enabled, always shown as an
			// action with the share icon.
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if(item != null) {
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
    LinearLayout contentAdLayout = 
        (LinearLayout) Gallery177193.this.findViewById(R.id.contentAdLayout);
    // Repeats the ad load from onCreate into the same container when the superclass triggers a
    // delayed load.
    AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
  } // end onDelayedAdLoad()
  
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate so the receiver is not leaked.
		unregisterReceiver(wallpaperSetReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id)
		{
		case R.id.share:
			// Shares whichever page is shown when the menu item is tapped.
			Intent shareIntent = createShareIntent(pager.getCurrentItem());

			startActivity(shareIntent);
			return true;

		case R.id.captions:
			captionsVisible = !captionsVisible;
			int position = pager.getCurrentItem();

			// The current page animates its change; the other cached pages switch instantly in the
			// loop below.
			updateFragmentAt(position, captionsVisible, true);

			int count = adapter.getCount();

			// Update all captions cached by PhotoPagerAdapter (ViewPager normally only
			// caches 1 fragment to either side, but they may not necessarily be the
			// fragments adjacent to the current position)
			for(int i = 0; i < count; i++)
			{
				// A position with no entry or a cleared reference yields null and is skipped; the
				// current position is skipped as well, since it was updated above.
				Fragment fragment = adapter.fragmentCache.get(i) != null ? adapter.fragmentCache.get(i).get() : null;
				PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
				if(i != position && frag != null)
				{
					frag.setCaptionVisible(captionsVisible, false);
				}
			}

			return true;

		case R.id.set_as_wallpaper:
			// Uses the same permission-first path as the context menu item.
			ensureStoragePermission();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
  {
		if(savedInstanceState != null) {
			// Reads the same key onCreate reads, defaulting to true when the key is absent.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(outState != null) {
			// Stored under the key that onCreate and onRestoreInstanceState read back.
			outState.putBoolean("CaptionState", captionsVisible);
		}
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

	/**
	 * Builds an ACTION_SEND intent whose stream is a content Uri with the app's FileAssetProvider
	 * authority and the asset path as its path, wrapped in a chooser titled share_using; returns
	 * null when sharing is disabled or the position has no photo.
	 */
	private Intent createShareIntent(int itemPosition) {
		Intent shareIntent = null;

		if(shareEnabled)
		{
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The MIME type is image/jpeg whatever the asset's extension.
			shareIntent.setType("image/jpeg");

			String imagePath = getPhotoPath(itemPosition);
			if(imagePath != "") {
				Uri imageUri = Uri.parse(("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + imagePath));

				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
			}
			else {
				shareIntent = null;
			}
		}

		if(shareIntent != null) {
			shareIntent = Intent.createChooser(shareIntent,
					getString(R.string.share_using));
		}

		return shareIntent;
	}
	
	/**
	 * Returns the asset path for position, or an empty string for positions outside the file array
	 * such as -1 or the page count.
	 */
	private String getPhotoPath(int position) {
		String result = "";
		Resources res = getResources();
		String[] fileNames = res.getStringArray(R.array.Gallery177193_photo_files);

		if(position >= 0 && position < fileNames.length && fileNames[position] != "") {
			result = "Gallery177193/gallery_736333_498785_177193/" + fileNames[position];
		}
		
		return result;

	} // end getPhotoPath()

	/**
	 * Sets the image as wallpaper, either through a "set as" chooser or
	 * directly through WallpaperManager, showing a Toast if that fails
	 */
	private void setAsWallpaper(int itemPosition) {
    if (wallpaperEnabled)
    {
		// The direct WallpaperManager path is taken only below API 9 when WallpaperFallback
		// reports no support; every other case uses the saved copy and a chooser.
		if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
        // Set the wallpaper directly from the asset
        String imagePath = getPhotoPath(itemPosition);
          if (imagePath != "")
          {
              try {
                  // Set before setStream so the wallpaper-changed broadcast that follows is
                  // recognised and acknowledged with a Toast.
                  wallpaperPending = true;
                  InputStream is = getResources().getAssets().open(imagePath);
                  WallpaperManager m = WallpaperManager.getInstance(this);
                  m.setStream(is);
                  getActivityTitleForAnalytics();
              } catch (IOException e) {
                  wallpaperPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
              }
          }
        return;
    }
    // Save the image and offer it through a "set as" chooser
    if(wallpaperEnabled)
    {
      String imagePath = getPhotoPath(itemPosition);
      if(imagePath != "")
      {
        // wallpaperEnabled is true inside this block, so the copy is saved under the name
        // "wallpaper" with the asset's extension.
        Uri currentUri =saveImage(itemPosition, wallpaperEnabled);
        String filePath;
        File fil;
        filePath = currentUri.getPath();
        fil = new File(filePath);
        String path = fil.getAbsolutePath();
        // Looks up an existing MediaStore row by file path; when none exists and the file is
        // present, a new row is inserted, so the chooser always receives a content Uri rather than
        // a file path.
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { path }, null);
        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
          int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
          uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  String.valueOf(id));
        }
        else if (fil.exists()) {
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.Media.DATA, path);
          uri = getContentResolver().insert
                  (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        }

        if(uri != null) {
          Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
          setAsIntent.setDataAndType(uri, "image/*");
          setAsIntent.putExtra("mimeType", "image/*");
          // The grant flags let whichever app the user picks read the image through the content
          // Uri.
          setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

          Intent wrapperIntent = Intent.createChooser(setAsIntent,
                  getString(R.string.set_as_chooser_title));
          // NEW_TASK lets the chosen app run in its own task.
          wrapperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          getActivityTitleForAnalytics();

          try {
            startActivity(wrapperIntent);
          }
          catch (ActivityNotFoundException e) {
            if(WallpaperFallback.isAvailable()) {
              WallpaperFallback.launch(this);
            } else {
              try {
                if (imagePath != "") {
                  try {
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(imagePath);
                    WallpaperManager m = WallpaperManager.getInstance(this);
                    m.setStream(is);
                    getActivityTitleForAnalytics();
                  } catch (IOException ioe) {
                    wallpaperPending = false;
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
	} // end setAsWallpaper()

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the same string resource used for the toolbar title.
		return getString(R.string.Gallery177193_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected int getDetailOverridesResId() {
		// The two unpinned detail styles are swapped for their pinned counterparts; any other
		// style passes through unchanged.
		int result = super.getDetailOverridesResId();
		// Use the pinned variants of the detail styles
		if(result == com.eldevan.quotes.wallpaper.R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = com.eldevan.quotes.wallpaper.R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if(result == com.eldevan.quotes.wallpaper.R.style.DetailOverrides_UnpinnedNoImage) {
			result = com.eldevan.quotes.wallpaper.R.style.DetailOverrides_PinnedNoImage;
		}
		
		return result;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
  @Override
  protected boolean isParentReachable() {
      // The "material" argument is passed to the shared helper as it stands.
      return navigationHelper.isParentReachable(this, "material");
  } // end isParentReachable()

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		// The photo_main layout must contain the pager and contentAdLayout views that onCreate
		// looks up.
		setContentView(R.layout.photo_main);
	}

} // end Gallery177193.java
