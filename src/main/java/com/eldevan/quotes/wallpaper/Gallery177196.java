/*
 * Shows a swipeable gallery of photos bundled as app assets, one fragment per page, built from
 * parallel string-array resources of file names, titles and captions. The page adapter keeps weak
 * references to live fragments by position, so the caption toggle can update pages that already
 * exist, while new pages read the current toggle when they are created. Sharing sends the current
 * photo's asset path through a content URI chooser. Setting a wallpaper first checks storage
 * permission, copies the asset to the public Pictures folder, finds or inserts a MediaStore row,
 * and offers an "attach data" chooser, falling back to setting the stream directly. A receiver
 * registered in onCreate and unregistered in onDestroy shows a success toast only while
 * wallpaperPending is set.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own page-change listener so that caption visibility is reapplied to pages as they
 * scroll into view or become selected.
 */
public class Gallery177196 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so every instance of the activity shares one helper; the shown code uses it only in
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int pendingIndex = -1;
	private boolean hasIndexExtra = false;

	// control flags
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

	private boolean shareEnabled = true;
	private boolean captionsAvailable = true;
	/**
	 * Created once with the activity; the register call in onCreate and the unregister call in
	 * onDestroy must stay paired.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

	/**
	 * Set to true just before a direct WallpaperManager.setStream call and cleared on IOException
	 * or by the receiver, so the success toast belongs to a wallpaper set directly by this
	 * activity.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Only an initial value; onCreate overwrites it from the saved bundle or from
	 * captionsAvailable.
	 */
	private boolean captionsVisible = captionsAvailable;
	private CaptionStore captionStore = null;

	/**
	 * Kept in a field because the rationale dialog's OK listener runs after
	 * setWallpaperWithPermission has returned and still needs the code.
	 */
	private int permissionRequestCode;

	private Uri exportPhotoToStorage(int index, boolean forWallpaper) {
		Uri result = null;
		File externalFile = null;
		String assetPath = getPhotoAssetPath(index);
		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			if (assetUri != null) {
				// The last path segment of the asset path is the file name, e.g. ".../photo3.png"
				// gives "photo3.png" and the extension ".png".
				String filename = assetUri.getLastPathSegment();
				String extension = filename.substring(filename.lastIndexOf("."));
                // For a wallpaper the base name becomes "wallpaper" and the extension is kept, so
                // repeated exports give wallpaper.png, wallpaper1.png and so on through
                // uniqueFilePath.
                if (forWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
				String path = "";
				File directory;
				// Builds the same Pictures/subfolder location either way: on API 8 and later
				// through the public-directory call, and on older platforms by joining the path by
				// hand.
				if (android.os.Build.VERSION.SDK_INT >= 8) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
							+ File.separator + "Family Quotes Wallpapers");
				}
				// Created on demand so that the existence probing in uniqueFilePath and the file
				// copy have a parent directory.
				if (!directory.exists()) {
					directory.mkdirs();
				}
				path = directory.getAbsolutePath();
				if (path != null) {
					path = uniqueFilePath(path, filename, extension);
				}
				if (path != null) {
					result = Uri.parse(path);
					if (result != null) {
						externalFile = new File(result.getPath());
					}
				}
				if (externalFile != null) {
					try {
						AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
						copyStream(afd, externalFile);
						// The scan request is what lets the copy appear in MediaStore;
						// applyWallpaper still inserts a row itself if the scan has not finished.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
					} catch (IOException e) {
						// Copy errors are only logged, so the method still returns the target Uri.
						e.printStackTrace();
					}
				}
			}
		}
		
        return result;
	}
	
	private static String uniqueFilePath(String path, String filename, String extension) {
		int i = 0;
		String name = filename + extension;
		File file = new File(path, name);
		while (file.exists()) {
			i++;
			name = filename + i + extension;
			file = new File(path, name);
		}
		return "file://" + path + File.separator + name;
	}

	/**
	 * Shared entry point for the options menu and the context menu. If WRITE_EXTERNAL_STORAGE is
	 * already granted, it applies the wallpaper at once. Otherwise it shows a rationale dialog or
	 * requests the permission directly, and after a grant onRequestPermissionsResult applies the
	 * page that is current at that later moment.
	 */
	private void setWallpaperWithPermission() {
        int requestCode = 2;
        permissionRequestCode = requestCode;

        // Check Permissions Now
        if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. If a rationale should be shown,
            // explain first. Otherwise, request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response!
                // After the user sees the explanation, try again to request the permission.

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// The request is made only from OK; Cancel does nothing, so no
								// wallpaper is set until the user retries.
								ActivityCompat.requestPermissions(Gallery177196.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, dialogClickListener)
						.setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						0x02);
            }
        } else {
        	applyWallpaper(viewPager.getCurrentItem());
        }
    }
	
	/**
	 * Indices outside the pager's range are ignored, e.g. index+1 on the last page.
	 * instantiateItem hands back the adapter's existing fragment for that position or creates one,
	 * and it also records the fragment in fragmentCache.
	 */
	private void refreshFragment (int index, boolean captionsVisible, boolean animate) {
		if ((index >= 0) && (index < pagerAdapter.getCount())) {
			PhotoViewerFragment pvFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, index);
			if (pvFragment != null) {
				pvFragment.setCaptionVisible(captionsVisible, animate);
			}
		}
	}
	
    /**
     * Copies through an 8 KB buffer and closes both streams in finally. IOExceptions are logged
     * and rethrown, so exportPhotoToStorage's catch decides what happens next.
     */
    private static void copyStream(AssetFileDescriptor input, File output) throws IOException {
    	BufferedInputStream in = null;
    	BufferedOutputStream out = null;
    	try {
    		byte[] byteBuffer = new byte[8192]; 
    		in  = new BufferedInputStream(input.createInputStream());
    		out = new BufferedOutputStream(new FileOutputStream(output));
    		int bytesRead;
			while ((bytesRead = in.read(byteBuffer)) != -1) {
	    		out.write(byteBuffer, 0, bytesRead);
	        }
    	} catch (IOException e) {
			e.printStackTrace();
			throw e;
    	} finally {
    		try {
    			if (in != null) {
    				in.close();
    			}
    			if (out != null) {
    				out.close();
    			}
    		} catch (IOException e) {
				e.printStackTrace();
				throw e;
    		}
    	}
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int positionOffsetPixels) { // page scrolled: refresh this page and the next
        refreshFragment(arg0, captionsVisible, false);
        refreshFragment(arg0 + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int arg0) { // page selected
    	viewPager.activeView = null;
        refreshFragment(arg0, captionsVisible, false);
    }

	/**
	 * Returns null when sharing is off or the index has no asset. Otherwise it returns a chooser
	 * around ACTION_SEND whose stream is the provider authority followed by the asset path. The
	 * MIME type is always image/jpeg, whatever the file extension is.
	 */
	private Intent createShareIntent(int currentIndex) {
		Intent shareIntent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String assetPath = getPhotoAssetPath(currentIndex);
				if (assetPath != "") {
					Uri contentUri = Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + assetPath);
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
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

	/**
	 * Maps a page index to the asset-relative path, using the same prefix as the adapter's
	 * getItem, so sharing, export and display all point at one file. It returns an empty string
	 * for an out-of-range index or an empty entry, and callers check for that to skip their work.
	 */
	private String getPhotoAssetPath(int currentIndex) {
		String index = "";
		Resources res =  getResources();
		String [] photo_files = res.getStringArray(R.array.Gallery177196_photo_files);
		if ((currentIndex >= 0) && (currentIndex < photo_files.length) && (photo_files[currentIndex] != "")) {
			index = "Gallery177196/" + "gallery_736333_498785_177196" + "/" + photo_files[currentIndex];
		}
		return index;
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery177196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
    
	/**
	 * Switches the two unpinned detail styles to their pinned counterparts and returns any other
	 * style unchanged.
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
	 * Dispatches on the group ids that onCreateContextMenu assigns: 1 sets the wallpaper and 3
	 * shares. Group 2 is consumed with no action, and any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	int currentIndex = viewPager.getCurrentItem();
    	if (currentIndex != -1) {
    	    switch (item.getGroupId()) {
    	        case 1: // Wallpaper
    	            if (wallpaperEnabled) {
				setWallpaperWithPermission();
    	            }
    	            break;
    	        case 2: // Captions
    	            break;
    	        case 3: // Share
    	            if (shareEnabled) {
    					Intent shareIntent = createShareIntent (currentIndex);
    					if (shareIntent != null) {
    						startActivity(shareIntent);
    					}
    				}
    	        	break;
    	        default: // Supercall
    	            return super.onContextItemSelected(item);
    	    }
    	    return true;
    	}
    	return super.onContextItemSelected(item);
    }
    
	/**
	 * Caption state is restored before the adapter is created, so the first fragments built in
	 * getItem already get the right flag.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setToolbarTitle(R.string.Gallery177196_activity_title);
		if (savedInstanceState != null) {
			// If the key is missing, captions default to visible.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsAvailable;
		}
        captionStore = CaptionStore.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        // Set up the view pager and adapter
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager)findViewById(R.id.pager);
		// The 16dp page gap is converted to pixels through the display density, e.g. 32 px at
		// density 2.0.
		viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16.0f, getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// If an index was passed in, switch to it.
        if (hasIndexExtra) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			int index = -1;
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}
            // The index_position extra selects the starting page without a scroll animation; -1
            // leaves the pager on its first page.
            if (index != -1) {
            	viewPager.setCurrentItem(index, false);
            }
        }
        
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

	/**
	 * The group ids used here are the values onCreateContextMenu's counterpart,
	 * onContextItemSelected, switches on; an item is omitted while its feature is off.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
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
     * Removes inflated items whose feature is off, then adds Share in code with the id R.id.share,
     * so onOptionsItemSelected handles it. Share is always shown as a toolbar action with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
	        if (!captionsAvailable) {
	        	menu.removeItem(R.id.captions);
	        }
	        if (!wallpaperEnabled) {
	        	menu.removeItem(R.id.set_as_wallpaper);
	        }
        }
        if (shareEnabled) {
        	MenuItem shareButton = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareButton != null) {
	            shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareButton != null) {
	                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareButton.setIcon(R.drawable.ic_share_black_24dp);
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
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.captions:
	        	// Flips the flag, then animates only the visible page; every other live page is
	        	// updated without animation below.
	        	captionsVisible = !captionsVisible;
	        	int currentIndex = viewPager.getCurrentItem();
	        	refreshFragment(currentIndex, captionsVisible, true);
	        	// Only fragments whose weak reference is still alive are touched. Pages created
	        	// later read captionsVisible in getItem, so they start in the new state.
	        	for (int index = 0; index < pagerAdapter.getCount(); index++) {
	        		// Only update fragments that are still alive in the cache
	        		Fragment fragment = null;
	        		WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(index);
	        		if (reference != null) {
	        			fragment = reference.get();
	        		}
	        		PhotoViewerFragment pvFragment = (PhotoViewerFragment)fragment;
	        		if ((index != currentIndex) && (pvFragment != null)) {
	        			pvFragment.setCaptionVisible(captionsVisible, false);
	        		}
	        	}
	        	return true;
	        case R.id.set_as_wallpaper:
	            setWallpaperWithPermission();
	            return true;
	        case R.id.share:
				Intent shareIntent = createShareIntent (viewPager.getCurrentItem());
				startActivity(shareIntent);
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
     * Code 0x02 matches both request paths in setWallpaperWithPermission. If the request is
     * cancelled, grantResults is empty; on denial nothing happens.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 0x02: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyWallpaper(viewPager.getCurrentItem());
				}
				return;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Rereads the caption flag with the same key and default as onCreate before super restores the
	 * views.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onResume() {
		super.onResume();
	}
    
	/**
	 * The caption flag is written under the key that onCreate and onRestoreInstanceState read
	 * back.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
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
        this.setContentView(R.layout.photo_main);
    }
    
    /**
     * On API 9 and later, or when the fallback reports support, it exports the file, resolves a
     * MediaStore content Uri and offers an ATTACH_DATA chooser so another app sets the wallpaper.
     * Otherwise it streams the asset straight into WallpaperManager.
     */
    private void applyWallpaper(int currentIndex) {
    	if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT >= 9) || WallpaperFallback.isSupported()) {
                if (wallpaperEnabled) {
                    String assetPath = getPhotoAssetPath(currentIndex);
                    if (assetPath != "") {
                    	// wallpaperEnabled is true on this path, so the export uses the
                    	// "wallpaper" base name.
                    	Uri exportUri = exportPhotoToStorage(currentIndex, wallpaperEnabled);
                    	File externalFile = new File(exportUri.getPath());
						String exportPath = externalFile.getAbsolutePath();
						// Looks up the row by absolute path. The scan requested during export may
						// not have finished yet, so if no row is found but the file exists, a row
						// is inserted with that path.
						Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
								MediaStore.Images.Media.DATA + "=? ",
								new String[]{exportPath}, null);
						Uri imageUri = null;
						if (c != null && c.moveToFirst()) {
							int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (externalFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, exportPath);
							imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}

						if (imageUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(imageUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// The read and write grants let the chosen app open the MediaStore
							// Uri.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException anf) {
								// When no activity can be started, the fallback is tried first;
								// only without it is the asset set directly.
								if (WallpaperFallback.isAvailable()) {
									WallpaperFallback.launch(this);
								} else {
									// No app handles "set as": set the wallpaper directly
									try {
										if (assetPath != "") {
											// The flag is raised before setStream, so the change
											// broadcast that follows leads to the success toast.
											wallpaperPending = true;
											InputStream is = getResources().getAssets().open(assetPath);
											WallpaperManager wm = WallpaperManager.getInstance(Gallery177196.this);
											wm.setStream(is);

											getActivityTitleForAnalytics();
										}
									} catch (IOException ioe) {
										// Clearing the flag on failure keeps a later, unrelated
										// wallpaper change from showing the success toast.
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									} catch (NullPointerException npe) {
									}
								}
							}
						}
                    }
                }
            } else {
                // Platforms below API 9 without fallback support take this path and set the asset
                // directly, with no file export.
                String assetPath = getPhotoAssetPath(currentIndex);
    			try {
                    if (assetPath != "") {
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        WallpaperManager wm = WallpaperManager.getInstance(Gallery177196.this);
                        wm.setStream(is);

        				getActivityTitleForAnalytics();
                    }
    			} catch (IOException ioe) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    			}
            }
    	}
    }

	/**
	 * Builds pages from the photo arrays. The base class destroys off-screen fragments and saves
	 * their state, and fragmentCache mirrors the live ones by position through weak references, so
	 * the caption toggle can reach them without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentCache =
				new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
		
		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but keeps the map entry, so later lookups get null and skip
            // that position.
            WeakReference<Fragment> referenceToDestroy = fragmentCache.get(position);
	         if (referenceToDestroy != null) {
	             referenceToDestroy.clear();
	         }
        }

		@Override
        public int getCount() {
			// The count comes from the files array alone, so the titles and captions arrays must
			// be at least as long, because getItem indexes all three with the same position.
			return getResources().getStringArray(R.array.Gallery177196_photo_files).length;
        }
		
		@Override
        public Fragment getItem(int index) {
			Fragment result;
			Resources res =  getResources();
			if (res != null) {
				String [] photo_files = res.getStringArray(R.array.Gallery177196_photo_files);
				String [] photo_titles = res.getStringArray(R.array.Gallery177196_photo_titles);
				String [] photo_captions = res.getStringArray(R.array.Gallery177196_photo_captions);
				if ((photo_files != null) && (photo_titles != null) && (photo_captions != null)) {
					// captionsVisible is read at creation, so a newly built page matches the
					// current toggle.
					result = PhotoViewerFragment.newInstance("Gallery177196/" + "gallery_736333_498785_177196" + "/" + photo_files[index],
							photo_titles[index], photo_captions[index], captionsVisible, captionStore);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
            return result;
        }

		@Override
        public Object instantiateItem(ViewGroup container, int position) {
			Fragment resultFragment;
            // The base class returns the existing fragment or makes one through getItem; any older
            // reference for the position is cleared and replaced, so the map holds at most one
            // reference per position.
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                resultFragment = (PhotoViewerFragment) result;
		         WeakReference<Fragment> referenceToDestroy = fragmentCache.get(position);
		         if (referenceToDestroy != null) {
		             referenceToDestroy.clear();
		         }
		   	     fragmentCache.put(position, new WeakReference<Fragment>(resultFragment));
            } else {
            	resultFragment = null;
            }
            return resultFragment;
        }
    }
    
	/**
	 * Shows the success toast only while wallpaperPending is set and then clears the flag, so each
	 * direct set gives at most one toast.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
		    }
		}
	}
}
