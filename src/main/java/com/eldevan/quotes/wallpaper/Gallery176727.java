/*
 * Shows a set of bundled photo assets in a swipeable pager, one viewer fragment per page, with
 * menu actions to toggle captions, share the current photo and set it as the wallpaper. The photo
 * file names come from a string array, and the same asset folder prefix is used by the pager,
 * sharing and wallpaper code. Setting a wallpaper runs in this order: ensureStoragePermission,
 * then onRequestPermissionsResult if the permission had to be requested, then setAsWallpaper.
 * setAsWallpaper either copies the asset to public storage and offers it through an
 * ACTION_ATTACH_DATA chooser, or streams it straight into WallpaperManager. Caption visibility is
 * shared by every page, saved under "CaptionState", and the wallpaperPending flag links direct
 * wallpaper writes to the broadcast receiver that shows the success message.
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

public class Gallery176727 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * One helper held in a static field and shared by every instance of this activity;
	 * isParentReachable queries it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;

	int selectedIndex = -1;
	/**
	 * Gates reading the "index_position" extra in onCreate; while false, the pager opens at its
	 * first page.
	 */
	private boolean hasStartIndex = false;

	/**
	 * Evaluated once when the activity object is built, and never changed afterwards; it hides the
	 * wallpaper menu entries and makes setAsWallpaper a no-op when false.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so those two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set true just before a direct WallpaperManager.setStream call, and cleared when that call
	 * fails or once the receiver has shown its success toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Read by every new page fragment and by the scroll callbacks; onCreate overwrites this
	 * initial value from saved state or from captionsEnabled.
	 */
	private boolean captionsVisible = captionsEnabled;

	/**
	 * Assigned in onCreate before the adapter is created, so each fragment made by getItem
	 * receives a non-null store.
	 */
	private CaptionStore captionStore = null;

	private Uri copyWallpaperToStorage(final int index,
			final boolean useProvidedName) {
		final String path = getPhotoAssetPath(index);
		if (path != "") {
			final Uri imageUri = Uri.parse(path);
			if (imageUri != null) {
				final String filename = imageUri.getLastPathSegment();
				// The extension keeps its dot: "beach.jpg" gives ".jpg".
				String ext = filename.substring(filename.lastIndexOf("."));
				String desiredName = filename;
				if (useProvidedName) {
					if (filename != null && !"".equals(filename)) {
						ext = filename.substring(filename.lastIndexOf("."));
						desiredName = "wallpaper";
					} else {
						desiredName = "wallpaper";
						ext = ".jpg";
					}
				} else if (filename == null || "".equals(filename)) {
					desiredName = "image";
					ext = ".jpg";
				}
				File saveDirectory;
				// getExternalStoragePublicDirectory exists from API 8; older devices get the same
				// Pictures path built by hand from the storage root.
				if (Build.VERSION.SDK_INT >= 8) {
					saveDirectory = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Family Quotes Wallpapers");

				} else {
					saveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
				}
				// Creates the folder and any missing parents the first time a photo is saved.
				if (!saveDirectory.exists()) {
					saveDirectory.mkdirs();
				}
				File targetFile = null;
				Uri targetUri = null;
				final String directoryName = saveDirectory.getAbsolutePath();
				String fileName = null;
				if (directoryName != null) {
					fileName = uniqueFileUri(directoryName, desiredName,
							ext);
				}
				if (fileName != null) {
					targetUri = Uri.parse(fileName);
					if (targetUri != null) {
						targetFile = new File(targetUri.getPath());
					}

				}
				if (targetFile != null) {
					try {
						// openFd needs an asset stored uncompressed in the package; otherwise it
						// throws, and that case ends up in the catch below.
						copyAssetToFile(getResources().getAssets()
								.openFd(path), targetFile);
						// Indexing the new file lets it show up in galleries, and lets
						// setAsWallpaper find its MediaStore row by path.
						final Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(targetUri);
						sendBroadcast(mediaScanIntent);
						return targetUri;
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
				return targetUri;
			}
		}
		return null;
	}

	// Appends a counter to the name until no file with that name exists.
	private static String uniqueFileUri(final String directory,
			final String nameRoot, final String nameExtension) {
		String name = nameRoot + nameExtension;
		int i = 0;
		File file = new File(directory, name);
		while (file.exists()) {
			// The counter starts at 1 and goes between root and extension: "wallpaper.jpg", then
			// "wallpaper1.jpg", "wallpaper2.jpg" and so on.
			name = nameRoot + ++i + nameExtension;
			file = new File(directory, name);
		}
		// The scheme is added here and stripped again by the caller via Uri.getPath.
		return "file://" + directory + File.separator + name;
	}

	/**
	 * Matched by the case 2 branch in onRequestPermissionsResult.
	 */
	private int permissionRequestCode;

	/**
	 * If write permission is already granted, the wallpaper is set at once for the current page.
	 * Otherwise a permission request is made, preceded by an explanation dialog when the system
	 * says a rationale should be shown. The wallpaper is then set later in
	 * onRequestPermissionsResult, for the page that is current at that moment.
	 */
	private void ensureStoragePermission() {
		permissionRequestCode = 2;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String explanationText = getString(R.string.file_save_permission_request);
				// Cancel dismisses the dialog without requesting the permission, so no wallpaper
				// is set.
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog,
							final int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Gallery176727.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				AlertDialog confirmationAlert = new AlertDialog.Builder(this)
						.setMessage(explanationText)
						.setPositiveButton(android.R.string.ok, dialogListener)
						.setNegativeButton(android.R.string.cancel, dialogListener).create();
				confirmationAlert.show();
			} else {
				// The literal 2 must equal the code handled in onRequestPermissionsResult.
				ActivityCompat
						.requestPermissions(
								Gallery176727.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								2);
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Builds one PhotoViewerFragment per page from three parallel string arrays (files, titles,
	 * captions). It keeps weak references by position so the captions toggle can reach pages that
	 * are still alive without keeping destroyed ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * An entry stays in the map after its page is destroyed, but its reference is cleared, so
		 * get() then returns null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(final ViewGroup container,
				final int position, final Object object) {
			super.destroyItem(container, position, object);
			final WeakReference<Fragment> fragmentref = fragmentRefs
					.get(position);
			if (fragmentref != null) {
				fragmentref.clear();
			}
		}

		@Override
		public final int getCount() {
			// Only the files array sets the page count; the titles and captions arrays need at
			// least as many entries, or getItem indexes past their end.
			return getResources()
					.getStringArray(R.array.Gallery176727_photo_files).length;
		}

		@Override
		public final Fragment getItem(final int position) {
			final Fragment fragment;
			final Resources resources = getResources();
			if (resources != null) {
				final String[] photoFileArray = resources
						.getStringArray(R.array.Gallery176727_photo_files);
				final String[] photoTitleArray = resources
						.getStringArray(R.array.Gallery176727_photo_titles);
				final String[] photoCaptionArray = resources
						.getStringArray(R.array.Gallery176727_photo_captions);
				if (photoFileArray != null && photoTitleArray != null
						&& photoCaptionArray != null) {
					// This prefix must match the one in getPhotoAssetPath, so the viewer, sharing
					// and wallpaper all address the same asset.
					fragment = PhotoViewerFragment
							.newInstance("Gallery176727/gallery_736333_498785_176727/"
									+ photoFileArray[position],
									photoTitleArray[position],
									photoCaptionArray[position], captionsVisible,
									captionStore);
				} else {
					fragment = null;
				}
			} else {
				fragment = null;
			}
			return fragment;
		}

		@Override
		public final Object instantiateItem(final ViewGroup container,
				final int position) {
			// FragmentStatePagerAdapter returns the fragment already held for this position, or
			// calls getItem to make one. refreshPageFragment relies on this to reach a page, and
			// each call also renews the weak reference.
			final Object object = super.instantiateItem(container, position);
			if (object != null) {
				// The cast holds because getItem only ever creates PhotoViewerFragment pages.
				final PhotoViewerFragment detailFragment = (PhotoViewerFragment) object;
				final WeakReference<Fragment> fragmentref = fragmentRefs
						.get(position);
				if (fragmentref != null) {
					fragmentref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(
						detailFragment));
			}
			return object;
		}
	}

	/**
	 * Copies the asset in 8 KB chunks and rethrows any read or write error after logging it. The
	 * buffered output is flushed into the file when os is closed in the finally block.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor assetFd,
			final File outputFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			final byte[] buffer = new byte[8192];
			is = new BufferedInputStream(assetFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(outputFile));
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (final IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

	/**
	 * Builds a chooser around an ACTION_SEND intent whose stream is a content Uri made of the file
	 * provider authority followed by the asset path. Returns null when sharing is off or the index
	 * has no photo.
	 */
	private Intent createShareIntent(final int index) {
		Intent shareIntent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				final String path = getPhotoAssetPath(index);
				if (path != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
							.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"
									+ path));
				} else {
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}
			if (shareIntent != null) {
				return Intent
						.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Indexes outside 0..count-1 are ignored. Otherwise the page's fragment is fetched, or
	 * created, through instantiateItem and told whether to show its caption.
	 */
	private void refreshPageFragment(final int index, final boolean useCurrent,
			final boolean useAnimation) {
		if (index >= 0 && index < pagerAdapter.getCount()) {
			final PhotoViewerFragment pageFragment = (PhotoViewerFragment) pagerAdapter
					.instantiateItem(pager, index);
			if (pageFragment != null) {
				pageFragment.setCaptionVisible(useCurrent, useAnimation);
			}
		}
	}

	@Override
	public final void onPageScrolled(final int position,
			final float positionOffset, final int positionOffsetPixels) {
		// During a swipe both the page at position and the one sliding in at position + 1 are
		// updated, so the incoming page already matches the caption state. position + 1 past the
		// last page is dropped by the bounds check.
		refreshPageFragment(position, captionsVisible, false);
		refreshPageFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(final int position) {
		pager.activeView = null;
		refreshPageFragment(position, captionsVisible, false);
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176727_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Maps the two unpinned detail styles to their pinned counterparts; any other style from the
	 * base class is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = navigationHelper.isParentReachable(this,
				"material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Group ids match those added in onCreateContextMenu: 1 starts the wallpaper flow and 3
	 * shares. Group 2 is consumed with no action, and any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = pager.getCurrentItem();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					ensureStoragePermission();
				}
				break;
			case 2:
				break;
			case 3:
				if (shareEnabled) {
					final Intent shareIntent = createShareIntent(index);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * The caption state and captionStore are set before the adapter and pager are wired, because
	 * the first fragments read both when the pager attaches its adapter.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery176727_activity_title);
		// When saved state lacks the key, captions default to visible.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState",
					true);
		} else {
			captionsVisible = captionsEnabled;
		}
		captionStore = CaptionStore.getInstance(this);
		final IntentFilter wallpaperIntentFilter = new IntentFilter(
				"android.intent.action.WALLPAPER_CHANGED");
		registerReceiver(wallpaperChangeReceiver, wallpaperIntentFilter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts a 16 dp gap to pixels for the current density; e.g. at density 2.0 it gives 32
		// px, and the int cast drops any fraction.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		if (hasStartIndex) {
			final Bundle bundle = getIntent().getExtras();
			int startIndex = -1;
			if (bundle != null) {
				startIndex = bundle.getInt("index_position", -1);
			}
			if (startIndex != -1) {
				pager.setCurrentItem(startIndex, false);
			}

		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	/**
	 * The group ids given here (1 for wallpaper, 3 for share) are the ones onContextItemSelected
	 * switches on.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
	
	/**
	 * Removes the inflated captions and wallpaper items when those features are off, then adds the
	 * share item in code and shows it as an action button with its icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			final MenuItem shareItem = menu.add(0, R.id.share, 0,
					R.string.options_menu_share);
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
	
	/**
	 * Loads the same content ad into the same layout as onCreate, in response to the base class's
	 * delayed ad callback.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	/**
	 * Before API 9, and when WallpaperFallback reports no support, the asset is streamed straight
	 * into WallpaperManager. Otherwise the asset is copied to public storage and given a
	 * MediaStore Uri, which is offered to other apps through an ACTION_ATTACH_DATA chooser. If no
	 * app can take that chooser, the code opens WallpaperFallback when available, or else streams
	 * the asset into WallpaperManager.
	 */
	private void setAsWallpaper(final int index) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
				final String path = getPhotoAssetPath(index);
				if (path != "") {
					try {
						wallpaperPending = true;
						final InputStream stream = getResources().getAssets()
								.open(path);
						WallpaperManager.getInstance(Gallery176727.this)
								.setStream(stream);
						getActivityTitleForAnalytics();
					} catch (IOException ex) {
						wallpaperPending = false;
						Toast.makeText(Gallery176727.this,
								R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (wallpaperEnabled) {
				final String path = getPhotoAssetPath(index);
				if (path != "") {
					// wallpaperEnabled is true inside this branch, so the copy is named
					// "wallpaper" plus the source extension.
					Uri targetUri = copyWallpaperToStorage(index, wallpaperEnabled);
					File file = new File(targetUri.getPath());
					String filePath = file.getAbsolutePath();
					ContentResolver cr = getContentResolver();
					// Looks for an existing MediaStore row whose DATA column equals the copied
					// file's absolute path. The scan requested during the copy may not have
					// finished yet, so when no row is found but the file exists, a row is inserted
					// directly.
					Cursor cursor = cr.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { filePath }, null);
					Uri uri = null;
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor
								.getColumnIndex(MediaStore.Images.Media._ID));
						uri = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					} else if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						uri = cr
								.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										values);
					}
					if (uri != null) {
						final Intent attachIntent = new Intent(
								Intent.ACTION_ATTACH_DATA);
						attachIntent.setDataAndType(uri, "image/*");
						attachIntent.putExtra("mimeType", "image/*");
						attachIntent
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
										| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						final Intent chooserIntent = Intent.createChooser(
								attachIntent,
								getString(R.string.set_as_chooser_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException ex) {
							// Reached when no activity can handle the chooser.
							if (WallpaperFallback.isAvailable()) {
								WallpaperFallback
										.launch(Gallery176727.this);
							} else {
								try {
									if (path != "") {
										try {
											// Raised before the write so the WALLPAPER_CHANGED
											// broadcast that follows produces the success toast.
											wallpaperPending = true;
											final InputStream stream = getResources()
													.getAssets().open(path);
											WallpaperManager
													.getInstance(
															Gallery176727.this)
													.setStream(stream);
											getActivityTitleForAnalytics();
										} catch (IOException ioE) {
											wallpaperPending = false;
											Toast
													.makeText(
															Gallery176727.this,
															R.string.failed_to_set_wallpaper,
															Toast.LENGTH_LONG)
													.show();
										}
									}
								} catch (NullPointerException npE) {
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Toggling captions animates the change on the current page and updates every other live page
	 * without animation. Pages never created, or already destroyed, have no live fragment; they
	 * pick up the new flag through getItem when they are next built.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			captionsVisible = !captionsVisible;
			final int currentPosition = pager.getCurrentItem();
			refreshPageFragment(currentPosition, captionsVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment fragment = null;
				final WeakReference<Fragment> fragmentref = pagerAdapter.fragmentRefs
						.get(i);
				if (fragmentref != null) {
					fragment = fragmentref.get();
				}
				final PhotoViewerFragment pageFragment = (PhotoViewerFragment) fragment;
				// The current page is skipped because refreshPageFragment has already updated it
				// with animation.
				if (i != currentPosition && pageFragment != null) {
					pageFragment.setCaptionVisible(captionsVisible, false);
				}

			}
			return true;
		case R.id.set_as_wallpaper:
			ensureStoragePermission();
			return true;
		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Shows the success toast only for a wallpaper change that arrives while wallpaperPending is
	 * set, then clears the flag so later changes stay silent.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context,
				final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		switch (requestCode) {
		case 2: {
			// An empty result array, as when the request is interrupted, counts as a denial and
			// nothing is set.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(pager.getCurrentItem());
			}

			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}
	}

	/**
	 * Restores the caption flag before the superclass restores views and fragments; a missing key
	 * means visible.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState",
					true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Stored under "CaptionState", the key read in onCreate and onRestoreInstanceState.
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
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

	/**
	 * The layout must contain a PhotoViewPager with id pager and a LinearLayout with id
	 * contentAdLayout, because onCreate casts both.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * Returns "" for an index outside the files array or an entry equal to ""; otherwise returns
	 * the asset folder prefix plus the file name. For example, index 2 with entry "c.jpg" gives
	 * "Gallery176727/gallery_736333_498785_176727/c.jpg".
	 */
	private String getPhotoAssetPath(int index) {
		Resources res = getResources();
		String[] photoFileArray = res.getStringArray(R.array.Gallery176727_photo_files);
		final String path;
		if (index < 0 || index >= photoFileArray.length
				|| photoFileArray[index] == "") {
			path = "";
		} else {
			path = "Gallery176727/gallery_736333_498785_176727/"
					+ photoFileArray[index];
		}
		return path;
	}
}
