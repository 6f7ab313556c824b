/*
 * Shows a fixed set of bundled asset photos in a swipeable pager, one viewer fragment per page,
 * with optional captions, sharing and a set-as-wallpaper action. The photo list is a string array
 * resource, and the pager adapter, the share intent and the wallpaper flow all index into that
 * same array by page position. Caption visibility is activity state that is saved across
 * recreation and pushed into live fragments through weak references held by the adapter. Setting a
 * wallpaper first checks storage permission, copies the asset into the public Pictures area and
 * offers a media store URI to a chooser, or writes the asset stream straight to the
 * WallpaperManager. A receiver registered for the whole activity lifetime shows a success toast
 * once a wallpaper change this activity started is broadcast.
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

public class Gallery176770 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int pendingIndex = -1;
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra; while false, the
	 * pager starts at its first page.
	 */
	private boolean useIndexExtra = false;
	/**
	 * Read once when the activity is constructed; it gates the wallpaper entries in both menus and
	 * the start of setAsWallpaper.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
	private boolean canShare = true;
	private boolean captionsEnabled = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the activity's whole
	 * lifetime.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before WallpaperManager.setStream and cleared on an IOException or by the receiver,
	 * so the success toast appears only for changes this activity started.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from captionsEnabled, then onCreate and onRestoreInstanceState replace it with the
	 * saved "CaptionState" value.
	 */
	private boolean captionsVisible = captionsEnabled;
	/**
	 * Set to 2 before the rationale dialog can use it, matching the case that
	 * onRequestPermissionsResult handles.
	 */
	private int storagePermissionRequestCode;
	private static AndromoActivity.NavigationHelper navigationHelper =
			new AndromoActivity.NavigationHelper();
	/**
	 * Obtained in onCreate and handed to every fragment that getItem creates.
	 */
	private CaptionStore captionStore = null;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each unpinned detail style for its pinned counterpart, so UnpinnedNoImage becomes
		// PinnedNoImage; any other id is returned unchanged.
		final int resourceId = super.getDetailOverridesResId();
		switch(resourceId) {
			case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
				return R.style.DetailOverrides_PinnedWithBackgroundImage;
			case R.style.DetailOverrides_UnpinnedNoImage:
				return R.style.DetailOverrides_PinnedNoImage;
			default:
				return resourceId;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery176770_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Actions apply to the page currently shown, not to the view that opened the menu. Group
		// ids 1 and 3 match the entries added in onCreateContextMenu; group 2 is consumed with no
		// action.
		final int photoIndex = this.viewPager.getCurrentItem();
		if (photoIndex != -1) {
			switch (menuItem.getGroupId()) {
				case 1: {
					if (this.canSetWallpaper)
						setWallpaperWithPermission();
					return true;
				}
				case 2: {
					return true;
				}
				case 3: {
					final Intent sendIntent = this.createShareIntent(photoIndex);
					if (sendIntent != null) startActivity(sendIntent);
					return true;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
		} else return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Gallery176770_activity_title);
		// A saved value wins over the default; a bundle without the key reads as true.
		this.captionsVisible = savedInstanceState != null ?
				savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		this.captionStore = CaptionStore.getInstance(this);
		// The receiver is registered before any wallpaper action can run, so the WALLPAPER_CHANGED
		// broadcast from setStream is caught.
		final IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		this.registerReceiver(this.wallpaperChangeReceiver, intentFilter);
		this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
		this.viewPager = (PhotoViewPager) this.findViewById(R.id.pager);
		// Converts 16dp to pixels for the current screen density, e.g. density 2.0 gives 32 px;
		// the int cast drops any fraction.
		final int photoPagerMargin = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				16, this.getResources().getDisplayMetrics());
		this.viewPager.setPageMargin(photoPagerMargin);
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.setOnPageChangeListener(this);
		if (this.useIndexExtra) {
			final Bundle intentExtras = this.getIntent().getExtras();
			final int indexPosition = intentExtras != null ?
					intentExtras.getInt("index_position", -1) :
					-1;
			if (indexPosition != -1)
				this.viewPager.setCurrentItem(indexPosition, false);
		}
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Group 1 is the wallpaper entry and group 3 the share entry; onContextItemSelected
		// dispatches on these group ids.
		if (this.canSetWallpaper)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (this.canShare)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflated entries for disabled features are removed, and the share entry is added in code
		// with R.id.share so onOptionsItemSelected can match it.
		this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!this.captionsEnabled)
				menu.removeItem(R.id.captions);
			if (!this.canSetWallpaper)
				menu.removeItem(R.id.set_as_wallpaper);
		}
		if (this.canShare) {
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions: {
				// The current page's caption change is animated and every other live page switches
				// at once; pages recreated later get the flag through getItem.
				this.captionsVisible = !this.captionsVisible;
				final int selectedPageIndex = this.viewPager.getCurrentItem();
				this.applyCaptionState(selectedPageIndex, this.captionsVisible, true /*animate*/);
				// Only fragments still reachable through the adapter's weak references are
				// updated; cleared or missing entries yield null and are skipped.
				for (int pageIndex = 0; pageIndex < this.pagerAdapter.getCount(); pageIndex++) {
					Fragment fragment = null;
					final WeakReference<Fragment> fragmentReference =
							this.pagerAdapter.fragmentReferences.get(pageIndex);
					if (fragmentReference != null)
						fragment = fragmentReference.get();
					final PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;
					if (pageIndex != selectedPageIndex && viewerFragment != null)
						viewerFragment.setCaptionVisible(this.captionsVisible, false);
				}
				return true;
			}
			case R.id.set_as_wallpaper: {
				this.setWallpaperWithPermission();
				return true;
			}
			case R.id.share: {
				final Intent sendIntent =
						this.createShareIntent(this.viewPager.getCurrentItem());
				this.startActivity(sendIntent);
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Updates the page being dragged and the one to its right, so the incoming page already
		// matches the caption state before it settles; a position past the last page is ignored by
		// applyCaptionState.
		applyCaptionState(position, captionsVisible, false /*animate*/);
		applyCaptionState(position + 1, captionsVisible, false /*animate*/);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageSelected(int position) {
		viewPager.activeView = null;
		applyCaptionState(position, captionsVisible, false /*animate*/);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] requiredPermissions, int[] permissionGrantResults) {
		switch (requestCode) {
			// Code 2 is the one setWallpaperWithPermission uses both directly and through
			// storagePermissionRequestCode. On a grant, the flow resumes for whatever page is
			// current when the result arrives; a denial or an empty result array does nothing.
			case 2: {
				if (permissionGrantResults.length > 0 &&
						permissionGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsWallpaper(this.viewPager.getCurrentItem());
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode, requiredPermissions, permissionGrantResults);
				break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Uses the same key and default as onCreate.
		if (savedInstanceState != null)
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the reads in onCreate and onRestoreInstanceState so the caption toggle
		// survives recreation.
		if (outState != null)
			outState.putBoolean("CaptionState", this.captionsVisible);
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
	 * Has three outcomes: with permission granted it sets the wallpaper at once; if a rationale
	 * should be shown, a dialog asks first and only OK sends the request; otherwise it requests
	 * directly. The answer arrives in onRequestPermissionsResult.
	 */
	private void setWallpaperWithPermission() {
		this.storagePermissionRequestCode = 2;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Gallery176770.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										storagePermissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								break;
							}
						}
					}
				};
				final String requestText = this.getString(R.string.file_save_permission_request);
				(new android.support.v7.app.AlertDialog.Builder(this))
						.setMessage(requestText)
						.setPositiveButton(android.R.string.ok, buttonClickListener)
						.setNegativeButton(android.R.string.cancel, buttonClickListener)
						.create().show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else this.setAsWallpaper(this.viewPager.getCurrentItem());
	}

	/**
	 * instantiateItem returns the fragment already held for the position or builds one through
	 * getItem, so this may create a page not yet on screen. The bounds check drops positions such
	 * as -1 or getCount().
	 */
	private void applyCaptionState(int position, boolean show, boolean animate) {
		if (position >= 0 && position < this.pagerAdapter.getCount()) {
			final PhotoViewerFragment viewerFragment =
					(PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.viewPager, position);
			if (viewerFragment != null)
				viewerFragment.setCaptionVisible(show, animate);
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1, then closes the input and output streams in
	 * finally; any IOException is printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetDescriptor, File destFile)
			throws IOException {
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			byte[] buffer = new byte[8192];
			inStream = new BufferedInputStream(assetDescriptor.createInputStream());
			outStream = new BufferedOutputStream(new FileOutputStream(destFile));
			int n;
			while ((n = inStream.read(buffer)) != -1)
				outStream.write(buffer, 0, n);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * The destination name comes from the asset's last path segment. For a wallpaper, an asset
	 * named sunset.png gives base "wallpaper" and extension ".png", so the file is wallpaper.png,
	 * or wallpaper1.png when that name is taken.
	 */
	private Uri copyPhotoToGallery(int photoIndex, boolean isWallpaper) {
		final String photoAssetUrl = this.getPhotoPath(photoIndex);
		String fileName, fileExtension;
		if (photoAssetUrl != "") {
			final Uri photoAssetUri = Uri.parse(photoAssetUrl);
			if (photoAssetUri != null) {
				final String photoAssetFile = photoAssetUri.getLastPathSegment();
				fileName = photoAssetFile;
				final int itemOffset = photoAssetFile.lastIndexOf(".");
				// The extension keeps its leading dot, e.g. ".png".
				fileExtension = photoAssetFile.substring(itemOffset);
				if (isWallpaper) {
					if (photoAssetFile != null && !"".equals(photoAssetFile)) {
						final int extensionOffset = photoAssetFile.lastIndexOf(".");
						fileExtension = photoAssetFile.substring(extensionOffset);
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						fileExtension = ".jpg";
					}
				} else if (photoAssetFile == null || "".equals(photoAssetFile)) {
					fileName = "image";
					fileExtension = ".jpg";
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
		final File moviesDir;
		// API 8 and later use the public Pictures directory; older versions build the Pictures
		// path under the external storage root. Both use the same subfolder.
		if (Build.VERSION.SDK_INT >= 8) {
			moviesDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES),
					File.separator + "Family Quotes Wallpapers");
		} else {
			moviesDir = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "Pictures"
					+ File.separator + "Family Quotes Wallpapers");
		}
		// Creates the folder and any missing parents on first use.
		if (!moviesDir.exists())
			moviesDir.mkdirs();
		final String uniqueFileUrl = uniqueFileUrl(moviesDir.getAbsolutePath(), fileName, fileExtension);
		final Uri outputFileUri = uniqueFileUrl != null ? Uri.parse(uniqueFileUrl) : null;
		final File outputFile = outputFileUri != null ? new File(outputFileUri.getPath()) : null;
		if (outputFile != null) {
			try {
				final AssetFileDescriptor photoAssetDescriptor =
						this.getResources().getAssets().openFd(photoAssetUrl);
				copyAssetToFile(photoAssetDescriptor, outputFile);
				// The media scanner broadcast indexes the copied file, so gallery apps and the
				// lookup in setAsWallpaper can find it.
				final Intent intent =
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri);
				this.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return outputFileUri;
	}

	/**
	 * Builds an ACTION_SEND chooser for image/jpeg whose stream URI points at the app's asset
	 * content provider with the asset path appended, so the receiving app reads the asset through
	 * the provider without a file copy. Returns null when sharing is off or getPhotoPath gives an
	 * empty string.
	 */
	private Intent createShareIntent(int photoIndex) {
		if (!this.canShare) return null;
		Intent sendIntent;
		if (this.canShare) {
			sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("image/jpeg");
			final String photoPath = this.getPhotoPath(photoIndex);
			if (photoPath != "") {
				sendIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath));
			} else {
				sendIntent = null;
			}
		} else {
			sendIntent = null;
		}
		return sendIntent != null ?
				Intent.createChooser(sendIntent, this.getString(R.string.share_using)) : null;
	}

	private String getPhotoPath(int photoIndex) {
		final String[] photoFilesArray =
				this.getResources().getStringArray(R.array.Gallery176770_photo_files);
		// Gives an empty string for an index outside the array or an empty entry; otherwise it
		// prefixes the gallery asset folder, so an entry a.jpg becomes that folder path followed
		// by /a.jpg.
		return (photoIndex < 0 || photoIndex >= photoFilesArray.length || photoFilesArray[photoIndex] == "") ?
				"" : "Gallery176770/gallery_736333_498785_176770/" + photoFilesArray[photoIndex];
	}

	/**
	 * On API levels below 9 without fallback support, the asset stream goes straight to
	 * WallpaperManager and the receiver reports success. Otherwise the asset is copied to the
	 * gallery, a media store entry is found or created, and an ACTION_ATTACH_DATA chooser lets the
	 * user pick the app that applies it.
	 */
	private void setAsWallpaper(int photoIndex) {
		if (!this.canSetWallpaper) return;
		if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
			final String photoPath = getPhotoPath(photoIndex);
			if (photoPath != "") {
				try {
					// Set before setStream so the broadcast it triggers is recognised as ours.
					this.wallpaperPending = true;
					final InputStream imgInputStream = getResources().getAssets().open(photoPath);
					WallpaperManager.getInstance(this).setStream(imgInputStream);
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this,
							R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (this.canSetWallpaper) {
				String photoPath = getPhotoPath(photoIndex);
				if (photoPath != "") {
					Uri imageUri = copyPhotoToGallery(photoIndex, this.canSetWallpaper);
					File image = new File(imageUri.getPath());
					String filePath = image.getAbsolutePath();
					Uri mediaStoreUri = null;
					ContentResolver contentResolver = getContentResolver();
					// Looks for an existing media store row whose DATA column equals the copied
					// file's absolute path.
					Cursor imageCursor = contentResolver.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { filePath },
							null);
					// A match gives a content URI made by appending the row id, e.g. id 42 gives
					// the external images URI followed by /42.
					if (imageCursor != null && imageCursor.moveToFirst()) {
						int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
						Uri imageContentUri = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
						mediaStoreUri = imageContentUri;
					} else if (image.exists()) {
						// No media store entry yet: register the copied file
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						Uri contentUri =
								contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						mediaStoreUri = contentUri;
					}
					if (imageCursor != null)
						imageCursor.close();
					Uri imageAttachUri = mediaStoreUri;
					if (imageAttachUri != null) {
						final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						attachIntent.setDataAndType(imageAttachUri, "image/*");
						attachIntent.putExtra("mimeType", "image/*");
						// The grant flags let the chosen app open the media store URI.
						attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						final Intent chooseIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
						chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooseIntent);
						} catch (ActivityNotFoundException e) {
							if (WallpaperFallback.isAvailable())
								WallpaperFallback.launch(this);
							else {
								try {
									if (photoPath != "") {
										try {
											wallpaperPending = true;
											final InputStream imgInputStream = getResources().getAssets().open(photoPath);
											WallpaperManager.getInstance(this).setStream(imgInputStream);
											getActivityTitleForAnalytics();
										} catch (IOException ee) {
											wallpaperPending = false;
											Toast.makeText(this,
													R.string.failed_to_set_wallpaper,
													Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException ne) {
								}
							}
						}
					}
				}
			}
		}
	}

	private static String uniqueFileUrl(String directory, String baseFileName, String extension) {
		final String fullFileName = baseFileName + extension;
		File dirFile = new File(directory, fullFileName);
		int sequence = 0;
		while (dirFile.exists()) {
			sequence++;
			final String newNameToTry = baseFileName + sequence + extension;
			dirFile = new File(directory, newNameToTry);
		}
		return "file://" + directory + File.separator + dirFile.getName();
	}

	@Override
	protected void setContentView() {
		// This layout must contain R.id.pager and R.id.contentAdLayout, which onCreate looks up.
		this.setContentView(R.layout.photo_main);
	}

	/**
	 * A state pager adapter may destroy off-screen fragments, so it keeps one weak reference per
	 * position; caption toggles can then reach live fragments without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<>();
		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Clears the weak reference when a page is destroyed, so the caption loop skips it.
			super.destroyItem(container, position, object);
			final WeakReference<Fragment> fragmentReference = fragmentReferences.get(position);
			if (fragmentReference != null)
				fragmentReference.clear();
		}

		@Override
		public final int getCount() {
			// Re-reads the same array that getPhotoPath uses on each call, so page positions and
			// photo indexes always match.
			return Gallery176770.this.getResources().getStringArray(R.array.Gallery176770_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			final Resources resources = getResources();
			final String [] imageFiles;
			final String [] imageTitles;
			final String [] imageCaptions;
			// Titles and captions are read at the same position as files, so those arrays need at
			// least as many entries as the files array.
			if (resources != null &&
					(imageFiles = resources.getStringArray(R.array.Gallery176770_photo_files)) != null &&
					(imageTitles = resources.getStringArray(R.array.Gallery176770_photo_titles)) != null &&
					(imageCaptions = resources.getStringArray(R.array.Gallery176770_photo_captions)) != null) {
				final String imageFileUrl = "Gallery176770/gallery_736333_498785_176770/" + imageFiles[position];
				return PhotoViewerFragment.newInstance(imageFileUrl, imageTitles[position], imageCaptions[position], captionsVisible, captionStore);
			}
			return null;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// super returns the cached fragment or calls getItem. The cast expects every page to
			// be a PhotoViewerFragment.
			final Object pagerItem = super.instantiateItem(container, position);
			if (pagerItem != null) {
				final PhotoViewerFragment viewerFragment = (PhotoViewerFragment)pagerItem;
				final WeakReference<Fragment> fragmentReference = fragmentReferences.get(position);
				if (fragmentReference != null)
					fragmentReference.clear();
				// Replaces any older weak reference for this position with one to the current
				// fragment.
				fragmentReferences.put(position, new WeakReference<Fragment>(viewerFragment));
			}
			return pagerItem;
		}
	}

	/**
	 * Shows the toast only while wallpaperPending is set, then clears the flag so later wallpaper
	 * changes made elsewhere stay silent.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (Gallery176770.this.wallpaperPending) {
				Toast.makeText(context,
						R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				Gallery176770.this.wallpaperPending = false;
			}
		}
	}
}
