/*
 * Shows one gallery's photos in a swipeable pager, building a fragment per entry of the photo file
 * array, and lets the user toggle captions, share the current photo, or set it as wallpaper.
 * Captions follow one activity-wide flag: new fragments read it in getItem, and live fragments are
 * updated through updateCaptionState or the adapter's weak-reference map. A wallpaper request
 * passes through ensureStoragePermission, then either streams the asset into WallpaperManager or
 * copies it to a public Pictures folder and offers it through an ACTION_ATTACH_DATA chooser. A
 * receiver registered for the activity's lifetime turns a wallpaper change into a success toast
 * only when this screen set it directly.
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
 * The pager over Gallery126834's photos, which the photo index opens at the tapped photo
 * (the intent's index_position).
 */
public class Gallery126834_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static and holds no state, so one instance serves every instance of this screen.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * Read by the rationale dialog's OK button when it asks for permission;
	 * ensureStoragePermission sets it to 2 first.
	 */
	private int permissionRequestCode;
	int selectedPosition = -1;
	/**
	 * Always true here, so onCreate always reads a start page from the intent.
	 */
	private boolean hasStartIndex = true;
	/**
	 * Evaluated once when the activity is constructed; it gates the wallpaper items in both the
	 * context and options menus as well as setAsWallpaper itself.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	/**
	 * Starting caption state on a fresh launch; when false, onCreateOptionsMenu also removes the
	 * captions item.
	 */
	private boolean captionsDefault = true;
	
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	/**
	 * Written only on the main thread, by setAsWallpaper and by the receiver, which runs there
	 * because it is registered without a handler.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Initialized from captionsDefault, then replaced in onCreate and again in
	 * onRestoreInstanceState when state is restored.
	 */
	private boolean captionsVisible = captionsDefault;
	private CaptionStore captionStore = null;

	/**
	 * FragmentStatePagerAdapter keeps fragments only for pages near the current one and rebuilds
	 * others through getItem, so a page's fragment may be created more than once.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Weak references keyed by page position let the caption toggle reach live fragments
		 * without keeping them alive. destroyItem clears a reference but leaves its key in the
		 * map.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter( FragmentManager fm ) {
			super(fm);
		}

		@Override
		public final int getCount() {
			// Page count comes from the file array alone. getItem indexes the titles and captions
			// arrays by the same position, so they must be at least as long.
			return getResources().getStringArray(R.array.Gallery126834_photo_files).length;
		}
		
		@Override
			   public final void destroyItem(ViewGroup container, int position, Object object) {
			      super.destroyItem(container, position, object);
			      // Because the key stays, fragmentRefs can hold cleared references, and readers
			      // must check get() for null as onOptionsItemSelected does.
			      WeakReference<Fragment> ref = fragmentRefs.get(position);
			      if (ref != null) ref.clear();
			}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// super returns the fragment it already holds for this position or a new one from
			// getItem; either way the map is repointed at it, clearing any older reference.
			Object ret = super.instantiateItem(container, position);
			if (ret != null) {
				PhotoViewerFragment f = (PhotoViewerFragment) ret;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) ref.clear();
				fragmentRefs.put(position, new WeakReference<Fragment>(f));
			}
			return ret;
		}

		@Override
		public final Fragment getItem( int position ) {
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery126834_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery126834_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery126834_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// This prefix must stay identical to the one in getPhotoAssetPath, which the
					// wallpaper and share paths use.
					return PhotoViewerFragment.newInstance(
							 "Gallery126834/gallery_736333_498785_126834/" + photoFiles[position],
							 photoTitles[position],
							 photoCaptions[position],
							 captionsVisible,
							 captionStore
					);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}
	
	private Uri prepareWallpaperFile(int position, boolean checkWallpaperSupport) {
		String assetPath = getPhotoAssetPath(position);
		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			
			String name = null;
			String extension = null;
			if (assetUri != null) {
				String assetFileName =  assetUri.getLastPathSegment();
				extension = assetFileName.substring(assetFileName.lastIndexOf("."));
				if (checkWallpaperSupport) {
					if (assetFileName == null || "".equals(assetFileName)) {
						name = "wallpaper";
						extension = ".jpg";
					} else {
						extension = assetFileName.substring(assetFileName.lastIndexOf("."));
						name = "wallpaper";
					}
				} else {
					if (assetFileName == null || "".equals(assetFileName)) {
						name = "image";
						extension = ".jpg";
					} else {
						name = assetFileName;
					}
				}
			} else {
				return null;
			}
			
			File file = null;
			File parentDir = null;
			
			// From FROYO on, the platform's public Pictures directory is used; older versions
			// build the same folder by hand under external storage.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				parentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
			} else {
				parentDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
			}
			
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			
			String uniqueFileUri = parentDir.getAbsolutePath();
			if (uniqueFileUri != null) {
				uniqueFileUri = uniqueFileUri(uniqueFileUri, name, extension);
			}
			Uri result = null;
			if (uniqueFileUri != null) {
				result = Uri.parse(uniqueFileUri);
				if (result != null) {
					file = new File(result.getPath());
				}
			}
			
			if(file != null) {
				//Copy input to output file
				try {
					// openFd works only for assets stored uncompressed in the APK; a compressed
					// asset raises an IOException here, so no copy is made and the scan is
					// skipped.
					AssetFileDescriptor assetDescriptor = getResources().getAssets().openFd(assetPath);
					copyAssetToFile(assetDescriptor, file);
					// Scanning makes the new file visible to other apps. If the copy throws, the
					// error is only printed and the Uri is still returned.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return result;
		} else {
			return null;
		}
	}
	
	private static String uniqueFileUri(String path, String filename, String extension) {
		File file;
		
		String name = filename + extension;
		file = new File(path, name);
		int i = 0;
		while (file.exists()) {
			i++;
			name = filename + i + extension;
			file = new File(path, name);
		}
		return "file://" + path + File.separator + name;
	}
	
	/**
	 * Request code 2 must match the case in onRequestPermissionsResult. With permission already
	 * held, the wallpaper is set at once. Otherwise it is set only after a grant arrives there.
	 * Cancel in the rationale dialog does nothing.
	 */
	private void ensureStoragePermission() {
		permissionRequestCode = 2;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// True after the user has declined once, so the reason is shown first and the request
			// is made only if they press OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions( Gallery126834_Content.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								permissionRequestCode );
						break;
			
			        case DialogInterface.BUTTON_NEGATIVE:
						break;
			        }
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this); 
				AlertDialog alertDialog = builder.setMessage(text).setPositiveButton(
						android.R.string.ok,
						dialogClickListener).setNegativeButton(android.R.string.cancel,
								dialogClickListener).create();
				alertDialog.show();
			} else {
				// Reached on a first request, or after the user chose not to be asked again, in
				// which case the system reports a denial and nothing is set.
				ActivityCompat.requestPermissions( this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2 );
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	// ViewPager.OnPageChangeListener
	
	@Override
	public final void onPageScrollStateChanged( int state ) { }
	
	/**
	 * During a drag both the outgoing page and the next one are on screen, which is why the
	 * neighbour is refreshed as well.
	 */
	@Override
	public final void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
		// Refreshes the captions for position and position + 1, without fading.
		updateCaptionState(position, captionsVisible, false);
		updateCaptionState(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected( int position ) {
		pager.activeView = null;
		updateCaptionState(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Gallery126834_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		int overridesResId = super.getDetailOverridesResId();
		// Gallery screens always use the pinned variant of whichever detail style the parent
		// returns.
		if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			overridesResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return overridesResId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array ActivityIndexHelper searches; isParentReachable is true only when this
		// class's name is in it.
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
		int currentItem = pager.getCurrentItem();
		if (currentItem != -1) {
			// Group ids 1 and 3 match the items added in onCreateContextMenu. Group 2 is consumed
			// without action.
			switch (item.getGroupId()) {
			case 1:
				// Goes through the same permission step as the options menu item, so the wallpaper
				// is set for the page current at that time.
				if (wallpaperEnabled) {
					ensureStoragePermission();
				}
				break;
			case 2:
				break;
			case 3:
				if (shareEnabled) {
					// Null when the current page has no asset path, hence the check before
					// starting it.
					Intent intent = createShareIntent(currentItem);
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery126834_activity_title);
		
		// "CaptionState" is shared with onSaveInstanceState and onRestoreInstanceState. A fresh
		// start uses captionsDefault, while a restore defaults to true.
		captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
		// Must be set before the adapter is created below, because getItem hands it to every
		// fragment it builds.
		captionStore  = CaptionStore.getInstance(this);

		IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Must stay paired with unregisterReceiver in onDestroy. Unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		registerReceiver(wallpaperChangedReceiver, wallpaperIntentFilter);
		
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// The layout set by the base onCreate through setContentView must hold a PhotoViewPager
		// with the id pager.
		pager = (PhotoViewPager) this.findViewById(R.id.pager);
		// Converts a 16 dp page gap to pixels. At density 2.0 that gives 32 px.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		// Attached before the start page is set, so jumping to another page is also reported
		// through onPageSelected.
		pager.setOnPageChangeListener(this);

		//Show the selected page
		if (hasStartIndex) {
			int position = -1;
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				// A missing extra yields -1, which leaves the pager on its first page.
				position = bundle.getInt("index_position", -1);
			}
			if (position != -1) {
				// No smooth scroll, so the screen opens directly on the tapped photo; ViewPager
				// clamps an index past the end to the last page.
				pager.setCurrentItem(position, false);
			}
		}
		// The slot is tried now and again from onDelayedAdLoad after the screen is posted; each
		// call sets its visibility afresh.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Every item uses id 0, so onContextItemSelected tells them apart by group alone.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		// The captions and wallpaper items are dropped when those features are off. Share is added
		// separately so it can show as an action icon.
		if (menu != null) {
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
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
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch (item.getItemId()) {
				
		case R.id.captions:
			// The current page fades its caption, and other live pages switch instantly. Pages
			// without a live fragment pick up captionsVisible from getItem when rebuilt.
			captionsVisible ^= true;
			int currentItem = pager.getCurrentItem();
			updateCaptionState(currentItem, captionsVisible, true); //current
			// For example, with five pages and page 2 current, pages 0, 1, 3 and 4 are checked,
			// and only those with a live fragment in the map change.
			for (int i = 0; i < pagerAdapter.getCount(); ++i) { //rest
				WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
				PhotoViewerFragment frag = (PhotoViewerFragment) (ref != null ?
						ref.get() : null);
				if (i != currentItem && frag != null) {
					frag.setCaptionVisible(captionsVisible, false);
				}
			}
			return true;
			
		case R.id.set_as_wallpaper:
			ensureStoragePermission();
			// Same entry point as the context menu's wallpaper item, so both share the permission
			// flow and request code.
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// An empty grantResults means the request was interrupted, and it is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		if (savedInstanceState != null) {
			// Runs after onCreate, so it reapplies the same saved flag onCreate already read.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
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

	@Override
	protected void setContentView() {
		// The layout must provide the pager and contentAdLayout ids that onCreate looks up.
		setContentView(R.layout.photo_main);
	}
	
	private String getPhotoAssetPath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery126834_photo_files);
		// Returns "" for a position outside the file array.
		if ((position >= 0) && (position < photoFiles.length) && (photoFiles[position] != "")) {
			return "Gallery126834/gallery_736333_498785_126834/" + photoFiles[position];
		} else {
			return "";
		}
	}
	/**
	 * Shares through the app's asset content provider, with the asset path appended to its
	 * authority, always typed image/jpeg. Returns null when sharing is off or the position has no
	 * asset.
	 */
	private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent intent = null;
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String assetPath = getPhotoAssetPath(position);
				// The asset path follows the authority, so the provider receives it as the Uri's
				// path.
				if (assetPath != "") {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider" + "/" + assetPath));
				} else {
					intent = null;
				}
			}
			if (intent != null) {
				// A chooser makes the user pick a target each time rather than reusing a default
				// app.
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return null;
	}

	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			// There are two routes. Below Gingerbread without fallback support, the asset is
			// streamed straight into WallpaperManager. Otherwise it is copied to a public file,
			// given a MediaStore Uri, and handed to an ACTION_ATTACH_DATA chooser.
			if ((Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) && !WallpaperFallback.isSupported()) {
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					try {
						// wallpaperSetPending is raised before setStream so that the
						// ACTION_WALLPAPER_CHANGED broadcast it triggers shows the success toast.
						// It is cleared again if the asset cannot be opened, so a later change
						// made by another app stays silent.
						wallpaperSetPending = true;
						InputStream stream = getResources().getAssets().open(assetPath);
						WallpaperManager.getInstance(this).setStream(stream);
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (wallpaperEnabled) {
					String assetPath = getPhotoAssetPath(position);
					if (assetPath != "") {
						// On this branch wallpaperEnabled is true, so the copy is named wallpaper
						// plus the asset's extension.
						Uri assetUri = prepareWallpaperFile(position, wallpaperEnabled);
						File file = new File(assetUri.getPath());
						String photoPath = file.getAbsolutePath();
						ContentResolver cr = getContentResolver();
						String[] columns= { MediaStore.Images.Media._ID }; 
						// The copied file is looked up in MediaStore by its absolute path. A hit
						// becomes EXTERNAL_CONTENT_URI plus the row _ID. A miss inserts a new row,
						// but only if the file exists, since the copy may have failed.
						Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.MediaColumns.DATA + "=? ", new String[] { photoPath }, null); 

						Uri photoUri = null; 
						if((cur != null) && cur.moveToFirst()) { 
							// The row id is read as an int and appended as text, so id 42 gives
							// EXTERNAL_CONTENT_URI/42.
							int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID)); 
							photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (String.valueOf(id)));
						} else { 
							if (file.exists()) {
								ContentValues values = new ContentValues(); 
								values.put(MediaStore.MediaColumns.DATA, photoPath); 
								// insert may return null, in which case photoUri stays null and no
								// chooser is shown.
								photoUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
							}
						}
						
						if (photoUri != null) {
							final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(photoUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Lets the receiving app read the MediaStore Uri without holding
							// storage permission itself.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooserIntent);
								// A successful start returns with wallpaperSetPending unchanged,
								// so this route itself arms no success toast.
								return;
							} catch (ActivityNotFoundException e) {
								// fall back to setting the wallpaper directly
								// through the WallpaperManager
								if (WallpaperFallback.isAvailable()) {
									WallpaperFallback.launch(this);
									return;
								}
								try {
									if (assetPath != "") {
										try {
											// Same direct route as the pre-Gingerbread branch,
											// raising the flag before setStream and clearing it on
											// failure.
											wallpaperSetPending = true;
											InputStream stream = getResources().getAssets().open(assetPath);
											WallpaperManager.getInstance(this).setStream(stream);
											getActivityTitleForAnalytics();
										} catch (IOException e2) {
											wallpaperSetPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e2) {
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void updateCaptionState(int item, boolean isVisible, boolean fade) {
		// Out-of-range indexes are ignored. This keeps the position + 1 call from the scroll
		// callback harmless on the last page.
		if (item >= 0 && item < pagerAdapter.getCount()) {
			// Goes through instantiateItem rather than fragmentRefs, so the adapter's fragment for
			// that position is used and fragmentRefs is refreshed as a side effect.
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, item);
			if (fragment != null) {
				fragment.setCaptionVisible(isVisible, fade);
			}
		}
	}
	
	/**
	 * Copies in 8 KB chunks. Any IOException is printed and rethrown to the caller. Both streams
	 * are closed in finally, input first.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetDescriptor,
	                                    File file) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        byte[] buffer = new byte[8192];
	        int read;
	        in = new BufferedInputStream(assetDescriptor.createInputStream());
	        out = new BufferedOutputStream(new FileOutputStream(file));

	        // read returns -1 at end of stream and may fill less than the buffer, so only the
	        // bytes read are written; when each read fills the buffer, a 20,000-byte asset goes
	        // out as 8192, 8192 and 3616 bytes.
	        while((read = in.read(buffer)) != -1){
	            out.write(buffer, 0, read);
	        }
	    } catch (IOException e) {
			e.printStackTrace();
			// Rethrown so the catch in prepareWallpaperFile sees the failure and skips the media
			// scan broadcast.
			throw e;
	    } finally {
	        try {
			if(in != null) in.close();
			if(out != null) out.close();
	    } catch (IOException e) {
		e.printStackTrace();
		throw e;
	   }
	}
	}
	/**
	 * Toasts only while this activity has a direct wallpaper set outstanding, then clears the
	 * flag, so each set gives at most one toast. Its registration spans onCreate to onDestroy.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Every wallpaper change in the system reaches this receiver; the flag is what
			// restricts the toast to this screen's direct sets.
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;				
			}
		}

	}

}
