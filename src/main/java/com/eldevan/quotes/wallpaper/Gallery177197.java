/*
 * Shows a swipeable gallery of photos, one PhotoViewerFragment per page, built from the file,
 * title and caption string arrays and assets under a fixed folder. The activity keeps one
 * captionsVisible flag. It is saved and restored under "CaptionState", flipped from the options
 * menu, and pushed into pages as they are created, scrolled or selected. Setting a wallpaper goes
 * through ensureStoragePermission, which calls applyWallpaperAt now or after
 * onRequestPermissionsResult with code 2; applyWallpaperAt copies the asset into Pictures, gets a
 * media store URI and offers an attach-data chooser, falling back to WallpaperManager.setStream. A
 * receiver registered in onCreate and unregistered in onDestroy toasts only after that setStream
 * path.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

// Gallery177197 activity
public class Gallery177197 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	int lastPosition = ListView.INVALID_POSITION;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable reads it.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();
		
	/**
	 * Nothing in this class sets it to true, so onCreate skips the index_position jump.
	 */
	private boolean scrollToIndex = false;
	/**
	 * Read once when the instance is built; it decides the wallpaper menu items and is checked
	 * again inside applyWallpaperAt.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
	private boolean canShare = true;
	private boolean captionsEnabledDefault = true;
	/**
	 * Set to 2 in ensureStoragePermission, which is the case onRequestPermissionsResult handles,
	 * so the two values must stay in step.
	 */
	private int permissionRequestCode;	
	/**
	 * Final and created with the instance so the same object is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
	/**
	 * True only between a direct WallpaperManager.setStream call and the next wallpaper-changed
	 * broadcast, or until that path hits an IOException.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Overwritten in onCreate and onRestoreInstanceState from the saved bundle; getItem passes it
	 * to each new page.
	 */
	private boolean captionsVisible = captionsEnabledDefault;
	
    /**
     * Null until onCreate runs; getItem hands it to every new fragment, so pages must not be built
     * before onCreate.
     */
    private CaptionStore captionStore = null;



	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Swaps each of the two unpinned detail styles for its pinned counterpart; any other style id
	 * is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int detailOverridesResId = super.getDetailOverridesResId();
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return detailOverridesResId;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Photo"; }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery177197_activity_title);
	}
	
	/**
	 * Loads the content ad into contentAdLayout again once the base class has done its own delayed
	 * load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentPosition = viewPager.getCurrentItem();
		if (currentPosition != GridView.INVALID_POSITION) {
			switch (item.getGroupId()) {
			case 1: // set as wallpaper
				if (canSetWallpaper) {
					ensureStoragePermission();
				}
				break;
			case 2: // save image to gallery
				break;
			case 3: // share
				if (canShare) {
					Intent shareIntent = createShareIntent(currentPosition);
					// createShareIntent returns null when the page has no asset path, so starting
					// the activity is skipped.
					if ( shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery177197_activity_title);
		// restore instance state
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledDefault;
        captionStore = CaptionStore.getInstance(this);

        // register our broadcast receiver to get wallpaper changes (this is used to show a toast when wallpaper changes)
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, intentFilter);
		
        // create pager adapter and get the pager view and create the pager in the view
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32
		// px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		viewPager.setPageMargin(px);
		viewPager.setAdapter(pagerAdapter);
        // The listener is attached after the adapter so onPageSelected and onPageScrolled always
        // have pages to work on.
        viewPager.setOnPageChangeListener(this);

		// check if we should scroll to index
		if (scrollToIndex) {
			Bundle bundle = getIntent().getExtras();
			int indexPosition = -1;
			if(bundle != null) {
				indexPosition = bundle.getInt("index_position", -1);
			}
			// scroll to index position if passed
			if(indexPosition != -1) {
				viewPager.setCurrentItem(indexPosition, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Both items use item id 0; only the group id (1 or 3) tells onContextItemSelected which
		// one was picked.
		if (canSetWallpaper) menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (canShare) menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		// The captions item is removed when captions are off by default, and the wallpaper item
		// when wallpaper setting is not supported.
		if (menu != null) {
			if ( !captionsEnabledDefault ) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (canShare) {
			// Added in code with R.id.share so onOptionsItemSelected can match it like the
			// inflated items.
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver); // unregister our broadcast receiver
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent shareIntent;
		switch (item.getItemId()) {
			case R.id.captions:
				// The current page is switched with animation. Every other page that still has a
				// live fragment is switched without it. Pages whose fragment was dropped get the
				// new flag from getItem when they are rebuilt.
				captionsVisible = !captionsVisible;
				int cPos = viewPager.getCurrentItem();
				applyCaptionState(cPos, captionsVisible, true);

				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					// Only positions the adapter has instantiated have an entry, and its
					// WeakReference may already be cleared, so both cases are treated as "no
					// fragment".
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					PhotoViewerFragment adjFrag = fragmentRef != null
							? (PhotoViewerFragment)fragmentRef.get()
							: null;
					if (i != cPos && adjFrag != null) {
						adjFrag.setCaptionVisible(captionsVisible, false);
					}
				}

				return true;
			case R.id.set_as_wallpaper:
				// Routed through the permission check because the image is first copied to
				// external storage.
				ensureStoragePermission();
				return true;
			case R.id.share:
				shareIntent = createShareIntent(viewPager.getCurrentItem());
				this.startActivity(shareIntent);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 2 is the value set in ensureStoragePermission. Only one permission is
			// requested, so only the first result is checked, and the wallpaper is taken from the
			// page shown when the answer arrives.
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					applyWallpaperAt(viewPager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
            // Reads the same key that onSaveInstanceState writes; a missing key means captions are
            // shown.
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
	
	// we need the storage permission before the wallpaper image can be copied to the pictures folder
	private void ensureStoragePermission() {
		// Three outcomes follow. If already granted, the wallpaper is applied at once. If a
		// rationale is due, a dialog is shown whose OK button requests the permission and whose
		// Cancel does nothing. Otherwise the permission is requested directly, and the answer
		// arrives in onRequestPermissionsResult.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery177197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				android.support.v7.app.AlertDialog.Builder builder =  new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message)
					.setPositiveButton(android.R.string.ok, ocl)
					.setNegativeButton(android.R.string.cancel, ocl).create().show();
			}
			else {
				// no rationale to show, request permission
				ActivityCompat.requestPermissions(this, new String[] { permission }, permissionRequestCode);
			}
		}
		else {
			// permission already granted
			applyWallpaperAt(viewPager.getCurrentItem());
		}
	}
	
	private void applyCaptionState(int position, boolean captionsVisible, boolean animate) {
        // Out-of-range positions are ignored; onPageScrolled passes position+1, which on the last
        // of 5 pages is 5 and is dropped here.
        if (position < 0 || position >= pagerAdapter.getCount()) return;
        // instantiateItem returns the page's existing fragment or builds one, and in both cases
        // refreshes its fragmentRefs entry.
        PhotoViewerFragment frag = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
        if (frag != null) {
            frag.setCaptionVisible(captionsVisible, animate);
        }
    }
	

	@Override
	public final void onPageScrollStateChanged(int position) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // apply the caption state to the current and the next page while scrolling
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position+1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Clears the pager's activeView field whenever a new page becomes current.
		viewPager.activeView = null;
		// setup caption state - see above re: the other handler
		applyCaptionState(position, captionsVisible, false);

	}
	
	// this method returns a share intent that can be used if sharing is enabled and is called from context menu and options menu
	private Intent createShareIntent(int position) {
		// Builds an image/jpeg ACTION_SEND whose stream is a content URI made of the
		// FileAssetProvider authority plus the asset path, for example
		// ".../FileAssetProvider/Gallery177197/gallery_736333_498785_177197/a.jpg", and wraps it
		// in a chooser. The result is null when sharing is off or the page has no file.
		Intent shareIntent = null;

		if (canShare) {
			if (canShare) { // share an image file from the assets folder through the asset content provider
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String fileAssetName = getPhotoAssetPath(position);
				if (fileAssetName != "")
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + "com.eldevan.quotes.wallpaper.provider.FileAssetProvider" + "/" + fileAssetName));
				else
					shareIntent = null;
			}

			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return shareIntent;
	}
	
	private String getPhotoAssetPath(int position) {
		// Any position outside the files array gives an empty string, for example position 3 with
		// two files; callers test for that before using the path.
		String[] photoAssets = getResources().getStringArray(R.array.Gallery177197_photo_files);
		if (position >= 0 && position < photoAssets.length && photoAssets[position] != "") {
			return "Gallery177197/gallery_736333_498785_177197/" + photoAssets[position];
		} else {
			return "";
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Every wallpaper change fires onReceive, including changes made by other apps, but the toast
	 * appears only while wallpaperSetPending is set.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// show a toast when the wallpaper was changed by this activity
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}
	
	// this method sets the wallpaper image
	private void applyWallpaperAt(int position) {
        // On API 9 and later, or when WallpaperFallback is supported, the asset is copied to
        // Pictures and handed to an ACTION_ATTACH_DATA chooser. If no chooser activity exists,
        // WallpaperFallback is launched when available; otherwise the asset is streamed into
        // WallpaperManager. Older platforms without the fallback go straight to the
        // WallpaperManager stream.
        if (!canSetWallpaper) return;

        if (Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
            if (!canSetWallpaper) {
                return;
            } else {
                String photoAssetFilePath = getPhotoAssetPath(position);
                if (photoAssetFilePath != "") {

                    // Each call writes a new, uniquely named copy, so repeated use leaves
                    // wallpaper.jpg, wallpaper1.jpg and so on.
                    Uri photoUri = copyPhotoToPictures(position, canSetWallpaper);
                    File wallpaperFile = new File(photoUri.getPath());

                    Uri contentUri = null;
                    String filePath = wallpaperFile.getAbsolutePath();
                    // Looks up the media store row whose DATA column equals the copy's absolute
                    // path; a row with _ID 42 becomes the images URI with "/42" appended.
                    Cursor cursor = getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                    } else {
                        // not yet in the media store, add the file if it exists
                        if (wallpaperFile.exists()) {
                            // The file is not indexed yet, so a row holding only its path is
                            // inserted, and the returned URI is used instead.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            contentUri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }

                    if (contentUri != null) {
                        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // Grants the receiving app access to the media store URI, since it reads
                        // the image from another process.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent intentChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // Needed because the chooser is started as a new task.
                        intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(intentChooser);
                        } catch (ActivityNotFoundException e) {
                            // chooser not available, try using legacy wallpaper fallback
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.launch(Gallery177197.this);
                            } else {
                                // fallback not available, try using classic manual wallpaper (may not get full screen image)
                                try {
                                    if (photoAssetFilePath != "") {
                                        try {
                                            wallpaperSetPending = true; // classic wallpaper doesn't return a result callback or dismiss the original activity, so we have to do it here so the toast is accurate
                                            InputStream inputStream = getResources().getAssets().open(photoAssetFilePath);
                                            // setStream reads the whole asset stream and writes it
                                            // as the system wallpaper.
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex) {
                                    // ignore, wallpaper could not be set
                                }
                            }
                        }
                    }
                }
            }
        } else {
			// This path has no chooser step, so the asset is streamed straight into
			// WallpaperManager.
			String photoAssetFilePath = getPhotoAssetPath(position);
			try {
				if (photoAssetFilePath != "") {
					wallpaperSetPending = true; // classic wallpaper doesn't return a result callback or dismiss the original activity, so we have to do it here so the toast is accurate
					InputStream inputStream = getResources().getAssets().open(photoAssetFilePath);
					WallpaperManager.getInstance(this).setStream(inputStream);
					getActivityTitleForAnalytics();
				}
			} catch (IOException ex) {
				wallpaperSetPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
	}

    private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
        Uri photoAssetUri;
        File photoAssetFile;
        Uri photoSdCardUri = null;
        String photoAssetFilePath = getPhotoAssetPath(position);
        String baseFileName;
		String photoFileName;
		String photoFileExtension;

        if (photoAssetFilePath != "") {
            photoAssetUri = Uri.parse(photoAssetFilePath);
            if (photoAssetUri != null) {
				photoFileName = photoAssetUri.getLastPathSegment();
				// Takes everything from the last dot on, for example ".jpg" from "sunset.jpg".
				photoFileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));
				if (isWallpaper) {
					// the saved wallpaper is always named "wallpaper"
					if (photoFileName == null || "".equals(photoFileName)) {
                        baseFileName = "wallpaper";
                        photoFileExtension = ".jpg";
                    } else {
                        photoFileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));
                        baseFileName = "wallpaper";
                    }
				}
				else {
					if (photoFileName == null || "".equals(photoFileName)) {
						baseFileName = "image";
						photoFileExtension = ".jpg";
					} else {
						baseFileName = photoFileName;
					}
				}

                // create base folder if it doesn't exist
                File fileDestination;
                // From API 8 the platform's public Pictures directory is used; before that the
                // same place is built by hand under external storage.
                if (Build.VERSION.SDK_INT >= 8)
                    fileDestination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
                else
                    fileDestination = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
                if (!fileDestination.exists()) {
                    // Creates the folder and any missing parent folders so the copy below has
                    // somewhere to go.
                    fileDestination.mkdirs();
                }

                // setup filename
                String baseFilePath = fileDestination.getAbsolutePath();

                // create target file (stored uniquely in gallery)
                if (baseFilePath != null) {
                    baseFilePath = uniqueFileUri(baseFilePath, baseFileName, photoFileExtension);
                }
                if (baseFilePath != null) {
                    photoSdCardUri = Uri.parse(baseFilePath);
                    if (photoSdCardUri != null) {
                        photoAssetFile = new File(photoSdCardUri.getPath());
                    } else {
                        photoAssetFile = null;
                    }
                } else {
                    photoAssetFile = null;
                }

                if (photoAssetFile != null) {
                    try {
                        // copy photo file
                        Gallery177197.copyAssetToFile(getResources().getAssets().openFd(photoAssetFilePath), photoAssetFile);

                        // force media scan to pick up new file
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoSdCardUri);
                        sendBroadcast(intent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return photoSdCardUri;
    }

    private static String uniqueFileUri(String basePath, String name, String extension) {
		// find a unique file name
		String fileName = name + extension;
		File targetFile = new File(basePath, fileName);
		int i = 0;
		while (targetFile.exists()) {
			i++;
			fileName = name + i + extension;
			targetFile = new File(basePath, fileName);
		}
		return "file://" + basePath + File.separator + fileName;
	}

    /**
     * Copies in 8 KB chunks until read returns -1 at end of stream. Both streams are closed in
     * finally, and any IOException is printed and rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor aFD, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(aFD.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
					in.close();
				}
                if (out != null) {
					// Closing the buffered output stream flushes the last partly filled buffer to
					// the file, so the copy is complete only after this call.
					out.close();
				}
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter drops fragments that scroll far off screen and keeps only their
     * saved state. fragmentRefs maps positions to weak references so the activity can reach pages
     * that are still alive without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clears the weak reference but keeps the map key, so callers see a null fragment for
			// this position.
			if (fragmentRefs.get(position) != null) {
				fragmentRefs.get(position).clear();
			}
		}

		@Override
		public final int getCount() {
			// The number of pages is the length of the files array; the titles and captions arrays
			// are indexed by the same positions.
			return getResources().getStringArray(R.array.Gallery177197_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			Fragment fragment = null;
			PhotoViewerFragment photoFragment;
			Resources resources = getResources();
			if (resources != null) {
				String[] imageDetail = resources.getStringArray(R.array.Gallery177197_photo_files);
				String[] photoTitle = resources.getStringArray(R.array.Gallery177197_photo_titles);
				String[] photoCaption = resources.getStringArray(R.array.Gallery177197_photo_captions);
				if (imageDetail != null && photoTitle != null && photoCaption != null) {
					// Titles and captions are read at this same index, so those arrays must be at
					// least as long as the files array. The current caption flag is passed in so a
					// rebuilt page matches the others.
					String fileAssetName = "Gallery177197/gallery_736333_498785_177197/" + imageDetail[position];
					photoFragment = PhotoViewerFragment.newInstance(fileAssetName, photoTitle[position], photoCaption[position], captionsVisible, captionStore);
					fragment = photoFragment;
				}
			}
			return fragment;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// Returns the fragment already held for this position or a new one from getItem, then
			// replaces any older weak reference with one to it.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
		    	PhotoViewerFragment fragment = (PhotoViewerFragment)object;
		        if (fragmentRefs.get(position) != null) {
		            fragmentRefs.get(position).clear();
		        }
		        fragmentRefs.put(position, new WeakReference<>(fragment));
			}
	    	return object;
		}
    }
}
