/*
 * Shows a swipeable full-screen gallery of photos bundled as assets, with titles and captions. It
 * lets the user toggle captions, share the current photo, or set it as wallpaper.
 * PhotoPagerAdapter builds one PhotoViewerFragment per page from three parallel string arrays and
 * keeps weak references to live fragments, so caption toggles and scroll callbacks can reach them.
 * Every wallpaper request goes through ensureStoragePermission, which calls setAsWallpaper at once
 * or after onRequestPermissionsResult reports a grant for request code 2. The wallpaperPending
 * flag is set just before a direct WallpaperManager write, so the receiver registered in onCreate
 * toasts only for changes started here.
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
 * Registers itself as the pager's page-change listener so the caption state is reapplied to pages
 * as they scroll into view.
 */
public class Gallery176866 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so one helper is shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	int currentPageIndex = -1;
	/**
	 * While false, onCreate ignores the "index_position" extra and the pager opens on page 0.
	 */
	private boolean startAtIndexExtra = false;
	/**
	 * Fixed when the activity is constructed; it gates the context menu entry, the options menu
	 * entry and setAsWallpaper.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
	private boolean canShare = true;
	private boolean captionsAvailable = true;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
	/**
	 * Set to true only right before WallpaperManager.setStream is called; cleared on an
	 * IOException or once the receiver has shown its toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Only an initial default; onCreate overwrites it from saved state or captionsAvailable before
	 * any fragment is built.
	 */
	private boolean captionsVisible = captionsAvailable;
	/**
	 * Stays null until onCreate fetches the shared instance; every fragment made by getItem
	 * receives this reference.
	 */
	private CaptionStore captionStore = null;
	/**
	 * Set to 2 by ensureStoragePermission, matching case 2 in onRequestPermissionsResult.
	 */
	private int permissionRequestCode;

	// Confirms a wallpaper change that was started from this screen.
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_WALLPAPER_CHANGED also arrives for changes not made from this screen, so the
			// flag limits the toast to requests started here.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Clearing the flag gives one toast per request even if the broadcast repeats.
				wallpaperPending = false;
			}

		}
	}

	/*
	 * Keeps weak references to the instantiated fragments by position so that caption changes can be
	 * applied to every page that is still alive.
	 */
	PhotoPagerAdapter pagerAdapter;

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and saves their state, so
	 * fragmentRefs holds only weak references and may point at fragments that are already gone.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keyed by page position. destroyItem clears a reference but leaves its entry, so readers
		 * must check both the reference and the fragment it returns for null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Resources resources = getResources();
			//noinspection ConstantConditions
			if (resources != null) {
				// The three arrays are parallel: index i of files, titles and captions all
				// describe page i.
				String[] photoFiles = resources.getStringArray(R.array.Gallery176866_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery176866_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery176866_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// The asset path is the gallery folder plus "/" plus the file name, e.g.
					// "photo1.jpg" becomes
					// "Gallery176866/gallery_736333_498785_176866/photo1.jpg"; the current caption
					// flag is passed so new pages start in the right state.
					fragment = PhotoViewerFragment.newInstance("Gallery176866/gallery_736333_498785_176866" + "/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
				}
			}
			// Null if resources or any of the arrays could not be read.
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the fragment the manager already holds for this position, or creates one
			// through getItem.
			Object result = super.instantiateItem(container, position);
			if (result != null) {
				final PhotoViewerFragment fragment = (PhotoViewerFragment) result;
				WeakReference<Fragment> existingRef = fragmentRefs.get(position);
				if (existingRef != null) {
					// Clear the previous reference before replacing it so no stale fragment stays
					// reachable through the map.
					existingRef.clear();
				}

				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return result;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Only the reference is cleared; the map entry stays until instantiateItem replaces
			// it.
			WeakReference<Fragment> existingRef = fragmentRefs.get(position);
			if (existingRef != null) {
				existingRef.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count comes from the file array alone, so the title and caption arrays must
			// be at least this long or getItem will index past their end.
			return getResources().getStringArray(R.array.Gallery176866_photo_files).length;
		}
	}

	PhotoViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery176866_activity_title);

		// A restored activity keeps the user's toggle (true if the key is missing); a fresh start
		// uses captionsAvailable.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;

		captionStore = CaptionStore.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; registering here keeps the receiver alive
		// for the whole activity lifetime.
		registerReceiver(wallpaperChangedReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// The cast requires the view with id pager to be a PhotoViewPager.
		pager = (PhotoViewPager) findViewById(R.id.pager);

		// 16dp gap between pages
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		// Set after captionStore is assigned, so fragments built by getItem always receive a
		// non-null store.
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(Gallery176866.this);

		if (startAtIndexExtra) {
			Bundle extras = getIntent().getExtras();
			// -1 stands for a missing extra, and no page change happens in that case.
			int startIndex = extras != null ? extras.getInt("index_position", -1) : -1;
			if (startIndex != -1) {
				pager.setCurrentItem(startIndex, false);
			}
		}

		// Fills contentAdLayout with the CONTENT ad; onDelayedAdLoad makes the same call again.
		AdLoader.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.CONTENT);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Used by the navigation helper to find which activities count as this screen's parent.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Runs after onCreate has read the same key, so both places must use "CaptionState"
			// and the same default.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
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

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters after super.onDestroy; must match the single registerReceiver call in
		// onCreate or Android reports a leaked receiver.
		unregisterReceiver(wallpaperChangedReceiver);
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
		// Maps each unpinned detail style to its pinned form, e.g. UnpinnedNoImage becomes
		// PinnedNoImage; any other style id is returned unchanged.
		int overridesId = super.getDetailOverridesResId();
		if (R.style.DetailOverrides_UnpinnedWithBackgroundImage == overridesId) {
			overridesId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (R.style.DetailOverrides_UnpinnedNoImage == overridesId) {
			overridesId = R.style.DetailOverrides_PinnedNoImage;
		}
		return overridesId;
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);

		if (saveState != null) {
			// Read back under the same key by onCreate and onRestoreInstanceState.
			saveState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			// Group ids 1 and 3 mark the wallpaper and share actions; onContextItemSelected
			// switches on the group, since every item id is 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// The menu resource declares every item, and items are removed according to the
			// feature flags.
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (canShare) {
			// Added at runtime with id R.id.share so that onOptionsItemSelected routes it to
			// createShareIntent.
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.set_as_wallpaper:
				ensureStoragePermission();
				return true;

			case R.id.captions:
				// Flips the shared flag, which later page loads and scroll callbacks also read.
				captionsVisible = captionsVisible ? false : true;
				final int currentItem = pager.getCurrentItem();
				// Only the visible page animates; the other pages switch instantly in the loop
				// below.
				applyCaptionState(currentItem, captionsVisible, true);

				// Pages that were never created or already destroyed are skipped; they pick up the
				// new state from newInstance or applyCaptionState when next shown.
				for (int i = 0, count = pagerAdapter.getCount(); i < count; i++) {
					Fragment fragment = null;
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					if (fragmentRef != null) {
						fragment = fragmentRef.get();
					}
					final PhotoViewerFragment vf = (PhotoViewerFragment) fragment;
					if (i != currentItem && vf != null) {
						vf.setCaptionVisible(captionsVisible, false);
					}
				}

				return true;

			case R.id.share:
				// Shares the page that is visible right now through a chooser.
				startActivity(createShareIntent(pager.getCurrentItem()));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentItem = pager.getCurrentItem();
		// Falls back to the default handling when the pager reports no current page.
		if (currentItem == -1) {
			return super.onContextItemSelected(item);
		}

		// Dispatches on the group ids assigned in onCreateContextMenu; group 2 is consumed without
		// any action.
		switch (item.getGroupId()) {
			case 1:
				// set as wallpaper
				if (canSetWallpaper) {
					ensureStoragePermission();
				}
				return true;

			case 2:
				return true;

			case 3:
				// share
				if (canShare) {
					Intent shareIntent = createShareIntent(currentItem);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	// Page change callback
	@Override
	public void onPageScrollStateChanged(int position) {
		// nop
	}

	// Page scroll callback
	@Override
	public void onPageScrolled(int position, float fractionOffset, int positionOffsetPixels) {
		// Both the page leaving and the page entering get the caption state, so the incoming page
		// already matches while it is being dragged in.
		applyCaptionState(position, captionsVisible, false);
		applyCaptionState(position + 1, captionsVisible, false);
	}

	// Page selection callback
	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;
		// Applied again on selection without animation, covering a settle that happened without
		// scroll callbacks for that page.
		applyCaptionState(position, captionsVisible, false);
	}

	private void applyCaptionState(int position, boolean captionsVisible, boolean animated) {
		// Out-of-range positions do nothing, e.g. position + 1 from onPageScrolled on the last
		// page.
		if (position < 0 || position >= pagerAdapter.getCount()) {
			return;
		}

		// Goes through instantiateItem rather than fragmentRefs, so it gets the existing fragment
		// or builds one, and the weak reference for that position is refreshed.
		final PhotoViewerFragment fim = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
		if (fim != null) {
			fim.setCaptionVisible(captionsVisible, animated);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Also used as the title string for analytics reporting.
		return getString(R.string.Gallery176866_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.CONTENT);
	}

	/**
	 * Returns "" for an out-of-range position or an empty file entry, and otherwise the
	 * folder-prefixed asset path; callers treat "" as no photo.
	 */
	private String getPhotoPath(int position) {
		String photoPath = "";

		String[] photoFiles = getResources().getStringArray(R.array.Gallery176866_photo_files);
		if (position >= 0 && position < photoFiles.length) {
			photoPath = photoFiles[position];
			if (photoPath == "") {
				return "";
			}
			photoPath = "Gallery176866/gallery_736333_498785_176866" + "/" + photoFiles[position];
		}

		return photoPath;
	}

	private void setAsWallpaper(int position) {
		if (!canSetWallpaper) {
			return;
		}

		// Below API 9 the wallpaper is set directly from the asset unless the fallback is enabled
		if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
			try {
				String assetName = getPhotoPath(position);
				if (assetName == "") {
					return;
				}
				// Set before setStream so that the change broadcast sees the flag.
				wallpaperPending = true;
				InputStream stream = getResources().getAssets().open(assetName);
				WallpaperManager.getInstance(Gallery176866.this).setStream(stream);
				getActivityTitleForAnalytics();
			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(Gallery176866.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (canSetWallpaper) {
			// Export the photo and let the user pick an app through ACTION_ATTACH_DATA
			String photoPath = getPhotoPath(position);
			if (photoPath == "") {
				return;
			}
			Uri uri = exportPhotoToPictures(position, canSetWallpaper);
			Uri publicUri = null;
			File file = new File(uri.getPath());
			String fullPath = file.getAbsolutePath();

			ContentResolver resolver = getContentResolver();
			// Looks up the copy in MediaStore by absolute file path to find an existing image id.
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID},
					MediaStore.Images.Media.DATA + "=? ",
					new String[]{fullPath}, null);

			// If the file is already in the media store, reuse its uri
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				publicUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, fullPath);
				publicUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}

			// If there is a public uri available (for the actual file instead of an export provider), show the system
			// ACTION_ATTACH_DATA picker.
			if (publicUri != null) {
				Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				setAsIntent.setDataAndType(publicUri, "image/*");
				setAsIntent.putExtra("mimeType", "image/*");
				setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// Wrapped in a chooser so the user picks the receiving app; NEW_TASK is added to
				// the chooser intent itself.
				setAsIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));

				setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivityTitleForAnalytics();
				try {
					startActivity(setAsIntent);
				} catch (ActivityNotFoundException e) {
					// No activity can receive the attachment: use the fallback or the wallpaper manager instead
					if (WallpaperFallback.isAvailable()) {
						WallpaperFallback.launch(this);
						return;
					}

					try {
						String assetName = getPhotoPath(position);
						if (assetName == "") {
							return;
						}
						wallpaperPending = true;
						InputStream stream = getResources().getAssets().open(assetName);
						WallpaperManager.getInstance(Gallery176866.this).setStream(stream);
						getActivityTitleForAnalytics();
					} catch (IOException e1) {
						wallpaperPending = false;
						Toast.makeText(Gallery176866.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					} catch (NullPointerException e2) {
						// ignored
					}
				}
			}
		}
	}

	private Uri exportPhotoToPictures(int position, boolean asWallpaper) {
		Uri imageUri = null;
		String assetName = getPhotoPath(position);
		if (assetName != "") {
			imageUri = Uri.parse(assetName);
			if (imageUri == null) {
				return null;
			}
			String projectedFileName = imageUri.getLastPathSegment();

			// Keeps the extension with its dot, e.g. "photo1.png" gives ".png".
			String fileExt = projectedFileName.substring(projectedFileName.lastIndexOf("."));
			if (asWallpaper) {
				String baseName = "wallpaper";
				if (projectedFileName != null && !"".equals(projectedFileName)) {
					fileExt = projectedFileName.substring(projectedFileName.lastIndexOf("."));
				} else {
					fileExt = ".jpg";
				}
				// Wallpaper exports are renamed, so repeated exports become wallpaper.png,
				// wallpaper1.png, wallpaper2.png and so on.
				projectedFileName = baseName;

			} else {
				if (projectedFileName == null || "".equals(projectedFileName)) {
					projectedFileName = "image";
					fileExt = ".jpg";
				}
			}

			// Prepare the file output directory.
			File outputDir;
			if (Build.VERSION.SDK_INT >= 8) {
				//noinspection deprecation
				outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
			} else {
				outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
			}

			// A failed mkdirs is not checked here; the later copy then fails with an IOException,
			// which is printed.
			if (!outputDir.exists()) {
				//noinspection ResultOfMethodCallIgnored
				outputDir.mkdirs();
			}

			String absoluteOutputDir = outputDir.getAbsolutePath();
			// Find the first available output filename.
			String outputFilePath = null;
			if (absoluteOutputDir != null) {
				// Picks the first name in the folder that is not taken yet.
				outputFilePath = uniqueFilePath(absoluteOutputDir, projectedFileName, fileExt);
			}

			// Set up the output file object.
			File outputFile = null;
			if (outputFilePath != null) {
				imageUri = Uri.parse(outputFilePath);
				if (imageUri != null) {
					outputFile = new File(imageUri.getPath());
				}
			} else {
				imageUri = null;
			}

			// Copy the asset into the output file and let the media scanner pick it up.
			if (outputFile != null) {
				try {
					AssetFileDescriptor afd = getResources().getAssets().openFd(assetName);
					copyAssetToFile(afd, outputFile);
					// The scan broadcast lets the gallery and the media store see the new image.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
					sendBroadcast(mediaScanIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return imageUri;
	}

	/**
	 * Streams the asset into the file through an 8 KB buffer. Both streams are closed in finally
	 * even after a failure, and IOExceptions are printed and then rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(afd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Tries the name as given, then appends 1, 2, … before the extension until no file exists,
	 * e.g. wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg.
	 */
	private static String uniqueFilePath(String absoluteOutputDir, String projectedFileName, String fileExt) {
		// Start with the output file name "as is" and count up until the file doesn't exist.
		String fileName = projectedFileName + fileExt;
		File outputFile = new File(absoluteOutputDir, fileName);
		int suffix = 0;
		while (outputFile.exists()) {
			suffix++;
			fileName = projectedFileName + suffix + fileExt;
			outputFile = new File(absoluteOutputDir, fileName);
		}

		return "file://" + absoluteOutputDir + File.separator + fileName;
	}

	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if (canShare) {
			if (canShare) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					// The content Uri names the asset path under the app's FileAssetProvider
					// authority, so the receiving app reads the photo through that provider with
					// no copy on external storage.
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath));
				} else {
					shareIntent = null;
				}
			}

			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}

		return shareIntent;
	}

	private void ensureStoragePermission() {
		// Kept in a field so the dialog's click listener can reuse the same code.
		permissionRequestCode = 2;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this,
				permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the system request is sent only after
			// OK; Cancel just dismisses the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission )) {
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface arg0, int button) {
				        if(button == DialogInterface.BUTTON_POSITIVE) {
							// Ok clicked on dialog - send system request for permission
							ActivityCompat.requestPermissions(Gallery176866.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
				        }
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setMessage(rationale)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener);
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			// Permission already granted - move ahead
			setAsWallpaper(pager.getCurrentItem());
			return;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the page visible when the result arrives, which can differ from the
					// page visible when the request was made.
					setAsWallpaper(pager.getCurrentItem());
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
