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
import android.provider.MediaStore.Images;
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

/**
 * Activity for viewing the photos of this gallery.
 */
public class Gallery176767 
    extends AndromoActivity
    implements ViewPager.OnPageChangeListener
{   
    // Helper used to check whether the parent Activity is reachable.
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    // Request code used for the storage permission request.
    private int permissionRequestCode;
    
	// The pager adapter, which creates and provides fragments to the view pager
    PhotoPagerAdapter adapter;
    
    // The pager widget, which handles animation and gesture detection
    PhotoViewPager pager;
    
    // Photo item index; -1 when unset
    int pendingPosition = -1;

    // By default, start viewing from the first image.
    private boolean startAtIndex = false;
    
    // Flag to indicate whether we can use an Intent or other fallback to set the wallpaper.
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    
    // Flag to indicate whether we support sharing photos
    private boolean canShare = true;

    // Flag to indicate whether we support captions
    private boolean captionsAllowed = true;

    // React to system-wide wallpaper-changed events
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    // If setting the wallpaper falls back to the WallpaperManager method, notify the user when
    // the wallpaper has changed.
    private boolean wallpaperSetPending = false;

    // Remember whether captions were displayed when user leaves the activity
    private boolean captionsVisible = captionsAllowed;

    // Caption helper passed to each photo fragment
    private CaptionStore captionStore = null;


    /**
     * Export an asset to a local file and ask the media scanner to scan it into the device
     * media database.
     * 
     * @param position Index (from array definitions) of image to export
     * @param convertFormat If true, the file is saved under the base name "wallpaper".
     * @return URI of local media file
     */
    private Uri exportPhoto(int position, boolean convertFormat) {
    	// Copy asset file to public pictures folder. It must be there because it will be scanned
    	// into the the media database so that it is accessible across the device.
    	String assetPath = getPhotoPath(position);
    	// Without an asset path for this position, nothing is exported and null is returned.
    	if (assetPath != "") {
			Uri tmpUri = Uri.parse(assetPath);
			if (tmpUri != null) {
	            // Choose the base name and extension of the local file.
	            String assetFilePath = tmpUri.getLastPathSegment();
	            // The asset name must contain a '.'. Otherwise lastIndexOf returns -1 and
	            // substring throws. For "rose.jpg" this gives ".jpg", and for "a.b.png" it gives
	            // ".png".
	            String assetExtension = assetFilePath.substring(assetFilePath.lastIndexOf("."));
	            String fileBaseName = null;
	            String fileExtension = null;
	            if (convertFormat) {
	            	if (assetFilePath == null || "".equals(assetFilePath)) {
	            		fileBaseName = "wallpaper";
	            		fileExtension = ".jpg";
		                    } else {
	            		fileBaseName = "wallpaper";
	            		// Keeps the asset's own extension, so "rose.png" is saved as
	            		// "wallpaper.png" (or "wallpaper1.png" and so on if that name is taken).
	            		fileExtension = assetExtension.substring(assetExtension.lastIndexOf("."));
	            	}
	            } else {
	            if (assetFilePath == null || "".equals(assetFilePath)) {
	            		fileBaseName = "image";
	            		fileExtension = ".jpg";
		                    } else {
	                        fileBaseName = assetFilePath;
	            		fileExtension = assetExtension;
	            	}
	            }
	            
    			// Check whether destination directory exists.
    			File publicMediaDirectory;
    			// Environment.getExternalStoragePublicDirectory exists only from API 8 (FROYO).
    			// Older platforms build the same Pictures path by hand.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    				publicMediaDirectory = new File(Environment.getExternalStoragePublicDirectory(
    					Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
    			} else {
    				publicMediaDirectory = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
    			}
    			// If mkdirs fails, opening the output stream in copyAssetToFile throws, and the
    			// IOException is caught below.
    			if (! publicMediaDirectory.exists()) {
    				publicMediaDirectory.mkdirs();
    			}

    			// Find a unique file name based on the desired name.
        		String publicMediaDirPath = publicMediaDirectory.getAbsolutePath(); 
        		if (publicMediaDirPath != null) {
        			publicMediaDirPath = makeUniqueFileUri(publicMediaDirPath, fileBaseName,
    							               fileExtension);
                }

    			// Build the URI and file for the local copy.
        		Uri sharedAssetUri = null;
        		File sharedAsset = null;
                if (publicMediaDirPath != null) {
                	sharedAssetUri = Uri.parse(publicMediaDirPath);
                	if (sharedAssetUri != null) {
    					sharedAsset = new File(sharedAssetUri.getPath());
                	}
    			}

                if (sharedAsset != null) { 
                    // Copy the requested asset to a local file
                    try {
    					// AssetManager.openFd only works for assets stored uncompressed in the
    					// APK. A compressed asset throws an IOException here, which is caught
    					// below, and the URI of the file that was never written is still returned.
    					copyAssetToFile(getResources().getAssets().openFd(assetPath), 
                                    sharedAsset);
                        
                        // Scan the file into the MediaStore, so that it appears in all our
                        // photo pickers.
                        Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sharedAssetUri);
                        // The scan runs asynchronously, so the row may not exist yet when
                        // applyWallpaper queries the media store right after this returns;
                        // applyWallpaper inserts the row itself in that case.
                        this.sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        // The URI is returned even if the copy failed.
                        e.printStackTrace();
                    }
                }
                return sharedAssetUri;
    		}
    	}
    	// Reached when the position has no asset path.
    	return null;
    }
    

    /**
     * Find a file name based on the given basename and extension that does not yet exist in the 
     * directory provided, appending a number to the basename if needed.
     * 
     * @param dirName Path to target directory
     * @param fileBaseName Requested basename of file
     * @param ext Requested extension of file, including the '.'
     * @return FILE protocol URI of a unique file path
     */
    private static String makeUniqueFileUri(String dirName, String fileBaseName, String ext) {
        String uniqueName = fileBaseName + ext;
        File uniqueFile = new File(dirName, uniqueName);
        int index = 0;
        // Tries "wallpaper.jpg", then "wallpaper1.jpg", "wallpaper2.jpg", and so on until one is
        // free. The name is not reserved, so two exports that run before either file is written
        // can pick the same name.
        while (uniqueFile.exists()) {
            index++;
            uniqueName = fileBaseName + index + ext;
            uniqueFile = new File(dirName, uniqueName);
        }
        
        // Return the notional path, but don't create the file in case nothing is saved
        // at this path.
        return "file://" + dirName + File.separator + uniqueName;
    }

    /**
     * Request permission to save a photo to external storage if necessary  
     */
    private void setWallpaperWithPermission() {
    	
    	// Wallpaper saving requires permission to write to external storage
    	permissionRequestCode = 2;
    	// Both request paths use request code 2, and onRequestPermissionsResult accepts only that
    	// code. With permission already granted, the wallpaper is applied at once.
    	if (PackageManager.PERMISSION_GRANTED !=  
    		ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

    		// Should we show an explanation?
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

    			// Need to show UI with a rationale for the request.  	
    			String requestRationale = this.getString(R.string.file_save_permission_request);

    			// Show dialog explaining why we need to write to external storage.
    			DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
    				public final void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    					case DialogInterface.BUTTON_POSITIVE:
    						// Permission given: request the permission again.
    						ActivityCompat.requestPermissions(Gallery176767.this, 
    								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
    								permissionRequestCode);
    						break;
    					case DialogInterface.BUTTON_NEGATIVE:
    						// Permission denied: do nothing.
    						break;
    					}
    				}
    			};
    			new android.support.v7.app.AlertDialog.Builder(this)
    				.setMessage(requestRationale)
    				.setPositiveButton(android.R.string.ok, callback)
    				.setNegativeButton(android.R.string.cancel, callback)
    				.create()
    				.show();
    		} else {
    			// No rationale to show: request the necessary permission.
    			ActivityCompat.requestPermissions(this,
    				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
    				2 /* The callback method gets the result of the request. */);
    		}

    		// Finish handling in onRequestPermissionResult().
    	} else {
    		// We already have the needed permission.
    		applyWallpaper(this.pager.getCurrentItem());
    	}
    }

    /**
     * Update the captions of the PhotoViewerFragment at a given position in the adapter.
     *
     * @param position Position index of the fragment
     * @param uiIsVisible Whether captions are shown
     * @param showAtPosition True only for the current item when the captions are toggled
     */
    private void updateFragmentAt(int position, boolean uiIsVisible, boolean showAtPosition) {
        // The range check lets callers pass position + 1 beyond the last page, or -1, without
        // effect.
        if (position >=0 && position < adapter.getCount()) {
            PhotoViewerFragment f = (PhotoViewerFragment)
                adapter.instantiateItem(pager, position);
            if (f != null) {
                f.setCaptionVisible(uiIsVisible, showAtPosition);
            }
        }
    }

    /**
     * Copy a file from the application assets to the device.
     * 
     * @param assetDescriptor Application asset descriptor
     * @param destination Destination for the new file, containing absolute path
     * @throws IOException If reading, writing or closing the streams fails
     */
    private static void copyAssetToFile(AssetFileDescriptor assetDescriptor, File destination)
    	throws IOException {
        InputStream assetInputStream = null;
        OutputStream destinationOutputStream = null;
        try {
            // Process data from the asset in chunks, so we don't have to try reading the whole
            // file at once.
            byte[] buffer = new byte[8192];
            int bytesRead = -1;
            // Reads only the asset's slice of the APK, from its start offset up to its declared
            // length.
            assetInputStream = new BufferedInputStream(assetDescriptor.createInputStream());
            destinationOutputStream = new BufferedOutputStream(new FileOutputStream(destination));

            // Read and write all bytes in sequence.
            while ((bytesRead = assetInputStream.read(buffer)) != -1) {
                destinationOutputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so that exportPhoto skips the media scan for a partial or missing file.
            throw e;
        } finally {
            try {
                // Close open streams. If the try-block failed, this might not have been
                // completed.
                if (assetInputStream != null) {
                    assetInputStream.close();
                }
                if (destinationOutputStream != null) {
                    destinationOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Create and return an Intent to share the appropriate image asset.
     *
     * @return Intent or chooser for sharing the appropriate asset.
     */
    private Intent createShareIntent(int position) {
        // First, check whether sharing is supported.
        Intent shareIntent = (canShare)? new Intent(Intent.ACTION_SEND) : null;
        if (shareIntent != null) {
            // Declared as JPEG for every photo, whatever the asset's extension.
            shareIntent.setType("image/jpeg");

            String photo = (shareIntent != null)? getPhotoPath(position) : "";
            if (shareIntent != null && photo != "") {
                // The shared stream is a content URI built from the asset path, so sharing writes
                // no file to storage, unlike the wallpaper path.
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/"
                        + photo));
            } else {
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            // Returns null when sharing is off or the position has no asset.
            return Intent.createChooser(shareIntent,
                getString(R.string.share_using));
        }
        return null;
        
    }

    /**
     * Get the path to a photo asset at a given position
     *
     * @param position Index (from array definitions) of image to export
     * @return Asset file path
     */
    private String getPhotoPath(int position) {
        String assetPath = "";
        Resources r = getResources();
        if (r != null) {
            String[] photoFiles = r.getStringArray(R.array.Gallery176767_photo_files);
            if (position >= 0 && position < photoFiles.length &&
                photoFiles[position] != "") {
                // Same prefix as in PhotoPagerAdapter.getItem. A position outside the array yields
                // "".
                assetPath = "Gallery176767/gallery_736333_498785_176767/" + photoFiles[position];
            }
        }
        return assetPath;
    }

    /** 
     * Set the wallpaper to the photo asset at the given position, using either the 
     * Intent or WallpaperManager approach as appropriate.
     * @param position The requested photo
     */
    private void applyWallpaper(int position) {
    	
        if (canSetWallpaper) {
            // GINGERBREAD is API 9. Below it, and without the fallback, WallpaperManager.setStream
            // is called on the UI thread and blocks until the wallpaper is written.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                && !WallpaperFallback.isSupported()) {
                // On earlier platforms, populate the wallpaper directly. This may cause a pause
                // while the wallpaper updates.
                String photo = getPhotoPath(position);
                if (photo != "") {
                    try {
                        // Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast
                        // triggered by this call shows the success toast. It is reset on failure
                        // so that a wallpaper change made by another app shows no toast.
                        wallpaperSetPending = true;
                        InputStream wallpaperStream =
                            getResources().getAssets()
                                .open(photo);
                        WallpaperManager.getInstance(this).setStream(wallpaperStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (canSetWallpaper) {
                // Otherwise, export the photo and launch an intent to set it as wallpaper.
                String photo = getPhotoPath(position);
                if (photo != "") {
                    Uri assetUri = null;
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    String publicAssetPath = null;
                    // canSetWallpaper is always true in this branch, so the exported copy is named
                    // "wallpaper" plus the asset's extension.
                    assetUri = exportPhoto(position,
                        canSetWallpaper);
                    // Relies on exportPhoto returning a URI whenever getPhotoPath gave a path for
                    // this position, which was checked just above.
                    File assetFile = new File(assetUri.getPath());
                    publicAssetPath = assetFile.getAbsolutePath();
                    // Look up the exported file in the media store, adding it if needed.
                    Cursor cursor = getContentResolver().query(
							Images.Media.EXTERNAL_CONTENT_URI, new String[] {
									Images.Media._ID }, Images.Media.DATA + "=? ",
									new String[] { publicAssetPath }, null);
					
                    if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor
								.getColumnIndex(Images.Media._ID));
						assetUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, 
								String.valueOf(id));
					} else {
						// If the copy failed, no file exists, no URI is made, and no intent is
						// sent.
						if (assetFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(Images.Media.DATA, publicAssetPath);
							// Inserts the row directly because the scan requested in exportPhoto
							// may not have finished yet. Without this the file on disk would not
							// get a content URI, and the intent would not be sent.
							assetUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
						} else {
							assetUri = null;
						}
					}
                    if (assetUri != null) {
                        wallpaperIntent.setDataAndType(assetUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        // The receiving app gets access to the content URI only through these
                        // grants.
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        wallpaperIntent = Intent.createChooser(wallpaperIntent,
                            getString(R.string.set_as_chooser_title));
                        // The chooser is started with NEW_TASK, so the chosen app runs in its own
                        // task.
                        wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(wallpaperIntent);
                        } catch (ActivityNotFoundException e) {
                            // No Activity found to handle the Intent. Fall back to the
                            // WallpaperManager method.
                            if (WallpaperFallback.isAvailable()) {
                                // Launch an activity which collects valid options
                                WallpaperFallback.launch(this);
                            } else {
                                try {
                                    // Same pending-flag rule as the direct path above: set before
                                    // setStream and cleared on failure.
                                    wallpaperSetPending = true;
                                    InputStream wallpaperStream =
                                        getResources().getAssets()
                                            .open(photo);
                                    WallpaperManager wallpaperManager =
                                        WallpaperManager.getInstance(
                                            Gallery176767.this);
                                    wallpaperManager.setStream(wallpaperStream);
                                    getActivityTitleForAnalytics();
                                } catch (IOException ioException) {
                                    wallpaperSetPending = false;
                                    Toast.makeText(Gallery176767.this,
                                            R.string.failed_to_set_wallpaper,
                                        Toast.LENGTH_LONG).show();
                                } catch (NullPointerException npe) {
                                    // Ignored.
                                }
                            }
                        }
                    }
                }
            }
        } 
    }
    
    // -------------------------------------------------------------------------------------
    // Implementations of the page change listener methods
    // -------------------------------------------------------------------------------------

    // Called when the scroll state of the pager changes.
    @Override
    public final void onPageScrollStateChanged(int state) {}

    /**
     * During a scroll the page at position and the next page are both partly visible, so both are
     * refreshed. position + 1 may be past the end, which updateFragmentAt ignores.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
        // Update the fragments that are visible while scrolling.
        updateFragmentAt(position, captionsVisible, false);
        updateFragmentAt(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // Update the fragment at the selected position.
        updateFragmentAt(position, captionsVisible, false);
    }


    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery176767_activity_title);
    }
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
    protected int getDetailOverridesResId() {
		// Replace the unpinned styles by their pinned counterparts
		int resourceId = super.getDetailOverridesResId();
		// Detail screens here always use the pinned variant of the style the base class chose.
		// Other styles pass through unchanged.
		if (resourceId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resourceId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resourceId == R.style.DetailOverrides_UnpinnedNoImage) {
			resourceId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resourceId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
     * Shows a message when the wallpaper changed after it was set with the WallpaperManager.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Show the toast only if the wallpaper was set by this activity.
            if (wallpaperSetPending) {
			Toast.makeText(context, R.string.wallpaper_set_successfully,
	                    Toast.LENGTH_LONG).show();
                // Don't show this again unless set by an explicit user action.
                wallpaperSetPending = false;
		}
	}

    }
  
    @Override
    public boolean onContextItemSelected(MenuItem item) { 
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Group ids 1 and 3 are the ones added in onCreateContextMenu. Group 2 is never
                // added there but is still consumed.
                case 1:
                    if (canSetWallpaper) {
                        setWallpaperWithPermission();
        }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (canShare) {
                        Intent shareIntent = createShareIntent(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
        }
    }
                return true;
            default:
                return super.onContextItemSelected(item);
}
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Gallery176767_activity_title);
        
    	// Remember the caption state the user had active when leaving this activity.
        captionsVisible = (savedInstanceState != null)?
		        savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;

        captionStore = CaptionStore.getInstance(this);
        // Register a listener that detects system wallpaper changes.
        IntentFilter wallpaperFilter =
            new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered in onCreate and unregistered in onDestroy. Moving either one alone makes
        // unregisterReceiver throw IllegalArgumentException for a receiver that is not registered.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // This code sets up the photo view pager. The adapter provides Fragments.
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels, for example 32 px at a density of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
            getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        
        // Advance the pager to the index passed in the starting Intent
        if (startAtIndex) {
            Bundle startBundle = getIntent().getExtras();
            // -1 means no start index was passed, and the pager stays on the first page.
            int startIndex = (startBundle != null)? startBundle.getInt("index_position", -1)
			: -1;
            if (startIndex != -1) {
                pager.setCurrentItem(startIndex, false);
			}
		}
        
    	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
    		AdConfig.CONTENT);
    }
 
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            // The group ids here must match the cases in onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
  
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
        }
            
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        
        if (canShare) {
            // Added with id R.id.share so that onOptionsItemSelected handles it.
            MenuItem menuItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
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
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
    		AdConfig.CONTENT);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();    	
        unregisterReceiver(wallpaperReceiver);
    }
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) { 
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.captions:
                // The active page is updated first and is the only one passed showAtPosition =
                // true. The loop below skips it.
                captionsVisible = !captionsVisible;
                final int activeIndex = pager.getCurrentItem();

                // Update the active item's fragment first, then the other cached fragments
                updateFragmentAt(activeIndex, captionsVisible, true);
                // photoFragments holds only positions instantiated so far, and their weak
                // references may already be cleared. Both cases give f == null and are skipped.
                for (int i = 0; i < adapter.getCount(); i++) {
                    WeakReference<Fragment> ref = adapter.photoFragments.get(i);
                    PhotoViewerFragment f = (PhotoViewerFragment) ((ref != null)? ref.get() : null);
                    if (i != activeIndex && f != null) {
                        f.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            default:
                // Defer other items to the default handler.
        return super.onOptionsItemSelected(item);
}
    } 

    @Override
	protected void onPause() {
		super.onPause();
	}
    
    /**
     * Handle the result of a permission request.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {

    	// Results of other requests go to the default handler
    	if (requestCode != 2) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		return;
    	}

    	// An empty grantResults array means the request was cancelled. Then nothing is applied.
    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    		// grant succeeded: do work
    		applyWallpaper(this.pager.getCurrentItem());
    	}
    }
  
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Repeats the read done in onCreate, with the same default of true.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override  
    protected void onResume()  {  
        super.onResume();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
        	// The key must match the one read in onCreate and onRestoreInstanceState.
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
        setContentView(R.layout.photo_main);
    }
    
    /**
     * The pager adapter, which provides the pager views (Fragments) to the view pager widget.
     */
    public final class PhotoPagerAdapter
        extends FragmentStatePagerAdapter
    {
        /**
         * Keyed by page position. Weak references keep the map from holding fragments that
         * FragmentStatePagerAdapter has released.
         */
        Map<Integer, WeakReference<Fragment>> photoFragments =
            new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * This makes an aggressive assumption that the Object being instantiated is a
         * PhotoViewerFragment, which is safe to assume for this adapter at this time.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                
                // Update the cache.
                PhotoViewerFragment newFragment = (PhotoViewerFragment) result;
            	// The old reference for this position is cleared before being replaced, so no
            	// stale fragment is reached through it.
            	WeakReference<Fragment> ref = photoFragments.get(position);
            	if (ref != null) {
            		ref.clear();
            	}
                photoFragments.put(position, new WeakReference<Fragment>(newFragment));
            }
            return result;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry is cleared but not removed, so readers must expect ref.get() to return
            // null.
            WeakReference<Fragment> ref = photoFragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns null if any of the three arrays is null. The titles and captions arrays must
            // be at least as long as the photo files array, or indexing by position throws.
            PhotoViewerFragment result = null;

            // Create a new Fragment to be displayed by the adapter
            Resources r = getResources();
            if (r != null) {
                // Each photo is stored as a local asset file
                String[] photoAssetFilenames = r.getStringArray(
                    R.array.Gallery176767_photo_files);
                String[] photoTitles = r.getStringArray(
                    R.array.Gallery176767_photo_titles);
                String[] photoCaptions = r.getStringArray(
                    R.array.Gallery176767_photo_captions);
                if (photoAssetFilenames != null &&
                    photoTitles != null &&
                    photoCaptions != null) {

                    // Create a new Fragment
                    result = PhotoViewerFragment.newInstance(
                        "Gallery176767/gallery_736333_498785_176767/" + photoAssetFilenames[position],
                        photoTitles[position],
                        photoCaptions[position],
                        captionsVisible,
                        captionStore);
        }
    }
            return result;
	}

        @Override
        public final int getCount() {
            // Note: this assumes that the titles and captions arrays have exactly the same
            // number of elements
            return getResources().getStringArray(
                R.array.Gallery176767_photo_files).length;
        }
    }


}
