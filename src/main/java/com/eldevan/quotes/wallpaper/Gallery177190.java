/*
 * Shows a swipeable set of photos stored as app assets and listed in resource string arrays, with
 * optional captions and menus to share a photo or set it as the wallpaper. PhotoPagerAdapter
 * builds one PhotoViewerFragment per page from three parallel arrays and keeps weak references to
 * them, so the activity can push caption visibility to pages that already exist. Setting a
 * wallpaper first checks the storage-write permission with request code 2. It then either streams
 * the asset to WallpaperManager, or copies it into a Pictures subfolder, registers it with
 * MediaStore and offers an attach-data chooser. A receiver registered in onCreate and unregistered
 * in onDestroy shows a success toast only while wallpaperPending is set, and caption visibility
 * survives recreation under the "CaptionState" bundle key.
 */
package com.eldevan.quotes.wallpaper;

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

public class Gallery177190 
		extends AndromoActivity
		implements ViewPager.OnPageChangeListener
{
	
	// Views
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	
	int selectedIndex = -1;
	
	/**
	 * Only when this is true does onCreate read the "index_position" intent extra and open the
	 * pager on that page.
	 */
	private boolean startAtIndex = false;
	
	/**
	 * Read once at construction; it decides whether wallpaper entries appear in both menus and
	 * whether wallpaper actions run.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	
	private boolean shareEnabled = true;
	
	private boolean captionsEnabled = true;
	
	/**
	 * Its lifetime is tied to the activity: registered in onCreate and unregistered in onDestroy,
	 * so those two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
	
	/**
	 * Set to true just before a direct WallpaperManager.setStream call and cleared on IOException
	 * or after the receiver shows its toast, so the success toast appears only after a write made
	 * by this activity.
	 */
	private boolean wallpaperPending = false;
	
	/**
	 * Assigned 2 by setWallpaperWithPermission, the same value that onRequestPermissionsResult
	 * switches on.
	 */
	private int permissionRequestCode;
	
	/**
	 * Caption state shared by every page; onCreate and onRestoreInstanceState overwrite this
	 * initial value from the saved bundle.
	 */
	private boolean captionsVisible = captionsEnabled;
	
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * Assigned in onCreate before the adapter exists, because getItem hands it to each new
	 * fragment.
	 */
	private CaptionStore captionStore = null;
	
	@Override
	public void onPageScrolled(int position,
			float positionOffset, int positionOffsetPixels)
	{
		// During a swipe, the page at position and the page to its right are both on screen, so
		// both get the current caption state without animation; updateFragment ignores position +
		// 1 when it is past the last page.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}
	
	@Override
	public void onPageSelected(int state)
	{
		// The int received here is the newly selected page index, despite its parameter name.
		viewPager.activeView = null;
		updateFragment(state, captionsVisible, false);
	}
	
	@Override
	public void onPageScrollStateChanged(int position)
	{
		// Nothing to do here for now
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery177190_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}
	
  	@Override
	protected int getDetailOverridesResId()
  	{
  		// Swaps each unpinned detail style for its pinned counterpart; any other style id from the
  		// superclass is returned unchanged.
  		int detailOverridesResId = super.getDetailOverridesResId();
  		
  		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
  		{
  			detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
  		}
  		else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
  		{
  			detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
  		}
  		
  		return detailOverridesResId;
  	}
  	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
  	
    @Override
    public String[] getParentClassNamesArray() 
    {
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context-menu group ids mirror onCreateContextMenu: Menu.FIRST is wallpaper and
		// Menu.FIRST + 2 is share, and Menu.FIRST + 1 is consumed with no action.
		int index = viewPager.getCurrentItem();
		
		if (index != -1)
		{
			final int group = item.getGroupId();
			switch (group)
			{
				case Menu.FIRST:
					if (wallpaperEnabled)
					{
						// Wallpaper always goes through the permission check, which calls
						// setAsWallpaper on the current page once the permission is held.
						setWallpaperWithPermission();
					}
				break;
				
				case (Menu.FIRST + 1):
				break;
				
				case (Menu.FIRST + 2):
					if (shareEnabled)
					{
							// Null when sharing is off or the page has no file name, in which case
							// nothing is started.
							Intent shareIntent = createShareIntent(index);
							if (shareIntent != null)
							{
								startActivity(shareIntent);
							}
					}
				break;

				default:
					return super.onContextItemSelected(item);
			}
			
			// The three known groups report the item as handled even when their feature flag is
			// off.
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
		
		setToolbarTitle(R.string.Gallery177190_activity_title);
		
		// With no saved bundle the state comes from captionsEnabled; with a bundle that lacks the
		// key it defaults to true.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		
		
		
		captionStore = CaptionStore.getInstance(this);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Wallpaper change broadcasts from any source reach the receiver, which acts only when
		// wallpaperPending is set.
		registerReceiver(wallpaperChangeReceiver, filter);
		
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels with the screen density, for example 32 px at density 2.0; the
		// int cast truncates any fraction.
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		// Gives this activity the page callbacks that keep captions in step while swiping.
		viewPager.setOnPageChangeListener(this);
		if (startAtIndex)
		{
			Bundle extras = this.getIntent().getExtras();
			int indexPosition = -1;
			if (extras != null)
				indexPosition = extras.getInt("index_position", -1);
			if (indexPosition != -1)
			{
				viewPager.setCurrentItem(indexPosition, false);
			}
		}
		
		AdLoader.loadAd(this,	(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The group ids used here are what onContextItemSelected switches on.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
		{
			menu.add(Menu.FIRST, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled)
		{
			menu.add((Menu.FIRST + 2), Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Items for disabled features are removed from the inflated menu; share is added in code
		// under R.id.share so onOptionsItemSelected can route it.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			if (!captionsEnabled)
			{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (shareEnabled)
		{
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,	(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);

	}
    
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		unregisterReceiver(wallpaperChangeReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		final int id = item.getItemId();
		
		switch (id)
		{
			case R.id.captions:
				// Toggling animates only the current page; every other page that still has a live
				// fragment is updated at once through the adapter's weak references.
				captionsVisible = !captionsVisible;
				final int currentIndex = viewPager.getCurrentItem();
				updateFragment(currentIndex, captionsVisible, true);
				int caption = 0;
				PhotoViewerFragment photoViewerFragment;
				while (caption < pagerAdapter.getCount())
				{
					Fragment fragment = null;
					WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(caption);
					if (reference != null)
					{
						fragment = reference.get();
					}
					photoViewerFragment = (PhotoViewerFragment) fragment;
					// Pages whose reference was cleared or collected are skipped; they get the new
					// state from getItem or updateFragment when they are next shown.
					if (caption != currentIndex && photoViewerFragment != null)
					{
						photoViewerFragment.setCaptionVisible(captionsVisible, false);
					}
					caption++;
				}
				return true;
			
			case R.id.set_as_wallpaper:
				setWallpaperWithPermission();
				return true;
				
			case R.id.share:
				// Passes the chooser straight to startActivity, so this path depends on
				// createShareIntent returning a non-null intent for the current page.
				startActivity(createShareIntent(viewPager.getCurrentItem()));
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// Only one permission is requested under code 2, so only the first grant result is
		// checked; a denial does nothing.
		switch (requestCode)
		{
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsWallpaper(viewPager.getCurrentItem());
				}
				return;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		if (savedInstanceState != null)
		{
			// Restores the same key that onSaveInstanceState writes, defaulting to visible when
			// the key is missing.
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
	public void onSaveInstanceState(Bundle bundle) 
    { 
    	super.onSaveInstanceState(bundle);
    	if (bundle != null)
    	{
    		// Saved so that onCreate and onRestoreInstanceState can bring back the toggle after
    		// recreation.
    		bundle.putBoolean("CaptionState", captionsVisible);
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
	protected void setContentView() 
	{
		setContentView(R.layout.photo_main);
	}	
	
	/**
	 * Builds an ACTION_SEND intent of type image/jpeg whose stream is a content URI made by
	 * appending the asset path to the FileAssetProvider authority, then wraps it in a chooser; it
	 * returns null when sharing is off or the index has no path.
	 */
	private Intent createShareIntent(int index)
	{	
		Intent sendIntent = null; 
		if (shareEnabled)
		{
			if (shareEnabled)
			{
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/jpeg");
				String path = getPhotoPath(index);
				if (path != "")
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"+path));
				else
					sendIntent = null;
				
			}
			if (sendIntent != null)
			{
				return Intent.createChooser(sendIntent, getString(R.string.share_using));
			}
		}
		return null;
	}
	
	private String getPhotoPath(int i)
	{
		// Out-of-range indices or an entry equal to "" return "", which callers treat as no photo;
		// otherwise index 0 with "a.jpg" gives "Gallery177190/gallery_736333_498785_177190/a.jpg".
		String[] files = getResources().getStringArray(R.array.Gallery177190_photo_files);
		String path = "";
		if (i < 0 || i >= files.length || files[i] == "")
			return "";
		// Asset path of the photo inside the gallery folder
		path = "Gallery177190"+"/"+"gallery_736333_498785_177190"+"/"+files[i];
		return path;
	}
	
	private Uri saveImageToPictures(int index, boolean wallpaper)
	{
		String path = getPhotoPath(index);
		if (path == "")
			return null;
		Uri file = Uri.parse(path);
		if (file == null)
			return null;
		String fileName = file.getLastPathSegment();
		// The extension keeps its dot, so "a.jpg" gives ".jpg".
		String ext = fileName.substring(fileName.lastIndexOf("."));
		// Wallpaper copies are named "wallpaper" plus the original extension; other copies keep
		// the asset's file name.
		if (wallpaper){
			if (fileName != null && !"".equals(fileName))
			{
				ext = fileName.substring(fileName.lastIndexOf("."));
				fileName="wallpaper";
			}
			else
			{
				fileName = "wallpaper";ext = ".jpg";
			}
		}
		else
		{
			if (fileName == null || "".equals(fileName))
			{
				fileName = "image";ext = ".jpg";
			}
		}
		final File picPath;
		// FROYO is API 8, where getExternalStoragePublicDirectory first appears; older releases
		// build the Pictures path from the storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			picPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					File.separator+"Family Quotes Wallpapers");
		}
		else
		{
			picPath = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator+"Family Quotes Wallpapers");
		}
		if (!picPath.exists())
			picPath.mkdirs();
		String outputFilePath = picPath.getAbsolutePath();
		// uniqueFileUri picks a name that does not yet exist, so earlier saves are never
		// overwritten.
		if (outputFilePath != null)
			outputFilePath = uniqueFileUri(outputFilePath, fileName, ext);
		
		Uri uri = null;
		File path2 = null;
		if (outputFilePath != null)
		{
			uri = Uri.parse(outputFilePath);
			if (uri != null)
				path2 = new File(uri.getPath());
		}
		
		if (path2 != null)
		{
			try {
				// After the copy, the scanner broadcast asks the media scanner to index the new
				// file so it appears in gallery apps.
				copyAssetToFile(getResources().getAssets().openFd(path), path2);
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return uri;
	}

	private static String uniqueFileUri(String dir,String original,String ext){
		String fileName = original + ext;
		File file = new File(dir, fileName);
		for (int n = 1; file.exists();n++)
		{
			fileName = original + n + ext;
			file = new File(dir, fileName);
		}
		return "file://"+dir+File.separator+fileName;
	}
	
	/**
	 * Below API 9, when WallpaperFallback reports no support, the asset is streamed straight to
	 * WallpaperManager. Otherwise a copy is saved, matched to or inserted into MediaStore, and
	 * offered through an ACTION_ATTACH_DATA chooser, falling back to WallpaperFallback or a direct
	 * stream when no activity can take it.
	 */
	private void setAsWallpaper(int i)
	{
		if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported())
		{
			if (wallpaperEnabled)
			{
				String path = getPhotoPath(i);
				if (path != "")
				{
					try 
					{
						// Set before setStream so the receiver can recognise the broadcast that
						// the write triggers.
						wallpaperPending = true;
			    		InputStream stream = getResources().getAssets().open(path);
						WallpaperManager.getInstance(this).setStream(stream);
						getActivityTitleForAnalytics();
					}
					catch (IOException e) 
					{	
			    		wallpaperPending = false;
			    		
		    			Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
		        		toast.show();
					}
				}
			}
		}
		else
		{
			if (wallpaperEnabled)
			{
				Uri uri;
				File file;
				String path = getPhotoPath(i);
				if (path != "")
				{
					uri = saveImageToPictures(i, wallpaperEnabled);
					file = new File(uri.getPath());
					String filePath = file.getAbsolutePath();
					// Looks up an existing MediaStore row whose DATA column equals the saved
					// file's absolute path; a found _ID of 42 yields the images content URI with
					// "/42" appended.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",  new String[] { filePath }, null);
			        Uri result = null;
			        if (cursor != null && cursor.moveToFirst()) {
			       	    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			       	    result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			        } else if (file.exists()) {
			            // When the file is not indexed yet but exists on disk, a new MediaStore
			            // row is inserted, giving the content URI the chooser needs.
			            ContentValues values = new ContentValues();
			            values.put(MediaStore.Images.Media.DATA, filePath);
			            result = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			        }
			        
			        if (result != null)
			        {
			        	Intent sendIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			            sendIntent.setDataAndType(result, "image/*");
			            sendIntent.putExtra("mimeType", "image/*");
			            // The receiving app needs these grants to open the content URI.
			            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			            
			            Intent intent = Intent.createChooser(sendIntent, getString(R.string.set_as_chooser_title));
			            // Required because the chooser is started with this flag combination
			            // regardless of the calling context.
			            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
			            try
			            {
			            	startActivity(intent);
			            }
				    	catch (ActivityNotFoundException e)
				    	{
				    		// If WallpaperFallback can launch, it takes over; otherwise the asset
				    		// is streamed straight to WallpaperManager.
				    		boolean tryWallpaperFallback = true;
				    		if (WallpaperFallback.isAvailable())
				    		{
				    			WallpaperFallback.launch(this);
				    			tryWallpaperFallback = false;
				    		}
				    		if (tryWallpaperFallback)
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
								}
								catch (IOException ioe) 
								{	
						    		wallpaperPending = false;
									
					    			Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
					        		toast.show();				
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
	
	/**
	 * Streams the asset through an 8 KB buffer until read returns -1; both streams are closed in
	 * finally, and any IOException is printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) 
		    throws IOException 
	{
		    InputStream is = null;
		    OutputStream os = null;
		    try 
		    {
		        byte[] buf = new byte[8192];
		        is = new BufferedInputStream(afd.createInputStream());
		        os = new BufferedOutputStream(new FileOutputStream(outFile));
		        int len;
		        while ((len = is.read(buf)) != -1) 
		        {
		            os.write(buf, 0, len);
				}
		    } 
		    catch (IOException e) 
		    {
		        e.printStackTrace();
		        throw e;
		    }
		    finally 
		    {
		        try 
		        {
		            if (is != null)
		            {
		                is.close();
		            }
		            if (os != null)
		            {
		                os.close();
		            }
		        }
		        catch (IOException e) 
		        {
		            e.printStackTrace();
		            throw e;
		        }
		    }
	}   

	/**
	 * With the permission already held the current page is set at once; otherwise the request runs
	 * either after a rationale dialog whose OK button asks for it, or directly. Either way the
	 * result arrives in onRequestPermissionsResult under code 2.
	 */
	private void setWallpaperWithPermission()
	{
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				 DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                switch (which)
			                {
			                    case DialogInterface.BUTTON_POSITIVE:
		                    	ActivityCompat.requestPermissions(Gallery177190.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			                	    break;
			                    case DialogInterface.BUTTON_NEGATIVE:
			                        break;
			                }
			            }
	            };

			        new AlertDialog.Builder(this)
			        .setMessage(message)
			        .setPositiveButton(android.R.string.ok, listener)
			        .setNegativeButton(android.R.string.cancel, listener)
			        .create().show();
			}
			else
			{
	        	ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else
		{
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	/**
	 * instantiateItem returns the fragment already attached for that position or creates one, so
	 * the caption call always has a target; indices outside the adapter's range are ignored.
	 */
	private void updateFragment(int index, boolean enabled, boolean animate)
	{
		
		PhotoViewerFragment fragment;
		if (index >= 0 && index < pagerAdapter.getCount())
		{
			fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
			if (fragment != null)
			{
				fragment.setCaptionVisible(enabled, animate);
			}
		}
	}
	
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		private WallpaperSetReceiver()
		{
			super();
		}
		
		@Override
	    public final void onReceive(Context context, Intent intent) 
		{
			// Other wallpaper changes still arrive here, but are ignored while no write from this
			// activity is pending.
			if (wallpaperPending)
			{
    			Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
        		toast.show();
			
				wallpaperPending = false;
			}
	    }
	}
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Weak references keyed by page position; destroyItem clears an entry and instantiateItem
		 * replaces it, but keys are never removed, so get() on a stored reference can return null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) 
		{
		    super.destroyItem(container, position, object);

		    WeakReference<Fragment> fragment = fragmentRefs.get(position);
		    if (fragment != null)
		    {
		    	fragment.clear();
		    }
		}

		@Override
		public final int getCount() 
		{
			// The files array decides the page count and is re-read from resources on each call.
			int count = getResources().getStringArray(R.array.Gallery177190_photo_files).length;
			return count;
		}

		@Override
		public final Fragment getItem(int position) 
		{
			Fragment fragment = null;
			
			Resources resources = getResources();
			
			if (resources != null)
			{
				String[] files = resources.getStringArray(R.array.Gallery177190_photo_files);
				String[] titles = resources.getStringArray(R.array.Gallery177190_photo_titles);
				String[] captions = resources.getStringArray(R.array.Gallery177190_photo_captions);
			
				if (files != null && titles != null && captions != null)
				{
					// The three arrays are indexed in parallel, so titles and captions need at
					// least as many entries as files.
					String caption = captions[position];
					String path = "Gallery177190"+"/"+"gallery_736333_498785_177190"+"/" + files[position];
					String title = titles[position];
					if (path != null)
					{
						// New pages start with the current caption state, so a page created after
						// a toggle matches the others.
						fragment = PhotoViewerFragment.newInstance(path, title, caption, captionsVisible, captionStore);
					}
				}
			}
			
			return fragment;
		}
		
		@Override
		public final Object instantiateItem (ViewGroup container, int position)
		{
		    // The superclass returns either the retained fragment or a new one from getItem; the
		    // old reference for this position is cleared and replaced so the map tracks the live
		    // instance.
		    Object object = super.instantiateItem(container, position);

		    if (object != null)
		    {
		        PhotoViewerFragment r = (PhotoViewerFragment) object;
		        WeakReference<Fragment> soft = fragmentRefs.get(position);
		        if (soft != null)
		        {
		        	soft.clear();
		        }
		        
		        fragmentRefs.put(position, new WeakReference<Fragment>(r));
		    }
		    return object;
		}
	}
}
