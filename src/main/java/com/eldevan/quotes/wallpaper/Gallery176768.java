/*
 * Full-screen photo gallery that pages through image assets listed in string-array resources,
 * letting the user toggle captions, share the current photo or set it as wallpaper. The pager
 * adapter builds one PhotoViewerFragment per asset and keeps weak references to live ones, so the
 * activity can push caption visibility to them on scroll, selection and menu toggles. Setting a
 * wallpaper first checks the write-storage permission, then either streams the asset straight into
 * WallpaperManager or copies it to a public Pictures folder, registers it with MediaStore and
 * offers an attach-data chooser. A receiver registered in onCreate and unregistered in onDestroy
 * confirms a pending direct wallpaper set with a toast.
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
import android.support.v7.app.AlertDialog;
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
 * Implements the page-change listener itself, so scrolling and selection can keep caption state in
 * step on the visible fragments.
 */
public class Gallery176768 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    PhotoViewPager pager;
	GalleryPagerAdapter pagerAdapter;
    int currentPosition;
	
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * Set to 2 just before a permission request; onRequestPermissionsResult handles the result
	 * under that same case value.
	 */
	private int storagePermissionRequestCode;
	/**
	 * When true, onCreate jumps the pager to the "index_position" extra; the constructor sets it
	 * to false.
	 */
	private boolean restoreIndexFromIntent;
	/**
	 * canSetWallpaper is fixed at construction from WallpaperSupport and gates the wallpaper menu
	 * items, the context menu and applyWallpaperAt; canShare gates the share paths the same way.
	 */
	private boolean canSetWallpaper, canShare, captionsVisible;
	
	/**
	 * Starting caption state when there is no saved state; when false, the caption toggle is
	 * removed from the options menu.
	 */
	private boolean captionsEnabledByDefault;
	/**
	 * Stays null until onCreate fetches it, and the adapter that hands it to every fragment is
	 * created only after that.
	 */
	private CaptionStore captionStore;
	
	public Gallery176768()
	{
		super();
		currentPosition = -1;
		restoreIndexFromIntent = false;
		canSetWallpaper = !WallpaperSupport.isDisabled();
		canShare = true;
		captionsEnabledByDefault = true;
		captionsVisible = captionsEnabledByDefault;
		captionStore = null;
	}

	private Uri exportPhotoToPictures(int photoIndex, boolean isWallpaper)
	{
		// copy selected image from assets to a directory in Pictures
		
		Uri result = null;
		String assetPath = getPhotoPath(photoIndex);
		
		if(assetPath != "")
		{
			Uri assetPathUri = Uri.parse(assetPath);
		
			if(assetPathUri != null)
			{
				File destinationFile = null;
				String filename = assetPathUri.getLastPathSegment();
				// Takes the extension from the last dot, so "sunset.jpg" yields ".jpg".
				String extension = filename.substring(filename.lastIndexOf("."));
				File picturesDirectoryForApp;
				String filename_uri = null;
				
				// Wallpaper exports reuse the base name "wallpaper" with the asset's own
				// extension, so "beach.png" becomes "wallpaper.png", then "wallpaper1.png" on the
				// next export.
				if(isWallpaper)
				{
					if(filename != null && !"".equals(filename))
					{
						extension = filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper";
					}
					else
					{
						filename = "wallpaper";
						extension = ".jpg";
					}
				}
				else
				{
					if(filename == null || "".equals(filename))
					{
						filename = "image";
						extension = ".jpg";
					}
				}
				
				// From FROYO on, the platform call gives the public Pictures directory; older
				// versions build the same folder by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO 
						)
				{
					picturesDirectoryForApp = new File(
							Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES)
							+  File.separator+"Family Quotes Wallpapers");
				}
				else
				{
					picturesDirectoryForApp = new File(
							Environment.getExternalStorageDirectory()
							+ File.separator + "Pictures" + File.separator +"Family Quotes Wallpapers");
				}
				
				if(!picturesDirectoryForApp.exists())
				{
					// Creates the folder and any missing parents on the first export.
					picturesDirectoryForApp.mkdirs();
				}
				
				String filename_path = picturesDirectoryForApp.getAbsolutePath();
				
				if(filename_path != null)
				{
					// Picks a name not yet taken, so earlier copies are kept rather than
					// overwritten.
					filename_uri = buildUniqueFileUri(filename_path, filename,
							extension);
					result = Uri.parse(filename_uri);
				}
				
				if(result != null)
				{
					destinationFile = new File(result.getPath());
				}

				if(destinationFile != null)
				{
					try {
						AssetFileDescriptor assetFd = getResources().getAssets().openFd(assetPath);
						copyAssetToFile(assetFd, destinationFile);
						// Asks the media scanner to index the new copy. The broadcast is handled
						// asynchronously, so applyWallpaperAt still copes with a MediaStore row
						// that does not exist yet.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result)); 
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Streams the asset into destinationFile in 8 KB chunks. Failures are logged and rethrown so
	 * the caller sees them, and the finally block closes the input stream before the output
	 * stream.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd,
			File destinationFile) throws IOException 
	{
        InputStream input = null;
        OutputStream output = null;
        try
        {
        	byte[] buffer = new byte[8192];
            input = new BufferedInputStream(assetFd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int bytesRead = 0;
            // read returns -1 at end of stream; only bytesRead bytes are written because the last
            // chunk usually fills the buffer only partly.
            while((bytesRead = input.read(buffer)) != -1) {
                  output.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(input != null) input.close();
                if(output != null) output.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
                throw closeError;
            }
        }
    }
	
	private static String buildUniqueFileUri(String filename_path,
			String fileBasename, String fileExtension)
	{
		int index = 0;
		String fileName = fileBasename + fileExtension;
		String fileUri = null;
		File file = new File(filename_path, fileName);
		
		while(file.exists())
		{
			index++;
			fileName = fileBasename + index + fileExtension;
			file = new File(filename_path, fileName);
		}
		
		fileUri = "file://"+filename_path
				+File.separator+fileName;
		
		return fileUri;
	}
	
    /**
     * The state pager adapter destroys off-screen fragments and saves their state; fragmentRefs
     * records the fragment most recently instantiated at each position.
     */
    public final class GalleryPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Weak references keep the map from holding destroyed fragments alive. Cleared entries
		 * keep their keys, so a lookup can return a reference whose get() is null.
		 */
		Map<Integer, WeakReference<Fragment> > fragmentRefs = new HashMap<Integer, WeakReference<Fragment> >();
		
        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Clearing the reference here makes the caption loop in onOptionsItemSelected skip
			// this page.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> lastFragment = fragmentRefs.get(position);
			if(lastFragment != null)
			{
				lastFragment.clear();
			}
		}

        @Override
        public int getCount() {
            // The count comes from the files array; titles and captions are read at the same
            // positions, so they need at least as many entries.
            return getResources().getStringArray(R.array.Gallery176768_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
        	String[] filenames = null;
    		String[] titles = null;
    		String[] captions = null;
    		String path = "";
      
            Resources res = getResources();
            
            if(res != null)
            {
	    		filenames = res.getStringArray(R.array.Gallery176768_photo_files);
	    		titles = res.getStringArray(R.array.Gallery176768_photo_titles);
	    		captions = res.getStringArray(R.array.Gallery176768_photo_captions);
        	
	    		if(filenames != null && titles != null && captions != null)
	    		{
	                path = "Gallery176768/gallery_736333_498785_176768/";
	
	                String file = filenames[position];
	                String title = titles[position];
	                String caption = captions[position];
	                
	        		// Each fragment gets the asset path plus the current caption flag, so pages
	        		// created after a toggle start in the new state.
	        		return PhotoViewerFragment.newInstance(path + file, title, caption, captionsVisible, captionStore);
	    		}
            }
            
            // Reached only when the resources or one of the arrays is unavailable.
            return null;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
        	// Super returns the fragment the manager already holds for this position, or calls
        	// getItem to create one. updateFragmentState relies on this to reach a page without
        	// creating a second fragment for it.
        	Object object = super.instantiateItem(container, position);
        	
        	if(object != null)
        	{
        		PhotoViewerFragment fragment = (PhotoViewerFragment)object;
	            
	            WeakReference<Fragment> lastFragment = fragmentRefs.get(position);
	            if(lastFragment != null)
	            {
	            	lastFragment.clear();
	            }
	            
	            // Replacing the entry keeps the map pointing at the newest fragment for the
	            // position.
	            fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
        	}
        	
            return object;
        }
    }
	
	/**
	 * Returns "folder/file" for a valid index whose entry is not empty, otherwise an empty string,
	 * which callers test for. With files {"a.jpg"}, index 0 gives the gallery folder path plus
	 * "a.jpg", and index 1 gives "".
	 */
	private String getPhotoPath(int photoIndex)
	{
		String file = "";
		String photoPath = "";
		
		String[] filenames = null;
		Resources res = getResources();
		
		filenames = res.getStringArray(R.array.Gallery176768_photo_files);
		
		boolean bFileFound = false;
		
		if(photoIndex >= 0 && photoIndex < filenames.length
				&& filenames[photoIndex] != "")
		{
			photoPath = "Gallery176768/gallery_736333_498785_176768/";
            file = filenames[photoIndex];
            bFileFound = true;
		}
		
		if(bFileFound)
		{
			photoPath += file;
		}
		
		return photoPath;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Gallery176768_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		
		int styleId = super.getDetailOverridesResId();
		
		// Swaps the two unpinned detail styles for their pinned counterparts; any other style is
		// returned unchanged.
		if(styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if(styleId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			styleId = R.style.DetailOverrides_PinnedNoImage;
		}
		
		return styleId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = false;
		
			String themePrefix = "material";
			// The helper decides reachability using the "material" theme prefix.
			result = navigationHelper.isParentReachable(this, themePrefix);
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set true just before a direct setStream and cleared on failure or when the receiver sees the
	 * change broadcast, so the success toast appears only for sets started here.
	 */
	private boolean wallpaperSetPending;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver(); 
	
	@Override
	public final void onPageScrollStateChanged(int state)
	{
	
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// During a drag both the current page and the next one can be visible; a position past the
		// last page is ignored by the range check in updateFragmentState.
		updateFragmentState(position, captionsVisible, false);
		updateFragmentState(position + 1, captionsVisible, false);
	}
	
	@Override
	public final void onPageSelected(int position)
	{
		// Resets the pager's active view whenever a new page becomes current.
		pager.activeView = null;
        updateFragmentState(position, captionsVisible, false);
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
    	// Group 2 is consumed without doing anything.
    	int selectedItem = pager.getCurrentItem();
    	if(selectedItem != -1)
    	{
		    switch (item.getGroupId()) {
		        case 1: // set as wallpaper
		        	if(canSetWallpaper)
		        	{
		        		checkPermissionThenSetWallpaper();
		        	}
		            return true;
		        case 2:
		            return true;
		        case 3: // share as image
		        	if(canShare)
		        	{
		        		Intent shareIntent = createShareIntent(selectedItem);
		        		if(shareIntent != null)
		        		{
		        			startActivity(shareIntent);
		        		}
		        	}
		            return true;
		    }
    	}
    	
        return super.onContextItemSelected(item);
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
	    setToolbarTitle(R.string.Gallery176768_activity_title);

		// A saved bundle wins, defaulting to true when it lacks the key; onRestoreInstanceState
		// later reads the same key again.
		captionsVisible = savedInstanceState != null? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;
		
		captionStore = CaptionStore.getInstance(this);
		
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(wallpaperReceiver, intentFilter);
		
		// Created after captionStore is fetched, because getItem passes the store to each
		// fragment.
		pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
		
		pager = (PhotoViewPager)findViewById(R.id.pager);
		// Converts a 16 dp gap between pages into pixels for the current display density.
		pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		
		// An absent extra or a value of -1 leaves the pager on its first page; passing false jumps
		// there without animation.
		if(restoreIndexFromIntent)
		{
			int index = -1;
			Bundle extras = getIntent().getExtras();
			
			if(extras != null)
			{
				index = extras.getInt("index_position", -1);
			}
			
			if(index != -1)
			{
				pager.setCurrentItem(index, false);
			}
		}
		
		// The same ad placement is loaded again in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        
        if(canSetWallpaper)
        {
	        // Every item id is 0; onContextItemSelected tells the items apart only by group id.
	        menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        
        if(canShare)
        {
	        menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        
        // Drops inflated items for features that are switched off.
        if (menu != null) {
        	
	        if(!captionsEnabledByDefault)
	        {
	        	menu.removeItem(R.id.captions);
	        }
        	
	        if(!canSetWallpaper)
	        {
	        	menu.removeItem(R.id.set_as_wallpaper);
	        }
        }

        if(canShare)
        {
	        // The share item is added in code rather than from the menu resource, and is always
	        // shown as an action with the share icon.
	        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
	        
			if(item != null)
			{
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
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
    public void onDestroy()
    {
		super.onDestroy();
		// Balances the registration made in onCreate.
		unregisterReceiver(wallpaperReceiver);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.captions:
	            // The current page is updated with force set, and other live cached pages without
	            // it. Pages with no live fragment pick up the new state when getItem creates them.
	            captionsVisible = !captionsVisible;
	            
	            {
	            	int currentPosition = pager.getCurrentItem();
	            	
	            	updateFragmentState(currentPosition, captionsVisible, true);
	            	
					for(int i = 0; i < pagerAdapter.getCount(); i++)
					{
						// only fragments that are still alive are updated
						Fragment cachedFragment = null;
						WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
						if(fragmentRef != null)
						{
							cachedFragment = fragmentRef.get();
						}
						PhotoViewerFragment fragment = (PhotoViewerFragment)cachedFragment;
						if(i != currentPosition)
						{
							if(fragment != null)
							{
								fragment.setCaptionVisible(captionsVisible, false);
							}
						}
					}
	            }
	            
	            return true;
	        case R.id.set_as_wallpaper:
	        	checkPermissionThenSetWallpaper();
	            return true;
	        case R.id.share:
	        	startActivity(createShareIntent(pager.getCurrentItem()));
	            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) 
	{
		switch(requestCode)
		{
		// Only a grant applies the wallpaper, using the page that is current when the result
		// arrives; a denial does nothing.
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyWallpaperAt(pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	/**
	 * If storage access is already granted, the wallpaper is applied at once. Otherwise permission
	 * is requested, first through a rationale dialog when the system asks for one, and
	 * onRequestPermissionsResult finishes the work on a grant.
	 */
	private void checkPermissionThenSetWallpaper()
	{
		boolean requestPermission = false;
		storagePermissionRequestCode = 2;
		
		requestPermission = ContextCompat.checkSelfPermission(Gallery176768.this,
    			Manifest.permission.WRITE_EXTERNAL_STORAGE) 
    			!= PackageManager.PERMISSION_GRANTED;
    	
		if(requestPermission)
		{
			// The dialog's OK button issues the request; Cancel only dismisses it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery176768.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.file_save_permission_request))
						// Positive Button
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							// Click function for ok button
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery176768.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												storagePermissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
								}
							}
						})
						// Negative Button
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						{
							// Click function for cancel button
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery176768.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												storagePermissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
								}
							}
						});

				// Showing Alert
				builder.create().show();

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Gallery176768.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
						storagePermissionRequestCode);
			}
		}
		else
		{
			applyWallpaperAt(pager.getCurrentItem());
		}
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	if(savedInstanceState != null)
    	{
    		// Restores the caption flag before super restores the view hierarchy.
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (outState != null) 
		{
			// Read back under this key in onCreate and onRestoreInstanceState.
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
		setContentView(R.layout.photo_main);
	}
	
	/**
	 * Builds an ACTION_SEND whose stream is a content Uri for the asset path under the app's file
	 * asset provider, wrapped in a chooser. It returns null when sharing is off or the path is
	 * empty. The type is image/jpeg whatever the file's extension.
	 */
	private Intent createShareIntent(int selectedItem) {
		Intent intent = null;
		if(canShare)
		{
			intent = canShare ? new Intent(Intent.ACTION_SEND) : null;
		}
		
		if(intent != null)
		{
			intent.setType("image/jpeg");
			
			String photoPath = getPhotoPath(selectedItem);
			
			if(photoPath != "")
			{
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"+photoPath));
			}
			else
			{
				intent = null;
			}
		}
		
		if(intent != null)
		{
			intent = Intent.createChooser(intent, getString(R.string.share_using));
		}
		
		return intent;
	}

	/**
	 * Sets the wallpaper in one of two ways: streaming the asset directly, or exporting a copy and
	 * letting another app handle it through an attach-data chooser.
	 */
	private void applyWallpaperAt(int selectedItem)
	{
		if (!canSetWallpaper)
			return;

		// Below GINGERBREAD, when the fallback is not supported, the asset is streamed into
		// WallpaperManager; success is reported later by WallpaperChangeReceiver.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
				&& !WallpaperFallback.isSupported())
		{
			String photoPath = getPhotoPath(selectedItem);

			if (photoPath != "")
			{
				try
				{
					wallpaperSetPending = true;

					InputStream is = getResources().getAssets().open(photoPath);
					WallpaperManager.getInstance(this).setStream(is);

					getActivityTitleForAnalytics();
				}
				catch (IOException e)
				{
					wallpaperSetPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		else
		{
			if (canSetWallpaper)
			{
				String photoPath = getPhotoPath(selectedItem);

				if (photoPath != "")
				{
					// Exports a copy, then looks up its MediaStore row by file path. If the
					// scanner has not indexed it yet, a row is inserted; if the file is missing,
					// there is no target.
					Uri photoUri = exportPhotoToPictures(selectedItem, canSetWallpaper);
					File imageFile = new File(photoUri.getPath());
					String absoluteFilePath = imageFile.getAbsolutePath();
					ContentResolver cr = getContentResolver();
					Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ", new String[] { absoluteFilePath },
							null);

					Uri uriTarget;
					if (cursor != null && cursor.moveToFirst())
					{
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						// A row id of 42 gives the images content Uri with "/42" appended.
						uriTarget = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					}
					else if (imageFile.exists())
					{
						ContentValues value = new ContentValues();
						value.put(MediaStore.Images.Media.DATA, absoluteFilePath);
						uriTarget = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
					}
					else
					{
						uriTarget = null;
					}

					if (uriTarget != null)
					{
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(uriTarget, "image/*");
						intent.putExtra("mimeType", "image/*");
						// The read grant lets the app picked in the chooser open the content Uri.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | 2);

						Intent chooserIntent = Intent.createChooser(intent,
								getString(R.string.set_as_chooser_title));
						// Starts the chooser in a new task.
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();

						try
						{
							startActivity(chooserIntent);
						}
						catch (ActivityNotFoundException e)
						{
							// When no activity handles the chooser, the fallback is launched if it
							// is available; otherwise the asset is streamed directly, as on the
							// older route.
							if (WallpaperFallback.isAvailable())
							{
								WallpaperFallback.launch(this);
							}
							else
							{
								// no chooser available, set the wallpaper directly
								try
								{
									if (photoPath != "")
									{
										try
										{
											wallpaperSetPending = true;

											InputStream is = getResources().getAssets().open(photoPath);
											WallpaperManager.getInstance(this).setStream(is);

											getActivityTitleForAnalytics();
										}
										catch (IOException ioException)
										{
											wallpaperSetPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
													.show();
										}
									}
								}
								catch (NullPointerException npe)
								{
									// ignored, the wallpaper simply stays unchanged
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Ignores out-of-range positions such as -1 or count. instantiateItem returns the existing
	 * fragment or creates one; force is passed through to setCaptionVisible.
	 */
	private void updateFragmentState(int position, boolean state, boolean force)
	{
		if(position >= 0 && position < pagerAdapter.getCount())
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
			
			if(fragment != null)
			{
				fragment.setCaptionVisible(state, force);
			}
		}
	}
	
	/**
	 * Any wallpaper change while a set is pending shows the success toast and clears the flag;
	 * changes made elsewhere while nothing is pending are ignored.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{
	    @Override
		public final void onReceive(Context context, Intent intent) {
	    	if(wallpaperSetPending)
	    	{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
	    	}
		}
	}
}
