/*
 * Shows a swipeable set of bundled image assets, one page per entry in the Gallery177189 photo
 * resource arrays, and lets the user share the current photo, set it as wallpaper or toggle
 * captions. The inner adapter builds each page from three parallel string arrays and keeps weak
 * references to the fragments it instantiates, so the caption toggle can reach pages that are
 * still alive. Setting a wallpaper runs menu item, then checkPermissionThenSet, then (possibly
 * after onRequestPermissionsResult) applyWallpaper, which either streams the asset straight into
 * WallpaperManager or copies it into a public pictures folder and offers it through an
 * ACTION_ATTACH_DATA chooser. A direct set raises wallpaperPending, and the receiver registered in
 * onCreate and unregistered in onDestroy clears it and shows a success toast. Caption visibility
 * lives in captionsShown, is saved under "CaptionState" and is pushed to fragments as pages scroll
 * or are selected.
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
import android.provider.BaseColumns;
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

public class Gallery177189 
        extends AndromoActivity
		implements ViewPager.OnPageChangeListener {
            
	/**
	 * Pager adapter whose page count and content come entirely from resource arrays; it also
	 * records which fragment currently sits at each position.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps a page position to a weak reference to the fragment last instantiated there;
		 * onOptionsItemSelected reads it, and because destroyItem only clears the reference, a
		 * present key can still yield a null fragment.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
	    public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

	    @Override
	    public final Fragment getItem(int position) {
	    	// These defaults are never handed to a fragment: if resources or any array is null the
	    	// method returns null instead.
	    	String selectedPhotoAsset = "";
	    	String selectedPhotoTitle = "";
	    	String selectedPhotoCaption = "";
	    	Resources resources = getResources();
			if (resources != null) {
	        	// The three arrays are indexed by the same position, so the titles and captions
	        	// arrays need at least as many entries as the files array that sets getCount, or
	        	// this throws ArrayIndexOutOfBoundsException.
	        	String[] photoAssetList = resources.getStringArray(R.array.Gallery177189_photo_files);
	        	String[] photoTitleList = resources.getStringArray(R.array.Gallery177189_photo_titles);
	        	String[] photoCaptionList = resources.getStringArray(R.array.Gallery177189_photo_captions);
				if ((photoAssetList != null) &&
				    (photoTitleList != null) &&
				    (photoCaptionList != null)) {
					// Uses the same folder prefix as getPhotoAssetPath, so the adapter and the
					// share and wallpaper code resolve a position to the same asset.
					selectedPhotoAsset = "Gallery177189/gallery_736333_498785_177189/" + photoAssetList[position];
					selectedPhotoTitle = photoTitleList[position];
					selectedPhotoCaption = photoCaptionList[position];
					// New pages get the current captionsShown value, so a page built after a
					// toggle already matches the others; the shared captionStore goes to every
					// page.
					return PhotoViewerFragment.newInstance(selectedPhotoAsset, selectedPhotoTitle, selectedPhotoCaption, captionsShown, captionStore);
				}
			}
			return null;
	    }
	    
	    @Override
	    public final int getCount() {
	    	// Page count is the length of the files array alone.
	    	return getResources().getStringArray(R.array.Gallery177189_photo_files).length;
	    }
	    
	    @Override
	    public final Object instantiateItem(ViewGroup container, int position) {
	    	// To prevent leaks, we pick up the instantiated fragment and keep it in a weakref that we can check
	    	// later.
	    	Fragment instantiatedFragment = (PhotoViewerFragment) super.instantiateItem(container, position);
	    	if (instantiatedFragment != null) {
	    		// Any older reference for the same position is cleared before being replaced, so
	    		// the map holds at most one live entry per position.
	    		WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
	    		if (fragmentRef != null) {
	    			fragmentRef.clear();
	    		}
	    		fragmentRefs.put(position, new WeakReference<Fragment>(instantiatedFragment));
	    	}
			return instantiatedFragment;
	    }
	    
	    @Override
	    public final void destroyItem(ViewGroup container, int position, Object object) {
	        // Only the weak reference is cleared; the key stays in the map, which is why readers
	        // must check get() for null.
	        super.destroyItem(container, position, object);
	    	WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
	    }
	}
	
	
	PhotoPagerAdapter photoAdapter;
	PhotoViewPager photoPager;
	
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    /**
     * Set to 2 in checkPermissionThenSet; onRequestPermissionsResult only handles code 2, so the
     * two must stay in step.
     */
    private int permissionRequestCode;
    
    int currentPosition = -1;
    
    /**
     * When true, onCreate opens the pager at the "index_position" launch extra; it starts false,
     * so by default the pager opens at its first page.
     */
    private boolean hasStartIndex = false;
    
    /**
     * Evaluated once when the activity is constructed; it gates the context menu, the options menu
     * and applyWallpaper.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    
    private boolean canShare = true;
    
    private boolean captionsAllowed = true;
    
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    
    /**
     * True only between starting a direct WallpaperManager set and the next
     * ACTION_WALLPAPER_CHANGED broadcast, so the success toast is not shown for wallpaper changes
     * this screen did not start.
     */
    private boolean wallpaperPending = false;
    
    /**
     * Field initialisers run in order, so this copies captionsAllowed as already set above;
     * onCreate then overwrites it from saved state when there is any.
     */
    private boolean captionsShown = captionsAllowed;
    private CaptionStore captionStore = null;
    
    private Uri copyPhotoToGallery(int position, boolean forWallpaper) {
    	Uri imageUri = null;
    	File imageFile = null;
    	String assetName = getPhotoAssetPath(position);
    	if (assetName != "") {
    		// Create and save asset into tentative filename
    		Uri assetUri = Uri.parse(assetName);
    		if (assetUri != null) {
    			String destExt;
    		    String tmpFilename = assetUri.getLastPathSegment();
    		    if (tmpFilename != null && !"".equals(tmpFilename)) {
    		    	// The extension keeps its dot, for example ".png" from "photo.png"; a last
    		    	// segment with no dot would make lastIndexOf return -1 and substring throw, so
    		    	// asset file names need an extension.
    		    	destExt = tmpFilename.substring(tmpFilename.lastIndexOf("."));
    		    }
    		    else {
    		    	tmpFilename = "image";
    		    	destExt = ".jpg";
    		    }
    			// Wallpaper copies share the base name "wallpaper" but keep the asset's extension,
    			// so "photo.png" becomes "wallpaper.png", then "wallpaper1.png" on the next call.
    			if (forWallpaper) {
    				tmpFilename = "wallpaper";
    			}
    			// set the destination folder 
    			File path;
    			// API 8 and later use the platform's public Pictures directory; older releases
    			// build the same Pictures subfolder by hand under external storage.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    				path = new File(Environment.getExternalStoragePublicDirectory(
				            Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
    			}
    			else
    			{
        			path = new File(Environment.getExternalStorageDirectory() + File.separator +
        			"Pictures" + File.separator + "Family Quotes Wallpapers");
        			
    			}
                // Creates the whole folder chain on first use so that buildUniqueFilePath and
                // FileOutputStream have a directory to write into.
                if (!path.exists()) {
                    path.mkdirs();
                }
                String outputPath = path.getAbsolutePath();
                if (outputPath != null) {
                	outputPath = buildUniqueFilePath(outputPath, tmpFilename, destExt);
                }
                if (outputPath != null) {
            		imageUri = Uri.parse(outputPath);
            		if (imageUri != null) {
	                	imageFile = new File (imageUri.getPath());
            		}
                }
    		    if (imageFile != null) {
	                try {
	                	// openFd only works for assets stored uncompressed in the package; its
	                	// IOException is printed here and imageUri is still returned to the
	                	// caller.
	                	AssetFileDescriptor afd = getResources().getAssets().openFd(assetName);
	                	copyAssetToFile(afd, imageFile);
	                	// Asks the media scanner to index the new file so it shows in gallery apps
	                	// and gets a MediaStore row.
	                	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
    		    }
    		}
    	}        		    
		return imageUri;
    }

    /**
     * Streams the asset into file in 8 KB chunks, closing both streams in finally and rethrowing
     * any IOException to the caller after printing it.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file)
    		throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
        	byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(afd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // read returns -1 only at end of stream, and count bytes are written each pass, so a
            // short final chunk is not padded.
            for (int count = 0; (count = inputStream.read(buffer)) != -1;) {
                outputStream.write(buffer, 0, count);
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
    
	private static String buildUniqueFilePath(String path, String tmpFilename, String initialExt) {
		// Generate a unique name in this format:
		//    
		//       file://path/tmpFilename + initialExt or
		//       file://path/tmpFilenameN + initialExt
		//    
        // Before using it, make sure the path is valid and exists.
		
		String filename = tmpFilename + initialExt;
        
		// create a temp file object
        File file = new File(path, filename);
        
        // if the file exist, increase numbering for uniqueness
        int count = 0;
        // With "wallpaper.jpg" and "wallpaper1.jpg" already present, count goes 1 then 2 and the
        // loop stops at "wallpaper2.jpg".
        while (file.exists()) {
            count++;
            filename = tmpFilename + count + initialExt;
            file = new File(path, filename);
        }
        return "file://" + path + File.separator + filename;
	}

	/**
	 * Sets the wallpaper at once when storage write permission is already granted; otherwise asks
	 * for it, and the wallpaper is applied later from onRequestPermissionsResult.
	 */
	private void checkPermissionThenSet() {
        permissionRequestCode = 2;
        
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	        // When the platform says an explanation is due, a dialog shows it first; only the
	        // positive button goes on to request the permission, and cancel simply ends the flow.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
	            String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				    @Override
				    public final void onClick(DialogInterface dialog, int button) {
				        if (button != DialogInterface.BUTTON_POSITIVE) {
				            return;
				        }
				        ActivityCompat.requestPermissions(Gallery177189.this, new String[]{
				                Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
				    }
				};
	            new AlertDialog.Builder(this)
	                    .setMessage(message)
	                    .setPositiveButton(android.R.string.ok, buttonListener)
	                    .setNegativeButton(android.R.string.cancel, buttonListener)
	                    .create()
	                    .show();
	        } else {
	            ActivityCompat.requestPermissions(this, new String[] {
	                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
	        }
		} else {
			// All needed permissions have been granted.
			applyWallpaper(photoPager.getCurrentItem());
		}	
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery177189_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo"; 
    }
    
    /**
     * Maps the two unpinned detail styles to their pinned counterparts; any other style id is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
    	// Return specific definitions for the supported combinations of pinResId and thumbnailSourceResId
    	int overridesResId = super.getDetailOverridesResId();
    	if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
    		overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    	else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage)
    		overridesResId = R.style.DetailOverrides_PinnedNoImage;
    	return overridesResId;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    public String [] getParentClassNamesArray() {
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
	    // Group ids match those given in onCreateContextMenu: 1 is wallpaper, 3 is share; group 2
	    // is consumed without any action.
	    int photoPosition = photoPager.getCurrentItem();
	    if (photoPosition != -1) {
		    switch (item.getGroupId()) {
		    case 1: // wallpaper
		    	if (canSetWallpaper) {
	            	checkPermissionThenSet();
		    	}
		        return true;
		    case 2: // events
		        return true;
		    case 3: // share
		    	if (canShare) {
		    		// createShareIntent returns null when sharing is off or the position has no
		    		// asset, and then nothing is started.
		    		Intent shareIntent = createShareIntent(photoPosition);
		    		if (shareIntent != null) {
		    			startActivity(shareIntent);
		    		}
		    	}
		    	return true;
		    default:
		    	return super.onContextItemSelected(item);
		    }
	    }
	    return super.onContextItemSelected(item);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery177189_activity_title);
        if (savedInstanceState != null) {
        	// Captions default to shown when the saved bundle lacks the key.
        	captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
        	captionsShown = captionsAllowed;
        }
        captionStore = CaptionStore.getInstance(this);
        IntentFilter wallpaperChangedIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the pair must stay matched or
        // unregisterReceiver throws.
        registerReceiver(wallpaperReceiver, wallpaperChangedIntentFilter);
        this.photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.photoPager = (PhotoViewPager) findViewById(R.id.pager);
        // Set a 16dp page margin, converted to pixels.
        this.photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        this.photoPager.setAdapter(this.photoAdapter);
        this.photoPager.setOnPageChangeListener(this);
        // The start index is applied without animation so the pager opens directly on the
        // requested page.
        if (hasStartIndex) {
        	Intent launchIntent = getIntent();
        	int startIndex = -1;
        	Bundle intentExtras = null;
        	intentExtras = launchIntent.getExtras();
        	if (intentExtras != null) {
        		startIndex = intentExtras.getInt("index_position", -1);
        	}
        	if (startIndex != -1) {
        		this.photoPager.setCurrentItem(startIndex, false);
        	}
        }
    	// The same ad load is repeated in onDelayedAdLoad.
    	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo);
        
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
            // The first argument is the group id that onContextItemSelected switches on; the item
            // ids are all 0 and are not used.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed to match the feature flags before the share item is added
        // in code.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
        	if (!captionsAllowed) {
        		menu.removeItem(R.id.captions);
        	}
        	if (!canSetWallpaper) {
        		menu.removeItem(R.id.set_as_wallpaper);
        	}
        }
        if (canShare) {
	        // Share is added in code and forced into the action bar with its own icon.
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
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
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
	        startActivity(createShareIntent(photoPager.getCurrentItem()));
        	return true;
        case R.id.set_as_wallpaper:
        	checkPermissionThenSet();
        	return true;
        case R.id.captions:
        	// Flips the shared flag, animates the change on the visible page, then updates every
        	// other page still alive without animation.
        	captionsShown = !captionsShown;
        	int currentSelectedPhoto = photoPager.getCurrentItem();
        	// update 1st visible photo caption visibility
			setFragmentCaptionState(currentSelectedPhoto, captionsShown, true);
			// update rest of the photos
			for (int i = 0; i < photoAdapter.getCount(); i++) {
				// Pages never instantiated or already destroyed have no live fragment here; they
				// pick up the new flag from getItem when created.
				PhotoViewerFragment f = (PhotoViewerFragment) (photoAdapter.fragmentRefs.get(i) != null ?
		                   				   										 photoAdapter.fragmentRefs.get(i).get() :
		                   				   										 null);
		        if (i != currentSelectedPhoto && f != null) {
		        	f.setCaptionVisible(captionsShown, false);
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
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
	        case 2:
	        	// permission granted or denied for writing permission to photo gallery
                // If request is cancelled, the result arrays are empty.
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyWallpaper(photoPager.getCurrentItem());
	
	        	}
	        	return;
        }
        // 'super' deals with any requestCode which we don't handle here:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null)
        {
        	// Reads the same key and default as onCreate, so both restore paths agree.
        	captionsShown = savedInstanceState.getBoolean("CaptionState", true);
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
		if (savedInstanceState != null)
		{
        	// Read back under the same key by onCreate and onRestoreInstanceState.
        	savedInstanceState.putBoolean("CaptionState", captionsShown);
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
	 * Runs on every ACTION_WALLPAPER_CHANGED while registered, but only reports success when this
	 * activity started a direct set.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
    			wallpaperPending = false;
        	}
        }
    }

	
	@Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
    
	/**
	 * Wraps an ACTION_SEND image intent in a chooser whose stream is a content Uri built from the
	 * asset path; returns null when sharing is disabled or the position has no asset.
	 */
	private Intent createShareIntent(int photoPosition) {
		Intent shareIntent = null;
		if (canShare) {
			shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("image/jpeg");
			String assetName = getPhotoAssetPath(photoPosition);
			if (assetName != "") {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + assetName));
			}
			else {
				shareIntent = null;
			}
		}
		if (shareIntent != null)
		{
			// Create intent to show chooser
			Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
			return chooser;
		}
		return null;
	}
	
	/**
	 * Returns the asset path for position, or an empty string when position is negative, past the
	 * end of the files array or its entry is empty.
	 */
	private String getPhotoAssetPath(int position)
	{
		String assetPath = "";
		String[] aFiles = getResources().getStringArray(R.array.Gallery177189_photo_files);
		if (position >= 0) {
			if (position < aFiles.length) {
				if (aFiles[position] != "") {
					assetPath = "Gallery177189/gallery_736333_498785_177189/" + aFiles[position];
				}
			}
		}
		return assetPath;
	}
	
    /**
     * Fetches the fragment through instantiateItem, which creates the page if it is not present;
     * the bounds check makes calls for position + 1 on the last page do nothing.
     */
    private void setFragmentCaptionState(int position, boolean visible, boolean animate) {
		if ((position >= 0) && (position < photoAdapter.getCount())) {
			PhotoViewerFragment f = (PhotoViewerFragment) (photoAdapter.instantiateItem(photoPager, position));
		    if (f != null) {
		    	f.setCaptionVisible(visible, animate);
		    }
		}
    }
    
    @Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, both the page leaving and the page entering can be on screen, so both
		// get the current caption state.
		setFragmentCaptionState(position, captionsShown, false);
		setFragmentCaptionState(position + 1, captionsShown, false);
	}
	
	@Override
	public final void onPageSelected(int position) {
		// Resets the pager's activeView field before the newly selected page is updated.
		photoPager.activeView = null;
		setFragmentCaptionState(position, captionsShown, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}
    
    /**
     * Sets the photo at position as wallpaper by one of two routes chosen by platform level and
     * WallpaperFallback support: a direct stream into WallpaperManager, or a gallery copy offered
     * to other apps.
     */
    private void applyWallpaper(int position) {
    	if (canSetWallpaper) {
	    	// Below API 9 without fallback support, the asset stream is handed straight to
	    	// WallpaperManager; wallpaperPending is raised first so the broadcast receiver can
	    	// confirm success.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {
		    	String wallpaperAssetPath = getPhotoAssetPath(position);
				if (wallpaperAssetPath != "") {
					try {
						wallpaperPending = true;
						InputStream photoStream = getResources().getAssets().open(wallpaperAssetPath);
						WallpaperManager.getInstance(this).setStream(photoStream);
						getActivityTitleForAnalytics();
		            } catch (IOException e) {
		            	wallpaperPending = false;
		                Toast.makeText(this, R.string.failed_to_set_wallpaper,
		                        Toast.LENGTH_LONG).show();
		                return;
		            }
				}
	    	} else {
	    		if (canSetWallpaper) {
			    	String wallpaperAssetPath = getPhotoAssetPath(position);
					if (wallpaperAssetPath != "") {
				    	// Second argument is true in this branch, so the copy is named "wallpaper"
				    	// plus a number if needed.
				    	Uri wallpaperUri = copyPhotoToGallery(position, canSetWallpaper);
				    	String absPath = new File(wallpaperUri.getPath()).getAbsolutePath();
				    	Uri photoUri = null;
				    	// Looks up an existing MediaStore row whose DATA column is exactly this
				    	// file path, so the content Uri of a scanned file is reused instead of
				    	// adding a duplicate row.
				    	Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { BaseColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[] { absPath }, null);
					    if (cursor != null && cursor.moveToFirst()) {
					    	int photoImageId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					    	photoUri = Uri.withAppendedPath(
					    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoImageId));
					    }
					    else if (new File(absPath).exists()) {
					        ContentValues values = new ContentValues();
					        values.put(MediaStore.Images.Media.DATA, absPath);
					        photoUri = getContentResolver().insert(
					        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					    }
					    
					    if (photoUri != null) {
							// ACTION_ATTACH_DATA asks other apps to use the image, for example as
							// wallpaper; the granted read and write flags let the chosen app open
							// the content Uri.
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(photoUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Grant read and write access to the URI through the flags
		        			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					        Intent wpIntent = Intent.createChooser(intent,
					        		getString(R.string.set_as_chooser_title));
					        // The chooser is started as a new task.
					        wpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    			getActivityTitleForAnalytics();
					        try {
					        	startActivity(wpIntent);
					        }
					        catch (ActivityNotFoundException anfe) {
					        	if (WallpaperFallback.isAvailable()) {
					        		WallpaperFallback.launch(this);
					        	}
					        	else {
					        		try {
								    	String wallpaperAssetPath2 = getPhotoAssetPath(position);
										if (wallpaperAssetPath2 != "") {
											try {
												wallpaperPending = true;
												InputStream photoStream = getResources().getAssets().open(wallpaperAssetPath2);
												WallpaperManager.getInstance(this).setStream(photoStream);
												getActivityTitleForAnalytics();
								            } catch (IOException e) {
								            	wallpaperPending = false;
								                Toast.makeText(this, R.string.failed_to_set_wallpaper,
								                        Toast.LENGTH_LONG).show();
								                return;
								            }
										}
					        		} catch (NullPointerException npe) {
					        			// ignored
					        		}
					        	}
					        }
					    }
					}
				}
	    	}
    	}
	}

}
