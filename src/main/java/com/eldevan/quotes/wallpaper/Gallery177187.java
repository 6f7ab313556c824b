package com.eldevan.quotes.wallpaper;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Description:<br>
 * Allows a user to flip through a paged list of photos.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class Gallery177187 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	// Private variables
	private int permissionRequestCode;


	// Data variables
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	PhotoViewPager pager; // The pager widget, for gestures between photos
	PhotoPagerAdapter pagerAdapter; // The pager adapter, which provides the pages
	int selectedIndex = -1;

	// Feature variables
	private boolean hasIndexExtra = false;
	// These flags gate the menu entries and handlers below. When one is false its items are
	// removed and its actions return early.
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;

	// Private variables
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	private boolean wallpaperPending = false;
	// Field initialisers run in declaration order, so captionsDefault is already true here. Moving
	// this line above captionsDefault would make it read false.
	private boolean captionsVisible = captionsDefault;
	private CaptionStore captionStore = null;


	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are swapped for their pinned counterparts. Any other style passes
		// through unchanged.
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		} else {
			return resId;
		}
	}


	/**
	 * Called when the activity is first created. This is where you should all other Android components needed by the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Perform common initialization for all Family Quotes Wallpaper activities
		super.onCreate(savedInstanceState);

		// Setup the action bar
		setToolbarTitle(R.string.Gallery177187_activity_title);

		// Restore the captions visible setting in case the device was rotated
		captionsVisible = captionsDefault;
		if (savedInstanceState != null) {
			// The key must match the one written in onSaveInstanceState. A missing key falls back
			// to showing captions.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		// Setup stuff necessary to monitor whether a wallpaper was set
		captionStore = CaptionStore.getInstance(this);
		IntentFilter intent = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This receiver is unregistered in onDestroy. The two calls must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(this.wallpaperReceiver, intent);

		// Create an adapter that when requested, will return a fragment representing an object in the collection.
		// ViewPager and its adapters uses support library fragments, so we must use getSupportFragmentManager.
		this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter.
		this.pager = (PhotoViewPager)findViewById(R.id.pager);
		// 16dp is converted to pixels for the gap between pages. At a density of 2.0 this gives
		// 32px, and the cast truncates any fraction.
		int photoSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		this.pager.setPageMargin(photoSpacing);
		this.pager.setAdapter(this.pagerAdapter);
		this.pager.setOnPageChangeListener(this);

		// Select the initial photo?
		if (hasIndexExtra) {
			// This local shadows the field. The extra is a zero-based page index, and -1 (or no
			// extras at all) leaves the pager on its first page.
			int selectedIndex = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				selectedIndex = extras.getInt("index_position", -1);
			}
			if (selectedIndex != -1) {
				// Use the zero-based index to identify the selected photo
				this.pager.setCurrentItem(selectedIndex, false);
			}
		}

		// Load the ad for this activity
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);

	}


	/**
	 * Override for the callback method that supplies the context menu view (triggered when user presses and holds in view).
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Let base class initialize first
		super.onCreateContextMenu(menu, v, menuInfo);

		// Add the base menu items that are common to all photos
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// The group id, not the item id, picks the action in onContextItemSelected. Both items use
		// item id 0, so groups 1 and 3 must stay in step with that switch.
		if (wallpaperEnabled) menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (shareEnabled) menu.add(3, 0, 0, R.string.photo_context_menu_share);

	}


	/**
	 * Context menu action handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Determine the selected photo
		int selectedIndex = pager.getCurrentItem();
		if (selectedIndex == -1) return super.onContextItemSelected(item);

		// Which menu item is selected?
		switch (item.getGroupId()) {
			case 1: // Set as wallpaper
				// Setting the wallpaper always goes through the permission check. setAsWallpaper
				// runs either right away or later from onRequestPermissionsResult.
				if (wallpaperEnabled) ensureStoragePermission();
				return true;
			case 2: // Nothing to do for this group
				return true;
			case 3: // Share using another program
				if (shareEnabled) {
					Intent shareIntent = createShareIntent(selectedIndex);
					if (shareIntent != null) startActivity(shareIntent);
				}
				return true;
		}

		// Let base class finish
		return super.onContextItemSelected(item);

	}


	/**
	 * Menu creation callback.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the options menu (and action bar)
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		// Hide certain menu items based on certain features that may have been enabled/disabled
		if (menu != null) {
			// Items are removed only after inflation, so the menu resource must declare them.
			if (captionsDefault == false) menu.removeItem(R.id.captions);
			if (wallpaperEnabled == false) menu.removeItem(R.id.set_as_wallpaper);
		}

		// Add the share menu option if it's enabled
		if (shareEnabled) {
			// The share item is added in code rather than in the menu resource. Its id R.id.share
			// is what onOptionsItemSelected routes on.
			MenuItem myShareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (myShareItem != null) {
				myShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
            if (myShareItem != null) {
			    myShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			    myShareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		}

		return super.onCreateOptionsMenu(menu);

	}


	/**
	 * Menu item selection callback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// Reverse the fragment captions visible setting and update the fragments
				this.captionsVisible = !this.captionsVisible;
				int currentPage = this.pager.getCurrentItem();
				// Only the current page animates its caption change. Other live pages switch
				// without animation.
				updateFragmentCaptions(currentPage, this.captionsVisible, true);
				for (int page = 0; page < this.pagerAdapter.getCount(); page++) {
					Fragment pageFragment = null;
					WeakReference<Fragment> weakRef = this.pagerAdapter.fragmentRefs.get(page);
					// A page whose fragment has been collected gives null here and is skipped.
					// When it is recreated, getItem passes it the current captionsVisible.
					if (weakRef != null) pageFragment = weakRef.get();
					// This cast relies on getItem only ever producing PhotoViewerFragment
					// instances.
					PhotoViewerFragment fragment = (PhotoViewerFragment)pageFragment;
					if ((page != currentPage) && (fragment != null)) {
						fragment.setCaptionVisible(this.captionsVisible, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				ensureStoragePermission();
				return true;
			case R.id.share:
				Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
				startActivity(shareIntent);
				return true;
			default:
				// Not one of this menu's items, so let the superclass process it
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// This must equal the permissionRequestCode set in ensureStoragePermission. The wallpaper
		// is taken from the page that is current when the result arrives, not when it was
		// requested.
		if (requestCode == 2) {
			// An empty grantResults array, as when the request is interrupted, is treated as a
			// denial and nothing is set.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Run the button click handler again now that we have permission
				setAsWallpaper(pager.getCurrentItem());
			}
		} else {
			// Let base class process other requests
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	/**
	 * Allows an activity to perform any final work before it is destroyed.
	 */
	@Override
	public void onDestroy() {

		// Perform final work
		super.onDestroy();

		// Unregister our receiver
		unregisterReceiver(this.wallpaperReceiver);

	}


	/**
	 * Runs check required for Android 6.
	 */
	@SuppressLint("ValidFragment")
	private void ensureStoragePermission() {

		// Do we need to prompt the user for the storage permission?
		permissionRequestCode = 2;
		// There are three outcomes. If already granted, the wallpaper is set now. If a rationale
		// is needed, a dialog asks first and requests from OK. Otherwise the request goes out
		// directly. Both request paths return, and the result arrives asynchronously.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Do we need to show a rationale to the user?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Prompt the user with an explanation followed by a permission request response
				DialogInterface.OnClickListener okayClick = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission which will call the onRequestPermissionResult method when the user eventually responds
								ActivityCompat.requestPermissions(Gallery177187.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							// Cancel closes the dialog without requesting, so no wallpaper is set.
							case DialogInterface.BUTTON_NEGATIVE:
								// Do nothing in this scenario
								break;
						}
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.file_save_permission_request))
						.setPositiveButton(android.R.string.ok, okayClick)
						.setNegativeButton(android.R.string.cancel, okayClick)
						.create()
						.show();
				return;

			}

			// Issue a permission request which we expect to finish immediately (as we don't need to show a rationale to the user)
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			return;

		}

		// We already have the needed permission
		setAsWallpaper(pager.getCurrentItem());

	}


	/**
	 * Adjusts the caption visibility for the specified page.
	 */
	private void updateFragmentCaptions(int pageIndex, boolean show, boolean animate) {

		// Find the fragment associated with the specified page
		PhotoPagerAdapter pagerAdapter = this.pagerAdapter;
		// The range check makes out-of-range pages a no-op, including position + 1 past the last
		// page. instantiateItem returns the existing fragment or creates one through getItem, and
		// it also refreshes the weak reference.
		if ((pageIndex >= 0) && (pageIndex < pagerAdapter.getCount())) {
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(this.pager, pageIndex);
			if (fragment != null) {
				fragment.setCaptionVisible(show, animate);
			}
		}

	}


	/**
	 * Generates a unique "file://" path to a public file in the specified folder using the specified file name and extension.
	 * If the file already exists the file name will be suffixed with an increasing number starting at 1 until a unique path is found.
	 *
	 * baseFilePath: The folder to place the file in.
	 * baseFileName: The desired file name without extension.
	 * baseFileExtension: The desired extension to use. Expected format is ".png" or ".jpg".
	 *
	 * If the file already exists then the returned value will look like: file://<path>/<filename>1<ext>
	 */
	private static String uniqueFilePath(String baseFilePath, String baseFileName, String baseFileExtension) {

		// Start with the base path and work up until we find one that doesn't exist.
		// File "a.jpg" will be converted to "a1.jpg", "a2.jpg","a3.jpg", and so on until one is found that doesn't exist.
		int counter = 0;
		File myFile = new File(baseFilePath, baseFileName+baseFileExtension);
		while(myFile.exists()) {
			counter++;
			myFile = new File(baseFilePath, baseFileName+counter+baseFileExtension);
		}
		// A counter of 0 adds no suffix, so a free base name is returned as is.
		return "file://" + baseFilePath + File.separator + baseFileName + (counter > 0 ? counter : "") + baseFileExtension;

	}


	/**
	 * Exports a photo (copies the photo) to public storage and returns the URI to the new photo.
	 */
	private Uri exportPhotoToStorage(final int fileIndex, boolean isWallpaper) {

		// The photo's asset file path is:
		//   Gallery177187/gallery_736333_498785_177187/<photo file>
		String assetPath = getPhotoPath(fileIndex);
		// An empty path means the index is out of range or its array entry is empty. No file is
		// exported.
		if (assetPath == "") return null;

		// Get the asset's filename without any of the subfolders or schemes (ex: "photo.jpg")
		Uri assetUri = Uri.parse(assetPath);
		if (assetUri == null) return null;
		String assetFileName = assetUri.getLastPathSegment();
		// The extension keeps its leading dot, so "photo.jpg" gives ".jpg".
		String assetExt = assetFileName.substring(assetFileName.lastIndexOf("."));

        // Wallpapers are saved under the simple name "wallpaper";
        // other images keep the asset's original file name
        if(isWallpaper) {
            if (assetFileName != null && !"".equals(assetFileName)) {
                assetExt = assetFileName.substring(assetFileName.lastIndexOf("."));
                assetFileName = "wallpaper";
            } else {
                assetFileName = "wallpaper";
                assetExt = ".jpg";
            }
        } else {
            if (assetFileName != null && !"".equals(assetFileName)) {
                // Keep original asset filename
            } else {
                assetFileName = "image";
                assetExt = ".jpg";
            }
        }

		// Specify the public folder (<Pictures>/Family Quotes Wallpapers)
		File downloadsDir;
		// Below API 8 the Pictures folder is built by hand under the external storage root.
		if (Build.VERSION.SDK_INT >= 8) {
			downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
		} else {
			downloadsDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
		}
		if (downloadsDir != null && !downloadsDir.exists()) downloadsDir.mkdirs();
		String publicPath = (downloadsDir != null) ? downloadsDir.getAbsolutePath() : null;

		// Determine an output file path and filename that is unique so we don't delete an existing file.
		// File "a.jpg" will be converted to "a1.jpg", "a2.jpg","a3.jpg", and so on until one is found that doesn't exist.
		if (publicPath != null) publicPath = uniqueFilePath(publicPath, assetFileName, assetExt);
		Uri publicUri = (publicPath != null) ? Uri.parse(publicPath) : null;
		File publicFile = (publicUri != null) ? new File(publicUri.getPath()) : null;

		// Copy the asset file to the public file and add it to the user's public gallery
		if (publicFile != null) {
			try {
				// AssetManager.openFd only works for assets stored uncompressed in the package.
				// Any IOException is just logged, and the URI is still returned. Callers must
				// check that the file exists, as setAsWallpaper does.
				AssetFileDescriptor assetFileDesc = getResources().getAssets().openFd(assetPath);
				copyAssetToFile(assetFileDesc, publicFile);

				// Inform the MediaScanner so the photo's available in the user's gallery
				sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, publicUri));
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		// Return the URI to the public file
		return publicUri;

	}

	/**
	 * Copies an asset to a file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDesc, File destinationFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Copying goes through an 8 KiB buffer.
			byte[] buf = new byte[8 * 1024];
			int len;
			in = new BufferedInputStream(assetFileDesc.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destinationFile));
			// read returns -1 at end of stream and may fill less than the buffer. Only len bytes
			// are written each time.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch(IOException e) {
			e.printStackTrace();
			// The exception is rethrown so exportPhotoToStorage can see that the copy failed.
			throw e;
		} finally {
			try {
			 	if (in != null) in.close();
			 	// Closing the output flushes its buffer. Without it the final partial block would
			 	// never reach the file.
			 	if (out != null) out.close();
			} catch(IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}


	/**
	 * Creates a share intent for the specified photo.  Returns null if sharing is disabled or the photo has no file.
	 */
	private Intent createShareIntent(final int selectedIndex) {

		if (!shareEnabled) return null;

		// Create a share intent if the necessary feature is enabled
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The MIME type is fixed at JPEG whatever the asset's extension.
			shareIntent.setType("image/jpeg");
			// Expose the photo to other apps through the app's asset content provider
			String photoPath = getPhotoPath(selectedIndex);
			if (photoPath != "") {
				// The photo is served from assets through the app's provider rather than exported.
				// That is why sharing, unlike setting a wallpaper, skips the storage permission
				// check.
				Uri sharedFileUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath);
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, sharedFileUri);
			} else {
				shareIntent = null;
			}
		}

		// Return the share intent
		if (shareIntent != null) {
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		} else {
			return null;
		}

	}


	/**
	 * Returns the asset path to the specified photo.
	 */
	private String getPhotoPath(final int index) {
		// The photo_files, photo_titles and photo_captions arrays are parallel: the same index
		// describes the same photo in all three.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery177187_photo_files);
		if ((index >= 0) && (index < photoFiles.length) && (photoFiles[index] != "")) {
			String photoPath = "Gallery177187/gallery_736333_498785_177187/" + photoFiles[index];
			return photoPath;
		} else {
			return "";
		}
	}


	/**
	 * Sets a photo as the device wallpaper.
	 */
	@SuppressLint("NewApi")
	private void setAsWallpaper(final int selectedIndex) {

		// Wallpaper is not enabled?
		if(!wallpaperEnabled) return;

		// Let the user pick an app to set the wallpaper with?
		if ((Build.VERSION.SDK_INT >= 9) || WallpaperFallback.isSupported()) {
			// Export the photo first so it can be handed to the wallpaper setter.
			if (wallpaperEnabled) {
				String photoPath = getPhotoPath(selectedIndex);
				if (photoPath != "") {

					// Export the photo to a public file so it can be turned into a wallpaper
					Uri sharedFileUri = exportPhotoToStorage(selectedIndex, wallpaperEnabled);

					// Look up the exported file in the media store, or add it if it isn't there yet
					File file = new File(sharedFileUri.getPath());
					String filePath = file.getAbsolutePath();
					// The media store is searched by absolute file path in the DATA column, and
					// the first row's _ID becomes the content URI. If there is no row but the file
					// exists, a new row is inserted. If the copy failed and the file is missing,
					// no URI results and nothing happens.
					Cursor cursor = getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
					Uri exportedPhotoUri = null;
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						exportedPhotoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						exportedPhotoUri = getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
					}

					// Open the wallpaper setter dialog and pass in the public URI of the photo
					if (exportedPhotoUri != null) {
						Intent photoIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						photoIntent.setDataAndType(exportedPhotoUri, "image/*");
						photoIntent.putExtra("mimeType", "image/*");
						// These flags let the chosen app open the content URI with this activity's
						// access.
						photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooserIntent = Intent.createChooser(photoIntent, getString(R.string.set_as_chooser_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();
						try {
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException ex) {
							// No activity handles ACTION_ATTACH_DATA, so fall back to another option
							if (WallpaperFallback.isAvailable()) {
								WallpaperFallback.launch(this);
							} else {

								// Set the wallpaper directly
								try {
									// Load the photo file
									if (photoPath != "") {
										// Set the wallpaper
										wallpaperPending = true;
										InputStream photoInputStream = getResources().getAssets().open(photoPath);
										WallpaperManager wm = WallpaperManager.getInstance(this);
										wm.setStream(photoInputStream);
										getActivityTitleForAnalytics();
									}
								} catch (IOException e) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								} catch (NullPointerException e) {
									// Eat this exception
								}
							}
						}
					}
				}
			}

		// Older devices: set the wallpaper directly from the asset
		} else {
			if (wallpaperEnabled) {
				String photoPath = getPhotoPath(selectedIndex);
				try {
					// Load the photo file
					if (photoPath != "") {
						// Set the wallpaper
						wallpaperPending = true;
						InputStream photoInputStream = getResources().getAssets().open(photoPath);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						wm.setStream(photoInputStream);
						getActivityTitleForAnalytics();
					}
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}

	}


	/**
	 * BroadcastReceiver class that gets called when the wallpaper is changed.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// We'll only check this if we actually set the wallpaper
			if (wallpaperPending) {
				// The toast appears only for wallpapers this activity set itself. Wallpapers set
				// through the chooser leave wallpaperPending false.
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Saves any dynamic data when the activity is temporarily destroyed (ex: device rotation).
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Let base class save their data
		super.onSaveInstanceState(outState);

		// Preserve variables across sessions
		if (outState != null) {
			// The key must match the one read in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
		}

	}


	/**
	 * Restores any dynamic data when the activity is recreated from a temporary destruction (ex: device rotation).
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		if (inState != null) {
			// This runs after onCreate, so it reapplies the same saved value with the same
			// default.
			captionsVisible = inState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(inState);
	}


	/**
	 * Called when the activity is restored from memory.
	 */
	@Override
	protected void onResume() {

		// Perform common processing first
		super.onResume();

	}


	/**
	 * Called when another activity is taking focus (this method must complete quickly).
	 */
	@Override
	protected void onPause() {

		// Perform common processing first
		super.onPause();

	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		// Perform common functions
		super.onStop();
	}


	/**
	 * Called when the activity is started.  Note that this is where we can do things in the activity that will be visible to the user
	 * and that this method completes very quickly, but we should not do any work here that requires any significant amount of time.
	 */
	@Override
	protected void onStart() {

		// Perform common functions
		super.onStart();

	}


	/**
	 * Pager adapter that supplies a photo fragment for each page and keeps weak references to the created fragments.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		// Variables
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		// Constructor
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Resources resources = getResources();
			if (resources != null) {
				String[] strPhotoFiles = resources.getStringArray(R.array.Gallery177187_photo_files);
				String[] strPhotoTitles = resources.getStringArray(R.array.Gallery177187_photo_titles);
				String[] strPhotoCaptions = resources.getStringArray(R.array.Gallery177187_photo_captions);
				// getCount uses only the length of photo_files. A titles or captions array shorter
				// than that throws ArrayIndexOutOfBoundsException below.
				if (strPhotoFiles == null || strPhotoTitles == null || strPhotoCaptions == null) return null;
				String photoPath = "Gallery177187/gallery_736333_498785_177187/" + strPhotoFiles[position];
				// captionsVisible is read at creation, so pages built after a toggle start in the
				// current state.
				Fragment fragment = PhotoViewerFragment.newInstance(photoPath, strPhotoTitles[position], strPhotoCaptions[position], captionsVisible, captionStore);
				return fragment;
			} else {
				return null;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Weak references let the map find live fragments without keeping destroyed ones in
			// memory. Any older reference for this position is cleared before it is replaced.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)object;
				WeakReference<Fragment> weakRef = fragmentRefs.get(position);
				if (weakRef != null) weakRef.clear();
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> weakRef = fragmentRefs.get(position);
			// The key stays in the map, but get() on the cleared reference now returns null.
			if (weakRef != null) weakRef.clear();
		}

		@Override
		public int getCount() {
			// The count is re-read from resources on every call and always equals the length of
			// photo_files.
			return getResources().getStringArray(R.array.Gallery177187_photo_files).length;
		}

	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		// This activity does not use custom window coloring
		return false;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		// This is used for analytics
		return getString(R.string.Gallery177187_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}


	@Override
	protected boolean isDetailActivity() {
		// This activity has a parent
		return true;
	}


	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity classes of this activity
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		// Is the parent activity reachable?
		boolean result = navigationHelper.isParentReachable(this, "material");
		return result;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Keep the captions of the visible pages up to date
		updateFragmentCaptions(position, captionsVisible, false);
		updateFragmentCaptions(position + 1, captionsVisible, false);
	}


	@Override
	public void onPageSelected(int position) {
		// Select the current photo
		this.pager.activeView = null;
		updateFragmentCaptions(position, captionsVisible, false);
	}


	/**
	 * Override for when showing new ads
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The base class runs first, then the content banner is loaded again into the same layout
		// used in onCreate.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}


	/**
	 * Handles setup of view for this class.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

}
