/*
 * Shows a fixed set of asset images, listed in a string-array resource, in a swipeable pager where
 * each page is a photo fragment with a title and an optional caption. The context menu and options
 * menu act on the current page: share it through a content URI, toggle captions on every live
 * page, or set it as wallpaper. Setting wallpaper first checks the storage permission. It then
 * either streams the asset straight into WallpaperManager on old platforms, or copies it to a
 * public Pictures folder, registers it with MediaStore and opens a "set as" chooser. A receiver
 * registered in onCreate and unregistered in onDestroy shows a toast when the wallpaper changes
 * while a request is pending.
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
 * An activity capable of grouping objects together in a gallery view.
 * 
 */
public class Gallery176778 extends AndromoActivity implements
	ViewPager.OnPageChangeListener {

	
	int selectedIndex = -1;
	
	/**
	 * Assigned in onCreate; the page callbacks and menu handlers read the current item from these,
	 * so they assume onCreate has already run.
	 */
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra; as initialised it
	 * is false, so the pager starts at page 0.
	 */
	private boolean useIndexExtra = false;
	
	/**
	 * Read once at construction; it gates the context menu entry, the options menu item and
	 * setAsWallpaper itself.
	 */
	private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
	/**
	 * Set to 2 in checkStoragePermission, while onRequestPermissionsResult and the direct request
	 * compare against the literal 2, so all three must stay equal.
	 */
	private int storagePermissionRequestCode;
	private boolean shareEnabled = true;
	/**
	 * Also the default caption visibility for a fresh start, and whether the captions item stays
	 * in the options menu.
	 */
	private boolean captionsEnabled = true;
	
	/**
	 * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set true just before a stream is handed to WallpaperManager and reset on IOException or
	 * after the receiver's toast.
	 */
	private boolean wallpaperPending = false;
	
	/**
	 * Only the construction-time default; onCreate and onRestoreInstanceState overwrite it from
	 * the saved bundle.
	 */
	private boolean captionsVisible = captionsEnabled;
	
	/**
	 * Obtained in onCreate before the adapter exists, because getItem passes it to every fragment
	 * it creates.
	 */
	private CaptionStore captionStore = null;

	/** Helper used to decide whether the parent activity can be reached. */
	private static NavigationHelper navigationHelper = new NavigationHelper();
	
	/**
	 * Receives ACTION_WALLPAPER_CHANGED through the filter set in onCreate. It toasts only while
	 * wallpaperPending is set and then clears the flag, so later wallpaper changes show nothing.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(wallpaperPending) {
				// Wallpaper set successfully
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	// Helper method that copies a file from assets to a public Pictures folder
	private Uri savePhotoToPictures(int photoPos, boolean wallpaper) {
		// An empty path means the position is out of range, and the method falls through to return
		// null.
		String assetFileName = getPhotoPath(photoPos);
		if(assetFileName != "") {
			// Extract filename and extension
			Uri assetUri = Uri.parse(assetFileName);
			if(assetUri != null) {
				String baseName = assetUri.getLastPathSegment();
				// The extension keeps its dot: for an asset ending in "sunset.jpg", baseName is
				// "sunset.jpg" and extension is ".jpg".
				String extension = baseName.substring(baseName.lastIndexOf("."));
				// Wallpaper copies are renamed "wallpaper" plus the asset's extension, so repeated
				// uses give wallpaper.jpg, wallpaper1.jpg and so on through uniqueFileUri.
				if(wallpaper) { 
					if(baseName != null && !"".equals(baseName)) {					
						// Keep the extension, but name the file "wallpaper"
						extension = baseName.substring(baseName.lastIndexOf("."));
						baseName = "wallpaper";
					}
					else {
						// For wallpaper, use "wallpaper" as the filename instead 
						baseName = "wallpaper";
						extension = ".jpg";
					}
				}
				else {					
					if(baseName == null || "".equals(baseName)) {
						// Default file name "image.jpg" in case extraction failed
						baseName = "image";
						extension = ".jpg";
					}
				}
				// Get a File object pointing to a public directory for storing images on the external (shared) storage
				File externalStorage;			
				// From API 8 the platform's public Pictures directory is used; older builds build
				// the same Pictures path by hand under the external storage root.
				if(Build.VERSION.SDK_INT >= 8) {
					externalStorage = new File(
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						File.separator + "Family Quotes Wallpapers");
				}
				else {
					externalStorage = new File(Environment.getExternalStorageDirectory() + File.separator +
						"Pictures" + File.separator + "Family Quotes Wallpapers");
				}
            	// Creates the app's folder, including missing parents, on the first save.
            	if(!externalStorage.exists())
            		externalStorage.mkdirs();
            	// Save photo to the public directory
            	String uniqueFileUriStr = externalStorage.getAbsolutePath();
            	if(uniqueFileUriStr != null) {
            		uniqueFileUriStr = uniqueFileUri(uniqueFileUriStr, baseName, extension);
            	}
            	Uri uniqueFileUri = null;
            	File pictureFile = null;
            	if(uniqueFileUriStr != null) {
            		uniqueFileUri = Uri.parse(uniqueFileUriStr);
            		if(uniqueFileUri != null) {
            			pictureFile = new File(uniqueFileUri.getPath());
            		}
            	}
            	if(pictureFile != null) {         		
            		try {
            			// openFd needs the asset stored uncompressed in the package; otherwise it
            			// throws IOException, and the catch below still returns the URI.
            			AssetFileDescriptor descriptor = getResources().getAssets().openFd(assetFileName);
						copyAssetToFile(descriptor, pictureFile);
            			// Send broadcast to trigger single file scanning by media scanner service 
            			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uniqueFileUri));
            			return uniqueFileUri;
					} catch (IOException e) {
						e.printStackTrace();
						return uniqueFileUri;
					}
            	}
            	else {
            		return uniqueFileUri;
            	}				
			}
			else {
				return null;
			}
			
		}
		return null;
	}

	private static String uniqueFileUri(String directory, String baseName, String extension) {
		int index = 0;
		String fullFileName = baseName + extension;
		File file = new File(directory, fullFileName);
    		while(file.exists()) {
    			fullFileName = baseName + ++index + extension;
    			file = new File(directory, fullFileName);
    		}
		return "file://" + directory + File.separator + fullFileName;
	}
	
	@Override
	protected void setContentView() {
		// The layout must contain R.id.pager, a PhotoViewPager, and R.id.contentAdLayout, because
		// onCreate casts both.
		setContentView(R.layout.photo_main);
	}
	
	/**
	 * Checks if the storage access permission has been granted and if not,
	 * triggers a permission request.
	 */
	private void checkStoragePermission() {
		storagePermissionRequestCode = 2;
		// If the permission is already granted, the wallpaper is set at once; otherwise it is set
		// later from onRequestPermissionsResult once the user grants it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				
				String message = getString(R.string.file_save_permission_request);
				// Display file save permission request before actually requesting the permission
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button requests the permission; Cancel just dismisses
						// the dialog and no wallpaper is set.
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery176778.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									storagePermissionRequestCode);
							break;
						}
					}
				};
				
				AlertDialog dialog =
					builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener).create();
				dialog.show();
				
			} else {
			
				// No explanation needed, we can request the permission.
			
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
				
            }
		}
		else {
			// Storage permission was already granted, we may save
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	
	/**
	 * During a drag the current page and the next one are both visible, so both get the current
	 * caption state; updateFragmentAt ignores position+1 past the last page.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		updateFragmentAt(position, captionsVisible, false);
		updateFragmentAt(position+1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		viewPager.activeView = null;
		// A newly selected page may be a fragment created or restored with an older caption state,
		// so it is synced here.
		updateFragmentAt(position, captionsVisible, false);
	}
	
	/**
	 * instantiateItem returns the adapter's existing fragment for the position, or creates one,
	 * and refreshes its weak reference. donate is true only from the captions menu toggle for the
	 * current page.
	 */
	private void updateFragmentAt(int position, boolean captionsVisible, boolean donate) {
		if(position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment currFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
			if(currFragment != null)
				currFragment.setCaptionVisible(captionsVisible, donate);
		}
	}
	
	/**
	 * Copies in 8 KB chunks. Errors are printed and rethrown so the caller's catch runs, and the
	 * finally block closes both streams on every path.
	 */
	private static void copyAssetToFile(AssetFileDescriptor descriptor, File target) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(descriptor.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(target));
			int read = -1;
			while((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if(input != null)
					input.close();
				if(output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Creates a chooser intent for sharing the image at the given position.
	 * @return a "share" chooser intent for the image, or null
	 */
	private Intent createShareIntent(int photoPos) {
		// Returns null when sharing is disabled or the position has no path. Otherwise the asset
		// path is appended to the app's FileAssetProvider content URI, and the ACTION_SEND intent
		// is wrapped in a chooser titled share_using.
		Intent shareIntent = null;
		if(shareEnabled) {
			shareIntent = null;
			if(shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String assetFileName = getPhotoPath(photoPos);
				if(assetFileName != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + assetFileName));
				}
				else
					shareIntent = null;
			}
		}
		if(shareIntent != null)
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		return null;
	}

	/**
	 * Re-reads the resource array on each call. Position 0 with entry "a.jpg" gives the gallery
	 * asset folder plus "/a.jpg"; an out-of-range position or an empty entry gives "".
	 */
	private String getPhotoPath(int photoPos) {
		String[] files = getResources().getStringArray(R.array.Gallery176778_photo_files);
		if(photoPos >= 0 && photoPos < files.length && files[photoPos] != "")
			return "Gallery176778/gallery_736333_498785_176778/" + files[photoPos];
		else
			return "";
	}
	
	private void setAsWallpaper(int photoPos) {
		// Make sure setting wallpaper is supported
		if(!wallpaperSupported)
			return;
		
		// On old platform versions set the wallpaper directly through WallpaperManager
		if(Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
			String assetFileName = getPhotoPath(photoPos);
			if(assetFileName != "") {					
				try {
					// Set before setStream so the change broadcast triggered by this call finds
					// the flag already set.
					wallpaperPending = true;
					// Open asset in an input stream; WallpaperManager's setStream implementation
					// will take care of cropping and resizing the image
					InputStream stream = getResources().getAssets().open(assetFileName);
					
					// Use platform API to set wallpaper
					WallpaperManager manager = WallpaperManager.getInstance(this);
					manager.setStream(stream);							
					getActivityTitleForAnalytics();
				}
				catch (IOException e) {	
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
		else {
			// Otherwise save a copy to Pictures and offer the "set as" chooser
			// through ACTION_ATTACH_DATA.
			if(wallpaperSupported) {
				String assetFileName = getPhotoPath(photoPos);
				if(assetFileName != "") {
					// wallpaperSupported is true inside this branch, so the copy is saved under
					// the "wallpaper" name.
					Uri picturesFileUri = savePhotoToPictures(photoPos, wallpaperSupported);
					File pictureFile = new File(picturesFileUri.getPath());
		
					// Get an URI to the saved file
					Uri savedImageUri = null;
					// First query MediaStore to see if the new file has already been discovered (broadcast sent)
					String filePath = pictureFile.getAbsolutePath();
			        // Looks for a MediaStore row whose DATA column equals the saved file's
			        // absolute path; a row with _ID 42 gives EXTERNAL_CONTENT_URI/42.
			        Cursor cursor = getContentResolver().query(
			        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID },
			        		MediaStore.Images.Media.DATA + "=? ",
			        		new String[] { filePath }, null);
			        if(cursor != null && cursor.moveToFirst()) {
			             // File is already in MediaStore, extract the ID
			             int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			             savedImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			        }
			        else if(pictureFile.exists()) {
			        	// File was not yet discovered
			             ContentValues values = new ContentValues();
			             // The scanner may not have handled the broadcast yet, so the row is
			             // inserted directly and the insert's returned URI is used.
			             values.put(MediaStore.Images.Media.DATA, filePath);
			             savedImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			        }
			        
			        // If neither the query nor the insert produced a URI, nothing further happens
			        // and no message is shown.
			        if(savedImageUri != null) {
			        	Intent pictureIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			        	pictureIntent.setDataAndType(savedImageUri, "image/*");
			        	pictureIntent.putExtra("mimeType", "image/*");
			        	// The grant flags let whichever app the user picks open the MediaStore
			        	// image.
			        	pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
			        		| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							
			        	Intent chooserIntent = Intent.createChooser(
    						pictureIntent, getString(R.string.set_as_chooser_title));
			        	chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
					
			        	getActivityTitleForAnalytics();
		        	
			        	try {
			        		startActivity(chooserIntent);
			        	}
			        	catch (ActivityNotFoundException e) {
			        		// Runs when no activity can handle the chooser; it uses
			        		// WallpaperFallback if available, and otherwise streams the asset into
			        		// WallpaperManager as on old platforms.
			        		if(WallpaperFallback.isAvailable()) {
			        			WallpaperFallback.launch(this);
			        		}
			        		else {
			        			try {
									if(assetFileName != "") {										
										wallpaperPending = true;
										// Open asset in an input stream; WallpaperManager's setStream implementation
		        						// will take care of cropping and resizing the image
		        						InputStream stream = getResources().getAssets().open(assetFileName);
		        								        				
		        						// Use platform API to set wallpaper
		        						WallpaperManager manager = WallpaperManager.getInstance(this);
		        						manager.setStream(stream);							
		        						getActivityTitleForAnalytics();
									}
								} catch (IOException e1) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								} catch (NullPointerException e1) {
									// Nothing more to do
								}
			        		}
			        	}
			        }
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// We have custom state saving logic
		if(outState != null) {
			// The "CaptionState" key is also read by onRestoreInstanceState and onCreate.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null)
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if(wallpaperSupported)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if(shareEnabled)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = this.viewPager.getCurrentItem();
		// Guards against a pager with no current item before acting on the selection.
		if(index == -1) {
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId()) {
			case 1:
				if(wallpaperSupported) {					
					checkStoragePermission();
				}
				return true;
			// No entry is added with group 2, so this case only consumes the event.
			case 2:
				// Group 2 has no action
				return true;
			case 3:
				if(shareEnabled) {
					Intent shareIntent = createShareIntent(index);
					if(shareIntent != null)
						startActivity(shareIntent);	
				}
				return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery176778_activity_title);
		// A saved bundle wins; a fresh start uses captionsEnabled as the default.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		captionStore = CaptionStore.getInstance(this);
		
		//Register the wallpaper change receiver
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; the receiver lives as long as the activity.
		registerReceiver(wallpaperChangeReceiver, intentFilter);
		
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		
		viewPager = (PhotoViewPager)findViewById(R.id.pager);
		// Converts 16 dp to pixels for the current screen, for example 32 px at density 2.0.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		
		viewPager.setAdapter(pagerAdapter);
		// Without this listener, pages reached by swiping would keep whatever caption state they
		// were created with.
		viewPager.setOnPageChangeListener(this);
		
		if(useIndexExtra) {
			// Move to page requested in the intent
			int initPosition = -1;
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				initPosition = extras.getInt("index_position", -1);
			}
			
			if(initPosition != -1) {
				// false jumps to the requested page without a scroll animation.
				viewPager.setCurrentItem(initPosition, false);
			}
		}
		
		// Load the content ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		if(menu != null) {
			// The captions and wallpaper items come from the menu resource and are removed when
			// their feature is off.
			if(!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if(!wallpaperSupported) {
				// Remove Settings -> Set As Wallpaper
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if(shareEnabled) {
			// The share item is added in code with id R.id.share, which onOptionsItemSelected
			// handles, and is always shown as an action with the share icon.
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
			case R.id.set_as_wallpaper:
				// This item exists only when wallpaperSupported, since onCreateOptionsMenu removes
				// it otherwise.
				checkStoragePermission();
				return true;
			case R.id.share:
				startActivity(createShareIntent(viewPager.getCurrentItem()));
				return true;
			case R.id.captions:
				// The flipped flag is also what getItem passes to fragments created later, so
				// pages beyond the weak references pick up the new state when they are rebuilt.
				captionsVisible = !captionsVisible;
				int currPage = viewPager.getCurrentItem();
				updateFragmentAt(currPage, captionsVisible, true);
				
				// Sync caption states for all the fragments
				for(int i=0; i<pagerAdapter.getCount(); i++) {
					// Fragments the adapter has destroyed, or that were garbage-collected, come
					// back null here and are skipped.
					Fragment currFragment = pagerAdapter.fragmentRefs.get(i) != null ? pagerAdapter.fragmentRefs.get(i).get() : null;
					PhotoViewerFragment currPhotoFragment = (PhotoViewerFragment)currFragment;					
					if(i != currPage && currPhotoFragment != null) {
						currPhotoFragment.setCaptionVisible(captionsVisible, false);
					}
				}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 2 is the code used by checkStoragePermission; only the first result is checked because a
		// single permission is requested, and a denial does nothing.
		if(requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Storage permission granted, set the current photo as wallpaper
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static NavigationHelper with this activity and the "material"
		// argument.
		return navigationHelper.isParentReachable(this, "material");
	}
	
	/** {@inheritDoc} */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {		
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176778_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected int getDetailOverridesResId() {
		int overridesResId = super.getDetailOverridesResId();
		// Maps each unpinned detail style to its pinned counterpart; any other style is returned
		// unchanged.
		if(overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if(overridesResId == R.style.DetailOverrides_UnpinnedNoImage)
			return R.style.DetailOverrides_PinnedNoImage;
		else
			return overridesResId;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
			// Loads the content ad into the same layout that onCreate uses.
			super.onDelayedAdLoad();
			// Load the content ad
			AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate; skipping this would leak the receiver
		// along with the activity.
		unregisterReceiver(wallpaperChangeReceiver);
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
	 * FragmentStatePagerAdapter creates pages through getItem and destroys off-screen ones.
	 * fragmentRefs keeps one weak reference per position, so the caption toggle can reach live
	 * fragments without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			// getItem indexes the files, titles and captions arrays with the same position, so all
			// three arrays need at least this many entries.
			return Gallery176778.this.getResources().getStringArray(R.array.Gallery176778_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = Gallery176778.this.getResources();
			if(res != null) {
				String[] files = res.getStringArray(R.array.Gallery176778_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery176778_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery176778_photo_captions);
				
				if(files != null && titles != null && captions != null) {
					// Uses the same asset folder prefix as getPhotoPath, so shared, saved and
					// displayed images refer to the same file.
					return PhotoViewerFragment.newInstance("Gallery176778/gallery_736333_498785_176778/" + files[position], 
						titles[position], captions[position], captionsVisible, captionStore);
				}
			}
			return null;
		}
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			if(fragment != null) {
				PhotoViewerFragment imageFragment = (PhotoViewerFragment)fragment;
				// Any earlier reference for this position is cleared and replaced, so the map
				// holds at most one reference per position.
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if(ref != null)
					ref.clear();
				fragmentRefs.put(position, new WeakReference<Fragment>(imageFragment));
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position,object);
			
			// The map entry stays after this, but its get() now returns null, which the captions
			// loop treats as no fragment.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if(ref != null) {
				ref.clear();
			}
		}
	}
}
