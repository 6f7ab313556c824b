/*
 * A full-screen photo gallery activity that pages through image assets listed in a string array.
 * Each page is a fragment with an optional caption, and the user can share the current image or
 * set it as wallpaper. The pager adapter builds fragments from parallel resource arrays and keeps
 * weak references to live ones, so the caption toggle can reach every page that still exists.
 * Caption visibility is one flag that is saved across recreation and pushed to pages on selection,
 * scrolling and toggling. Setting a wallpaper first passes through a storage permission check,
 * then either streams the asset to WallpaperManager or exports it and offers a "set as" chooser.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery176746 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
  /**
   * Shared by every instance of the activity and consulted only to decide whether the parent
   * screen can be reached.
   */
  static private NavigationHelper navigationHelper = new NavigationHelper();

  /**
   * Set to 2 by checkStoragePermission before the rationale dialog, so the dialog's listener
   * requests with the same code that onRequestPermissionsResult tests.
   */
  private int permissionRequestCode;
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  int selectedIndex = -1;
  /**
   * When true, onCreate opens the page named by the "index_position" extra instead of page 0.
   */
  private boolean hasStartIndex = false;
  /**
   * Read once when the activity is constructed; it gates the wallpaper menu entries and every
   * branch of setAsWallpaper.
   */
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
  private boolean shareEnabled = true;
  private boolean captionsEnabled = true;
  /**
   * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
  /**
   * True from the moment a direct WallpaperManager set starts until the wallpaper-changed
   * broadcast arrives or the set fails, so the success toast only follows sets this activity
   * began.
   */
  private boolean wallpaperPending = false;
  /**
   * The caption visibility shared by all pages, restored from the "CaptionState" bundle key and
   * passed to each fragment the adapter creates.
   */
  private boolean captionState = captionsEnabled;
  /**
   * Obtained in onCreate, before the adapter exists, and handed to every new page fragment.
   */
  private CaptionStore captionStore = null;

  protected String getActivityTitleForAnalytics()
  {
    return getString( R.string.Gallery176746_activity_title );
  }

  /**
   * Swaps the two unpinned detail styles for their pinned counterparts; any other style id is
   * returned unchanged.
   */
  protected int getDetailOverridesResId()
  {
    int resid = super.getDetailOverridesResId();

    if ( resid == R.style.DetailOverrides_UnpinnedWithBackgroundImage )
    {
      resid = R.style.DetailOverrides_PinnedWithBackgroundImage;

    }

    else if ( resid == R.style.DetailOverrides_UnpinnedNoImage )
    {
      resid = R.style.DetailOverrides_PinnedNoImage;

    }

    return resid;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Photo";
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray( R.array.activity_000_classes );

  }

  protected boolean isDetailActivity()
  {
    return true;
  }

  protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable( this, "material" );
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches on the group ids used in onCreateContextMenu: group 1 starts the wallpaper flow
   * through the permission check, group 3 shares, and group 2 is consumed with no action. Any
   * other group goes to the superclass.
   */
  public boolean onContextItemSelected( MenuItem item )
  {
    int position = pager.getCurrentItem();

    if ( position != -1 )
    {
      switch ( item.getGroupId() )
      {
        case 1:
          if ( wallpaperEnabled )
          {
            checkStoragePermission();
          }
          break;

        case 2:
          break;

        case 3:
          if ( shareEnabled )
          {
            Intent chooser = createShareIntent( position );

            if ( chooser != null )
            {
              startActivity( chooser );
            }
          }
          break;

        default:
          return super.onContextItemSelected( item );
      }

      return true;
    }

    return super.onContextItemSelected( item );
  }

  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    setToolbarTitle( R.string.Gallery176746_activity_title );

    // A saved flag wins over the configured default, and a bundle missing the key yields true.
    if ( savedInstanceState != null )
    {
      captionState = savedInstanceState.getBoolean( "CaptionState", true );
    }

    else
    {
      captionState = captionsEnabled;
    }

    captionStore = CaptionStore.getInstance( this );

    IntentFilter wallpaperFilter = new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );

    // The registration happens before any wallpaper set can start, so a broadcast caused by this
    // activity is never missed.
    registerReceiver( wallpaperReceiver, wallpaperFilter );

    // The adapter is built after captionState and captionStore are set, because getItem reads both
    // when creating the first pages.
    pagerAdapter = new PhotoPagerAdapter( getSupportFragmentManager() );

    pager = ( PhotoViewPager ) findViewById( R.id.pager );

    // Converts 16dp to pixels for the current screen; at a density of 2.0 this gives 32.0, which
    // is cast to 32 below.
    float pageMargin = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics() );

    pager.setPageMargin((int)pageMargin);
    pager.setAdapter( pagerAdapter );
    pager.setOnPageChangeListener( this );

    // A missing extra or a value of -1 leaves the pager on page 0; otherwise the jump is made
    // without animation.
    if ( hasStartIndex )
    {
      Bundle extras = getIntent().getExtras();
      int startIdx = -1;

      if ( extras != null )
      {
        startIdx = extras.getInt( "index_position", -1 );
      }

      if ( startIdx != -1 )
      {
        pager.setCurrentItem( startIdx, false );
      }
    }

    // The same ad load is repeated in onDelayedAdLoad.
    com.eldevan.quotes.wallpaper.AdLoader.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout), com.eldevan.quotes.wallpaper.AdConfig.CONTENT );
  }

  /**
   * The group ids added here (1 for wallpaper, 3 for share) are the ones onContextItemSelected
   * switches on; both items use id 0, so only the group distinguishes them.
   */
  public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
  {
    super.onCreateContextMenu( menu, view, menuInfo );

    menu.setHeaderTitle( R.string.photo_context_menu_title );

    if ( wallpaperEnabled )
    {
      menu.add( 1, 0, 0, R.string.photo_context_menu_wallpaper );
    }

    if ( shareEnabled )
    {
      menu.add( 3, 0, 0, R.string.photo_context_menu_share );
    }
  }

  public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate( R.menu.photo_viewer_options_menu, menu );

    // Items for disabled features are removed from the inflated menu, not hidden, so
    // onOptionsItemSelected never sees them.
    if ( menu != null )
    {
      if ( !captionsEnabled )
      {
        menu.removeItem( R.id.captions );
      }

      if ( !wallpaperEnabled )
      {
        menu.removeItem( R.id.set_as_wallpaper );
      }
    }

    // The share item is added in code rather than inflated; it is pinned to the toolbar as an icon
    // action.
    if ( shareEnabled )
    {
      MenuItem shareMenuItem = menu.add( 0, R.id.share, 0, R.string.options_menu_share );

      if ( shareMenuItem != null )
      {
        shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        if ( shareMenuItem != null )
        {
          shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    }

    return super.onCreateOptionsMenu( menu );
  }

  /**
   * Retries the ad load from onCreate when the superclass signals a delayed load.
   */
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    com.eldevan.quotes.wallpaper.AdLoader.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout), com.eldevan.quotes.wallpaper.AdConfig.CONTENT );
  }

  public void onDestroy()
  {
    super.onDestroy();

    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // this relies on the registration in onCreate.
    unregisterReceiver( wallpaperReceiver );
  }

  public boolean onOptionsItemSelected( MenuItem item )
  {
    boolean handled = true;

    switch ( item.getItemId() )
    {
      case R.id.captions:
        // Flips the shared flag first, so fragments created later by getItem start in the new
        // state.
        captionState = !captionState;

        int currentItem = pager.getCurrentItem();

        // The current page changes with animation. It goes through applyCaptionState, which can
        // create the fragment if it is not yet alive.
        applyCaptionState( currentItem, captionState, true );

        // Only pages that are still alive are updated; no new fragments are created here
        for ( int i = 0; i < pagerAdapter.getCount(); i++ )
        {
          Fragment fragment = null;
          WeakReference<Fragment> weakFragment = pagerAdapter.fragments.get( i );

          if ( weakFragment != null )
          {
            fragment = weakFragment.get();
          }

          // The reference can be empty after destroyItem clears it or after garbage collection,
          // giving null, which the check below skips.
          PhotoViewerFragment photoFragment = ( PhotoViewerFragment ) fragment;

          // The current page is skipped because it was already updated with animation above.
          if ( ( i != currentItem ) && ( photoFragment != null ) )
          {
            photoFragment.setCaptionVisible( captionState, false );
          }
        }

        break;

      case R.id.set_as_wallpaper:
        // Wallpaper always goes through the permission check, which calls setAsWallpaper itself
        // once access is granted.
        checkStoragePermission();

        break;

      case R.id.share:
        startActivity( createShareIntent( pager.getCurrentItem() ) );

        break;

      default:
        handled = super.onOptionsItemSelected( item );
    }

    return handled;
  }

  protected void onPause()
  {
    super.onPause();
  }

  @Override
  public void onPageSelected( int position )
  {
    // Clears the pager's activeView before the newly selected page gets the current caption state.
    pager.activeView = null;

    applyCaptionState( position, captionState, false );
  }

  // Keeps captions in sync on the page being scrolled and the one coming into view
  @Override
  public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
  {
    applyCaptionState( position, captionState, false );
    // On the last page, position + 1 equals getCount; with 5 photos, scrolling on page 4 asks for
    // 5, which applyCaptionState's range check ignores.
    applyCaptionState( position + 1, captionState, false );
  }

  @Override
  public void onPageScrollStateChanged( int state )
  {
  }

  public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
  {
    // Code 2 is the storage request made by checkStoragePermission; any other code belongs to the
    // superclass.
    if ( requestCode != 2 )
    {
      super.onRequestPermissionsResult( requestCode, permissions, grantResults );

      return;
    }

    // Only the first result is checked because a single permission is requested; a denial simply
    // ends the flow without a message.
    if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
    {
      setAsWallpaper( pager.getCurrentItem() );
    }
  }

  protected void onRestoreInstanceState( Bundle savedInstanceState )
  {
    // Reads the same key with the same default of true that onCreate uses, so both paths agree.
    if ( savedInstanceState != null )
    {
      captionState = savedInstanceState.getBoolean( "CaptionState", true );
    }

    super.onRestoreInstanceState( savedInstanceState );
  }

  protected void onResume()
  {
    super.onResume();
  }

  public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );

    // Writes the flag read back by onCreate and onRestoreInstanceState.
    if ( outState != null )
    {
      outState.putBoolean( "CaptionState", captionState );
    }
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onStop()
  {
    super.onStop();
  }

  protected void setContentView()
  {
    setContentView( R.layout.photo_main );
  }

  /**
   * Uses the adapter's instantiateItem rather than the weak map, so it gets the existing fragment
   * for the position or has one created. Positions outside 0 to getCount() - 1 are ignored.
   */
  private void applyCaptionState( int position, boolean isOn, boolean animate )
  {
    if ( ( position >= 0 ) && ( position < pagerAdapter.getCount() ) )
    {
      PhotoViewerFragment fragment = ( PhotoViewerFragment ) pagerAdapter.instantiateItem( pager, position );

      if ( fragment != null )
      {
        fragment.setCaptionVisible( isOn, animate );
      }
    }
  }

  /**
   * Streams an asset into a file: each pass reads up to 8192 bytes and writes exactly the count
   * returned, stopping when read returns -1. Any IOException is printed and rethrown, and the
   * finally block closes whichever streams were opened.
   */
  private static void copyAssetToFile( AssetFileDescriptor assetFd, File fileDst )
      throws IOException
  {
    InputStream istr = null;
    OutputStream ostr = null;

    try
    {
      byte[] buffer = new byte[8192];
      istr = new BufferedInputStream( assetFd.createInputStream() );
      ostr = new BufferedOutputStream( new FileOutputStream( fileDst ) );

      int lenChunk;

      while ( ( lenChunk = istr.read( buffer ) ) != -1 )
      {
        ostr.write( buffer, 0, lenChunk );
      }
    }

    catch ( IOException e )
    {
      e.printStackTrace();
      throw e;
    }

    finally
    {
      try
      {
        if ( istr != null )
        {
          istr.close();
        }

        if ( ostr != null )
        {
          ostr.close();
        }
      }

      catch ( IOException e )
      {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * With storage access already granted, it goes straight to setAsWallpaper for the current page.
   * Otherwise it requests access, first showing an explanatory dialog when the system says a
   * rationale is due. The outcome arrives in onRequestPermissionsResult under code 2.
   */
  private void checkStoragePermission()
  {
    permissionRequestCode = 2;

    if ( ContextCompat.checkSelfPermission( this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
    {
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
      {
        String message = getString( R.string.file_save_permission_request );

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          public final void onClick( DialogInterface dialog, int which )
          {
            // The cancel button shares this listener; any button other than OK returns without
            // requesting, so the wallpaper flow just stops.
            if ( which != DialogInterface.BUTTON_POSITIVE )
            {
              return;
            }

            ActivityCompat.requestPermissions( Gallery176746.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery176746.this.permissionRequestCode );
          }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).create().show();

      }

      else
      {
        ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2 );
      }
    }

    else
    {
      setAsWallpaper( pager.getCurrentItem() );
    }
  }

  /**
   * Builds an image/jpeg ACTION_SEND whose stream is the asset path appended to the
   * FileAssetProvider content authority, wrapped in a chooser. It returns null when the position
   * has no photo path.
   */
  private Intent createShareIntent( int position )
  {
    Intent chooser = null;

    if ( shareEnabled )
    {
      Intent mainIntent = null;

      if ( shareEnabled )
      {
        mainIntent = new Intent( Intent.ACTION_SEND );
        mainIntent.setType( "image/jpeg" );
        String assetPath = getPhotoPath( position );

        if ( assetPath != "" )
        {
          mainIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse( "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + assetPath ) );
        }

        else
        {
          mainIntent = null;
        }
      }

      if ( mainIntent != null )
      {
        chooser = Intent.createChooser( mainIntent, getString( R.string.share_using ) );
      }
    }

    return chooser;
  }

  /**
   * Copies the asset for a position into the public Pictures folder under "Family Quotes
   * Wallpapers", using a name not already taken. It then triggers a media scan and returns the
   * destination as a file URI, or null when the position has no path.
   */
  private Uri exportPhoto( int position, boolean useFileSystem )
  {
    String resPath = getPhotoPath( position );
    File dstFile = null;
    Uri dstUri = null;

    if ( resPath != "" )
    {
      Uri srcUri = Uri.parse( resPath );

      if ( srcUri != null )
      {
        String fileName = srcUri.getLastPathSegment();
        String prefix;
        // The suffix keeps the dot, so "sunset.jpg" gives ".jpg".
        String suffix = fileName.substring( fileName.lastIndexOf( "." ) );

        if ( useFileSystem )
        {
          // With useFileSystem set, "sunset.jpg" becomes prefix "wallpaper" and suffix ".jpg", so
          // the export is named wallpaper.jpg, or wallpaper1.jpg if that exists.
          if ( ( fileName != null ) && ( !"".equals( fileName ) ) )
          {
            prefix = "wallpaper";
            suffix = fileName.substring( fileName.lastIndexOf( "." ) );
          }

          else
          {
            prefix = "wallpaper";
            suffix = ".jpg";
          }
        }

        else if ( ( fileName == null ) || ( "".equals( fileName ) ) )
        {
          prefix = "image";
          suffix = ".jpg";
        }

        else
        {
          prefix = fileName;
        }

        File exportDir;

        // Froyo and later provide the public pictures directory directly; older builds compose the
        // same path by hand.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
        {
          exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
        }

        else
        {
          exportDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Family Quotes Wallpapers" );
        }

        if ( !exportDir.exists() )
        {
          // mkdirs also creates any missing parent directories.
          exportDir.mkdirs();
        }

        String path = exportDir.getAbsolutePath();

        if ( path != null )
        {
          // uniqueFileUrl returns a file URL; parsing it and taking getPath yields the plain
          // filesystem path for the File.
          String dstFileUrl = uniqueFileUrl( path, prefix, suffix );

          if ( dstFileUrl != null )
          {
            dstUri = Uri.parse( dstFileUrl );

            if ( dstUri != null )
            {
              dstFile = new File( dstUri.getPath() );
            }
          }

          if ( dstFile != null )
          {
            try
            {
              // The assets are opened through an AssetFileDescriptor, which copyAssetToFile reads
              // from.
              AssetFileDescriptor fd = getResources().getAssets().openFd( resPath );

              copyAssetToFile( fd, dstFile );

              Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri );

              // The scan broadcast asks the media scanner to index the new file, so MediaStore and
              // gallery apps can find it.
              sendBroadcast( mediaScanIntent );
            }

            catch ( IOException e )
            {
              e.printStackTrace();
            }
          }
        }
      }
    }

    return dstUri;
  }

  /**
   * Maps a position to the asset path built from the fixed gallery folder and the file name at
   * that index in the photo files array. Out-of-range positions give an empty string, which
   * callers treat as "no photo".
   */
  private String getPhotoPath( int position )
  {
    String result = "";
    String[] assets = getResources().getStringArray( R.array.Gallery176746_photo_files );

    if ( ( position >= 0 ) && ( position < assets.length ) )
    {
      if ( assets[ position ] != "" )
      {
        result = "Gallery176746/gallery_736333_498785_176746/" + assets[ position ];
      }
    }

    return result;
  }

  private void setAsWallpaper( int position )
  {
    // Older devices set the asset directly; newer ones hand the exported image to a "set as" chooser
    if ( ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) && ( !WallpaperFallback.isSupported() ) )
    {
      if ( wallpaperEnabled )
      {
        String resPath = getPhotoPath( position );

        if ( resPath != "" )
        {
          try
          {
            // Marked pending before setStream, because the wallpaper-changed broadcast that shows
            // the success toast may follow the set. The catch clears the flag and reports failure
            // instead.
            wallpaperPending = true;

            InputStream imageAssetStream = getResources().getAssets().open( resPath );

            WallpaperManager wpm = WallpaperManager.getInstance( this );

            wpm.setStream( imageAssetStream );

            String title = getActivityTitleForAnalytics();

          }

          catch ( IOException e )
          {
            wallpaperPending = false;

            Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
          }
        }
      }
    }

    else if ( wallpaperEnabled )
    {
      String resPath = getPhotoPath( position );

      if ( resPath != "" )
      {
        boolean useFileSystem = wallpaperEnabled;
        // useFileSystem is true here whenever this branch runs, so the export is named from
        // "wallpaper" plus the asset's extension.
        Uri fileUri = exportPhoto( position, useFileSystem );
        File dstFile = new File( fileUri.getPath() );
        String filePath = dstFile.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        Uri imageUri = null;
        // Looks for an existing MediaStore row whose _data column equals the exported path and
        // returns only its _ID.
        Cursor cur = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID }, "_data=? ", new String[]{ filePath }, null );

        if ( ( cur != null ) && ( cur.moveToFirst() ) )
        {
          int idx = cur.getInt( cur.getColumnIndex( MediaStore.Images.Media._ID ) );
          // The row id appended to the external images URI gives the content URI handed to the
          // chooser.
          imageUri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( idx ) );
        }

        else if ( dstFile.exists() )
        {
          ContentValues values = new ContentValues();
          values.put( MediaStore.Images.Media.DATA, filePath );
          // With no existing row but the file on disk, a new row is inserted with just the file
          // path, and its returned URI is used.
          imageUri = resolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
        }

        if ( imageUri != null )
        {
          Intent intent = new Intent( Intent.ACTION_ATTACH_DATA );
          intent.setDataAndType( imageUri, "image/*" );

          intent.putExtra( "mimeType", "image/*" );
          // The receiving app gets read and write access to the content URI through these grants.
          intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
          Intent chooser = Intent.createChooser( intent, getString( R.string.set_as_chooser_title ) );
          // NEW_TASK lets the chooser start as its own task.
          chooser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

          String title = getActivityTitleForAnalytics();

          try
          {
            startActivity( chooser );
          }

          catch ( ActivityNotFoundException e )
          {
            // When no app handles the chooser, the wallpaper fallback is launched if available;
            // otherwise the asset is streamed straight to WallpaperManager as on older devices.
            if ( WallpaperFallback.isAvailable() )
            {
              WallpaperFallback.launch( this );
            }

            else
            {
              try
              {
                if ( resPath != "" )
                {
                  try
                  {
                    wallpaperPending = true;

                    InputStream imageAssetStream = getResources().getAssets().open( resPath );

                    WallpaperManager wpm = WallpaperManager.getInstance( this );

                    wpm.setStream( imageAssetStream );

                    getActivityTitleForAnalytics();
                  }

                  catch ( IOException ex )
                  {
                    wallpaperPending = false;

                    Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
                  }
                }
              }

              catch ( NullPointerException exc )
              {
              }
            }
          }
        }
      }
    }
  }

  /**
   * Creates one page fragment per entry in the photo files array and records each instantiated
   * fragment in a position-keyed map of weak references. References are replaced on instantiation
   * and cleared on destruction, so the caption toggle can reach live pages without keeping
   * destroyed ones in memory.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
  {
    Map<Integer, WeakReference<Fragment>> fragments = new HashMap();

    public PhotoPagerAdapter( FragmentManager fm )
    {
      super( fm );
    }

    public final void destroyItem( ViewGroup container, int position, Object object )
    {
      super.destroyItem( container, position, object );

      // Clearing leaves the map entry in place; later lookups return a reference whose get yields
      // null.
      WeakReference<Fragment> weakFragment = fragments.get(Integer.valueOf(position));

      if (weakFragment != null)
      {
        weakFragment.clear();
      }
    }

    public final int getCount()
    {
      // The count is re-read from resources on every call, so it always matches the array that
      // getItem and getPhotoPath index.
      int count = getResources().getStringArray( R.array.Gallery176746_photo_files ).length;
      return count;
    }

    public final Fragment getItem( int position )
    {
      Resources res = getResources();
      Fragment fragment = null;

      if ( res != null )
      {
        // The three arrays are parallel: one position indexes a file name, a title and a caption,
        // so titles and captions must be at least as long as names.
        String[] names = res.getStringArray( R.array.Gallery176746_photo_files );
        String[] titles = res.getStringArray( R.array.Gallery176746_photo_titles );
        String[] captions = res.getStringArray( R.array.Gallery176746_photo_captions );

        if ( ( names != null ) && ( titles != null ) && ( captions != null ) )
        {
          String src = "Gallery176746/gallery_736333_498785_176746/" + names[ position ];
          // The fragment starts with the caption state current at creation time, so pages built
          // after a toggle already match it.
          fragment = PhotoViewerFragment.newInstance( src, titles[ position ], captions[ position ], captionState, captionStore );
        }
      }

      return fragment;
    }

    public final Object instantiateItem( ViewGroup container, int position )
    {
      // The superclass returns the fragment it already holds for this position, or a new one from
      // getItem.
      Object o = super.instantiateItem( container, position );

      if (o != null)
      {
        PhotoViewerFragment f = ( PhotoViewerFragment ) o;

        WeakReference<Fragment> weakFragment = fragments.get(Integer.valueOf(position));

        if (weakFragment != null)
        {
          // Any older reference for the position is cleared before being replaced by one to the
          // fragment now in use.
          weakFragment.clear();
        }

        fragments.put(Integer.valueOf(position), new WeakReference<Fragment>(f));
      }

      return o;
    }
  }

  private final class WallpaperChangedReceiver extends BroadcastReceiver
  {
    public final void onReceive( Context context, Intent arg1 )
    {
      // Only a change started by this activity's direct set produces the toast; the flag is then
      // reset, so later wallpaper changes made elsewhere stay silent.
      if ( wallpaperPending )
      {
        Toast.makeText( context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG ).show();

        wallpaperPending = false;
      }
    }
  }

  // Appends a counter to the name until no file with that name exists
  private static String uniqueFileUrl( String dirPath, String name, String extension )
  {
    String filename = name + extension;
    File f = new File( dirPath, filename );

    // The counter starts at 1 and has no padding: if wallpaper.jpg exists the next try is
    // wallpaper1.jpg, then wallpaper2.jpg.
    int cnt = 0;

    while ( f.exists() )
    {
      cnt++;
      filename = name + Integer.toString( cnt ) + extension;
      f = new File( dirPath, filename );
    }

    // The result is a file URL, which exportPhoto parses back into a path.
    String url = "file://" + dirPath + File.separator + filename;

    return url;
  }
}
