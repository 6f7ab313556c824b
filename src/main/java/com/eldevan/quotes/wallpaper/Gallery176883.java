/*
 * Shows the app's bundled photo assets in a swipeable full-screen pager and lets the user toggle
 * captions, share the current photo or set it as wallpaper. The file lists come from string-array
 * resources; PhotoPagerAdapter builds one PhotoViewerFragment per position and keeps weak
 * references to the live ones so that caption changes can reach them. Page-change callbacks and
 * the options menu push the shared captionsVisible flag into those fragments, and it is saved
 * under "CaptionState" when the activity is recreated. Both wallpaper menu actions go through
 * checkStoragePermission and then setPhotoAsWallpaper. That method either streams the asset into
 * WallpaperManager, or copies it to public storage and offers a "set as" chooser. The
 * wallpaperSetPending flag links a direct set to the receiver registered in onCreate, which shows
 * a success toast.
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

public class Gallery176883 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Both are created in onCreate, and the menu, permission and page callbacks all dereference
	 * them, so none of those can run before onCreate has finished.
	 */
	PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

	int selectedIndex = -1;
	private boolean hasIndexExtra = false;
	/**
	 * Read once, when the activity object is constructed. It hides the wallpaper menu items and
	 * gates both paths in setPhotoAsWallpaper.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
    private boolean captionsDefault = true;

    /**
     * Receives every wallpaper change on the device, including ones made by other apps, so
     * wallpaperSetPending decides whether a toast is shown.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true just before a direct WallpaperManager write. It is cleared on IOException, or by
	 * the receiver after the first change broadcast.
	 */
	private boolean wallpaperSetPending = false;
    /**
     * Starts from captionsDefault and is replaced from the saved bundle in onCreate and
     * onRestoreInstanceState. Each new fragment receives it, and live fragments are updated when
     * it changes.
     */
    private boolean captionsVisible = captionsDefault;
    private CaptionStore captionStore = null;
	/**
	 * Set to 2 in checkStoragePermission for the rationale dialog's request. The direct request
	 * and onRequestPermissionsResult use the literal 2, so these values must stay equal.
	 */
	private int permissionRequestCode;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	private Uri exportPhotoUri(int position, boolean forWallpaper) {
		String photoPath = getPhotoPath(position);
		if (photoPath != "") {
			Uri sourceUri = Uri.parse(photoPath);

			if (sourceUri != null) {
				String extension;
				String baseName = sourceUri.getLastPathSegment();
				// The extension keeps its dot: "sunset.png" gives ".png".
				extension = baseName.substring(baseName.lastIndexOf("."));

				String destSubfolder;
				if (forWallpaper) {
					destSubfolder = "wallpaper";
					if (baseName != null && !"".equals(baseName)) {
						extension = baseName.substring(baseName.lastIndexOf("."));
						baseName = destSubfolder;
					} else {
						baseName = destSubfolder;
						extension = ".jpg";
					}
				} else {
					if (baseName == null || "".equals(baseName)) {
						baseName = "image";
						extension = ".jpg";
					}
				}

				Uri outputUri = null;
				File outputFile = null;

				File outputDir;
				// getExternalStoragePublicDirectory exists from API 8 on. Older builds assemble
				// the same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
				} else {
					outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"+ File.separator + "Family Quotes Wallpapers");
				}

				// mkdirs also creates any missing parent directories.
				if (!outputDir.exists()) {
					outputDir.mkdirs();
				}

				String outputUrl = outputDir.getAbsolutePath();
				if (outputUrl != null) {
					outputUrl = uniqueFileUrl(outputUrl, baseName, extension);
				}

				if (outputUrl != null) {
					outputUri = Uri.parse(outputUrl);

					if (outputUri != null) {
						outputFile = new File(outputUri.getPath());
					}
				}

				if (outputFile != null) {
					try {
						// openFd needs the asset to be stored uncompressed in the package.
						// Otherwise it throws, and this catch only logs the error.
						copyAssetToFile(getResources().getAssets().openFd(photoPath), outputFile);

						// Asks the media scanner to index the new file. setPhotoAsWallpaper then
						// looks up the file in MediaStore by its path.
						sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return outputUri;
			}
		}

		return null;
	}

	private static String uniqueFileUrl(String folder, String baseName, String extension) {
		String uniqueFilename = baseName + extension;
		File file = new File(folder, uniqueFilename);

		int i = 0;
		while (file.exists()) {
			++i;
			uniqueFilename = baseName + i + extension;
			file = new File(folder, uniqueFilename);
		}

		return "file://" + folder + File.separator + uniqueFilename;
	}

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, it sets the current page as wallpaper at once.
     * Otherwise it requests the permission, sometimes after a rationale dialog, and the flow
     * continues in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);

                // Only the positive button requests the permission. The negative button falls
                // through the switch, so the dialog closes and nothing is asked.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery176883.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogListener)
                        .setNegativeButton(android.R.string.cancel, dialogListener)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Permission has already been granted
            setPhotoAsWallpaper(this.pager.getCurrentItem());
        }
    }

	/**
	 * Turns the system's wallpaper-changed broadcast into user feedback, but only for sets this
	 * activity started itself.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		private WallpaperChangeReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only report success when this activity set the wallpaper itself
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Clearing the flag here means that later wallpaper changes by other apps produce
				// no toast.
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * A FragmentStatePagerAdapter may destroy the fragments of off-screen pages and keep only
	 * their saved state. fragmentRefs lets the activity reach the fragments that are still alive
	 * without keeping them from being garbage collected.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keyed by page position. Entries are cleared but never removed, so a lookup can return a
		 * reference whose get() is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public final Fragment getItem(int i) {
			String resName = null;
			Fragment result = null;
			Resources resources = getResources();

			if (resources != null) {
				// The three arrays are indexed in parallel by i, so titles and captions must be at
				// least as long as files, which alone sets getCount.
				String files[] = resources.getStringArray(R.array.Gallery176883_photo_files);
				String titles[] = resources.getStringArray(R.array.Gallery176883_photo_titles);
				String captions[] = resources.getStringArray(R.array.Gallery176883_photo_captions);

				if (files != null && titles != null && captions != null) {
					// This prefix must match the one in getPhotoPath, because sharing and
					// wallpaper rebuild the same asset path from the index.
					resName = "Gallery176883/gallery_736333_498785_176883/" + files[i];
					result = PhotoViewerFragment.newInstance(resName, titles[i], captions[i], captionsVisible, captionStore);
				}
			}

			return result;
		}

		@Override
		public final int getCount() {
            String files[] = getResources().getStringArray(R.array.Gallery176883_photo_files);

			return files.length;
		}

		/**
		 * super returns the fragment that already exists for this position, or else calls getItem.
		 * Recording the reference here, rather than in getItem, also covers fragments that super
		 * returns without creating them.
		 */
		@Override
		public final Object instantiateItem(final ViewGroup container, final int position) {
			final Object result;
			result = super.instantiateItem(container, position);

			if (result != null) {
				final PhotoViewerFragment fragment;
				fragment = (PhotoViewerFragment) result;

				// Clears the stale reference before replacing it, so an old fragment cannot be
				// reached through this map.
				WeakReference<Fragment> previous = fragmentRefs.get(position);
				if (previous != null) {
					previous.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return result;
		}

		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object) {
			super.destroyItem(container, position, object);

			// Clearing the reference stops the caption toggle in onOptionsItemSelected from
			// touching a fragment whose page has been destroyed.
			final WeakReference<Fragment> weakRef = fragmentRefs.get(position);
			if (weakRef != null) {
				weakRef.clear();
			}
		}
	}

	/**
	 * Finds the page's fragment through instantiateItem, which hands back the existing fragment
	 * for a live page. Out-of-range indexes are ignored, such as index + 1 while the last page is
	 * scrolled.
	 */
	private void updateFragmentCaptions(int index, boolean showCaptions, boolean animate) {
		if (index >= 0 && index < pagerAdapter.getCount()) {
			final PhotoViewerFragment fragment;
			fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);

			if (fragment != null) {
				fragment.setCaptionVisible(showCaptions, animate);
			}
		}
	}

	/**
	 * Streams the asset to the target through an 8 KB buffer. Both streams are closed in finally,
	 * and any IOException is logged and then rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor asset, File target) throws IOException {
		InputStream tempIn = null;
		OutputStream tempOut = null;

		try {
			final byte[] buffer = new byte[8192];
			int len;

			tempIn = new BufferedInputStream(asset.createInputStream());
			tempOut = new BufferedOutputStream(new FileOutputStream(target));

			while ((len = tempIn.read(buffer)) != -1) {
				tempOut.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (tempIn != null) {
					tempIn.close();
				}

				if (tempOut != null) {
					tempOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns null when sharing is off or the index has no path. Otherwise it returns a chooser
	 * around an ACTION_SEND whose stream points at the asset path under the app's content
	 * provider, so the image is served without being copied to storage first.
	 */
	private Intent createShareIntent(int index) {
		Intent intent = null;

		if (shareEnabled) {
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");

				String photoPath = getPhotoPath(index);
				if (photoPath != "") {
					intent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoPath));
				} else {
					intent = null;
				}
			}

			if (intent != null) {
				intent = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}

		return intent;
	}

	/**
	 * Returns "" for an index outside the files array. Callers test for "" before they use the
	 * path.
	 */
	private String getPhotoPath(int index) {
		String path = "";
		String files[] = getResources().getStringArray(R.array.Gallery176883_photo_files);

		if (index >= 0 && index < files.length && files[index] != "") {
			path = "Gallery176883/gallery_736333_498785_176883/" + files[index];
		}

		return path;
	}

	/**
	 * There are two routes. Below Gingerbread, when the fallback is unsupported, the asset is
	 * streamed straight into WallpaperManager. In all other cases the photo is exported to a file,
	 * a MediaStore content Uri is found or created for it, and a "set as" chooser is launched. If
	 * no activity handles that chooser, the code launches WallpaperFallback when it is available,
	 * and otherwise sets the wallpaper directly.
	 */
	private void setPhotoAsWallpaper(int index) {
		String photoPath;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {
			//Rather than using the built-in 'set as' action, we set the wallpaper directly...
			if (wallpaperEnabled) {
				photoPath = getPhotoPath(index);
				if (photoPath != "") {
					try {
						// The wallpaper-changed receiver reports success while this flag is set
						wallpaperSetPending = true;
						InputStream ins = getResources().getAssets().open(photoPath);
						WallpaperManager.getInstance(this).setStream(ins);

						getActivityTitleForAnalytics();

					} catch (IOException e) {
						//Set the flag to false if an error occurs
						wallpaperSetPending = false;

						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			//Launch the built-in 'set as wallpaper' action/intent rather than setting the image directly - this allows the user to choose their favourite 'wallpaper' app etc
			if (wallpaperEnabled) {
				photoPath = getPhotoPath(index);
				if (photoPath != "") {
					// wallpaperEnabled is true in this branch, so the export always takes the
					// "wallpaper" base name.
					Uri uri = exportPhotoUri(index, wallpaperEnabled);
					Uri wallpaperUri = null;

					File file = new File(uri.getPath());
					String absPath = file.getAbsolutePath();

					Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{absPath}, null);
					if (query != null && query.moveToFirst()) {
						int id = query.getInt(query.getColumnIndex(MediaStore.MediaColumns._ID));
						wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, absPath);
						wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}

					if (wallpaperUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(wallpaperUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						// The chooser wraps the ATTACH_DATA intent. NEW_TASK is added to the
						// chooser itself.
						intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();

						try {
							startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
							if (WallpaperFallback.isAvailable()) {
								WallpaperFallback.launch(this);
							} else {
								// No app handles the 'set as' action, so set the wallpaper directly
								try {
									if (photoPath != "") {
										try {
											// The wallpaper-changed receiver reports success while this flag is set
											wallpaperSetPending = true;
											InputStream ins = getResources().getAssets().open(photoPath);
											WallpaperManager.getInstance(this).setStream(ins);

											getActivityTitleForAnalytics();

										} catch (IOException e) {
											//Set the flag to false if an error occurs
											wallpaperSetPending = false;

											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException npe) {
									// Ignored
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * During a swipe, the page being left (index) and the one coming into view (index + 1) both
	 * get the current caption state without animation. This way a page created off-screen matches
	 * the others when it appears.
	 */
	@Override
	public final void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
		updateFragmentCaptions(index, captionsVisible, false);
		updateFragmentCaptions(index + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int i) {
		pager.activeView = null;
		updateFragmentCaptions(i, captionsVisible, false);
	}

	@Override
	public final void onPageScrollStateChanged(int i) {
		//Not currently used
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176883_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Swaps each unpinned detail style for its pinned equivalent and leaves any other style
	 * unchanged.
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

	/**
	 * Dispatches by group id, matching the groups added in onCreateContextMenu: 1 is wallpaper and
	 * 3 is share. Group 2 is consumed without doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int index = pager.getCurrentItem();

		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (wallpaperEnabled) {
                        checkStoragePermission();
					}
					break;
				}
				case 2: {
					break;
				}
				case 3: {
					if (shareEnabled) {
						final Intent intent = createShareIntent(index);

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				default: {
					result = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hook up the toolbar
		setToolbarTitle(R.string.Gallery176883_activity_title);

		// Captions might not be enabled by default so get the saved state of that from the bundle
		captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

		captionStore = CaptionStore.getInstance(this);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

		// Registration here is paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperChangeReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager)findViewById(R.id.pager);

		// Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32
		// px.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(pixels);

		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (hasIndexExtra) {
			Bundle extras = getIntent().getExtras();

			int position = -1;
			if (extras != null) {
				position = extras.getInt("index_position", -1);
			}

			if (position != -1) {
				pager.setCurrentItem(position, false);
			}
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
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
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// If captions aren't enabled then remove the 'captions' menu item
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
			// Added in code with the id R.id.share, so onOptionsItemSelected handles it like an
			// inflated item.
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the share icon
                if (shareItem != null) {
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

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.captions: {
				// Toggle captions on the current fragment immediately and asynchronously for the other fragments

				captionsVisible = !captionsVisible;
				final int currentIndex = pager.getCurrentItem();

				// The visible page animates its change. Pages that have no live fragment pick up
				// the new state from getItem when they are created later.
				updateFragmentCaptions(currentIndex, captionsVisible, true);

				int size = pagerAdapter.getCount();
				PhotoViewerFragment fragment;

				for (int i = 0 ; i < size ; ++i) {
					Fragment registered = null;
					// Missing entries and cleared references both produce null, and the loop skips
					// them.
					WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
					if (reference != null) {
						registered = reference.get();
					}
					fragment = (PhotoViewerFragment) registered;

					if (i != currentIndex && fragment != null) {
						fragment.setCaptionVisible(captionsVisible, false);
					}
				}

				break;
			}
			case R.id.set_as_wallpaper: {
                checkStoragePermission();
				break;
			}
			case R.id.share: {
				startActivity(createShareIntent(pager.getCurrentItem()));
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Request code 2 matches checkStoragePermission. A grant acts on whichever page is current
	 * when the callback runs; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission is granted, so the image can be written to external storage

                    setPhotoAsWallpaper(this.pager.getCurrentItem());
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}
	}


    /**
     * Runs after onStart and reads the same key as onCreate. It defaults to true when the key is
     * missing.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Captions might not be enabled by default so get the saved state of that from the bundle
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// Saved under the key that onCreate and onRestoreInstanceState read back.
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
		// The layout must contain the pager and contentAdLayout ids that onCreate and
		// onDelayedAdLoad look up.
		setContentView(R.layout.photo_main);
	}

}
