/*
 * Shows a fixed set of bundled asset photos as swipeable pages, one fragment per photo, with
 * captions that can be toggled, a share action and a set-as-wallpaper action. The photo list comes
 * from a string array resource, and both getPhotoPath and the adapter's getItem turn an index into
 * an asset path by adding the same directory prefix. Setting a wallpaper first passes a storage
 * permission check, then copies the asset into the public Pictures folder, registers it with
 * MediaStore and offers a "set as" chooser; if no activity handles that chooser, it falls back to
 * a helper or to WallpaperManager directly. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast only while wallpaperPending is set. Caption
 * visibility lives in captionsShown, survives recreation under the "CaptionState" key, and reaches
 * live fragments through weak references kept by the adapter.
 */
package com.eldevan.quotes.wallpaper;

import android.Manifest;
import android.app.Activity;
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

public class Gallery176884
	extends AndromoActivity 
	implements ViewPager.OnPageChangeListener
{
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable is its
	 * only user here.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	
	int selectedIndex = -1;
	/**
	 * onCreate reads the "index_position" extra only when this is true.
	 */
	private boolean hasIndexExtra = false;
	/**
	 * Evaluated once, when the activity is constructed, and then gates the options menu item, the
	 * context menu entry and setAsWallpaper itself.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabledByDefault = true;
	
	/**
	 * Kept in a final field so that the same object registered in onCreate is the one unregistered
	 * in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct WallpaperManager call and cleared on failure or when the change
	 * broadcast arrives, so the toast only follows wallpapers this activity set itself.
	 */
	private boolean wallpaperPending = false;
	
	private final static int PERMISSION_REQ_SAVE_FILES = 2;
	/**
	 * The rationale dialog path requests with this value, while the direct path uses the constant;
	 * checkPermissionThenSetWallpaper assigns the constant first, so both requests come back as
	 * PERMISSION_REQ_SAVE_FILES.
	 */
	private int permissionRequestCode; /* used when deferring save operations until the user grants permission */
	
	/**
	 * Field initializers run in declaration order, so this copies the already-initialized
	 * captionsEnabledByDefault.
	 */
	private boolean captionsShown = captionsEnabledByDefault;

	// Caption Store used by those fragments that are created by us.
	private CaptionStore captionStore = null;
	
	/**
	 * ACTION_WALLPAPER_CHANGED arrives for any wallpaper change on the device; the pending flag
	 * limits the toast to changes started here.
	 */
	private final class WallpaperSetReceiver
		extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent) 
		{
			if(wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	private Uri exportPhotoToPictures(int position, boolean workingAsWallpaper)
	{
		Uri imageUri = null;
		File imageFile = null;
		String sourceUriStr = getPhotoPath(position);
		String destFilePath = null;
		Uri destFileUri = null;
		String destFileDir = null;
		String baseFileName = null;
		String extension = null;
		File destFileDirFile = null;

		if (sourceUriStr == "")
			return null;

		imageUri = Uri.parse(sourceUriStr);
		if (imageUri == null)
			return null;

		// For example, an asset path ending in "sunset.jpg" gives a base name of "sunset.jpg" and
		// an extension of ".jpg".
		baseFileName = imageUri.getLastPathSegment();
		// take only the extension from the last path segment
		extension = baseFileName.substring(baseFileName.lastIndexOf("."));

		// In wallpaper mode the base name is replaced, so repeated exports become wallpaper.jpg,
		// wallpaper1.jpg and so on; setAsWallpaper passes wallpaperEnabled, which is true on that
		// path.
		if (workingAsWallpaper)
		{
			// working with a wallpaper photo
			if (baseFileName == null || "".equals(baseFileName))
				extension = ".jpg";
			baseFileName = "wallpaper";
		} else if (baseFileName == null || "".equals(baseFileName))
		{
			// working with a normal photo without a name
			baseFileName = "image";
			extension = ".jpg";
		}

		// From Froyo on, the platform reports the public Pictures directory; older builds compose
		// the same path by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			destFileDirFile = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					File.separator + "Family Quotes Wallpapers");
		} else
		{
			// generates a string such as: /mnt/sdcard/Pictures/Family Quotes Wallpapers
			destFileDirFile = new File(Environment.getExternalStorageDirectory() + File.separator
					+ "Pictures" + File.separator + "Family Quotes Wallpapers");
		}
		// If the folder cannot be created, opening the output file throws an IOException, which
		// the catch below handles.
		if (!destFileDirFile.exists())
			destFileDirFile.mkdirs();

		destFileDir = destFileDirFile.getAbsolutePath();
		if (destFileDir != null)
		{
			destFilePath = uniqueFileUri(destFileDir, baseFileName, extension);
		}

		if (destFilePath != null)
		{
			destFileUri = Uri.parse(destFilePath);
			if (destFileUri != null)
			{
				imageFile = new File(destFileUri.getPath());
			}
		}

		try
		{
			if (imageFile != null)
			{
				copyAssetToFile(getResources().getAssets().openFd(sourceUriStr), imageFile);

				// let the media scanner pick up the new file
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destFileUri);
				// Scanning the new file lets MediaStore index it, so setAsWallpaper can then find
				// or insert its row by path.
				sendBroadcast(mediaScanIntent);
				return destFileUri;
			} else
			{
				return destFileUri;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			return destFileUri;
		}
	}

	/**
	 * Maps a page index to the asset path under this gallery's directory, or to "" when the index
	 * is outside the resource array. For example, index 0 with an entry "a.jpg" gives
	 * "Gallery176884/gallery_736333_498785_176884/a.jpg".
	 */
	private String getPhotoPath(int position)
	{
		String sourceUriStr = "";

		Resources res = getResources();
		String[] photoUriStrings = res.getStringArray(R.array.Gallery176884_photo_files);
		if ((position < 0) || (position >= photoUriStrings.length))
			return sourceUriStr;

		if (photoUriStrings[position] != "")
			sourceUriStr = "Gallery176884" + "/gallery_736333_498785_176884/" + photoUriStrings[position];
		return sourceUriStr;
	}

	/**
	 * Chooses one of two routes: on builds before Gingerbread without fallback support, the asset
	 * is streamed straight into WallpaperManager; otherwise it is exported, given a MediaStore
	 * content URI and offered to other apps through a "set as" chooser.
	 */
	private void setAsWallpaper(int position)
	{
		if (!wallpaperEnabled)
			return;
		
		// on old platforms without the "set as" chooser support, set the wallpaper directly
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
				 && !WallpaperFallback.isSupported())
		{
			String imagePath = getPhotoPath(position);
			if (imagePath != "")
			{
				try
				{
					// The flag must be true before setStream so that the wallpaper-changed
					// broadcast finds it set and shows the success toast.
					wallpaperPending = true;
					InputStream is = getResources().getAssets().open(imagePath);
					WallpaperManager.getInstance(this).setStream(is);
					getActivityTitleForAnalytics();
				} catch (IOException e)
				{
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			
			if( wallpaperEnabled )
			{
				String imagePath = getPhotoPath(position);
				if (imagePath != "")
				{
					// Apps behind ACTION_ATTACH_DATA need a real file that is reachable through a
					// content URI, so the asset is first copied out of the APK.
					Uri targetUri = exportPhotoToPictures(position, wallpaperEnabled);
					
					File addedFile = new File(targetUri.getPath());
					
					String uriString = addedFile.getAbsolutePath();
					Uri photoUri = null;
					ContentResolver cr = getContentResolver();
					// Looks up an existing MediaStore row by file path; if one is found, its id is
					// appended to the images URI, so id 42 becomes .../images/media/42; otherwise
					// a new row is inserted for the file if it exists.
					Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
							BaseColumns._ID }, MediaStore.MediaColumns.DATA + "=? ",
							new String[] { uriString }, null);
					
					if (cur != null && cur.moveToFirst()) {
						int id = cur.getInt(cur.getColumnIndex(BaseColumns._ID));
						photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					} else if (addedFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, uriString);
						photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}

					if(photoUri != null)
					{
						Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						attachIntent.setDataAndType(photoUri, "image/*");
						attachIntent.putExtra("mimeType", "image/*");
						// The grant flags let whichever app the user picks open the content URI.
						attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
				                 Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent intentchoser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
					    intentchoser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						getActivityTitleForAnalytics();
						
						try
						{
							startActivity(intentchoser);
						}
						catch(ActivityNotFoundException e)
						{
							// With no chooser target, control passes first to the fallback helper
							// when available, and otherwise to the same direct WallpaperManager
							// path used on old builds.
							if(WallpaperFallback.isAvailable())
							{
								// no activity can handle the chooser - hand over to the fallback
								WallpaperFallback.launch(this);
							}
							else
							{
								// no activity can handle the chooser - set the wallpaper directly
								try
								{
									if (imagePath != "")
									{
										try
										{
											wallpaperPending = true;
											InputStream is = getResources().getAssets().open(imagePath);
											WallpaperManager.getInstance(this).setStream(is);
											getActivityTitleForAnalytics();
										} catch (IOException ex)
										{
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch(java.lang.NullPointerException ex)
								{
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets the wallpaper for the current page right away if storage write permission is held.
	 * Otherwise it shows a rationale dialog or requests the permission directly; the answer
	 * arrives in onRequestPermissionsResult, which uses whatever page is current at that moment.
	 */
	private void checkPermissionThenSetWallpaper()
	{
		permissionRequestCode = PERMISSION_REQ_SAVE_FILES;
		
		// check whether we have a permission to write the files
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// we have to show a reason to the user who has denied this permission
				String message_str = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dclick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads permissionRequestCode when OK is tapped, not when the
								// dialog is built; Cancel does nothing.
								ActivityCompat.requestPermissions(Gallery176884.this,
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				new AlertDialog.Builder(this).setMessage(message_str).setPositiveButton(android.R.string.ok, dclick).setNegativeButton(
						android.R.string.cancel, dclick).create().show();
			}
			else
			{
				// on first ask ever, we have to proceed with direct requesting of the permission
				Activity activity = Gallery176884.this;
				ActivityCompat.requestPermissions(activity, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, PERMISSION_REQ_SAVE_FILES);
			}
		} else
		{
			setAsWallpaper(pager.getCurrentItem());
		}
	}
	
	
	/**
	 * Dispatches on the menu item's group id, matching the groups added in onCreateContextMenu: 1
	 * sets the wallpaper and 3 shares. Group 2 is consumed with no action, and any handled group
	 * returns true so the superclass never sees it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selected = pager.getCurrentItem();
		boolean shouldSuper = true;

		if (selected != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Set as wallpaper
					if (wallpaperEnabled)
					{
						checkPermissionThenSetWallpaper();
					}
					shouldSuper = false;
					break;
					
				case 2:
					shouldSuper = false;
					break;
					
				case 3: // Share
					if (shareEnabled) {
						Intent intent = createShareIntent(selected);
						if (intent != null)
							startActivity(intent);
					}
					shouldSuper = false;
					break;
			}
		}

		if (shouldSuper)
			return super.onContextItemSelected(item);
		else
			return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}
	
	/**
	 * instantiateItem returns the existing fragment for a position or creates one. The bounds
	 * check matters because onPageScrolled passes position + 1, which is past the end while the
	 * last page is showing.
	 */
	private final void updateFragmentCaptions(int position, boolean captionsShown, boolean animate)
	{
		if(position >= 0 && position < adapter.getCount())
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(this.pager, position);
			if(fragment != null)
			{
				fragment.setCaptionVisible(captionsShown, animate);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery176884_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}
	
	/**
	 * Swaps each unpinned detail style for its pinned counterpart and passes any other style
	 * through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() 
	{
		int baseResId = super.getDetailOverridesResId();
		
		if(baseResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if(baseResId == R.style.DetailOverrides_UnpinnedNoImage)
			return R.style.DetailOverrides_PinnedNoImage;
		else
			return baseResId;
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery176884_activity_title);
		
		// A restored activity takes the saved caption state, defaulting to shown when the key is
		// missing; a fresh one uses the default.
		captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true)
				: captionsEnabledByDefault;

		// Create captionStore object on creation and keep it until this Activity is finished
		captionStore = CaptionStore.getInstance(this);

		IntentFilter wsrFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; without the pairing the activity would leak
		// a registered receiver.
		registerReceiver(wallpaperReceiver, wsrFilter);
		
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// margin between pages
		pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
		
        if(this.hasIndexExtra)
        {
	        Bundle extras = getIntent().getExtras();
	        int position = -1;
	        if (extras != null) 
	            position = extras.getInt("index_position", -1);
	        
	        if (position != -1)
	        	pager.setCurrentItem(position, false);
        } 
        
    	// initialize ads
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	protected void onPause() 
	{
		super.onPause();
	}

	/**
	 * Reads the same key as onCreate, before the superclass restores view state.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		if (savedInstanceState != null) 
		{
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        
		super.onRestoreInstanceState(savedInstanceState);
	}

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
			// Stored under the key read back by onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsShown);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		// Removes inflated items that this gallery's flags turn off.
		if(menu != null)
		{
			// Remove options that are deemed unnecessary to this particular Photo
			if(!captionsEnabledByDefault)
				menu.removeItem(R.id.captions);
			
			if(!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}
		
		if(shareEnabled)
		{
			// Added in code with R.id.share so that onOptionsItemSelected routes taps on it to the
			// share case.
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
	public boolean onOptionsItemSelected(MenuItem item) 
	{
    	switch(item.getItemId()){
	        case R.id.captions:
	        	// The current page animates its caption change. Every other page with a live
	        	// fragment in fragmentRefs changes without animation, and references cleared in
	        	// destroyItem yield null and are skipped.
	        	captionsShown = !captionsShown;
	            
	        	// update caption containers
	        	int currentItem = pager.getCurrentItem();
	        	updateFragmentCaptions(currentItem, captionsShown, true);
	        	for(int i=0; i<adapter.getCount();i++)
	        	{
	        		// only fragments that are still alive are updated
	        		Fragment cached = null;
	        		WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
	        		if (ref != null)
	        			cached = ref.get();
	        		PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
	        		if(i != currentItem && fragment != null)
	        			fragment.setCaptionVisible(captionsShown, false);
	        	}
	            
	        	return true;
	        	
	        case R.id.share:
				startActivity(createShareIntent(pager.getCurrentItem()));
				return true;
				
			case R.id.set_as_wallpaper:
				checkPermissionThenSetWallpaper();
				return true;
    	}
    	return super.onOptionsItemSelected(item);
	}
	

	/**
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// Only the storage request is handled here; an empty result array means the request was
		// cancelled, so nothing happens.
		switch (requestCode)
		{
			case PERMISSION_REQ_SAVE_FILES:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsWallpaper(pager.getCurrentItem());
				
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	/**
	 * During a drag, position is the left-hand page, so this call and the one for position + 1
	 * cover both pages that may be visible.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// set captions state on previous and current
		updateFragmentCaptions(position, captionsShown, false);
		updateFragmentCaptions(position + 1, captionsShown, false);

	}

	@Override
	public void onPageScrollStateChanged(int position) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
		pager.activeView = null;
		
		updateFragmentCaptions(position, captionsShown, false);
	}
    
    /**
     * The group ids 1 and 3 are the keys onContextItemSelected switches on; entries appear only
     * when their feature flag is on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(wallpaperEnabled) {
        	menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if(shareEnabled) {
        	menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
	
	/**
	 * Supplies one fragment per entry of the photo files array and keeps a map from position to
	 * weak reference, so caption toggles can reach fragments that are still alive without keeping
	 * destroyed ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();  
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			
			// Clearing the reference makes the caption loop in onOptionsItemSelected see null for
			// this position until it is instantiated again.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null)
				ref.clear();
		}

		@Override
		public final int getCount() {
			// The count is read from resources on every call and equals the length of the photo
			// files array.
			return getResources().getStringArray(R.array.Gallery176884_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position)
		{
			Resources res = getResources();
			if (res != null)
			{
				String[] photoUriStrings = res.getStringArray(R.array.Gallery176884_photo_files);
				String[] titleStrings = res.getStringArray(R.array.Gallery176884_photo_titles);
				String[] captionsStrings = res.getStringArray(R.array.Gallery176884_photo_captions);
	
				// All three arrays are indexed by the same position, so the title and caption
				// arrays must be at least as long as the photo files array.
				if (photoUriStrings != null && titleStrings != null && captionsStrings != null)
				{
					Fragment fragment = PhotoViewerFragment.newInstance("Gallery176884"
							+ "/gallery_736333_498785_176884/" +
									photoUriStrings[position], titleStrings[position],
							captionsStrings[position], captionsShown, captionStore);
					return fragment;
				}
			}
			return null;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the restored or newly created fragment; the cast assumes that
			// every page holds a PhotoViewerFragment.
			Object obj = super.instantiateItem(container, position);
			
			if(obj != null)
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null)
					ref.clear();
				// Any older reference for this position is cleared first, so the map tracks only
				// the latest fragment.
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return obj;
		}

	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Reloads the content ad into the same layout used by onCreate.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Unregisters after super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	private static String uniqueFileUri(String path, String fileName, String extension) {
		String uniqueFileName = null;
		File tmpFile = null;
		
		uniqueFileName = fileName + extension;
		tmpFile = new File(path, uniqueFileName);
		for(int i = 1; tmpFile.exists(); i++) {
			
			uniqueFileName = fileName + i + extension;
			tmpFile = new File(path, uniqueFileName);
		}
		
		return "file://" + path + java.io.File.separator + uniqueFileName;
	}
	
	/**
	 * Copies the asset through an 8 KiB buffer until read returns -1. Both streams are closed in
	 * finally, and any IOException is logged and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {

			byte[] buffer = new byte[8 * 1024];

			// Transfer bytes from in to out
			in = new BufferedInputStream(src.createInputStream());

			out = new BufferedOutputStream(new FileOutputStream(dst));

			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}

	}
	
	/**
	 * Builds an ACTION_SEND intent for a JPEG whose stream URI is the app's asset provider
	 * authority followed by the asset path, wrapped in a chooser. Returns null when sharing is off
	 * or the position has no asset path.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		android.net.Uri uri = null;

		if (shareEnabled) {
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String imagePath = getPhotoPath(position);
				if (imagePath != "") {
					// share the asset through the app's file provider
					uri = android.net.Uri
							.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"
									+ imagePath);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				} else
					shareIntent = null;
			}
		}

		if (shareIntent != null)
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		else
			return null;
	}
}
