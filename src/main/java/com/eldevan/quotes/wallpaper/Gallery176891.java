/*
 * Shows a swipeable gallery of images bundled as app assets, where each page is a fragment built
 * from three parallel string-array resources holding file names, titles and captions. One
 * captionsVisible flag is flipped from the options menu, pushed into the current page and every
 * still-referenced cached page, reapplied as pages scroll or are selected, and kept across
 * recreation under the "CaptionState" key. Setting a wallpaper first checks the external-storage
 * write permission; once granted, the asset is copied into a public pictures folder, looked up or
 * inserted in the media store, and offered through a set-as chooser, with direct WallpaperManager
 * writes as fallback. A receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast only while a direct write is pending. Sharing sends the asset through a content
 * URI inside a chooser.
 */
package com.eldevan.quotes.wallpaper;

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
import android.support.v4.content.ContextCompat;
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

public class Gallery176891 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so one helper serves every instance; here it is only consulted by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Seeds captionsVisible when there is no saved state, and when false onCreateOptionsMenu
	 * removes the captions toggle.
	 */
	private boolean captionsDefault = true;

	/**
	 * When true, onCreate jumps to the page given by the "index_position" extra; as false the
	 * pager opens on its first page.
	 */
	private boolean openAtIndex = false;

	private boolean shareEnabled = true;

	/**
	 * Evaluated once per instance; it gates the wallpaper entries of both menus and the whole of
	 * setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

	/**
	 * Created in onCreate; every method that uses the adapter or the pager assumes onCreate has
	 * run.
	 */
	PhotoPagerAdapter pagerAdapter;

	PhotoViewPager pager;

	/**
	 * Set to 2 before each request; onRequestPermissionsResult compares against the literal 2, so
	 * the two values must stay equal.
	 */
	private int permissionRequestCode;

	/**
	 * True only between a direct WallpaperManager write and the next wallpaper-changed broadcast,
	 * so the success toast is shown for changes this activity started and not for others.
	 */
	private boolean wallpaperSetPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

	int lastSelectedPosition = -1;

	/**
	 * Overwritten in onCreate and onRestoreInstanceState; getItem hands its current value to each
	 * newly created page.
	 */
	private boolean captionsVisible = captionsDefault;

	/**
	 * Fetched in onCreate and passed to every fragment created by getItem.
	 */
	private CaptionStore captionStore = null;

	private Uri saveAssetToPictures( int imageIndex, boolean isWallpaper ) {
		Uri file = null;
		String filePath = getPhotoPath( imageIndex );
		if ( filePath != "" ) {
			String fileName = "";
			Uri uri = Uri.parse( filePath );
			if ( uri != null ) {
				fileName = uri.getLastPathSegment();
				// Takes the extension with its dot from the last dot, so "a.b.jpg" gives ".jpg".
				String nameExt = fileName.substring( fileName.lastIndexOf( "." ) );
				if ( isWallpaper ) {
					if ( fileName != null && !"".equals( fileName ) ) {
						nameExt = fileName.substring( fileName.lastIndexOf( "." ) );
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						nameExt = ".jpg";
					}
				} else if ( fileName == null || "".equals( fileName ) ) {
					fileName = "image";
					nameExt = ".jpg";
				}
				File picturesDir = null;
				// getExternalStoragePublicDirectory exists from API 8; older devices build the
				// same Pictures path by hand under the storage root.
				if ( Build.VERSION.SDK_INT >= 8 ) {
					picturesDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), File.separator + "Family Quotes Wallpapers" );
				} else {
					picturesDir = new File( Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers" );
				}
				// Creates the folder and any missing parents on first use.
				if ( !picturesDir.exists() ) {
					picturesDir.mkdirs();
				}
				String dir = picturesDir.getAbsolutePath();
				String uriString = null;
				if ( dir != null ) {
					uriString = uniqueFileUri( dir , fileName, nameExt );
				}
				if ( uriString != null ) {
					file = Uri.parse( uriString );
				}
				if ( file != null ) {
					File dstFile = new File( file.getPath() );
					AssetFileDescriptor descriptor = null;
					try {
						// openFd gives a descriptor on the asset inside the package; it throws for
						// assets stored compressed, which lands in the outer catch and is logged.
						descriptor = getResources().getAssets().openFd( filePath );
						try {
							copyStream( descriptor , dstFile );
							// let the media scanner pick up the copied image
							sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE , file ) );
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			}
		}
		return file;
	}

	// Returns a file:// uri in dir that does not collide with an existing file, numbering from 1.
	private static String uniqueFileUri( String dir , String fileName , String nameExt ) {
		String finalFileName = fileName + nameExt;
		File file = new File( dir , finalFileName );
		int i = 0;
		// Numbering is appended straight before the extension: if "wallpaper.jpg" and
		// "wallpaper1.jpg" exist, i goes 1, then 2, and "wallpaper2.jpg" is returned.
		while ( file.exists() ) {
			i++;
			finalFileName = fileName + String.valueOf( i ) + nameExt;
			file = new File( dir , finalFileName );
		}
		return "file://" + dir + File.separator + finalFileName;
	}

	/**
	 * With the write permission already granted, the current page is set as wallpaper at once;
	 * otherwise the permission is requested, after an explanation dialog when the platform says a
	 * rationale should be shown. A grant then arrives in onRequestPermissionsResult, which
	 * finishes the job. The cancel button shares the listener but matches no case, so it only
	 * dismisses the dialog.
	 */
	private void requestPermissionAndSetWallpaper() {
		permissionRequestCode = 2;
		if ( ContextCompat.checkSelfPermission( this , "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this , "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
				String requestMessageText = getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog , int buttonId ) {
						switch ( buttonId ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Gallery176891.this , new String[] {
										"android.permission.WRITE_EXTERNAL_STORAGE"
								} , permissionRequestCode );
								break;
						}
					}
				};
				new android.support.v7.app.AlertDialog.Builder( this ).setMessage( requestMessageText ).setPositiveButton( android.R.string.ok , onclickListener ).setNegativeButton( android.R.string.cancel , onclickListener ).create().show();
			} else {
				// Uses the same code 2 that onRequestPermissionsResult checks.
				ActivityCompat.requestPermissions( this , new String[] {
						"android.permission.WRITE_EXTERNAL_STORAGE"
				} , 2 );
			}
		} else {
			setAsWallpaper( pager.getCurrentItem() );
		}
	}

	@Override
	public final void onPageScrollStateChanged( int arg1 ) {
	}

	@Override
	public final void onPageScrolled( int position , float arg2, int positionOffsetPixels ) {
		// While dragging, the page at position and the one entering at position + 1 are both on
		// screen, so both get the current state without animation; applyCaptionState ignores
		// position + 1 past the last page.
		applyCaptionState( position , captionsVisible , false );
		applyCaptionState( position + 1 , captionsVisible , false );
	}

	@Override
	public final void onPageSelected( int position ) {
		pager.activeView = null;
		// A newly selected page may have been created before the last toggle, so the flag is
		// reapplied without animation.
		applyCaptionState( position , captionsVisible , false );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Gallery176891_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Maps the two unpinned detail styles to their pinned counterparts; any other style is
	 * returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int overrides = super.getDetailOverridesResId();
		if ( overrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage ) {
			overrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if ( overrides == R.style.DetailOverrides_UnpinnedNoImage ) {
			overrides = R.style.DetailOverrides_PinnedNoImage;
		}
		return overrides;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable( this , "material" );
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
	public boolean onContextItemSelected( MenuItem item ) {
		Intent intent;
		int imageIndex = pager.getCurrentItem();
		if ( imageIndex != -1 ) {
			// Group ids match those added in onCreateContextMenu: 1 sets the wallpaper, 3 shares,
			// and 2 is consumed with no action.
			switch ( item.getGroupId() ) {
				case 1:
					if ( wallpaperEnabled ) {
						requestPermissionAndSetWallpaper();
						return true;
					}
					return true;
				case 2:
					return true;
				case 3:
					// The share intent is null when the current index has no asset path, and
					// nothing is started then.
					if ( shareEnabled && ( intent = createShareIntent( imageIndex ) ) != null ) {
						startActivity( intent );
					}
					return true;
			}
			return super.onContextItemSelected( item );
		}
		return super.onContextItemSelected( item );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setToolbarTitle( R.string.Gallery176891_activity_title );
		// Without saved state the flag comes from captionsDefault; with saved state a missing key
		// defaults to true.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean( "CaptionState" , true ) : captionsDefault;
		captionStore = CaptionStore.getInstance( this );
		IntentFilter filter = new IntentFilter( android.content.Intent.ACTION_WALLPAPER_CHANGED );
		// Paired with unregisterReceiver in onDestroy; the receiver must live for the whole
		// activity so a direct wallpaper write that completes later still gets its toast.
		registerReceiver( wallpaperReceiver , filter );
		pagerAdapter = new PhotoPagerAdapter( getSupportFragmentManager() );
		pager = (PhotoViewPager) findViewById( R.id.pager );
		// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the gap is 16dp, for example 32 pixels at a
		// display density of 2.0.
		int marginPx = (int) TypedValue.applyDimension( 1 , 16.0f , getResources().getDisplayMetrics() );
		pager.setPageMargin( marginPx );
		// The adapter must be attached before setCurrentItem below, otherwise the pager has no
		// pages to move to.
		pager.setAdapter( pagerAdapter );
		pager.setOnPageChangeListener( this );
		if ( openAtIndex ) {
			Bundle extras = getIntent().getExtras();
			int startIndex = -1;
			if ( extras != null ) {
				// A missing extra yields -1, which leaves the pager on its first page.
				startIndex = extras.getInt( "index_position" , -1 );
			}
			if ( startIndex != -1 ) {
				pager.setCurrentItem( startIndex , false );
			}
		}
		AdLoader.loadAd( this , (LinearLayout) findViewById( R.id.contentAdLayout ) , AdConfig.CONTENT );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu , View v , ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu , v , menuInfo );
		menu.setHeaderTitle( R.string.photo_context_menu_title );
		if ( wallpaperEnabled ) {
			// Group ids 1 and 3 are what onContextItemSelected switches on, so they must change
			// together.
			menu.add( 1 , 0 , Menu.NONE , R.string.photo_context_menu_wallpaper );
		}
		if ( shareEnabled ) {
			menu.add( 3 , 0 , Menu.NONE , R.string.photo_context_menu_share );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Items are inflated first and disabled ones removed; sharing is added in code as an
		// always-visible action with an icon, and its id R.id.share is routed in
		// onOptionsItemSelected.
		getMenuInflater().inflate( R.menu.photo_viewer_options_menu , menu );
		if ( menu != null ) {
			if ( !captionsDefault ) {
				menu.removeItem( R.id.captions );
			}
			if ( !wallpaperEnabled ) {
				menu.removeItem( R.id.set_as_wallpaper );
			}
		}
		if ( shareEnabled ) {
			MenuItem shareMenuItem = menu.add( Menu.NONE , R.id.share , Menu.NONE , R.string.options_menu_share );
			if ( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareMenuItem != null ) {
					shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd( this , (LinearLayout) findViewById( R.id.contentAdLayout ) , AdConfig.CONTENT );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver( wallpaperReceiver );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item ) {
		switch ( item.getItemId() ) {
			case R.id.captions:
				// The current page switches with animation, and every other live page switches
				// without it, so a neighbouring page is already right when swiped into view.
				captionsVisible = !captionsVisible;
				int currentPosition = pager.getCurrentItem();
				applyCaptionState( currentPosition , captionsVisible , true );
				int totalPages = pagerAdapter.getCount();
				for ( int i = 0; i < totalPages; i++ ) {
					// only touch fragments that are still alive, without creating new ones
					Fragment cached = null;
					// The map holds only weak references, so reading it never creates a fragment,
					// unlike instantiateItem; pages created later pick up the flag through
					// getItem.
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get( i );
					if ( ref != null ) {
						cached = ref.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
					if ( ( i != currentPosition ) && ( fragment != null ) ) {
						fragment.setCaptionVisible( captionsVisible , false );
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				requestPermissionAndSetWallpaper();
				return true;
			case R.id.share:
				Intent intent = createShareIntent( pager.getCurrentItem() );
				startActivity( intent );
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only request code 2 is handled here; any other code goes to the superclass. An empty
	 * grantResults array, as from an interrupted request, counts as a denial, and a denial does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode , String[] permissions , int[] grantResults ) {
		boolean permissionGranted = false;
		if ( requestCode != 2 ) {
			super.onRequestPermissionsResult( requestCode , permissions , grantResults );
			return;
		}
		if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
			permissionGranted = true;
		}
		if ( permissionGranted ) {
			setAsWallpaper( pager.getCurrentItem() );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle inState ) {
		if ( inState != null ) {
			// Reads the same key with the same default of true as onCreate.
			captionsVisible = inState.getBoolean( "CaptionState" , true );
		}
		super.onRestoreInstanceState( inState );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( outState != null ) {
			// Written under the key that onCreate and onRestoreInstanceState read back.
			outState.putBoolean( "CaptionState" , captionsVisible );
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
		setContentView( R.layout.photo_main );
	}

	/**
	 * Builds an ACTION_SEND intent whose stream is the asset path appended to the app's
	 * content-provider authority, then wraps it in a chooser. Returns null when sharing is
	 * disabled or the index has no asset. The type is always image/jpeg, whatever the file's
	 * extension.
	 */
	private Intent createShareIntent( int imageIndex ) {
		if ( shareEnabled ) {
			Intent intent = null;
			if ( shareEnabled ) {
				intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "image/jpeg" );
				String filePath = getPhotoPath( imageIndex );
				if ( filePath != "" ) {
					String fileUri = "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + filePath;
					intent.putExtra( Intent.EXTRA_STREAM , Uri.parse( fileUri ) );
				} else {
					intent = null;
				}
			}
			if ( intent != null ) {
				return Intent.createChooser( intent , getString( R.string.share_using ) );
			}
		}
		return null;
	}

	/**
	 * Maps a page index to its asset path: with entry "a.jpg" at index 0, index 0 gives the
	 * gallery folder prefix plus "a.jpg". An index outside the array, such as -1, gives "". The
	 * resource array is reloaded on every call.
	 */
	private String getPhotoPath( int index ) {
		boolean fileAvailable;
		String[] photoFileNames = getResources().getStringArray( R.array.Gallery176891_photo_files );
		fileAvailable = false;
		if ( index >= 0 && index < photoFileNames.length ) {
			if ( photoFileNames[index] != "" ) {
				fileAvailable = true;
			}
		}
		if ( !fileAvailable ) {
			return "";
		}
		return "Gallery176891/gallery_736333_498785_176891/" + photoFileNames[index];
	}

	/**
	 * Takes one of three routes. On Gingerbread or later, or when the fallback is supported, the
	 * asset is copied to storage, given a media-store content Uri and sent to a set-as chooser,
	 * with the fallback screen or a direct WallpaperManager write used when no app handles the
	 * chooser. Otherwise the asset stream goes straight to WallpaperManager.
	 */
	private void setAsWallpaper( int index ) {
		if ( wallpaperEnabled ) {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperFallback.isSupported() ) {
				if ( wallpaperEnabled ) {
					String filePath = getPhotoPath( index );
					if ( filePath != "" ) {
						Uri uri = saveAssetToPictures( index , wallpaperEnabled );
						File file = new File( uri.getPath() );
						String filePathNew = file.getAbsolutePath();
						ContentResolver contentResolver = getContentResolver();
						// Looks for an existing media-store row whose DATA column equals the
						// copied file's absolute path; with no row, a new one is inserted for the
						// file, and if the file is missing no chooser is shown.
						Cursor cursor = contentResolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI , new String[] {
								MediaStore.Images.Media._ID
						} , MediaStore.Images.Media.DATA + "=? " , new String[] {
								filePathNew
						} , null);
						if ( ( cursor != null ) && cursor.moveToFirst() ) {
							int id = cursor.getInt( cursor.getColumnIndex( MediaStore.Images.Media._ID ) );
							uri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI , String.valueOf( id ) );
						} else if ( file.exists() ) {
							ContentValues values = new ContentValues();
							values.put( MediaStore.Images.Media.DATA , filePathNew );
							uri = contentResolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI , values );
						} else {
							uri = null;
						}
						if ( uri != null ) {
							Intent intent = new Intent( Intent.ACTION_ATTACH_DATA );
							intent.setDataAndType( uri , "image/*" );
							intent.putExtra( "mimeType" , "image/*" );
							// The grant flags let whichever app is picked read the content Uri.
							intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
							Intent chooserIntent = Intent.createChooser( intent , getString( R.string.set_as_chooser_title ) );
							chooserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							getActivityTitleForAnalytics();
							try {
								startActivity( chooserIntent );
							} catch ( ActivityNotFoundException ex ) {
								if ( WallpaperFallback.isAvailable() ) {
									WallpaperFallback.launch(this);
								} else {
									// no app can handle the image: set it directly
									try {
										if ( filePath != "" ) {
											try {
												// Set before setStream so the wallpaper-changed
												// broadcast triggered by the write finds it true.
												wallpaperSetPending = true;
												InputStream stream = getResources().getAssets().open( filePath );
												WallpaperManager.getInstance( this ).setStream( stream );
												getActivityTitleForAnalytics();
											} catch ( IOException e ) {
												wallpaperSetPending = false;
												Toast.makeText( this , R.string.failed_to_set_wallpaper , Toast.LENGTH_LONG ).show();
											}
										}
									} catch ( NullPointerException ex2 ) {}
								}
							}
						}
					}
				}
			} else {
				// Route for older releases without fallback support: the asset is written
				// directly, with the same pending flag and failure toast.
				String filePath = getPhotoPath( index );
				if ( filePath != "" ) {
					try {
						wallpaperSetPending = true;
						InputStream stream = getResources().getAssets().open( filePath );
						WallpaperManager.getInstance( this ).setStream( stream );
						getActivityTitleForAnalytics();
					} catch ( IOException e ) {
						wallpaperSetPending = false;
						Toast.makeText( this , R.string.failed_to_set_wallpaper , Toast.LENGTH_LONG ).show();
					}
				}
			}
		}
	}

	/**
	 * Positions outside the page range, such as -1 or the page count, are ignored. instantiateItem
	 * returns the page's existing fragment or builds one through getItem, so calling this can
	 * create a fragment.
	 */
	private void applyCaptionState( int position , boolean visible , boolean animate ) {
		if ( position >= 0 && position < pagerAdapter.getCount() ) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem( pager , position );
			if ( fragment != null ) {
				fragment.setCaptionVisible( visible , animate );
			}
		}
	}

	/**
	 * Copies in 8 KB chunks: a 20,000-byte asset is read as 8192, 8192 and 3616 bytes before read
	 * returns -1. Both streams are closed in finally, and a failure during the copy or a close is
	 * logged and rethrown to the caller.
	 */
	private static void copyStream( AssetFileDescriptor descriptor , File file ) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];
			int bytesRead;
			is = new BufferedInputStream( descriptor.createInputStream() );
			os = new BufferedOutputStream( new FileOutputStream( file ) );
			while ( ( bytesRead = is.read( buffer ) ) != -1 ) {
				os.write( buffer , 0 , bytesRead );
			}
		} catch ( IOException e ) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if ( is != null ) {
					is.close();
				}
				if ( os != null ) {
					os.close();
				}
			} catch ( IOException e ) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Receives every wallpaper change, including ones made by other apps; the pending flag limits
	 * the toast to writes this activity started.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive( Context context , Intent intent ) {
			if ( wallpaperSetPending ) {
				Toast.makeText( context , com.eldevan.quotes.wallpaper.R.string.wallpaper_set_successfully , Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * fragmentRefs maps each page position to a weak reference to the fragment last instantiated
	 * there, so the caption toggle can reach live pages without keeping destroyed ones in memory;
	 * destroyItem clears an entry and instantiateItem replaces it.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter( FragmentManager fm ) {
			super( fm );
		}

		@Override
		public final void destroyItem( ViewGroup container , int position , Object object ) {
			super.destroyItem( container , position , object );
			WeakReference<Fragment> ref = fragmentRefs.get( position );
			if ( ref != null ) {
				ref.clear();
			}
		}

		@Override
		public final int getCount() {
			// The file-name array sets the page count; getItem indexes the title and caption
			// arrays with the same index, so they must be at least as long.
			return getResources().getStringArray( com.eldevan.quotes.wallpaper.R.array.Gallery176891_photo_files ).length;
		}

		@Override
		public final Fragment getItem( int index ) {
			PhotoViewerFragment fragment = null;
			Resources res = getResources();
			if ( res != null ) {
				String[] photosFiles = res.getStringArray( com.eldevan.quotes.wallpaper.R.array.Gallery176891_photo_files );
				String[] photoTitles = res.getStringArray( com.eldevan.quotes.wallpaper.R.array.Gallery176891_photo_titles );
				String[] photoCaptions = res.getStringArray( com.eldevan.quotes.wallpaper.R.array.Gallery176891_photo_captions );
				if ( photosFiles != null && photoTitles != null && photoCaptions != null ) {
					// Uses the same asset folder prefix as getPhotoPath, so shared, saved and
					// displayed images come from one location.
					String imagePath = "Gallery176891/gallery_736333_498785_176891/" + photosFiles[index];
					// The current captionsVisible value is passed in, so a newly created page
					// starts in the current caption state.
					fragment = PhotoViewerFragment.newInstance( imagePath , photoTitles[index] , photoCaptions[index] , captionsVisible , captionStore );
				}
			}
			return fragment;
		}

		@Override
		public final Object instantiateItem( ViewGroup container , int position ) {
			// The superclass returns the fragment already attached at this position or creates one
			// through getItem; the cast assumes every page is a PhotoViewerFragment.
			Object result = super.instantiateItem( container , position );
			if ( result != null ) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) result;
				WeakReference<Fragment> ref = fragmentRefs.get( Integer.valueOf( position ) );
				if ( ref != null ) {
					ref.clear();
				}
				fragmentRefs.put( position , new WeakReference<Fragment>( fragment ) );
			}
			return result;
		}
	}
}
