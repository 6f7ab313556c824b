/*
 * Shows a swipeable full-screen viewer over a gallery of bundled asset images, with a title and
 * caption for each photo read from three parallel string-array resources. onCreate builds a
 * PhotoPagerAdapter for the pager, registers a receiver for wallpaper-changed broadcasts and
 * restores caption visibility; page callbacks and the captions menu item then push that visibility
 * into the fragments through updatePhotoFragment. Sharing wraps a content URI built from the asset
 * path in a chooser. Setting the wallpaper always goes through requestWritePermission first, then
 * setAsWallpaper either streams the asset straight to WallpaperManager or copies it into the
 * public Pictures directory and offers an attach-data chooser; the shared wallpaperPending flag
 * lets the receiver show one success toast.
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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
 * Implements OnPageChangeListener so that the pager reports scrolling and selection back to this
 * activity, which keeps caption visibility in step across pages.
 */
public class Gallery176739 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    PhotoViewPager pager;
    PhotoPagerAdapter adapter;
    int currentIndex = -1;
    
	/**
	 * Request code for the storage permission. requestWritePermission sets it to 2 before the
	 * rationale dialog uses it, and onRequestPermissionsResult only reacts to code 2.
	 */
	private int storagePermissionRequest;
	
    /**
     * Static, so one helper serves every instance of this activity; here it is used only to decide
     * whether the parent screen is reachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	 @Override
	 public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
     }
	 
     @Override
     protected boolean isParentReachable() {
 		return navigationHelper.isParentReachable(this, "material");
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
 	protected int getDetailOverridesResId() {
 		// Maps each unpinned detail style to its pinned counterpart, keeping the with-image and
 		// no-image variants apart; any other id passes through unchanged.
 		int id = super.getDetailOverridesResId();

 		if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
 			return R.style.DetailOverrides_PinnedWithBackgroundImage;
 		}
 		else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
 			return R.style.DetailOverrides_PinnedNoImage;
 		}

 		return id;
 	} 
 	
 	@Override
 	protected boolean isDetailActivity() {
 		return true;
 	}
 	
 	 @Override
 	 protected String getActivityTypeForAnalytics() {
 		return "Photo";
 	 }
 	 
 	 @Override
 	 protected String getActivityTitleForAnalytics() {
 		return getString(R.string.Gallery176739_activity_title);
 	 }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	 
    /**
     * While false, onCreate ignores any index_position extra and the pager opens on page 0.
     */
    private boolean restoreIndex = false;
    
    /**
     * These three ids are set in onCreate and point to parallel arrays indexed by page position.
     * getCount uses only the file array's length, so the title and caption arrays need at least as
     * many entries, or getItem indexes past their end.
     */
    private int captionStringsResId;
    private int titleStringsResId;
    private int largePhotoPathsResId;
    
    /**
     * Read once when the activity is constructed; it gates the menu item, the context menu entry
     * and setAsWallpaper.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Starts as captionsEnabled; onCreate and onRestoreInstanceState overwrite it from saved
     * state, which defaults to true when the key is absent.
     */
    private boolean captionsVisible = captionsEnabled;
    
    private CaptionStore captionStore = null;
    
    @Override
	protected void setContentView() {

        setContentView(R.layout.photo_main);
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
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set to true just before WallpaperManager.setStream, and cleared again either on IOException
     * or after the receiver has shown its toast.
     */
    private boolean wallpaperPending = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery176739_activity_title);
		
		captionsVisible = captionsEnabled;
		// Uses the same "CaptionState" key that onSaveInstanceState writes, so captions keep their
		// hidden or shown state across rotation.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		
		captionStore = CaptionStore.getInstance(this);
		
        captionStringsResId = R.array.Gallery176739_photo_captions;
        titleStringsResId = R.array.Gallery176739_photo_titles;
        largePhotoPathsResId = R.array.Gallery176739_photo_files;

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Any ACTION_WALLPAPER_CHANGED broadcast reaches the receiver, but it only reacts while
        // wallpaperPending is set.
        registerReceiver(wallpaperReceiver, intentFilter);

    	adapter = new PhotoPagerAdapter(getSupportFragmentManager());
	    pager = (PhotoViewPager)findViewById(R.id.pager);

        // Set the pager margin
        final int pageMarginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // 16dp is converted to whole pixels; for example, at a display density of 2.0 it becomes
        // 32 px, and the cast truncates any fraction.
        pager.setPageMargin(pageMarginPx);

	    pager.setAdapter(adapter);
        // Set after the adapter is attached, so scroll and selection callbacks refer to pages that
        // exist.
        pager.setOnPageChangeListener(this);
        
        if (restoreIndex) {
            int position = -1;
            final Bundle b = getIntent().getExtras();
            if (b != null) {
                // -1 serves as the "no extra" sentinel; setCurrentItem with false jumps to the
                // page without animating.
                position = b.getInt("index_position", -1);
            }
            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }

        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        
        // Remove the disabled items
        if (menu != null) {
	        // The inflated menu contains both optional items; each one is removed when its feature
	        // is disabled, so the switch in onOptionsItemSelected never sees it.
	        if (!captionsEnabled) {
	        	menu.removeItem(R.id.captions);
	        }
	        if (!wallpaperEnabled) {
	        	menu.removeItem(R.id.set_as_wallpaper);
	        }
        }
        
		if (shareEnabled) {
			// Share is added in code under R.id.share, the id that onOptionsItemSelected matches.
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			
			if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				
				if (item != null) {
			        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the content ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}
    

	/**
	 * A non-static inner class, so it reads and clears the activity's wallpaperPending field
	 * directly; the toast therefore appears at most once per pending set.
	 */
	private class WallpaperChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Check if the receiver was waiting to show the success toast
            if (wallpaperPending) {
            	Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            	wallpaperPending = false;
            }
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
	        // The action is encoded in the group id, 1 for wallpaper and 3 for share, while every
	        // item id is 0, so onContextItemSelected switches on getGroupId.
	        menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
        	menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
        final int index = pager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
            case 1:
            	// Set as wallpaper
            	if(wallpaperEnabled) {
					// Setting the wallpaper needs write access to external storage, so the request
					// goes through the permission check rather than calling setAsWallpaper
					// directly.
					requestWritePermission();
            	}
            	return true;
            case 2:
            	return true;
            case 3:
            	// Share

				if (shareEnabled) {
					// createShareIntent returns null when sharing is off or the page has no photo
					// path, so the result is checked before it is started.
					Intent sendIntent = createShareIntent(index);
					if (sendIntent != null) {
						startActivity(sendIntent);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.share:
            startActivity(createShareIntent(pager.getCurrentItem()));
            return true;
        case R.id.set_as_wallpaper:
			requestWritePermission();
            return true;
        case R.id.captions:
        	// Flips the shared flag first, so that every fragment updated below receives the new
        	// value.
        	captionsVisible = !captionsVisible;

            // Set the caption visibility on the current page
        	int currentPosition = pager.getCurrentItem();
        	// The current page receives true for the third argument, while the other cached pages
        	// below receive false.
        	updatePhotoFragment(currentPosition, captionsVisible, true);
        	
        	// Apply the caption state to all other cached fragments
        	for (int i = 0; i < adapter.getCount(); i++) {
        		Fragment f = null;
        		// Only positions that instantiateItem has recorded have an entry; a cleared or
        		// collected reference gives null, and that fragment is skipped.
        		WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
        		if (ref != null) {
        			f = ref.get();
        		}
        		PhotoViewerFragment frag = (PhotoViewerFragment)f;
        		if (i != currentPosition && frag != null) {
        			frag.setCaptionVisible(captionsVisible, false);
        		}
        	}

            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Returns "" when the position is outside the file array or its entry is empty; otherwise it
	 * puts the gallery asset folder in front, so an entry "a.jpg" becomes that folder plus
	 * "/a.jpg".
	 */
	private String getPhotoPath(int position) {
	    String path = "";
	    String[] paths = getResources().getStringArray(largePhotoPathsResId);
	    if (position >= 0 && position < paths.length) {
	        String p = paths[position];
	        if (p != "") {
	            path = "Gallery176739/gallery_736333_498785_176739/" + p;
	        }
	    }
	    return path;
	}
	
	private Intent createShareIntent(int position) {
		Intent intent = null;
		
		if (shareEnabled) {
			intent = createImageShareIntent(position);
			if (intent != null) {
				// Wraps the send intent in a chooser titled with share_using; a null result means
				// there is nothing to share.
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		
		return null;
    }
    
    private Intent createImageShareIntent(int position) {
        Intent sendIntent = null;
        if (shareEnabled) {
    		sendIntent = new Intent(Intent.ACTION_SEND); 
    		// The MIME type is fixed to image/jpeg whatever the file's extension is.
    		sendIntent.setType("image/jpeg");
	        String path = getPhotoPath(position);
	        if (path != "") {
				// The URI is the provider authority followed by the asset path; the receiving app
				// reads the image through that provider.
				Uri uri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + path);
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
	        } else {
	        	sendIntent = null;
	        }
        }
        return sendIntent;
    }
    
    /**
     * The direct WallpaperManager path runs only below API 9 when WallpaperFallback is
     * unsupported. Every other case copies the file to Pictures, finds or creates its MediaStore
     * row, and hands the image URI to an ATTACH_DATA chooser, with two further fallbacks if
     * nothing handles it.
     */
    private void setAsWallpaper(int position) {
    	if(wallpaperEnabled) {
    		if(Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported()) {
    			// Set the wallpaper directly from the asset
	    		String path = getPhotoPath(position);
	    	    if (path != "") {
		    	    try {
                        wallpaperPending = true;
		    	        // The raw asset stream goes to setStream; the WALLPAPER_CHANGED broadcast
		    	        // that follows triggers the success toast.
		    	        InputStream is = getResources().getAssets().open(path);
		    	        WallpaperManager.getInstance(this).setStream(is);
						getActivityTitleForAnalytics();
		    	    } catch (IOException e) {
                        wallpaperPending = false;
		    		    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		    	    }
	    	    }
    		} else {
		    	if(wallpaperEnabled) {
			    	// Set as wallpaper
					String path = getPhotoPath(position);
			    	if (path != "") {
						Uri pmuri = saveToPictures(position, wallpaperEnabled);
						File file = new File(pmuri.getPath());
						String filePath = file.getAbsolutePath();
						// Looks for an existing media row whose DATA column equals the saved
						// file's path; if no row matches, the branch below inserts one as long as
						// the file exists.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		 		                new String[] { MediaStore.Images.Media._ID },
		 		                MediaStore.Images.Media.DATA + "=? ",
		 		                new String[] { filePath }, null);
						Uri imageUri = null;
						if (cursor != null && cursor.moveToFirst()) {
						    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						    // Builds the item URI from the row id; for example, id 42 yields
						    // EXTERNAL_CONTENT_URI followed by "/42".
						    imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						            String.valueOf(id));
						} else if (file.exists()) {
						    ContentValues values = new ContentValues();
						    values.put(MediaStore.Images.Media.DATA, filePath);
						    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (imageUri != null) {
						    // ATTACH_DATA with an image type lets other apps offer "set as"
						    // targets; the grant flags let the chosen app open the MediaStore URI.
						    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
						    intent.setDataAndType(imageUri, "image/*");
						    intent.putExtra("mimeType", "image/*");
						    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent shareIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

			    	        try {
                                startActivity(shareIntent);
	    	        		} catch (ActivityNotFoundException e) {
							// No activity handles the chooser
								if (WallpaperFallback.isAvailable()) {
									WallpaperFallback.launch(this);
						    	} else {
						    		try {
							    		String path2 = getPhotoPath(position);
							    	    if (path2 != "") {
								    	    try {
                                                wallpaperPending = true;
								    	        InputStream is = getResources().getAssets().open(path2);
								    	        WallpaperManager.getInstance(this).setStream(is);
												getActivityTitleForAnalytics();
								    	    } catch (IOException e2) {
                                                wallpaperPending = false;
								    		    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								    	    }
							    	    }
						    		} catch (NullPointerException npe) {
						    			// Ignore a NullPointerException while setting the wallpaper
						    		}
								}
	    	        		}
						}
	    		    }
		    	}
    		}
    	}
    }
    
	private Uri saveToPictures(int position, boolean setIntoWallpaper) {
		Uri fileUri = null;
		File destFile = null;
		
		String path = getPhotoPath(position);
		if (path != "") {
			Uri pathUri = Uri.parse(path);
			if (pathUri != null) {
				final String fileNameFull = pathUri.getLastPathSegment();
				String fileName = "image";
				// The extension keeps the leading dot, e.g. ".jpg", because uniqueFilePath joins
				// the base and extension with no separator.
				String fileExt = fileNameFull.substring(fileNameFull.lastIndexOf("."));

	    		if(setIntoWallpaper) {
					fileName = "wallpaper";

					// Get the imported file name
					if (fileNameFull != null && !"".equals(fileNameFull)) {
						fileExt = fileNameFull.substring(fileNameFull.lastIndexOf("."));
					} else {
						fileExt = ".jpg";
					}
				} else {
					if (fileNameFull != null && !"".equals(fileNameFull)) {
						fileName = fileNameFull;
					} else {
						fileExt = ".jpg";
					}
				}

	    		File f;
				// From API 8 the public Pictures directory is used; before that the same location
				// is built by hand under the external storage root.
				if(Build.VERSION.SDK_INT >= 8) {
					f = new File(Environment.getExternalStoragePublicDirectory(
		                Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
				} else {
					f = new File(Environment.getExternalStorageDirectory()
		                    + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
				}
				
			    if (!f.exists()) {
			    	// Creates the whole directory chain on first use, so the unique-name check and
			    	// the copy work against an existing folder.
			    	f.mkdirs();
			    }
				
				
				{
					final String p = f != null ? f.getAbsolutePath() : null;
				        
					// Get a new file name that does not exist
					String imageFilePath = p != null ? uniqueFilePath(p, fileName, fileExt) : null;
				        
					if (imageFilePath != null) {
				        fileUri = Uri.parse(imageFilePath);
				        if (fileUri != null) {
				        	destFile = new File(fileUri.getPath());
				        }
					}
				}
				if (destFile != null) {
			        try {
		    	    	// openFd works only on assets stored uncompressed; a compressed asset
		    	    	// throws an IOException, which is caught here, and fileUri is still
		    	    	// returned.
		    	    	AssetFileDescriptor afd = getResources().getAssets().openFd(path);
		    	    	copyStream(afd, destFile);

					    // Asks the media scanner to index the new file, so that it shows up in
					    // gallery apps and in MediaStore.
					    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
					    sendBroadcast(scanFileIntent);
		            } catch (IOException e) {
		            	e.printStackTrace();
					}
				}
			}
		}
		
		return fileUri;
	}

    private static String uniqueFilePath(String dir, String fileName, String fileExt) {
        int identifier = 0;

        String nameUnique = fileName + fileExt;
        // Make a file object
        File f = new File(dir, nameUnique);
        // If the file exists, increment the number and try again
        while (f.exists()) {
            identifier++;
            nameUnique = fileName + identifier + fileExt;
            f = new File(dir, nameUnique);
        }
        
        return "file://" + dir + File.separator + nameUnique;
    }
    
    /**
     * Copies in 8 KB chunks from the asset's range into dst. Both streams are closed in finally
     * whether or not the copy succeeded, and any IOException is logged and rethrown to the caller.
     */
    private static void copyStream(AssetFileDescriptor afd, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int len;
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            while (true) {
                len = in.read(buffer);
                // read returns -1 at end of stream; a shorter read writes only len bytes of the
                // buffer.
                if (len == -1)
                    break;
                out.write(buffer, 0, len);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    /**
     * If the permission is already granted, it sets the current page as wallpaper right away.
     * Otherwise the answer comes back later in onRequestPermissionsResult under code 2, sometimes
     * after a rationale dialog whose OK button sends the request.
     */
    private void requestWritePermission() {

		storagePermissionRequest = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final String message = this.getString(R.string.file_save_permission_request);

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the activity as context, because inside the listener this
								// refers to the anonymous class.
								ActivityCompat.requestPermissions(Gallery176739.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
							case DialogInterface.BUTTON_NEGATIVE:
						}
					}
				};

				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener);

				builder.create().show();

			} else {
				// The literal 2 matches storagePermissionRequest and the case in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
        } else {
			// Permission has already been granted
			setAsWallpaper(pager.getCurrentItem());
		}
	}

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Called while the pages are scrolled.
     *
     * @param position Position index of the first page currently being displayed.
     * @param percentOffset Offset from the page at position.
     */
    @Override
    public void onPageScrolled(int position, float percentOffset, int positionOffsetPixels) {
        // Both pages that can be on screen during a drag get the current caption state; when
        // position is the last page, updatePhotoFragment's range check ignores position + 1.
        updatePhotoFragment(position, captionsVisible, false);
        updatePhotoFragment(position + 1, captionsVisible, false);
    }

    /**
     * Called when a new page becomes selected.
     *
     * @param position Position index of the new selected page.
     */
    @Override
    public void onPageSelected(int position) {
    	// Resets the pager's activeView field before the new page's caption state is applied.
    	pager.activeView = null;

        // Apply the caption state to the selected page
        updatePhotoFragment(position, captionsVisible, false);
    }

    // Set the caption state on a specific photo in the view pager
    private void updatePhotoFragment(int position, boolean animate, boolean cache) {
        // Get the fragment for the page from the adapter
        if (position >= 0 && position < adapter.getCount()) {
            // instantiateItem returns the existing fragment for the position or creates one
            // through getItem, and also records it in fragmentRefs; the range check keeps
            // positions such as -1 or getCount() out.
            PhotoViewerFragment frag = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
            if (frag != null) {
                frag.setCaptionVisible(animate, cache);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (outState != null) {
           	// Written under the key that onCreate and onRestoreInstanceState read back.
           	outState.putBoolean("CaptionState", captionsVisible);
        }
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle state) { 
    	if (state != null) {
    		// Restores the flag before calling super, with true as the default when the key is
    		// missing.
    		captionsVisible = state.getBoolean("CaptionState", true);
    	}
        super.onRestoreInstanceState(state);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * Builds a PhotoViewerFragment for each position. fragmentRefs maps positions to weak
     * references so the activity can reach live fragments without keeping destroyed ones in
     * memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    	Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    	
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

		@Override
        public Fragment getItem(int position) {
		    Fragment frag = null;
		    Resources resources = getResources();
		    if (resources != null) {
		    	String[] fileArray = resources.getStringArray(largePhotoPathsResId);
		    	String[] titleArray = resources.getStringArray(titleStringsResId);
		    	String[] captionArray = resources.getStringArray(captionStringsResId);
		    	
		    	if (fileArray != null && titleArray != null && captionArray != null) {
		    		// Each fragment receives its asset path, title and caption for that position,
		    		// plus the current caption visibility and the shared CaptionStore.
		    		frag = PhotoViewerFragment.newInstance("Gallery176739/gallery_736333_498785_176739/" + fileArray[position], titleArray[position], captionArray[position], captionsVisible, captionStore);
		    	}
		    }
		    return frag;
        }

        @Override
        public int getCount() {
            // Re-reads the file array on every call; the page count is that array's length.
            return getResources().getStringArray(largePhotoPathsResId).length;
        }
        
        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment)obj;
                WeakReference<Fragment> ref = fragmentRefs.get(position); 
                if (ref != null) {
                    // Clears the previous reference before replacing it, so each position holds
                    // only one live entry.
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }
            return obj;
        }
        
        @Override
        public void destroyItem(final ViewGroup container, int position, Object object) {
    	    super.destroyItem(container, position, object);
    	    
    	    // Clears the reference but leaves the key in the map, so later lookups find a
    	    // reference whose get returns null.
    	    WeakReference<Fragment> ref = fragmentRefs.get(position);
    	    if (ref != null) {
    	    	ref.clear();
    	    }
        }
	}
}
