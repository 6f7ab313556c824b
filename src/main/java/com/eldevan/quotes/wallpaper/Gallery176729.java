/*
 * Shows a swipeable, full-screen gallery of bundled image assets, and lets the user share the
 * shown photo, toggle captions, or set it as wallpaper. The pager adapter builds one viewer
 * fragment per photo file entry and keeps weak references to them, so a caption toggle can reach
 * pages that are still alive. Page-change callbacks push the shared captionsVisible flag into the
 * visible pages. Setting a wallpaper goes through the storage permission check first. It then
 * either streams the asset straight to WallpaperManager, or exports it to the pictures folder,
 * resolves a MediaStore URI and offers an "attach data" chooser; a broadcast receiver shows a
 * toast while wallpaperSetPending is set.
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

public class Gallery176729 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Supplies one viewer fragment per entry in the photo files array. Titles and captions are
	 * read from parallel arrays at the same index, so they need at least as many entries as the
	 * files array.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps each position to the fragment most recently instantiated there. Entries are cleared
		 * but never removed, so a lookup can return a reference whose fragment is already gone.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// The reference is cleared rather than removed, so the captions loop in
			// onOptionsItemSelected reads null for destroyed pages and skips them.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count comes from the files array alone, so getItem and getPhotoPath only
			// receive positions inside it.
			return getResources().getStringArray(
					R.array.Gallery176729_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = getResources();

			if (res != null) {
				String[] files = res
						.getStringArray(R.array.Gallery176729_photo_files);
				String[] titles = res
						.getStringArray(R.array.Gallery176729_photo_titles);
				String[] captions = res
						.getStringArray(R.array.Gallery176729_photo_captions);
				if (files != null && titles != null && captions != null) {
					// The folder prefix here must match the one built in getPhotoPath, because
					// sharing and wallpaper export rebuild the path from the position.
					// captionsVisible is read at creation time, so pages created later start in
					// the current caption state.
					return PhotoViewerFragment.newInstance(
							"Gallery176729/gallery_736333_498785_176729/"
									+ files[position], titles[position],
							captions[position], captionsVisible, captionStore);
				}
			}

			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// When the pager still holds a fragment for this position, the support library returns
			// that fragment instead of calling getItem. That is why updateFragmentState can call
			// this to fetch live pages without creating duplicates.
			Object obj = super.instantiateItem(container, position);

			if (obj != null) {
				// The cast relies on getItem only producing PhotoViewerFragment instances.
				PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}

				fragmentRefs.put(position, new WeakReference<Fragment>(
						fragment));
			}

			return obj;
		}

	}

	// Shows a confirmation once a wallpaper set from this screen has been applied.
	private final class WallpaperChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is set only by the paths that call WallpaperManager.setStream directly, so
			// other wallpaper changes show no toast. Clearing it limits the toast to one per
			// attempt.
			if (wallpaperSetPending) {

				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;

			}
		}

	}

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int currentPosition = -1;
	/**
	 * With scrollToIndex false, onCreate ignores any index extra. The other flags decide which
	 * menu entries exist and which actions run.
	 */
	private boolean scrollToIndex = false,
			wallpaperEnabled = !WallpaperSupport.isDisabled(), shareEnabled = true,
			captionsEnabled = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct setStream call and cleared on IOException or once the receiver has
	 * shown its toast.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * This is only the initial value; onCreate replaces it with the saved state when there is one.
	 */
	private boolean captionsVisible = captionsEnabled;

	private CaptionStore captionStore = null;

	// Copies the photo asset to the public pictures folder and returns its file URI.
	private Uri exportPhoto(int position, boolean temporary) {
		// An out-of-range position yields an empty path, and the method then returns null.
		String assetPath = getPhotoPath(position);
		File destFile = null;

		if (assetPath != "") {
			Uri resUri = Uri.parse(assetPath);
			if (resUri != null) {
				File storageDir;
				String storageSubDir;
				String resFilename, basename, ext;

				resFilename = resUri.getLastPathSegment();
				basename = resFilename;
				// The extension keeps its dot; for example, "sunset.png" gives ".png".
				ext = resFilename.substring(resFilename.lastIndexOf("."));

				// Temporary exports are always named "wallpaper" plus the source extension, so
				// repeated exports become wallpaper.png, wallpaper1.png and so on.
				if (temporary) {
					if (resFilename != null && !"".equals(resFilename)) {
						basename = "wallpaper";
						ext = resFilename.substring(resFilename.lastIndexOf("."));
					} else {
						basename = "wallpaper";
						ext = ".jpg";
					}
				} else if (resFilename == null || "".equals(resFilename)) {
					basename = "image";
					ext = ".jpg";
				}

				// On API 8 and later the public Pictures directory is used; older builds assemble
				// the same path by hand under external storage.
				if (Build.VERSION.SDK_INT >= 8) {
					storageDir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

					storageSubDir = File.separator
							+ "Family Quotes Wallpapers";
					storageDir = new File(storageDir, storageSubDir);
				} else {
					storageSubDir = Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ "Pictures"
							+ File.separator
							+ "Family Quotes Wallpapers";
					storageDir = new File(storageSubDir);
				}
				if (!storageDir.exists()) {
					storageDir.mkdirs();
				}

				storageSubDir = storageDir.getAbsolutePath();

				if (storageSubDir != null) {
					storageSubDir = buildUniqueFilePath(storageSubDir,
							basename, ext);
				}

				Uri file;
				if (storageSubDir != null) {
					file = Uri.parse(storageSubDir);
					if (file != null) {
						destFile = new File(file.getPath());
					}
				} else {
					file = null;
				}

				if (destFile != null) {
					try {
						// The media scanner broadcast runs only if the copy completes. On
						// IOException the trace is printed and the URI is still returned, so
						// callers check the file themselves, as setAsWallpaper does with exists().
						AssetFileDescriptor sourceFd = getResources().getAssets().openFd(assetPath);
						copyAssetToFile(sourceFd, destFile);

						/* Tell the media scanner about the new file. */
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return file;
			}
		}

		return null;
	}

	// Returns a file URI in the given folder that does not exist yet,
	// appending a counter to the base name when needed.
	private static String buildUniqueFilePath(String storageSubDir,
			String basename, String ext) {
		// Example: basename "wallpaper" and ext ".jpg" try wallpaper.jpg first, then
		// wallpaper1.jpg, wallpaper2.jpg, until a name is free.
		String filename = basename + ext;
		File destFile = new File(storageSubDir, filename);
		int i = 0;
		while (destFile.exists()) {
			i++;
			filename = basename + i + ext;
			destFile = new File(storageSubDir, filename);
		}
		return "file://" + storageSubDir + File.separator + filename;
	}

	/**
	 * Makes sure write access to external storage is granted before setAsWallpaper runs. When a
	 * request is needed, the flow resumes in onRequestPermissionsResult under request code 2.
	 */
	private void checkStoragePermission() {
		final class PermissionGrantCallback implements
				DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the OK button triggers the system request; cancel just dismisses the
				// rationale dialog.
				if (which != DialogInterface.BUTTON_POSITIVE) {
					return;
				}
				ActivityCompat
						.requestPermissions(
								Gallery176729.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionRequestCode);
			}

		}

		// Must equal the case label in onRequestPermissionsResult; the direct request below passes
		// the same literal 2.
		permissionRequestCode = 2;

		int checkVal = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkVal != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				/* Explain to the user why the permission is needed. */
				String rationale = getString(R.string.file_save_permission_request);
				PermissionGrantCallback permCb = new PermissionGrantCallback();

				new AlertDialog.Builder(this)
						.setMessage(rationale)
						.setPositiveButton(android.R.string.ok, permCb)
						.setNegativeButton(android.R.string.cancel, permCb)
						.create().show();
				return;
			}
			/* No explanation needed; request the permission. */
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					2);
			return;
		}

		// Permission is already held, so the current page goes straight to setAsWallpaper.
		setAsWallpaper(pager.getCurrentItem());
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	private void updateFragmentState(int position, boolean captionsVisible,
			boolean legacyDirectMessage) {
		// The bounds check lets onPageScrolled pass position + 1 while on the last page without
		// error.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
					.instantiateItem(pager, position);

			if (fragment != null) {
				fragment.setCaptionVisible(captionsVisible, legacyDirectMessage);
			}
		}
	}

	/**
	 * Copies through an 8 KB buffer until read returns -1. Exceptions are printed and rethrown, so
	 * exportPhoto's catch still sees the failure.
	 */
	private static void copyAssetToFile(AssetFileDescriptor sourceFd, File dest)
			throws IOException {
		InputStream input = null;
		byte[] buf;
		OutputStream output = null;
		int bytesRead;

		try {
			buf = new byte[8192];
			input = new BufferedInputStream(sourceFd.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(dest));
			while ((bytesRead = input.read(buf)) != -1) {
				output.write(buf, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Wraps an ACTION_SEND intent in a chooser. The stream URI is built from the provider
	 * authority followed by the asset path. Returns null when sharing is off or the position has
	 * no path.
	 */
	private Intent createShareIntent(int position) {
		Intent share;
		String assetPath;
		Uri uri;

		if (shareEnabled) {
			if (shareEnabled) {
				share = new Intent(Intent.ACTION_SEND);
				share.setType("image/jpeg");
				assetPath = getPhotoPath(position);
				if (assetPath != "") {
					uri = Uri
							.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"
									+ assetPath);
					share.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					share = null;
				}
			} else {
				share = null;
			}

			if (share != null) {
				share = Intent.createChooser(share,
						getString(R.string.share_using));
				return share;
			}
		}

		return null;
	}

	/**
	 * Example: position 0 with files[0] = "a.jpg" gives
	 * "Gallery176729/gallery_736333_498785_176729/a.jpg". Any index outside the array gives "".
	 */
	private String getPhotoPath(int position) {
		String[] photosArray = getResources().getStringArray(
				R.array.Gallery176729_photo_files);
		String path = "";
		if (position >= 0 && position < photosArray.length) {
			if (photosArray[position] != "") {
				path = "Gallery176729" + "/"
						+ "gallery_736333_498785_176729" + "/"
						+ photosArray[position];
			}
		}
		return path;
	}

	/**
	 * Tries two strategies. Old devices without fallback support stream the asset into
	 * WallpaperManager. Otherwise the photo is exported and handed to a "set as" chooser, with
	 * fallbacks if no handler exists.
	 */
	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			// Only this branch and the no-handler branch below set wallpaperSetPending, because
			// only they change the wallpaper from this activity.
			if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
				/* Older devices: apply the asset directly. */
				String wpfullPath = getPhotoPath(position);
				if (wpfullPath != "") {
					try {
						wallpaperSetPending = true;

						InputStream in = getResources().getAssets()
								.open(wpfullPath);

						WallpaperManager.getInstance(this).setStream(in);

						getActivityTitleForAnalytics();
						return;
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this,
								R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				return;
			}

			if (wallpaperEnabled) {
				String presentPath = getPhotoPath(position);
				if (presentPath != "") {
					// wallpaperEnabled is always true inside this block, so the export is a
					// temporary one named "wallpaper".
					Uri localUri = exportPhoto(position, wallpaperEnabled);
					File wallpaperFile = new File(localUri.getPath());
					String presentPathAbsolute = wallpaperFile.getAbsolutePath();

					// Looks up an existing MediaStore row by file path, so a file that is already
					// indexed reuses its row id instead of being inserted again.
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { presentPathAbsolute }, null);

					Uri wallpaper;
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor
								.getColumnIndex(MediaStore.MediaColumns._ID));
						wallpaper = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					} else if (wallpaperFile.exists()) {
						// The file exists but has no row yet, so a row is inserted with just its
						// path, and the returned content URI is used.
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, presentPathAbsolute);

						wallpaper = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} else {
						wallpaper = null;
					}

					if (wallpaper != null) {
						// ATTACH_DATA with a content URI lets the user choose an app to apply the
						// image. Read and write grants let that app open the MediaStore entry.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						String mime = "image/*";
						intent.setDataAndType(wallpaper, mime);
						intent.putExtra("mimeType", mime);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent intent4 = Intent.createChooser(intent,
								getString(R.string.set_as_chooser_title));
						intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(intent4);
							return;
						} catch (ActivityNotFoundException e) {
							// No activity can handle the chooser, so WallpaperFallback is tried
							// first and the direct asset stream is used last.
							if (WallpaperFallback.isAvailable()) {
								WallpaperFallback.launch(this);
								return;
							}
							/* No "set as" handler: apply the asset directly. */
							try {
								if (presentPath != "") {
									try {
										wallpaperSetPending = true;

										InputStream in = getResources().getAssets()
												.open(presentPath);

										WallpaperManager.getInstance(this).setStream(in);

										getActivityTitleForAnalytics();
										return;
									} catch (IOException ioe) {
										wallpaperSetPending = false;
										Toast.makeText(this,
												R.string.failed_to_set_wallpaper,
												Toast.LENGTH_LONG).show();
										return;
									}
								}
								return;
							} catch (NullPointerException npe) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag, both the left page and the page to its right are visible, so both get the
		// current caption state.
		updateFragmentState(position, captionsVisible, false);
		updateFragmentState(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		// Only the captions menu action passes true as the last argument; page changes pass false.
		updateFragmentState(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176729_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are swapped for their pinned counterparts; any other style is
		// returned unchanged.
		int appThemeResId = super.getDetailOverridesResId();
		int pinnedThemeResId = 0;

		if (appThemeResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			pinnedThemeResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (appThemeResId == R.style.DetailOverrides_UnpinnedNoImage) {
			pinnedThemeResId = R.style.DetailOverrides_PinnedNoImage;
		}

		if (pinnedThemeResId != 0) {
			appThemeResId = pinnedThemeResId;
		}

		return appThemeResId;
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
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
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
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
		// Group 2 is consumed with no action.
		if (groupId == 3) {
			if (shareEnabled) {
				Intent share = createShareIntent(position);

				if (share != null) {
					startActivity(share);
				}
			}
		} else if (groupId == 2) {
			// handled, nothing to do
		} else if (groupId == 1) {
			if (wallpaperEnabled) {
				checkStoragePermission();
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery176729_activity_title);
		// The saved flag defaults to true when the key is absent. It must be set before
		// setAdapter, because getItem reads it when creating pages.
		captionsVisible = savedInstanceState != null ? savedInstanceState
				.getBoolean("CaptionState", true)
				: captionsEnabled;
		captionStore = CaptionStore.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);
		// The 16 dp gap between pages is converted to pixels; for example, a density of 2.0 gives
		// 32 px.
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16.0F,
				getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (scrollToIndex) {
			Bundle extras = getIntent().getExtras();

			int index = -1;

			if (extras != null) {
				// The index extra is honoured only when scrollToIndex is true, and -1 means no
				// jump.
				index = extras.getInt("index_position", -1);
			}

			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items for disabled features are removed after inflation. Share is added in code under
		// R.id.share, which onOptionsItemSelected handles, and is always shown as an action.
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
			MenuItem shareItem = menu.add(0, R.id.share, 0,
					R.string.options_menu_share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reloads the ad into the same layout used in onCreate.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, adLayout, AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:

			startActivity(createShareIntent(pager.getCurrentItem()));
			return true;

		case R.id.set_as_wallpaper:
			checkStoragePermission();
			return true;

		case R.id.captions:
			// The current page is updated with true as the last argument. Every other live page is
			// reached through the weak references and updated with false, and pos is skipped so it
			// is not updated twice. Pages created later read the flag in getItem.
			captionsVisible = !captionsVisible;
			int pos = pager.getCurrentItem();
			updateFragmentState(pos, captionsVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				PhotoPagerAdapter adapter = pagerAdapter;
				Fragment fragment = null;
				WeakReference<Fragment> fragRef = adapter.fragmentRefs.get(i);
				if (fragRef != null) {
					fragment = fragRef.get();
				}
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

				if (i != pos && photoFragment != null) {
					photoFragment.setCaptionVisible(captionsVisible, false);
				}
			}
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
	 * Assigned in checkStoragePermission before the rationale dialog can call back, since the
	 * dialog callback reads it.
	 */
	private int permissionRequestCode;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2: {
			// If the request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Acts on whatever page is current when the result arrives, which is not
				// necessarily the page the request started from.
				setAsWallpaper(pager.getCurrentItem());
			}
			return;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Read before the super call, so the flag is already restored when the base class
			// restores its state.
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// Stored under "CaptionState", the same key that onCreate and onRestoreInstanceState
			// read back.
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

	@Override
	protected void setContentView() {
		// The layout must contain the pager and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.photo_main);
	}

}
