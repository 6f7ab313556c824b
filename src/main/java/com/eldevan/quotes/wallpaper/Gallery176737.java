/*
 * Shows a swipeable pager of photos bundled as app assets, with titles and captions taken from
 * parallel string arrays, and lets the user toggle captions, share the current photo or use it as
 * wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment per position and keeps weak
 * references by position, so the caption toggle can reach the fragments that are still alive. The
 * captionState field is shared state: new fragments receive it, the options menu flips it, page
 * changes reapply it and the instance-state bundle saves it. The wallpaper flow runs from the
 * menus through setWallpaperWithPermission and the permission result into applyWallpaper.
 * applyWallpaper either streams the asset straight to WallpaperManager or copies it to the public
 * Pictures folder, registers it with MediaStore and offers an ATTACH_DATA chooser. A receiver
 * registered in onCreate and unregistered in onDestroy toasts on WALLPAPER_CHANGED only while a
 * direct wallpaper set is pending.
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
 * Implements ViewPager.OnPageChangeListener so that scrolling and page selection can push the
 * current caption state onto the pages coming into view.
 */
public class Gallery176737 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Because this is a FragmentStatePagerAdapter, pages that scroll away have their fragments
	 * destroyed and only their state kept, so a reference to a page fragment can go stale at any
	 * time.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps a pager position to a weak reference to its fragment, so the map does not keep
		 * destroyed fragments alive. Entries are cleared but never removed, so a lookup can return
		 * a reference whose get() yields null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The base class removes the fragment first, and then the weak reference for that
			// position is cleared so the caption loop in onOptionsItemSelected skips it.
			super.destroyItem(container, position, object);
			
			// Clear from the map but make sure we refer to them by position (not stable id)
			WeakReference<Fragment> fragmentWeakRef = fragmentRefs.get(position);
			// A position that was never instantiated has no map entry.
			if (fragmentWeakRef != null)
				fragmentWeakRef.clear();
		}
		
		@Override
		public int getCount() {
			// The page count is the length of the photo file array. getItem indexes the title and
			// caption arrays with the same position, so they need at least as many entries as the
			// file array, or an ArrayIndexOutOfBoundsException follows.
			Resources resources = Gallery176737.this.getResources();
			String[] photoTitles = resources.getStringArray(R.array.Gallery176737_photo_files);
			return photoTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Get resources
			Resources resources = Gallery176737.this.getResources();
			if (resources == null)
				return null;
			// Builds the asset path from the same folder prefix that getPhotoPath uses, so the
			// displayed file matches the one that is shared or exported. Each new fragment also
			// receives the current captionState and the captionStore set in onCreate.
			String[] photoFiles =  resources.getStringArray(R.array.Gallery176737_photo_files);
			String[] photoTitles =  resources.getStringArray(R.array.Gallery176737_photo_titles);
			String[] photoCaptions =  resources.getStringArray(R.array.Gallery176737_photo_captions);
			if (photoFiles==null ||
				photoTitles==null ||
				photoCaptions==null)
				return null;
		
			// Create the fragment
			PhotoViewerFragment photoFragment = PhotoViewerFragment.newInstance(
				"Gallery176737/gallery_736333_498785_176737/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionState, captionStore);
			
			// Return it
			return photoFragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class returns the fragment it already holds for this position or creates
			// one through getItem. The cast below relies on getItem producing only
			// PhotoViewerFragment instances.
			Object fragment = super.instantiateItem(container, position);
			if (fragment!=null) {
				PhotoViewerFragment viewerFragment = (PhotoViewerFragment)fragment;
				
				// Save a weak reference to the fragment so we can refer to it
				// later when changing captions
				
				// Always make sure we refer to them by position (not stable id)
				WeakReference<Fragment> fragmentWeakRef = fragmentRefs.get(position);
				// Any older reference for the same position is cleared before it is replaced, so a
				// stale fragment can't be reached through it later.
				if (fragmentWeakRef != null)
					fragmentWeakRef.clear();

				fragmentRefs.put(Integer.valueOf(position), new WeakReference<>(viewerFragment)); 
			}
			return fragment;
		}
	}
	
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int selectedIndex = -1;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
	 * exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set to true only just before a direct WallpaperManager.setStream call. The receiver toasts
	 * only while this is true, so wallpaper changes made through the chooser or from outside the
	 * app show no toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * The index_position extra in onCreate is read only when this is true.
	 */
	private boolean hasIndexExtra = false;

	/**
	 * Evaluated once, when the activity object is constructed. It gates the wallpaper menu entries
	 * and applyWallpaper.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	
	// Captions
	private boolean captionsEnabled = true ;
	/**
	 * One caption visibility shared by every page. It starts from captionsEnabled and is
	 * overwritten in onCreate or onRestoreInstanceState when a saved bundle exists.
	 */
	private boolean captionState =  captionsEnabled;
	/**
	 * Filled in onCreate before the adapter is created, because getItem hands it to every new
	 * fragment.
	 */
	private CaptionStore captionStore = null;
	
	// Helper function to change caption display
	private void applyCaptionState(int position, boolean showCaption, boolean animate) {
		// Out-of-range positions are ignored. For example, onPageScrolled passes position+1, which
		// equals getCount() on the last page.
		if (position >=0 && position < pagerAdapter.getCount()) {
			// Calling instantiateItem here returns the cached fragment or creates one through
			// getItem, and it also refreshes the weak reference for that position.
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
			if (fragment != null)
				fragment.setCaptionVisible(showCaption, animate);
		}
	}
	
	// Helper function to copy a binary asset to a file
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File dstFile) throws IOException {
		
		// The streams start as null so the finally block closes only what was actually opened.
		InputStream in = null;
		OutputStream out = null;
	
		try {
			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dstFile));
			
			// Copy the bits from input stream to output stream
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at end of stream. For example, a 20000-byte asset is written as
			// chunks of 8192, 8192 and 3616 bytes.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			// The exception is rethrown after logging so the caller can tell the copy failed.
			// exportPhoto catches it.
			throw e;

		} finally {
			// An IOException from closing is also rethrown. Thrown from finally, it takes the
			// place of any exception already leaving the try block.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	private static String uniqueFilePath(String dirPath, String fileName, String fileExtension) {
        String baseFileName =  fileName + fileExtension;
		File targetFile = new File(dirPath, baseFileName);
		int fileSuffix = 0;
		while (targetFile.exists()) {
            fileSuffix++;
            baseFileName = fileName + fileSuffix + fileExtension;
			targetFile = new File(dirPath, baseFileName);
		}
		return "file://" + dirPath + File.separator + baseFileName;
	}
	// Helper function to copy a photo asset into the pictures folder and return its file URI
	private Uri exportPhoto(int position, boolean isWallpaper) {
		// Copy the asset to a file in the pictures folder
		Uri fileUri = null;
		Uri assetUri = null;
		// getPhotoPath returns an empty string for an out-of-range index, and in that case no file
		// is written and null is returned.
		String photoPath = getPhotoPath(position);
		if (photoPath != "")
			assetUri = Uri.parse(photoPath);
		if (assetUri != null) {
			// Just get extension and filename without folder
            String assetFileName = assetUri.getLastPathSegment();
            // The extension is taken from the last dot, inclusive, so "photo.png" gives ".png".
            // Asset file names therefore need an extension.
            String assetExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
            // Wallpaper exports are renamed to "wallpaper" while keeping the extension, so
            // repeated exports become wallpaper.jpg, wallpaper1.jpg and so on through
            // uniqueFilePath.
            if (isWallpaper) {
                if ((assetFileName != null) && (!("".equals(assetFileName)))) {
                    assetExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                    assetFileName = "wallpaper";
                }
                else {
                    assetExtension = ".jpg";
                    assetFileName = "wallpaper";
                }
            } else {
                if ((assetFileName == null) || ("".equals(assetFileName))) {
                    assetFileName = "image";
                    assetExtension = ".jpg";
                }
            }


            // Get the final path, update dstFile and fileUri accordingly.
            File outputDir = null;
            File dstFile = null;
            // getExternalStoragePublicDirectory exists from API 8, so older devices get the
            // Pictures folder built by hand under external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
            } else {
                outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
            }

            // Creates the folder and any missing parent folders before uniqueFilePath probes it
            // for existing names.
            if (!outputDir.exists())
                outputDir.mkdirs();
            String photoPathUri = outputDir.getAbsolutePath();
            if (photoPathUri != null) {
                photoPathUri = uniqueFilePath(photoPathUri, assetFileName, assetExtension);
                if (photoPathUri != null) {
                    fileUri = Uri.parse(photoPathUri);
                    if (fileUri != null)
                        dstFile = new File(fileUri.getPath());
                }
            }
            if (dstFile != null) {
                // Copy the asset to the file
                try {
                    AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoPath);
                    copyAssetToFile(assetFileDescriptor, dstFile);
                    // Asks the media scanner to index the new file. applyWallpaper later looks the
                    // file up in MediaStore by its path, and it inserts a row itself when the scan
                    // has not finished yet.
                    Intent sharingIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri);
                    sendBroadcast(sharingIntent);
                }
                catch (IOException e) {
                    // Even after a failed copy, fileUri is still returned.
                    e.printStackTrace();
                }
            }
        }
		return fileUri;
	}
	
	// Get parent details
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing this activity and the "material" argument
		// unchanged.
		return navigationHelper.isParentReachable(this, "material");
	}
	
	// Use the pinned variant of the detail overrides style
	@Override
	protected int getDetailOverridesResId() {
		// Swaps each unpinned detail style for its pinned counterpart. Any other style id from the
		// superclass is returned unchanged.
		int resId = super.getDetailOverridesResId();
		switch (resId) {
		case R.style.DetailOverrides_UnpinnedNoImage:
			resId = R.style.DetailOverrides_PinnedNoImage;
			break;
		case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
			break;
		}
		return resId;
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
	protected boolean getHandleCustomWindowColor() { 
		return false; 
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery176737_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	// Life cycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery176737_activity_title);
		// A non-null bundle means the activity is being recreated, so the saved caption choice
		// wins, defaulting to true. On a fresh start the value comes from captionsEnabled.
		captionState = savedInstanceState != null? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled ;
		captionStore = CaptionStore.getInstance(this);
		IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		registerReceiver(wallpaperReceiver, intentFilter);		    

		// Created only after captionStore is set, because the adapter passes captionStore into
		// each fragment it builds.
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());		
		pager = (PhotoViewPager) findViewById(R.id.pager);
		
		// Converts 16dp to pixels for the gap between pages. For example, at a density of 2.0 this
		// gives 32px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		
		if (hasIndexExtra) {
			int startPosition = -1;
			
			// Get the index into the photos array is supplied
			Bundle extras = getIntent().getExtras();
			if (extras!=null) {
				// A missing extra gives -1, which leaves the pager on its first page.
				startPosition = extras.getInt("index_position", -1);
			}
				
			// Set start position
			if (startPosition!=-1)
				pager.setCurrentItem(startPosition, false);
		}
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Only the group id tells the two items apart, since both use item id and order 0.
		// onContextItemSelected dispatches on these group numbers.
		final int GROUP_ID_WALLPAPER = 1;
		final int GROUP_ID_SHARE = 3;
		final int ITEM_ORDER = 0;
		
		// Add wallpaper if supported
		if (wallpaperEnabled) {
			menu.add(GROUP_ID_WALLPAPER, ITEM_ORDER, ITEM_ORDER, R.string.photo_context_menu_wallpaper);
		}
		
		// Add share too
		if (shareEnabled) {
			menu.add(GROUP_ID_SHARE, ITEM_ORDER, ITEM_ORDER, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The context menu acts on whichever page is showing when the item is chosen.
		int i = pager.getCurrentItem();
		if(i == -1){
			return super.onContextItemSelected(aItem);
		}
		Intent intent;
		switch (aItem.getGroupId()) {
		case 1:
			if (wallpaperEnabled)
				setWallpaperWithPermission();
			break;
		// No item in group 2 is added here. The case consumes the selection and does nothing.
		case 2:
			break;
		case 3:
			if (shareEnabled) {
				intent = createShareIntent(i);
				if (intent!=null)
					startActivity(intent);
			}
			break;
		default:
			return super.onContextItemSelected(aItem);
		}
        return true;
	}
	
	// Create the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu is trimmed afterwards, removing captions and wallpaper items when
		// those features are off.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabled)
				menu.removeItem(R.id.captions);
			if (!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}

		// Create and add a share item
		if (shareEnabled) {
			// Added in code with the id R.id.share, which onOptionsItemSelected handles.
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item!=null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		
		// Return superclass's return value
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
	
	// Service requests from the menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.set_as_wallpaper:
			setWallpaperWithPermission();
			return true;
		case R.id.share:
			// Shares the page that is showing when the menu item is tapped.
			startActivity(createShareIntent(this.pager.getCurrentItem()));
			return true;
		case R.id.captions:
			captionState = !captionState;
			
			// Apply caption state to the current page first, then to the other cached pages
			int currentItem = this.pager.getCurrentItem();
			// Only the visible page animates its caption change. The loop below switches the other
			// live pages without animation.
			applyCaptionState(currentItem, captionState, true);
			
			// Only positions that still have a live fragment are updated. Fragments created later
			// pick up captionState through getItem.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				
				// Get the viewer at that item position
				WeakReference<Fragment> fragmentWeakRef = pagerAdapter.fragmentRefs.get(i);
				Fragment basicF = null;
				PhotoViewerFragment fragment = null;
				if (fragmentWeakRef != null) {
					basicF = fragmentWeakRef.get();
					if (basicF != null)
						fragment = (PhotoViewerFragment)basicF;
				}
				
				// Update the other views
				if (i != currentItem && fragment != null)
					fragment.setCaptionVisible(captionState, false);
			}
			
			// Handled
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Permission request code
	private int permissionRequestCode;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// Request code 2 matches the one used by setWallpaperWithPermission. After a grant,
			// the wallpaper comes from the page showing when the result arrives.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Continue with saving operation.
				applyWallpaper(this.pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same "CaptionState" key that onCreate reads and onSaveInstanceState
			// writes, again defaulting to true.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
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
			// This key is what lets the caption toggle survive rotation or process recreation.
			savedInstanceState.putBoolean("CaptionState", this.captionState);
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
	
	// Respond to user interactions
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Apply caption current state to current and next fragment
		applyCaptionState(position, this.captionState, false);
		// Prepares the page sliding in from the right, so its caption already matches during the
		// swipe.
		applyCaptionState(position+1, this.captionState, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageSelected(int position) {
		// Reset the pager's touch handler reference when a new page is selected
		this.pager.activeView = null;
		applyCaptionState(position, this.captionState, false);
	}
	
	// Respond to wallpaper specifics
	private void setWallpaperWithPermission() {
        // Stored in a field so the dialog listener below can reuse the same code when the user
        // taps OK.
        permissionRequestCode=2;
        // Request permission. If back button pressed or permission denied, nothing happens.
        int resultCheckSelfPermission = ContextCompat.checkSelfPermission(Gallery176737.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the storage permission already granted, the wallpaper is applied at once with no
        // prompt.
        if (resultCheckSelfPermission != PackageManager.PERMISSION_GRANTED) {
            // Returns true when the user has denied the request before without choosing not to be
            // asked again, so a dialog explains the need before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery176737.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                // Show a dialog asking the user to allow the app access to storage.
                String permissionRequestMessage = getString(R.string.file_save_permission_request);

                // One listener serves both buttons. Only the positive button goes on to the system
                // permission request, and cancelling leaves everything unchanged.
                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // User clicked OK button.
                                        ActivityCompat.requestPermissions(Gallery176737.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled the dialog
                                        break;
                                }
                            }
                        };

                AlertDialog.Builder builder = new AlertDialog.Builder(Gallery176737.this);
                builder.setMessage(permissionRequestMessage).
                        setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener);
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                // Request it
                ActivityCompat.requestPermissions(Gallery176737.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
        else {
            applyWallpaper(this.pager.getCurrentItem());
        }
	}
	/**
	 * Builds an ACTION_SEND intent whose stream is a content URI made from the app's file asset
	 * provider authority plus the asset path, and wraps it in a chooser. The type is image/jpeg
	 * whatever the file's extension, and null is returned when the index has no photo.
	 */
	private Intent createShareIntent(int position) {
		Intent intent = null;
		if (shareEnabled) {
			// Do the actual saving
			if (shareEnabled) {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String photoPath = getPhotoPath(position);
				if (photoPath!="") {
					Uri photoUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"+photoPath);
					intent.putExtra(Intent.EXTRA_STREAM, photoUri);
				}
				else {
					intent = null;
				}
			}
		}

		// Start the chooser
		if (intent != null)
			return Intent.createChooser(intent, getString(R.string.share_using));
		else
			return null;
	}
	private void applyWallpaper(int position) {
		// The asset is streamed straight to WallpaperManager only below API 9 and only when
		// WallpaperFallback is not supported. Every other case goes through the export and chooser
		// branch.
		if (wallpaperEnabled &&
			(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
			 !WallpaperFallback.isSupported())) {
			// Set the wallpaper directly prior to API 9
			String photoPath = getPhotoPath(position);
			if (photoPath!="") {
				try {
					// Set before setStream so the WALLPAPER_CHANGED broadcast that follows
					// produces the success toast. On failure it is reset, so an unrelated later
					// change does not toast.
					wallpaperPending = true;
					InputStream in = getResources().getAssets().open(photoPath);
					WallpaperManager.getInstance(this).setStream(in);
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (wallpaperEnabled)  {
			String photoPath = getPhotoPath(position);
			if (photoPath!="") {
				// In this branch wallpaperEnabled is true, so the exported copy is named wallpaper
				// plus the original extension.
				Uri uri = exportPhoto(position, wallpaperEnabled);
				File f = new File(uri.getPath());
				Uri wallpaperUri = null;


                // Now create an application attach intent using content resolver primarily
                String filePath = f.getAbsolutePath();
                // Looks for a MediaStore row whose DATA column equals the exported file's absolute
                // path, so a content URI can be handed to other apps instead of a file path.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath }, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    int imageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The row id is appended to the external images URI. For example, id 57 gives
                    // that base URI followed by /57.
                    wallpaperUri = Uri.withAppendedPath(baseUri, String.valueOf(imageID));
                }
                else if (f.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (wallpaperUri!= null) {

                    // ATTACH_DATA with an image type lets the user choose an app to use the
                    // picture, such as a wallpaper setter. The grant flags let that app open the
                    // content URI.
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
					intent.setDataAndType(wallpaperUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
							        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					    
					// If no activity can handle the chooser, the code tries WallpaperFallback
					// first and otherwise sets the wallpaper directly from the asset.
					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						// No activity handles the chooser: fall back to the filter or set the wallpaper directly
						if (WallpaperFallback.isAvailable()) {
							WallpaperFallback.launch(this);
						}
						else {
							try {
								if (photoPath!="") {
									try {
										// Same direct path as the pre-API-9 branch, including the
										// pending flag that drives the success toast.
										wallpaperPending = true;
										InputStream in = getResources().getAssets().open(photoPath);
										WallpaperManager.getInstance(this).setStream(in);
										getActivityTitleForAnalytics();
									} catch (IOException e2) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e3) {}
						}
					}
				}
			}
		}
	}
	
	// Returns the asset path of the photo at the given index, or an empty string
	private String getPhotoPath(int index) {
		// The file array is read again on each call, and an empty string is returned for an index
		// outside it or for an empty entry. Callers test for that empty string before using the
		// path.
		Resources currentResources = getResources();
		String [] photoFiles = currentResources.getStringArray(R.array.Gallery176737_photo_files);
		String photoPath = "";
		if ((index>=0) && (index<photoFiles.length)) {
			if (photoFiles[index] != "") {
				photoPath =  "Gallery176737/gallery_736333_498785_176737/" + photoFiles[index];
			}
		}
		return photoPath;
	}
	
    /**
     * Inner class, so it reads and resets the activity's wallpaperPending field directly.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The flag is reset after the first toast, so one direct set produces at most one
        	// success message.
        	if (wallpaperPending) {
        		Toast.makeText(
        			context,
        			R.string.wallpaper_set_successfully,
        			Toast.LENGTH_LONG).show();
        		
        		wallpaperPending = false;
        	}
        }
    }
}
