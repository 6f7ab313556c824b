/*
 * Shows a swipeable gallery of images bundled as assets, with captions that can be toggled,
 * sharing through a content URI, and a "set as wallpaper" action. onCreate wires a
 * PhotoPagerAdapter into the PhotoViewPager and registers a receiver for wallpaper changes, which
 * onDestroy unregisters. Pager callbacks and the captions menu item push the shared
 * captionsVisible flag into page fragments. The wallpaper action first passes a storage permission
 * check, then either streams the asset straight into WallpaperManager or copies it to the public
 * Pictures folder, registers it in the media store and opens a "set as" chooser. The
 * wallpaperPending flag links the direct path to the receiver's success toast.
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

public class Gallery176780 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	int selectedIndex = -1;
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * While false, onCreate never reads the index_position extra, so the pager opens at its
	 * default page.
	 */
	private boolean openAtIndex = false;
	/**
	 * Read once when the activity is constructed; it decides whether the wallpaper menu items
	 * appear and guards every wallpaper path.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;
	private int permissionRequestCode;
	/**
	 * Only applyWallpaperFallback sets this, just before setStream; it is cleared on IOException
	 * or by the receiver after it shows the toast, so wallpaper changes from elsewhere show no
	 * toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	/**
	 * Holds the default until onCreate or onRestoreInstanceState reads the saved "CaptionState"
	 * value.
	 */
	private boolean captionsVisible = captionsDefault;
	/**
	 * Obtained in onCreate and handed to every fragment that getItem creates.
	 */
	private CaptionStore captionStore = null;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Builds one fragment per entry of three parallel string arrays; getCount uses only the files
	 * array, so the titles and captions arrays must be at least as long.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps a page position to its live fragment; weak references do not keep destroyed
		 * fragments alive, and onOptionsItemSelected reads this map to update off-screen captions.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				// The arrays are read from resources again on every call; nothing here caches
				// them.
				String[] photoFiles = res.getStringArray(R.array.Gallery176780_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery176780_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery176780_photo_captions);
				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					// Asset paths are relative to the assets root, e.g. a file entry "a.jpg"
					// becomes "Gallery176780/gallery_736333_498785_176780/a.jpg".
					String photoPath = "Gallery176780/gallery_736333_498785_176780/" + photoFiles[position];
					// The fragment takes the caption state at creation time; later toggles reach
					// it only through setCaptionVisible.
					return PhotoViewerFragment.newInstance(photoPath, photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		@Override
		public final int getCount() {
			return getResources().getStringArray(R.array.Gallery176780_photo_files).length;
		}

		/*
		 * Called when the fragment is obtained from ViewPager.instantiateItem().
		 * At this point, the fragment is active, and we can retain a weak
		 * reference for later use.
		 */
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// updatePageFragment also calls this to reach a page's fragment, so every call
			// refreshes the weak reference stored for that position.
			Object result = super.instantiateItem(container, position);
			if (result != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)result;
				// The old reference is cleared before it is replaced, so a stale entry never still
				// points at a fragment.
				WeakReference<Fragment> previous = fragments.get(position);
				if (previous != null) {
					previous.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return result;
		}

		/*
		 * Called when the fragment is removed from ViewPager.destroyItem(). At
		 * this point, we are free to discard any references we keep here.
		 */
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The entry stays in the map but is cleared, so reference.get() returns null and the
			// caption loop skips that position.
			WeakReference<Fragment> previous = fragments.get(position);
			if (previous != null) {
				previous.clear();
			}
		}
	}

	private final static String shareIntentMimeType = "image/jpeg";
	/**
	 * The share URI is this prefix followed by the asset path from getPhotoPath.
	 */
	private final static String photoImageUriPrefix = "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/";

	/**
	 * Returns "" for a position outside the files array; callers test for "" before they use the
	 * path.
	 */
	private String getPhotoPath(int position) {
		String result = "";
		String[] filenames = getResources().getStringArray(R.array.Gallery176780_photo_files);
		if ((position >= 0) && (position < filenames.length)) {
			result = filenames[position];
			if (result != "") {
				result = "Gallery176780/gallery_736333_498785_176780/" + result;
			}
		}
		return result;
	}

	private void updatePageFragment(int pos, boolean visible, boolean animate) {
		// onPageScrolled passes position + 1, which equals getCount() on the last page; this check
		// drops it.
		if ((pos >= 0) && (pos < pagerAdapter.getCount())) {
			// Can create the fragment through getItem if none exists yet for that position.
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, pos);
			if (fragment != null) {
				fragment.setCaptionVisible(visible, animate);
			}
		}
	}

	/**
	 * The result keeps the dot ("a.jpg" gives ".jpg"); the path must contain a dot, since
	 * lastIndexOf returns -1 otherwise and substring(-1) throws StringIndexOutOfBoundsException.
	 */
	private String getExtensionFromPath(String path) {
		return path.substring(path.lastIndexOf("."));
	}

	/**
	 * Copies in 8 KB chunks; the input stream is opened from the caller's descriptor, and both
	 * streams are closed in the finally block; an IOException is printed and then rethrown to the
	 * caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outFile));

			int length;
			byte[] buffer = new byte[8192];
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		} catch(IOException e) {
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

	private static String buildUniqueFileUri(String directoryPath, String baseName, String extension) {
		String name = baseName + extension;
		File file = new File(directoryPath, name);
		int count = 0;
		while (file.exists()) {
			count++;
			name = baseName + count + extension;
			file = new File(directoryPath, name);
		}
		return "file://" + directoryPath + File.separator + name;
	}

	/**
	 * Copies the asset to a uniquely named file in a Pictures subfolder and returns its file URI,
	 * or null when the position has no path. The URI is set before the copy, so a failed copy
	 * still returns it.
	 */
	private Uri saveToPictures(int position, boolean forWallpaper) {
		Uri result = null;
		String photoPath = getPhotoPath(position);
		if (photoPath != "") {
			Uri assetUri = Uri.parse(photoPath);
			if (assetUri != null) {
				// For "…/a.jpg" this gives "a.jpg"; in the wallpaper case the name becomes
				// "wallpaper" with the asset's extension, e.g. "wallpaper.jpg".
				String baseName = assetUri.getLastPathSegment();
				String extension = getExtensionFromPath(baseName);
				if (forWallpaper) {
					if ((baseName == null) || ("".equals(baseName))) {
						baseName = "wallpaper";
						extension = ".jpg";
					} else {
						extension = getExtensionFromPath(baseName);
						baseName = "wallpaper";
					}
				} else {
					if ((baseName == null) || ("".equals(baseName))) {
						baseName = "image";
						extension = ".jpg";
					}
				}
				File parentDirectory;
				// API 8 added getExternalStoragePublicDirectory; older devices build the same
				// Pictures path by hand.
				if (Build.VERSION.SDK_INT >= 8) {
					parentDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
				} else {
					parentDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
				}
				// The mkdirs result is not checked; if the folder cannot be made, FileOutputStream
				// throws and the catch below handles it.
				if (!parentDirectory.exists()) {
					//noinspection ResultOfMethodCallIgnored
					parentDirectory.mkdirs();
				}
				String directoryUri = parentDirectory.getAbsolutePath();
				String fileUri = null;
				File outFile = null;
				if (directoryUri != null) {
					fileUri = buildUniqueFileUri(directoryUri, baseName, extension);
				}
				if (fileUri != null) {
					result = Uri.parse(fileUri);
					if (result != null) {
						// Turns the file URI back into a filesystem path for the copy.
						outFile = new File(result.getPath());
					}
				}

				if (outFile != null) {
					try {
						// AssetManager.openFd needs an asset stored uncompressed; for a compressed
						// one it throws FileNotFoundException, which the catch below handles.
						final AssetFileDescriptor fd = getResources().getAssets().openFd(photoPath);
						copyAssetToFile(fd, outFile);
						// Asks the media scanner to index the new file so gallery apps can see it.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
						sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns a chooser around an ACTION_SEND intent, or null when sharing is off or the position
	 * has no path.
	 */
	private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent shareIntent = null;
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(shareIntentMimeType);
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoImageUriPrefix + photoPath));
				} else {
					shareIntent = null;
				}
			}
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Below API 9, when WallpaperFallback is not supported, the asset is streamed straight into
	 * WallpaperManager; otherwise the save-and-chooser path runs.
	 */
	private void applyWallpaper(int position) {
		if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT < 9) && !WallpaperFallback.isSupported()) {
				applyWallpaperFallback(position);
			} else {
				applyWallpaperEnabled(position);
			}
		}
	}

	/**
	 * Sets wallpaperPending before setStream so the ACTION_WALLPAPER_CHANGED broadcast makes the
	 * receiver show the success toast; an IOException resets the flag and shows a failure toast
	 * instead.
	 */
	private void applyWallpaperFallback(int position) {
		String photoPath = getPhotoPath(position);
		if (photoPath != "") {
			try {
				wallpaperPending = true;
				final InputStream stream = getResources().getAssets().open(photoPath);
				WallpaperManager manager = WallpaperManager.getInstance(this);
				manager.setStream(stream);
				getActivityTitleForAnalytics();
			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Saves a copy of the image, finds or creates its media store row, and opens an
	 * ACTION_ATTACH_DATA chooser so the user picks the app that sets it.
	 */
	private void applyWallpaperEnabled(int position) {
		if (wallpaperEnabled) {
			String photoPath = getPhotoPath(position);
			if (photoPath != "") {
				Uri savedUri = saveToPictures(position, wallpaperEnabled);
				File savedFile = new File(savedUri.getPath());
				String absolutePath = savedFile.getAbsolutePath();
				// Look the saved file up in the media store, or add it there.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
				Uri contentUri;
				if ((cursor != null) && cursor.moveToFirst()) {
					int imageId = cursor.getInt(cursor.getColumnIndex("_id"));
					contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
				} else if (savedFile.exists()) {
					ContentValues values = new ContentValues();
					values.put("_data", absolutePath);
					contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				} else {
					contentUri = null;
				}
				if (contentUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(contentUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// The grant flags let the chosen app open the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						if (WallpaperFallback.isAvailable()) {
							WallpaperFallback.launch(this);
							return;
						}
						try {
							applyWallpaperFallback(position);
						} catch (NullPointerException npe) {
							// Ignored.
						}
					}
				}
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag both the current page and the next one are on screen, so both get the
		// caption state without animation.
		updatePageFragment(position, captionsVisible, false);
		updatePageFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		updatePageFragment(position, captionsVisible, false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A bundle without the key gives true.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176780_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected int getDetailOverridesResId() {
		// Support pinned/unpinned overrides for detail pages.
		int result = super.getDetailOverridesResId();
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			result = R.style.DetailOverrides_PinnedNoImage;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery176780_activity_title);

		// Reads the same "CaptionState" key that onRestoreInstanceState reads again later.
		captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

		captionStore = CaptionStore.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager)findViewById(R.id.pager);
		// 16dp gap between pages.
		int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		// Jumps without animation to the index_position extra only when it is present and not -1.
		if (openAtIndex) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			int newItem = -1;
			if (extras != null) {
				newItem = extras.getInt("index_position", -1);
			}
			if (newItem != -1) {
				pager.setCurrentItem(newItem, false);
			}
		}

		LinearLayout adMob = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.loadAd(this, adMob, AdConfig.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adMob = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adMob, AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Group ids carry the action: 1 is wallpaper and 3 is share; onContextItemSelected
			// switches on the group id, and this method adds no item in group 2.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Acts on the page the pager is showing, not on the view the menu was opened for.
		int position = pager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:  // Set as Wallpaper
					if (wallpaperEnabled) {
						requestStorageAndSetWallpaper();
					}
					return true;
				case 2:  // Save Picture
					return true;
				case 3:  // Share Picture
					if (shareEnabled) {
						Intent intent = createShareIntent(position);
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// When captions are off by default, the captions toggle is removed from the menu.
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
			// The share item is added in code under R.id.share, which onOptionsItemSelected
			// handles.
			MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions: {
				// The current page animates the change; cached fragments on other pages update at
				// once, cleared references are skipped, and pages built later get the new state
				// from getItem.
				captionsVisible = !captionsVisible;
				int currentItem = pager.getCurrentItem();
				updatePageFragment(currentItem, captionsVisible, true);
				for (int ii = 0; ii < pagerAdapter.getCount(); ++ii) {
					Fragment cached = null;
					WeakReference<Fragment> reference = pagerAdapter.fragments.get(ii);
					if (reference != null) {
						cached = reference.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
					if ((ii != currentItem) && (fragment != null)) {
						fragment.setCaptionVisible(captionsVisible, false);
					}
				}

				return true;
			}

			case R.id.set_as_wallpaper: {
				requestStorageAndSetWallpaper();
				return true;
			}

			case R.id.share: {
				int position = pager.getCurrentItem();
				Intent shareIntent = createShareIntent(position);
				startActivity(shareIntent);
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * With the permission already granted the wallpaper is applied at once; otherwise the request
	 * goes out with code 2, either straight away or after a rationale dialog whose OK button makes
	 * the request.
	 */
	private void requestStorageAndSetWallpaper(){
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				String file_save_permission_request = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialog, int which){
						// The same listener serves both buttons, but only BUTTON_POSITIVE acts, so
						// cancel just closes the dialog.
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery176780.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
						}
					}
				};

				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(file_save_permission_request)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create().show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			applyWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Code 2 matches both request paths in requestStorageAndSetWallpaper; a denied or empty
		// result does nothing.
		if (requestCode == 2) {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Storage permission granted; set the wallpaper now.
					applyWallpaper(pager.getCurrentItem());
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
