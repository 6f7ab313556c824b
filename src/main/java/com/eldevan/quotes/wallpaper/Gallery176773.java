/*
 * Shows a swipeable pager of photos bundled in the app's assets. Each photo's file name, title and
 * caption come from three parallel string arrays, read by page position. The adapter builds a
 * PhotoViewerFragment for each page and keeps weak references to them by position, so the activity
 * can push the shared captionsVisible flag to live pages on scroll, on selection and when the user
 * toggles captions. Setting a wallpaper first passes a storage-permission check. It then either
 * writes the asset straight to WallpaperManager or copies it to the public Pictures folder,
 * registers it with the media store and offers an ACTION_ATTACH_DATA chooser. A receiver
 * registered in onCreate and unregistered in onDestroy shows a toast when a direct wallpaper set
 * completes, and sharing sends an ACTION_SEND chooser that points at the asset through a content
 * URI.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/*
Slide show of the photos listed in a string array. Each photo may have a title and a caption.

Also supports setting a photo as wallpaper and sharing it.

Activity title, photo files, titles and captions are set through string and/or string array resources.
*/
public class Gallery176773 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    // ---------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------

    private static final String PHOTO_ASSET_PATH = "Gallery176773/gallery_736333_498785_176773/";

    /**
     * Caption visibility used when there is no saved state. When false, onCreateOptionsMenu also
     * removes the captions toggle.
     */
    private static final boolean captionsDefault = true;

    /**
     * Request code for the storage permission. onRequestPermissionsResult uses it as a switch case
     * label, so it must stay a compile-time constant.
     */
    final private int setAsWallpaperPermissionRequestId = 2;

    // ---------------------------------------------------------------------------------------------------------------------
    // Adapter class used to provide Fragment instances for paged view of photos.
    // ---------------------------------------------------------------------------------------------------------------------

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * The fragment manager is the activity's support fragment manager, passed in from
         * onCreate.
         */
        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        // This makes note of non-null fragments when they are instantiated.
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        // Clobbering of an item at a position.
        @Override
        public final void destroyItem( ViewGroup container, int position, Object object )
        {
            // The super call removes the page's fragment. Clearing the weak reference makes later
            // lookups in onOptionsItemSelected return null for that position, although the map key
            // itself stays.
            super.destroyItem( container, position, object );
            WeakReference<Fragment> fragmentRef = fragmentRefs.get( position );
            if( fragmentRef != null )
            {
                fragmentRef.clear();
            }
        }

        /**
         * The page count always equals the length of the photo files array, read fresh on each
         * call. The title and caption arrays must be at least that long, or getItem indexes past
         * their end.
         */
        @Override
        public final int getCount()
        {
            return getResources().getStringArray( R.array.Gallery176773_photo_files ).length;
        }

        /**
         * Each page gets the full asset path, the title, the caption, the current captionsVisible
         * value and the shared captionStore. For example, position 0 with file entry "a.jpg" gets
         * PHOTO_ASSET_PATH + "a.jpg". It returns null if the resources or any of the three arrays
         * are null.
         */
        @Override
        public final Fragment getItem( int position )
        {
            Resources resources = getResources();
            if( resources != null )
            {
                String[] photoFiles    = resources.getStringArray( R.array.Gallery176773_photo_files );
                String[] photoTitles   = resources.getStringArray( R.array.Gallery176773_photo_titles );
                String[] photoCaptions = resources.getStringArray( R.array.Gallery176773_photo_captions );

                if( photoFiles != null && photoTitles != null && photoCaptions != null )
                {
                    return PhotoViewerFragment.newInstance(
                        PHOTO_ASSET_PATH + photoFiles[ position ],
                        photoTitles[ position ],
                        photoCaptions[ position ],
                        captionsVisible,
                        captionStore
                    );
                }
            }

            return null;
        }

        /**
         * Super returns either the fragment already attached at this position or a new one from
         * getItem. The cast assumes every page is a PhotoViewerFragment, and any older reference
         * stored for the position is cleared before it is replaced.
         */
        @Override
        public final Object instantiateItem( ViewGroup container, int position )
        {
            Object object = super.instantiateItem( container, position );
            if( object != null )
            {
                // Save a non-null fragment indexed by position.
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get( position );
                if( fragmentRef != null )
                {
                    fragmentRef.clear();
                }

                fragmentRefs.put( position, new WeakReference<Fragment>( fragment ) );
            }
            return object;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Member variables
    // ---------------------------------------------------------------------------------------------------------------------

    PhotoPagerAdapter pagerAdapter;

    /**
     * Assigned in onCreate from the layout. onPageSelected resets its activeView on each page
     * change.
     */
    PhotoViewPager pager;

    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra
     * instead of page 0.
     */
    private boolean startAtIndex = false;
    /**
     * Evaluated once per activity instance. It gates the wallpaper menu entries, the context menu
     * entry and setAsWallpaper itself.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    /**
     * Gates the share menu item, the share context entry and createShareIntent.
     */
    private boolean shareEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    // ---------------------------------------------------------------------------------------------------------------------
    // Handler used to respond when the Android system indicates that the wallpaper has changed.
    // ---------------------------------------------------------------------------------------------------------------------

    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        /**
         * Toasts only while wallpaperPending is set, so wallpaper changes made by other apps stay
         * silent. Resetting the flag limits the toast to one per direct set.
         */
        @Override
        public final void onReceive( Context context, Intent intent )
        {
            if( wallpaperPending )
            {
                Toast.makeText( context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG ).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    /**
     * Category label that this activity reports to the base class for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

	/**
	 * The same string resource is used for the toolbar title in onCreate.
	 */
	@Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Gallery176773_activity_title );
	}

	// ---------------------------------------------------------------------------------------------------------------------
    // Context menu handling
    // ---------------------------------------------------------------------------------------------------------------------
 
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // Group ids here must match those added in onCreateContextMenu: 1 for wallpaper and 3 for
        // share. Any action acts on the pager's current page.
        int currentIndex = pager.getCurrentItem();
        if( currentIndex != View.NO_ID )
        {
            switch( item.getGroupId() )
            {
            case 1: // Set as wallpaper.
                if( wallpaperEnabled )
                {
                    requestWallpaperPermission();
                }
                return true;

            // onCreateContextMenu never adds group 2, but the event is consumed without action if
            // it arrives.
            case 2:
                return true;

            // createShareIntent returns null when sharing is off or the page has no photo path,
            // hence the check before startActivity.
            case 3: // Share
                if( shareEnabled )
                {
                    Intent intent = createShareIntent( currentIndex );
                    if( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                return true;

            default:
                break;
            }
        }

        // Unhandled groups, or a current item equal to View.NO_ID, fall through to the base class.
        return super.onContextItemSelected( item );
    }

    /**
     * The group id of each added item is what onContextItemSelected switches on. Only enabled
     * features get entries.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, view, menuInfo );
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if( wallpaperEnabled )
        {
            menu.add( 1, 0, 0, R.string.photo_context_menu_wallpaper );
        }

        if( shareEnabled )
        {
            menu.add( 3, 0, 0, R.string.photo_context_menu_share );
        }
    }

    /**
     * captionsVisible and captionStore are set before the adapter exists, so getItem passes the
     * restored values to the first fragments.
     */
    @Override
    public void onCreate( Bundle state )
    {
        super.onCreate( state );
        setToolbarTitle( R.string.Gallery176773_activity_title );

        // Restores the toggle after a configuration change and otherwise falls back to
        // captionsDefault.
        captionsVisible = ( state != null ) ? state.getBoolean( STATE_CAPTION_VISIBILITY, captionsDefault ) : captionsDefault;
        captionStore = CaptionStore.getInstance( this );

        IntentFilter wallpaperIntentFilter = new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );
        // Registered before any wallpaper action can run, so the broadcast from a direct set is
        // not missed.
        registerReceiver( wallpaperChangeReceiver, wallpaperIntentFilter );

        pagerAdapter = new PhotoPagerAdapter( getSupportFragmentManager() );
        pager = (PhotoViewPager)findViewById( R.id.pager );

        Resources res = getResources();
        // Converts 16 dp to pixels for the gap between pages. For example, at density 2.0 this
        // gives 32 px.
        int distance = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 16, res.getDisplayMetrics() ); 
        pager.setPageMargin( distance );
		pager.setAdapter( pagerAdapter );
		// Makes this activity receive the scroll and selection callbacks below.
		pager.setOnPageChangeListener( this );
        if( startAtIndex )
        {
            int index = View.NO_ID;
            Bundle data = getIntent().getExtras();
            if( data != null )
            {
                // View.NO_ID (-1) marks a missing extra, which leaves the pager on page 0.
                index = data.getInt( "index_position", View.NO_ID );
            }

            if( index != View.NO_ID )
            {
                // false jumps straight to the page without a scroll animation.
                pager.setCurrentItem( index, false );
            }
        }

        // onDelayedAdLoad repeats this same call.
        AdLoader.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ), AdConfig.CONTENT );
    }

    @Override
    public void onDestroy()
    {
        // The base class tears down first, then the receiver registered in onCreate is removed.
        super.onDestroy();

		unregisterReceiver( wallpaperChangeReceiver );
    }

    /**
     * Scroll-state changes need no handling here.
     */
    @Override
    public final void onPageScrollStateChanged( int arg0 )
    {
    }
    
    /**
     * While swiping, arg0 is the left-hand page and arg0 + 1 the one coming in. Both get the
     * current caption state without animation. On the last page, arg0 + 1 equals the count and is
     * dropped by the bounds check in updateFragmentCaptions.
     */
    @Override
    public final void onPageScrolled( int arg0, float arg1, int positionOffsetPixels )
    {
        // Ensure that captions stay in the same state while hidden/visible.
        updateFragmentCaptions( arg0, captionsVisible, false );
        updateFragmentCaptions( arg0 + 1, captionsVisible, false );
    }
    
    /**
     * Reapplies the caption state to the newly selected page without animation.
     */
    @Override
    public final void onPageSelected( int arg0 )
    {
        // Clear the view tracked by the pager for the previous page.
		pager.activeView = null;

        // Make sure caption will be properly positioned when laid out.
        updateFragmentCaptions( arg0, captionsVisible, false );
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Copies a specified image to storage.
    // ---------------------------------------------------------------------------------------------------------------------

    private Uri copyImageToStorage( int index, boolean isWallpaper )
    {
        // Get the specified asset name.
        String filename = getPhotoPath( index );
        // getPhotoPath returns "" for an index outside the files array or for an empty entry, and
        // then no copy is made and null is returned.
        if( filename != "" )
        {
            Uri assetUri = Uri.parse( filename );
            if( assetUri != null )
            {
                // Get the desired extension based on the filename.
                String name = assetUri.getLastPathSegment();
                // The extension keeps its dot, so "sunset.png" gives ".png". The asset name is
                // expected to contain a dot.
                String extension = name.substring( name.lastIndexOf( "." ) );

                // Wallpaper copies always use the base name "wallpaper". Repeated sets therefore
                // produce wallpaper.jpg, wallpaper1.jpg and so on through uniqueFileUrl.
                if( isWallpaper )
                {
                    // Keep the photo's extension but use a fixed wallpaper name.
                    if( ( name != null ) && !"".equals( name ) )
                    {
                        extension = name.substring( name.lastIndexOf( "." ) );
                        name = "wallpaper";
                    }
                    else
                    {
                        // Default wallpaper name.
                        name = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else
                {
                    // A non-wallpaper copy keeps the asset's own name and extension unless the
                    // name is empty.
                    if( ( name == null ) || "".equals( name ) )
                    {
                        // Default name and extension if not present.
                        name = "image";
                        extension = ".jpg";
                    }
                }

                // Create the folder path.
                File directory;
				// From API 8, the folder sits under the public Pictures directory. Older versions
				// build the same path by hand from the external storage root.
				if( Build.VERSION.SDK_INT >= 8 )
                {
                    directory = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), File.separator + "Family Quotes Wallpapers" );
                }
                else
                {
                    directory = new File( Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers" );
                }

                // The result of mkdirs is not checked. If the folder can't be made, opening the
                // output file throws an IOException, which is caught below.
                if( !directory.exists() )
                {
                    //noinspection ResultOfMethodCallIgnored
                    directory.mkdirs();
                }

                // Generate a unique file URL.
                String path = directory.getAbsolutePath();
                if( path != null )
                {
                    path = uniqueFileUrl( path, name, extension );
                }

                File imageFile = null;
                Uri imageUri = null;
                if( path != null )
                {
                    // Convert the file URL into a file.
                    imageUri = Uri.parse( path );
                    if( imageUri != null )
                    {
                        imageFile = new File( imageUri.getPath() );
                    }
                }

                // Save the photo to the required location.
                if( imageFile != null )
                {
                    try
                    {
                        // openFd works only for assets stored uncompressed in the package. A
                        // compressed asset raises an IOException and lands in the catch.
                        copyAssetToFile( getResources().getAssets().openFd( filename ), imageFile );

                        // The scan broadcast asks the media scanner to index the new file, which
                        // lets setAsWallpaper find it through a media store query.
                        Intent scanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
                        scanIntent.setData( imageUri );
                        sendBroadcast( scanIntent );
                    }

                    catch( IOException ignored )
                    {
                        // Failed to save the photo.
                        ignored.printStackTrace();
                    }
                }

                // The URI is returned even when the copy failed, as long as a path was built.
                return imageUri;
            }
        }

        return null;
    }

	/**
	 * Tells the base class this screen is a detail screen.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

    /**
     * Delegates to the shared helper with the "material" style key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable( this, "material" );
    }

    // --------------------------------------------------------------------------------------------------
    // Returns a unique file URL in the given folder, numbering the name when the file already exists.
    // --------------------------------------------------------------------------------------------------

    private static String uniqueFileUrl( String path, String name, String extension )
    {
        // Numbering starts at 1 after the bare name. If wallpaper.jpg and wallpaper1.jpg both
        // exist, the loop settles on wallpaper2.jpg. The check and the later write are separate
        // steps.
        int number = 0;
        String filename = name + extension;
        File file = new File( path, filename );
        
        while( file.exists() )
        {
            // Increment the number.
            number++;

            // Try again.
            filename = name + number + extension;
            file = new File( path, filename );
        }
 
        // Add the "file://".
        return "file://" + path + File.separator + filename;
    }
    
    /**
     * Defers entirely to the base class.
     */
    @Override
    public void onBackPressed()
    {
		super.onBackPressed();
    }

    // --------------------------------------------------------------------------------------------------
    // Options and context menu handling code.
    // --------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
	    // Inflate the menu.
	    MenuInflater inflater = getMenuInflater();
	    // The menu resource supplies the captions and set-as-wallpaper items that may be removed
	    // below.
	    inflater.inflate( R.menu.photo_viewer_options_menu, menu );

        // Remove disabled options.
        if( menu != null )
        {
            // The toggle is kept or removed by the compile-time default, not by the current
            // captionsVisible value.
            if( !captionsDefault )
            {
                menu.removeItem( R.id.captions );
            }

            if( !wallpaperEnabled )
            {
                menu.removeItem( R.id.set_as_wallpaper );
            }
        }

        // The share item is added in code with id R.id.share, which onOptionsItemSelected matches.
        if( shareEnabled )
        {
            // Create the share option.
            //
            MenuItem shareItem = menu.add( 0, R.id.share, 0, R.string.options_menu_share );
            if( shareItem != null )
            {
	            // Asks the action bar to show the item as an icon when space allows.
	            shareItem.setShowAsAction( 2 ); // SHOW_AS_ACTION_IF_ROOM

                if( shareItem != null )
                {
                    shareItem.setShowAsAction( 2 );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }

	    return super.onCreateOptionsMenu( menu );
    }

    /**
     * Handles the captions toggle, share and set-as-wallpaper. Any other item goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
        case R.id.captions:
            {
                // Negate the caption state.
                captionsVisible = !captionsVisible;

                // Force the captions visibility to be updated for all Fragments, giving an animated response for the Fragment for the current page.
                int index = pager.getCurrentItem();
                // Only the current page animates its caption change.
                updateFragmentCaptions( index, captionsVisible, true );

                // Other live pages switch without animation. Positions never instantiated, or
                // whose references were cleared or collected, give null and are skipped. Those
                // pages pick up the flag later through getItem.
                for( int i = 0; i < pagerAdapter.getCount(); i++ )
                {
                    Fragment pageFragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get( i );
                    if( fragmentRef != null )
                    {
                        pageFragment = fragmentRef.get();
                    }

                    PhotoViewerFragment fragment = (PhotoViewerFragment)pageFragment;
                    if( ( i != index ) && ( fragment != null ) )
                    {
                        fragment.setCaptionVisible( captionsVisible, false );
                    }
                }
            }
            return true;

        case R.id.share:
	        // Shares the photo on the page currently shown.
	        startActivity( createShareIntent( pager.getCurrentItem() ) );
            return true;

        case R.id.set_as_wallpaper:
            // Goes through the permission check before any wallpaper work.
            requestWallpaperPermission();
            return true;

        default:
            break;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Set just before a direct WallpaperManager call, so the WALLPAPER_CHANGED broadcast finds it
     * true. It is cleared by the receiver or when the set fails.
     */
    private boolean wallpaperPending = false;

    // --------------------------------------------------------------------------------------------------
    // Set wallpaper assistance.
    // --------------------------------------------------------------------------------------------------

    private void setAsWallpaper( int index )
    {
        // Does nothing when wallpaper support is disabled.
        if( !wallpaperEnabled )
        {
            return;
        }

        // Below API 9 without a fallback, the asset stream goes straight to WallpaperManager, and
        // completion is reported by the receiver.
        if( ( Build.VERSION.SDK_INT < 9 ) && !WallpaperFallback.isSupported() )
        {
            // Set the wallpaper directly.

            // Just use the wallpaper manager directly to set the wallpaper and a
            // BroadcastReceiver to wait for it and notify the user once done.

            // Get the specified asset name.
            String filename = getPhotoPath( index );
            if( filename != "" )
            {
                try
                {
                    // The flag must be raised before setStream, because the change broadcast can
                    // arrive as soon as the wallpaper is replaced.
                    wallpaperPending = true;
                    // Assets are opened by their path relative to the asset root, as built by
                    // getPhotoPath.
                    InputStream is = getResources().getAssets().open( filename );
                    WallpaperManager.getInstance( this ).setStream( is );
                    getActivityTitleForAnalytics();
                }

                catch( IOException ignored )
                {
                    // Failed to set the wallpaper.
                    wallpaperPending = false;
                    // On failure the flag is dropped so a later unrelated wallpaper change shows
                    // no success toast.
                    Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else
        {
            if( !wallpaperEnabled )
            {
                return;
            }

            // Copy the wallpaper image to storage.
            String filename = getPhotoPath( index );
            if( filename != "" )
            {
                // wallpaperEnabled is true at this point, so the copy is named "wallpaper" plus
                // the photo's extension.
                Uri imageUri = copyImageToStorage( index, wallpaperEnabled );
                Uri contentUri = null;
                File file = new File( imageUri.getPath() );
                String filePath = file.getAbsolutePath();
                String[] projection = { MediaStore.Images.Media._ID };
                // Matches the media store row whose DATA column equals the copied file's absolute
                // path.
                String selection = MediaStore.Images.Media.DATA + "=? ";
                String[] selectionArgs = new String[] { filePath };

                // Look up the content URI of the file in the media store.
                Cursor cursor = getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null );
                // A match gives a content URI of the form EXTERNAL_CONTENT_URI/<id>.
                if( cursor != null && cursor.moveToFirst() )
                {
                    int id = cursor.getInt( cursor.getColumnIndex( MediaStore.MediaColumns._ID ) );
                    contentUri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( id ) );
                }
                else
                {
                    // Add the file to the media store if it isn't there yet.
                    if( file.exists() )
                    {
                        // If the scan has not indexed the file yet, a row is inserted with just
                        // its path to obtain a content URI.
                        ContentValues values = new ContentValues();
                        values.put( MediaStore.MediaColumns.DATA, filePath );
                        contentUri = getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
                    }
                }

                // Let the user pick an app to set the image with.
                if( contentUri != null )
                {
                    // ACTION_ATTACH_DATA with an image content URI lets the user pick an app that
                    // sets the image, such as a launcher's wallpaper cropper.
                    Intent intent = new Intent( Intent.ACTION_ATTACH_DATA );

                    // Set the data and type.
                    String type = "image/*";
                    intent.setDataAndType( contentUri, type );

                    intent.putExtra( "mimeType", type );

                    // Accessible to the separate app.
                    intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

                    // The chooser intent carries the new-task flag so the picked app runs in its
                    // own task.
                    Intent chooser = Intent.createChooser( intent, getString( R.string.set_as_chooser_title ) );
                    chooser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

                    getActivityTitleForAnalytics();
                    try
                    {
                        // Throws ActivityNotFoundException when no app handles the chooser, which
                        // leads to the fallbacks below.
                        startActivity( chooser );
                    }

                    catch( ActivityNotFoundException anf )
                    {
                        // No activity found; use the fallback or set the wallpaper directly.
                        if( WallpaperFallback.isAvailable() )
                        {
                            // The fallback launcher takes over when it is available.
                            WallpaperFallback.launch( this );
                        }
                        else
                        {
                            try
                            {
                                // Just use the wallpaper manager directly to set the wallpaper and a BroadcastReceiver to wait for it and notify the user once done.
                                if( filename != "" )
                                {
                                    try
                                    {
                                        // Same direct set as the pre-API-9 path, with the flag
                                        // raised before setStream.
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open( filename );
                                        WallpaperManager.getInstance( this ).setStream( is );
                                        getActivityTitleForAnalytics();
                                    }

                                    catch( IOException ignored )
                                    {
                                        // Failed to set the wallpaper.
                                        wallpaperPending = false;
                                        Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
                                    }
                                }
                            }

                            catch( NullPointerException ignored )
                            {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs setAsWallpaper immediately when storage write permission is granted. Otherwise it shows
     * a rationale dialog when the system asks for one, or else requests the permission outright.
     * The result arrives in onRequestPermissionsResult.
     */
    private void requestWallpaperPermission()
    {
        int requestId = setAsWallpaperPermissionRequestId;
        // Stored in a field so the dialog listener below can read it later.
        permissionRequestCode = requestId;
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
        {
            setAsWallpaper( pager.getCurrentItem() );
        }
        else if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {
            // Only the positive button starts the request. Cancel just closes the dialog, and
            // nothing else happens.
            DialogInterface.OnClickListener buttonOnClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch( which )
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions( Gallery176773.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode );
                        }
                        break;
                    }
                }
            };

            new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( getString( R.string.file_save_permission_request ) )
                .setPositiveButton( android.R.string.ok, buttonOnClickListener )
                .setNegativeButton( android.R.string.cancel, buttonOnClickListener )
                .create()
                .show();
        }
        else
        {
            // No rationale is needed, so the system permission dialog is shown directly.
            ActivityCompat.requestPermissions( Gallery176773.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode );
        }
    }

    /**
     * Returns a chooser around an ACTION_SEND image intent, or null when sharing is off or the
     * index has no photo path.
     */
    private Intent createShareIntent( int index )
    {
        Intent shareIntent = null;
        if( shareEnabled )
        {
            if( shareEnabled )
            {
                shareIntent = new Intent( Intent.ACTION_SEND );
                // The MIME type is always image/jpeg, whatever the asset's extension.
                String sharePictureMime = "image/jpeg";
                shareIntent.setType( sharePictureMime );

                // Refer to the photo through the app's asset provider.
                String filePath = getPhotoPath( index );
                if( filePath != "" )
                {
                    // The path appended after the provider authority already includes
                    // PHOTO_ASSET_PATH, so the provider receives the full asset path.
                    String contentLocation = "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + filePath;
                    Uri shareUri = Uri.parse( contentLocation );
                    // The key is the value of Intent.EXTRA_STREAM.
                    shareIntent.putExtra( "android.intent.extra.STREAM", shareUri );
                }
                else
                {
                    shareIntent = null;
                }
            }

            // Set up sharing options.
            if( shareIntent != null )
            { 
                // Wraps the send intent so the user always picks the target app.
                return Intent.createChooser( shareIntent, getString( R.string.share_using ) ); 
            }
        }
        
        return null;
    }

    // -------------------------------------------------------
    // Set captions state accordingly.
    // -------------------------------------------------------

    private static final String STATE_CAPTION_VISIBILITY = "CaptionState";
    /**
     * Shared by every page. The menu toggle flips it, and it is saved in onSaveInstanceState and
     * restored in onCreate and onRestoreInstanceState.
     */
    private boolean captionsVisible = captionsDefault;

    /**
     * Obtained once in onCreate and handed to each new fragment.
     */
    private CaptionStore captionStore = null;

    // -------------------------------------------------------
    // Update photo captions.
    // -------------------------------------------------------

    private void updateFragmentCaptions( int index, boolean visible, boolean animate )
    {
        // Out-of-range indexes, such as arg0 + 1 on the last page, are ignored. instantiateItem
        // returns the attached fragment or creates one, and in both cases records it in
        // fragmentRefs.
        if( ( index >= 0 ) && ( index < pagerAdapter.getCount() ) )
        {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem( pager, index );
            if( fragment != null )
            {
                fragment.setCaptionVisible( visible, animate );
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Persist caption visibility.
    // ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState( Bundle toStore )
    {
        // Saves only the caption toggle, because pages are rebuilt from resources.
        super.onSaveInstanceState( toStore );

        if( toStore != null )
        {
            toStore.putBoolean( STATE_CAPTION_VISIBILITY, captionsVisible );
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Retrieve caption visibility
    // ---------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        if( savedInstanceState != null )
        {
	        // Runs after onCreate and overwrites the value read there. Its default is true when
	        // the key is absent.
	        captionsVisible = savedInstanceState.getBoolean( STATE_CAPTION_VISIBILITY, true );
        }

        // Lets the base class restore its own state after the caption flag.
        super.onRestoreInstanceState( savedInstanceState );
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Utility method for copying an asset to storage.
    // ---------------------------------------------------------------------------------------------------------------------

    private static void copyAssetToFile( AssetFileDescriptor asset, File file ) throws IOException
    {
        // Streams the asset into the file and rethrows any I/O failure so copyImageToStorage skips
        // the media scan.
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try
        {
            // Copies in 8 KB chunks.
            byte[] data = new byte[ 8192 ];

            inputStream = new BufferedInputStream( asset.createInputStream() );
            outputStream = new BufferedOutputStream( new FileOutputStream( file ) );

            int count;
            // read returns -1 at the end of the asset. Only the bytes actually read in each pass
            // are written.
            while ((count = inputStream.read(data)) != -1)
            {
                outputStream.write(data, 0, count);
            }
        }

        catch( IOException ex )
        {
            ex.printStackTrace();
            // Logs the error and passes it on so the caller sees the failure.
            throw ex; // Re-throw to the caller.
        }

        finally
        {
            // Closing the output stream flushes its buffer, so the file is complete only after
            // this point.
            try
            {
                if( inputStream != null )
                {
                    inputStream.close();
                }

                if( outputStream != null )
                {
                    outputStream.close();
                }
            }

            catch( IOException ex )
            {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Get Photo Path
    // ---------------------------------------------------------------------------------------------------------------------

    private String getPhotoPath( final int index )
    {
        // Returns PHOTO_ASSET_PATH plus the file entry, or "" when the index is out of range or
        // the entry is empty. For example, index 3 with a two-entry array gives "".
        String[] filesArray = getResources().getStringArray( R.array.Gallery176773_photo_files );
        if( ( index >= 0 ) && ( index < filesArray.length ) && ( filesArray[ index ] != "" ) )
        {
            return PHOTO_ASSET_PATH + filesArray[ index ];
        }

        return "";
    }

	/**
	 * Tells the base class to show a toolbar, which onCreate titles.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Request code used for the storage permission request.
	private int permissionRequestCode;

	/**
	 * Only the wallpaper request code is handled here. Every other code goes to the base class.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch( requestCode )
		{
		default:
        	super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        	break;

        case setAsWallpaperPermissionRequestId:
			// The results array can be empty if the permission request was interrupted, so its
			// length is checked first.
			if( grantResults.length > 0 )
			{
				if( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// A grant resumes the wallpaper flow for whatever page is current now.
					setAsWallpaper( pager.getCurrentItem() );
					return;
				}
			}
			// If the permission is denied, nothing happens and no message is shown.
			break;
		}
    }

	/**
	 * Window colour is not handled by custom code.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent screens come from a shared class-name array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Loads the same content ad as onCreate once the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ), AdConfig.CONTENT );
	}

	/**
	 * The lifecycle callbacks here only delegate to the base class.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Supplies the layout that holds the pager and the ad container.
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.photo_main );
	}

	/**
	 * Maps each unpinned detail style to its pinned counterpart, with or without a background
	 * image. Any other style id is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		int d = super.getDetailOverridesResId();
		if( d == R.style.DetailOverrides_UnpinnedWithBackgroundImage )
		{
			d = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if( d == R.style.DetailOverrides_UnpinnedNoImage )
		{
			d = R.style.DetailOverrides_PinnedNoImage;
		}

		return d;
	}

}
