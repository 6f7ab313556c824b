/*
 * Shows a swipeable gallery of bundled image assets, one per page, and lets the user toggle
 * captions, share the current image, or set it as wallpaper. The pager adapter builds a viewer
 * fragment for each position from three parallel string arrays (files, titles, captions) and keeps
 * weak references to the fragments it has instantiated, so a caption toggle can reach pages that
 * already exist. Wallpaper requests first pass a storage permission check; applyWallpaper then
 * either streams the asset to WallpaperManager or copies it to the public pictures folder,
 * registers it with the media store and opens a "set as" chooser. A wallpaper-changed receiver,
 * registered in onCreate and unregistered in onDestroy, toasts success after a direct set. Caption
 * visibility survives recreation through the saved instance state under the "CaptionState" key.
 */
package com.eldevan.quotes.wallpaper;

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
 * Implements the page change listener so caption state is applied to pages as they scroll into
 * view or are selected.
 */
public class Gallery176747 extends com.eldevan.quotes.wallpaper.AndromoActivity implements ViewPager.OnPageChangeListener
{
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	int selectedIndex = -1;
	/**
	 * When true, onCreate opens the pager on the page given by the "index_position" intent extra.
	 */
	private boolean useIndexExtra = false;

	/**
	 * Static, so one helper is shared by every instance; it is used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Read once per instance. It gates the wallpaper menu entries and is checked again inside
	 * applyWallpaper.
	 */
	private boolean wallpaperEnabled = !com.eldevan.quotes.wallpaper.WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabledByDefault = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set to true just before a direct WallpaperManager.setStream, so the receiver toasts only
	 * after a change this activity started. It is reset after the toast or when opening the asset
	 * fails.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Initial value only; onCreate overwrites it from the saved state or the default.
	 */
	private boolean captionsVisible = captionsEnabledByDefault;
	/**
	 * Stays null until onCreate fills it. That happens before the adapter exists, so getItem hands
	 * a filled store to each new fragment.
	 */
	private CaptionStore captionStore = null;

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
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private final class WallpaperChangedReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Wallpaper change broadcasts also arrive for changes made elsewhere, including the
			// chooser path; the flag keeps the toast to direct sets made here.
			if (Gallery176747.this.wallpaperPending)
			{
				Toast.makeText(context, com.eldevan.quotes.wallpaper.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery176747.this.wallpaperPending = false;
			}
		}
	}

	/**
	 * Page count and page contents both come from resource arrays. Being a state adapter, it
	 * destroys off-screen fragments and recreates them on demand through getItem.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Maps each position to the most recent fragment instantiated there. The references are
		 * weak so the map does not keep destroyed fragments alive; the captions toggle reads them.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public final int getCount()
		{
			// The count follows the files array only. getItem indexes the titles and captions
			// arrays with the same position, so both must be at least this long.
			return getResources().getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176747_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position)
		{
			String assetPath;
			String[] photoFiles;
			String[] photoTitles;
			String[] photoCaptions;
			Fragment f = null;
			Resources resources = getResources();

			// The assignments inside the condition load all three arrays. If any lookup yields
			// null, no fragment is built and null is returned.
			if (resources != null && (photoFiles = resources.getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176747_photo_files)) != null && (photoTitles = resources.getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176747_photo_titles)) != null && (photoCaptions = resources.getStringArray(com.eldevan.quotes.wallpaper.R.array.Gallery176747_photo_captions)) != null)
			{
				// Uses the same asset folder prefix as getPhotoPath, so viewing, sharing and
				// saving all refer to the same asset.
				assetPath = "Gallery176747/gallery_736333_498785_176747/" + photoFiles[position];
				f = PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
			}
			return f;
		}
		
		@Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Instantiate the item with this id:
            // Note, this can be recycled items, don't forget to clear/(re-init) ui elements of the fragment.
            Object o = super.instantiateItem(container, position);            
            
            // The superclass returns the fragment it already holds for this position, or builds
            // one through getItem. The cast assumes every page is a PhotoViewerFragment.
            if (o != null)
            {
            	PhotoViewerFragment p2=(PhotoViewerFragment) o;
            	WeakReference<Fragment> frag = fragmentRefs.get(position);
            	
            	// Clears the old reference before replacing it, so the map holds only the newest
            	// instance for the position.
            	if (frag != null)
            	{
            		frag.clear();
            	}
                		
            	fragmentRefs.put(position, new WeakReference<Fragment>(p2));
            }
            return(o);
        }
	
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			// The key stays in the map after destruction, but its reference is cleared. Later
			// lookups therefore get a reference whose get() returns null, and the caption loop
			// skips it.
			WeakReference<Fragment> frag = fragmentRefs.get(position);
        	
        	if (frag != null)
        	{
        		frag.clear();
        	}			
		}				
	}

	@Override
	public final void onPageSelected(int position)
	{
		// A new page is selected: clears the pager's activeView, then applies the current caption
		// state to that page without forcing it.
		this.viewPager.activeView = null;
		this.updateFragmentCaption(position, captionsVisible, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public final void onPageScrolled(int i, float f, int positionOffsetPixels)
	{
		// While dragging, page i and page i+1 can both be visible, so both receive the caption
		// state. updateFragmentCaption ignores i+1 when it is past the last page.
		this.updateFragmentCaption(i, captionsVisible, false);
		this.updateFragmentCaption(i + 1, captionsVisible, false);
	}

	/**
	 * Holds 2, the code onRequestPermissionsResult matches when deciding whether to continue with
	 * the wallpaper.
	 */
	private int permissionRequestCode;

    // Make sure we have permission to save files to storage
	private void ensureStoragePermission()
	{
		// If permission is already granted, the wallpaper is applied at once. Otherwise it is
		// requested, and applyWallpaper runs later from onRequestPermissionsResult.
		permissionRequestCode = 2;

		// Check if we have write permission
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// No permission to save file yet. We must request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show alert to the user
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int wichButton)
					{
						// Only the OK button requests permission; Cancel matches no case, so the
						// flow simply ends.
						switch (wichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery176747.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
						}
					}
				};
								
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			}
			else
			{
				// No rationale is needed, so the request goes straight out with the same code, 2.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
		else
		{
			applyWallpaper(this.viewPager.getCurrentItem());
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 2:
			{
				// If result array has an entry with granted result for the requested
				// permission, we have been granted permission:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyWallpaper(this.viewPager.getCurrentItem());
				}
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/* Handle context menu item selection:
	*    a) Setting the wallpaper
	*    b) Sharing the image
	*/
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		int currentItem = this.viewPager.getCurrentItem();
		if (currentItem != -1)
		{
			// These group ids match the ones onCreateContextMenu adds: 1 sets the wallpaper and 3
			// shares. Group 2 is consumed with no action, and all three return true.
			switch(item.getGroupId())
			{
				case 2:
					break;
					
				case 1: // Set wallpaper
					if (wallpaperEnabled)
					{
						ensureStoragePermission();
					}
				break;
				
				case 3: // Share image
					{
						if (shareEnabled)
						{
							Intent intent = createShareIntent(currentItem);
							// createShareIntent returns null when sharing is off or the index has
							// no photo path, so the result is checked before starting it.
							if (intent != null)
							{
								startActivity(intent);
							}
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery176747_activity_title);
		
		// Reads the same key with the same default of true that onRestoreInstanceState uses. A
		// fresh start takes captionsEnabledByDefault.
		this.captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;
		this.captionStore = CaptionStore.getInstance(this);
		// This registration is paired with unregisterReceiver in onDestroy.
		IntentFilter filter = new IntentFilter(android.content.Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter); 
	
		this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
		this.viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; at a display density of 2.0 this
		// gives 32 px.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics());
		this.viewPager.setPageMargin(margin);
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.setOnPageChangeListener(this);
		
		// If we have an index extra, use it to set the view pager's current page:
		if (useIndexExtra)
		{
			Bundle extras = getIntent().getExtras();
			int indexExtra = -1;
			
			if (extras != null)
			{
				indexExtra = extras.getInt("index_position", -1); 
			}				
			// -1 is the default when the extra is absent, and then the pager stays on page 0.
			if (indexExtra != -1)
			{
				this.viewPager.setCurrentItem(indexExtra, false);
			}
		}

		LinearLayout adBox = (LinearLayout) findViewById(R.id.contentAdLayout);			
		// onDelayedAdLoad loads into the same container with the same configuration.
		AdLoader.loadAd(this, adBox, AdConfig.CONTENT);
	}

	/* Handle creating the context menu, for the ViewPager:
	*    a) Setting the wallpaper
	*    b) Sharing the image
	*/
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
		{
			// Item id 0 and order 0; only the group id identifies the action in
			// onContextItemSelected.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}		

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present:

		getMenuInflater().inflate(com.eldevan.quotes.wallpaper.R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null)
		{
			// The inflated menu holds every item; entries for disabled features are removed
			// afterwards.
			if (!captionsEnabledByDefault)
			{
				menu.removeItem(R.id.captions);
			}
			
			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (this.shareEnabled)
		{
			// Add menu item for sharing file
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			
		}
				
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery176747_activity_title);
	}

	/* Save a file to the public store. To ease the problem of
	 * handling files with the same name (most commonly this will
	 * occur when a user will change the wallpaper more than once)
	 * We will try to create a unique filename.
	 */
	private Uri saveAssetToPictures(int currentItem, boolean overwriteExisting)
	{
		Uri imageUri = null;
		File file = null;
		
		// getPhotoPath returns an empty string for an index outside the files array, and then
		// nothing is saved and null is returned.
		String path = getPhotoPath(currentItem);
		if (path != "")
		{
			Uri originalUri = Uri.parse(path);
			if (originalUri != null)
			{
				// Extract the extension of the image file:
				String originalFileName = originalUri.getLastPathSegment();
				String filePath;
				// The extension keeps its dot and comes from the last one, so "sunset.png" gives
				// ".png".
				String fileExtension = originalFileName.substring(originalFileName.lastIndexOf("."));
				String fileName = null;
	
				// In overwrite mode the base name is "wallpaper". uniqueFilePath still adds a
				// counter when that name is taken, so an existing file stays in place.
				if (overwriteExisting)
				{
					fileName = "wallpaper";
					if (originalFileName == null || "".equals(originalFileName))
					{
						fileExtension = ".jpg";
					}						
					else
					{
						fileExtension = originalFileName.substring(originalFileName.lastIndexOf("."));
					}
				}
				else
				{
					fileName = originalFileName;
					if (originalFileName == null || "".equals(originalFileName))
					{
						fileName = "image";
						fileExtension = ".jpg";
					}
				}
					
				File folder;
				// Uses the public pictures directory on API level 8 and up; older builds build the
				// same location from the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
				} 
				else
				{
					folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
				}
					
				if (!folder.exists())
				{
					// Creates the folder and any missing parents before a unique name is chosen
					// inside it.
					folder.mkdirs();
				}
					
					
				filePath = folder.getAbsolutePath();
				if (filePath != null)
				{
					filePath = uniqueFilePath(filePath, fileName, fileExtension);
				}
				
				if (filePath != null)
				{
					imageUri = Uri.parse(filePath);
					if (imageUri != null)
					{
						file = new File(imageUri.getPath());
					}
				}
					
				if (file != null)
				{
					try
					{
						// openFd throws an IOException when the asset is stored compressed in the
						// package. That is caught below and only logged, so imageUri is still
						// returned.
						AssetFileDescriptor afd = getResources().getAssets().openFd(path);
			            copyAssetToFile(afd, file);
	
	                    // Asks the media scanner to index the new file so gallery apps can see it.
	                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
	                    this.sendBroadcast(mediaScanIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
			
		// Null when the index has no photo path or no target path could be built.
		return imageUri;
	}
	
	/**
	 * Creates a unique filename for a file, given the folder, filename and extension
	 * 
	 * @param folder: The folder were the file will be saved
	 * @param fileName: The base filename of the file
	 * @param extension: The extension of the file
	 * @return The unique filename, which may or may not
	 * have a counter appended to it.
	 */
	private static String uniqueFilePath(String folder, String fileName, String extension)
	{
		String localFileName = fileName + extension;

		File candidateFile = new File(folder, localFileName);
		
		// Tries names with the counter appended until one is free. If "wallpaper.jpg" and
		// "wallpaper1.jpg" exist, the result ends in "wallpaper2.jpg".
		int count = 0;

		while(candidateFile.exists())
		{
			count++;
			localFileName = fileName + String.valueOf(count) + extension;
			candidateFile = new File(folder, localFileName);            
		}

		// Returns a URI string rather than a plain path; the caller parses it and takes getPath.
		String uri = "file://" + folder + File.separator + localFileName;
				
		return uri;
	}			

	private static void copyAssetToFile(AssetFileDescriptor fd, File file)
			throws IOException
	{
		InputStream input = null;
		OutputStream output = null;
		try
		{
			// Copies through an 8 KB buffer until read returns -1 at the end of the asset stream.
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(fd.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(file));
			int length;

			while ((length = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, length);
			}
		}

		catch (IOException ex) {
			ex.printStackTrace();
			// Rethrown after logging so saveAssetToPictures sees that the copy failed.
			throw ex;
		}
		finally
		{
			// Runs whether the copy succeeded or not, closing the input first and then the output;
			// a close failure is also logged and rethrown.
			try
			{
				if (input != null)
				{
					input.close();
				}

				if (output != null)
				{
					output.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.share:
				int currentItem = this.viewPager.getCurrentItem();
				startActivity(createShareIntent(currentItem));
				return true;
			
			case R.id.captions:
				// Flips the shared flag. The current page is forced to the new state, and pages
				// already instantiated are updated without forcing.
				this.captionsVisible = !this.captionsVisible;
				int currentItemIndex = this.viewPager.getCurrentItem();					
				updateFragmentCaption(currentItemIndex, captionsVisible, true);
				// Apply the caption state to all other fragments:
				int i = 0;
				// Positions whose fragment was never created or was destroyed are skipped. They
				// pick up captionsVisible later through getItem or the page change callbacks.
				for (i = 0; i < this.pagerAdapter.getCount(); i++)
				{
					WeakReference<Fragment> fragRef = this.pagerAdapter.fragmentRefs.get(i);
					PhotoViewerFragment fragment = null;
					
					if (fragRef != null)
					{
						fragment = (PhotoViewerFragment) fragRef.get();
					}					
					if (i != currentItemIndex && fragment != null)
					{
						fragment.setCaptionVisible(captionsVisible, false);
					}
				}
				break;
				
			case R.id.set_as_wallpaper:
				// Goes through the same permission check as the context menu. This item is removed
				// from the menu when wallpaper is disabled, and applyWallpaper checks the flag
				// again.
				ensureStoragePermission();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}

		// Reached only through the captions case, which breaks out of the switch.
		return true;
	}
	
	private Intent createShareIntent(int itemIndex)
	{
		if (shareEnabled)
		{
			Intent intent = null;
			if (shareEnabled)
			{
				intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("image/jpeg");
	    		String path = getPhotoPath(itemIndex);
	    		if (path != "")
	    		{
	    			// Points receiving apps at the asset through the app's content provider
	    			// authority. For file "a.jpg" the URI ends in
	    			// "FileAssetProvider/Gallery176747/gallery_736333_498785_176747/a.jpg".
	    			Uri contentUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + path);
	    			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
	    		}
	    		else
	    		{
	    			intent = null;
	    		}
			}
            
			if (intent != null)
            {
                // Wrapped in a chooser so the user picks the target app each time.
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
		}
		
		return null;
	}
	
	private String getPhotoPath(int currentItem)
	{
		String filePath = "";
		String[] photoFiles = getResources().getStringArray(R.array.Gallery176747_photo_files);
		// Indexes outside the files array, such as -1 or the array length, leave the empty string
		// that callers test for.
		if (currentItem >= 0 && currentItem < photoFiles.length)
		{
			if (photoFiles[currentItem] != "")
			{
				filePath = "Gallery176747/gallery_736333_498785_176747/" + photoFiles[currentItem];
			}
		}
		
		return filePath;
	}

	/* Set the photo at the given index as wallpaper. On old platforms
	 * the asset stream is handed to the WallpaperManager directly;
	 * otherwise the asset is copied to the public pictures folder,
	 * registered with the media store and offered to a "set as" chooser.
	 * If no activity handles the chooser, the stream is set directly.
	 */
	private void applyWallpaper(int currentItem)
	{
		if (wallpaperEnabled)
		{
			// The direct stream path runs only below Gingerbread, and only when WallpaperFallback
			// reports no support.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported())
			{
				String path = getPhotoPath(currentItem);
				if (path != "")
				{
					try
					{
						// Set before setStream so the wallpaper-changed broadcast that follows
						// shows the success toast.
						wallpaperPending = true;
						InputStream inputStream = getResources().getAssets().open(path);
						WallpaperManager manager = WallpaperManager.getInstance(this);
						manager.setStream(inputStream);
						getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				if (wallpaperEnabled)
				{
					String path = getPhotoPath(currentItem);
					if (path != "")
					{
						// wallpaperEnabled is true at this point, so the copy is saved under the
						// base name "wallpaper".
						Uri storeWallpaperUri = saveAssetToPictures(currentItem, wallpaperEnabled);

						File file = new File(storeWallpaperUri.getPath());
						String filePath = file.getAbsolutePath();

						ContentResolver resolver = getContentResolver();
						Cursor cursor;

						Uri realImageUri = null;

						// Look up the saved file in the media store, or register it there:
						cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
						if (cursor != null && cursor.moveToFirst())
						{
							int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
							realImageUri = uri;
						}
						else
						{
							// With no matching row, a new row is inserted, but only when the copy
							// really exists on disk.
							if (file.exists())
							{
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, filePath);

								realImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}

						if (realImageUri != null)
						{
							// ACTION_ATTACH_DATA with an image content URI is the request that
							// "set as" handlers answer. The grant flags let the chosen app open
							// the media URI.
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(realImageUri, "image/*"); 
							intent.putExtra("mimeType", "image/*"); 
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooser = Intent.createChooser(intent, this.getString(com.eldevan.quotes.wallpaper.R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							this.getActivityTitleForAnalytics();

							try {
								startActivity(chooser);
							}
							catch(ActivityNotFoundException ex)
							{

								// When no app handles the chooser, WallpaperFallback is launched
								// if available; otherwise the asset is streamed to
								// WallpaperManager directly, as on old platforms.
								if (WallpaperFallback.isAvailable())
								{
									WallpaperFallback.launch(this);
								}
								else
								{
									try
									{
										if (path != "")
										{
											try
											{
												wallpaperPending = true;
												InputStream inputStream = getResources().getAssets().open(path);
												WallpaperManager manager = WallpaperManager.getInstance(this);
												manager.setStream(inputStream);
												getActivityTitleForAnalytics();
											}
											catch (IOException e)
											{
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException npe)
									{
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void updateFragmentCaption(int itemIndex, boolean captionVisible, boolean forceVisibility)
	{
		// The range check covers the i+1 from onPageScrolled at the last page and any negative
		// index.
		if (itemIndex >= 0 && itemIndex < pagerAdapter.getCount())
		{
			 // Returns the pager's existing fragment for the position, or creates one through
			 // getItem; the adapter override also records it in fragmentRefs.
			 PhotoViewerFragment fragment = (PhotoViewerFragment)  pagerAdapter.instantiateItem(viewPager, itemIndex);
			
			if (fragment != null)
			{
				fragment.setCaptionVisible(captionVisible, forceVisibility);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Uses the same key and the same default of true as onCreate.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			// Saved under the key that onCreate and onRestoreInstanceState read.
			outState.putBoolean("CaptionState", this.captionsVisible);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static helper with the "material" argument.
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
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	@Override
	protected int getDetailOverridesResId()
	{
		int itemId = super.getDetailOverridesResId();

		// Maps each unpinned detail style to its pinned counterpart, so the gallery always gets a
		// pinned toolbar for these two styles. Any other style id is returned unchanged.
		if (itemId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			itemId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else
		{
			if (itemId == R.style.DetailOverrides_UnpinnedNoImage)
				itemId = R.style.DetailOverrides_PinnedNoImage;
		}
		return itemId;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Repeats the ad load from onCreate into the same container.
		super.onDelayedAdLoad();
		LinearLayout adBox = (LinearLayout) findViewById(R.id.contentAdLayout);			
		AdLoader.loadAd(this, adBox, AdConfig.CONTENT);
	}
}
