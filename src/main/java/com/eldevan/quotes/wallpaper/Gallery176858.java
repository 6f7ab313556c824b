/*
 * Shows a fixed set of bundled asset images in a swipeable pager and lets the user share the
 * current image, set it as wallpaper, or toggle its caption. PhotoPagerAdapter builds one
 * PhotoViewerFragment per entry of the photo_files string array and keeps a weak reference per
 * position, so a caption toggle can reach every page that is still alive. Setting a wallpaper runs
 * from a menu item through checkStoragePermission, and possibly onRequestPermissionsResult, into
 * setAsWallpaper. That method copies the asset into a public Pictures folder, resolves it to a
 * MediaStore URI and offers an attach-data chooser, with WallpaperManager.setStream as a fallback.
 * A receiver registered in onCreate and unregistered in onDestroy confirms wallpaper changes this
 * activity started, and caption visibility survives recreation under the "CaptionState" key.
 */
package com.eldevan.quotes.wallpaper;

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

public class Gallery176858 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	int selectedIndex = -1;
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra. With false, the
	 * pager starts at page 0.
	 */
	private boolean useIndexExtra = false;
	/**
	 * Fixed when the activity is constructed. It decides whether the wallpaper menu items exist
	 * and whether setAsWallpaper does anything.
	 */
	private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
	/**
	 * Controls the share menu items and createShareIntent; while it is false, createShareIntent
	 * returns null.
	 */
	private boolean shareEnabled = true;
	private boolean captionsEnabledByDefault = true;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Runs on every ACTION_WALLPAPER_CHANGED broadcast, including changes made by other apps. The
	 * toast shows only while wallpaperPending is set, and clearing the flag keeps later unrelated
	 * changes silent.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	private final WallpaperChangeReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before setStream so that the resulting change broadcast counts as this activity's
	 * success. It is reset when opening the asset or setting the stream throws.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Only a starting value; onCreate and onRestoreInstanceState overwrite it before any page is
	 * built.
	 */
	private boolean captionsVisible = captionsEnabledByDefault;
	private CaptionStore captionStore = null;

	private Uri copyPhotoToPublicDir(int photoIndex, boolean isWallpaper)
	{
		Uri targetFileUri = null;
		File targetFile = null;

		String photoPath = getPhotoPath(photoIndex);
		if (photoPath != "")
		{
			Uri sourceFile = Uri.parse(photoPath);
			if (sourceFile != null)
			{
				String sourceFileName = sourceFile.getLastPathSegment();
				// Keeps the text from the last dot onward, so "sunset.jpg" gives ".jpg".
				String extension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
				String baseName;
				// Wallpaper copies all share the base name "wallpaper", so repeated saves become
				// wallpaper.jpg, wallpaper1.jpg and so on.
				if (isWallpaper)
				{
					if (sourceFileName != null && !"".equals(sourceFileName))
					{
						extension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
						baseName = "wallpaper";
					}
					else
					{
						baseName = "wallpaper";
						extension = ".jpg";
					}
				}
				else
				{
					if (sourceFileName != null && !"".equals(sourceFileName))
					{
						baseName = sourceFileName;
					}
					else
					{
						baseName = "image";
						extension = ".jpg";
					}
				}

				File appDataFolder;

				// From API 8 the system's public Pictures directory is used. Older versions build
				// the same Pictures path by hand from the external storage root.
				if (Build.VERSION.SDK_INT >= 8)
				{
					appDataFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
				}
				else
				{
					appDataFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
				}
				// Creates the whole folder tree the first time a photo is saved.
				if (!appDataFolder.exists())
				{
					appDataFolder.mkdirs();
				}

				// Handle duplicate names
				String dirPath = appDataFolder.getAbsolutePath();
				if (dirPath != null)
				{
					String filePath = uniqueFilePath(dirPath, baseName, extension);
					if (filePath != null)
					{
						targetFileUri = Uri.parse(filePath);
						if (targetFileUri != null)
						{
							targetFile = new File(targetFileUri.getPath());
						}
					}
				}

				if (targetFile != null)
				{
					try
					{
						// Reads the bundled asset through a file descriptor. A failure to open it
						// lands in the IOException handler below, leaving no copy.
						AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
						copyAssetToFile(afd, targetFile);

						// Asks the media scanner to index the new file, so the MediaStore query in
						// setAsWallpaper can find it by path.
						Intent photoAddedOnSDCardIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetFileUri);
						sendBroadcast(photoAddedOnSDCardIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return targetFileUri;
	}

	private static String uniqueFilePath(String dirPath, String baseName, String extension)
	{
		File file = new File(dirPath, baseName + extension);

		int code = 0;
		while (file.exists())
		{
			code++;
			file = new File(dirPath, baseName + code + extension);
		}

		return "file://" + dirPath + File.separator + file.getName();
	}

	/**
	 * Holds 2, the same code onRequestPermissionsResult compares against, so the grant result is
	 * routed back to setAsWallpaper.
	 */
	private int storagePermissionRequestCode;

	/**
	 * If storage write permission is already granted, sets the current page as wallpaper at once.
	 * Otherwise it requests the permission, first showing a rationale dialog when the system
	 * advises one. In that case the wallpaper is set later from onRequestPermissionsResult, and
	 * choosing cancel in the dialog ends the flow.
	 */
	private void checkStoragePermission()
	{
		storagePermissionRequestCode = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				                                             {
					                                             @Override
					                                             public final void onClick(DialogInterface dialog, int button)
					                                             {
						                                             switch (button)
						                                             {
							                                             case DialogInterface.BUTTON_POSITIVE:
								                                             ActivityCompat.requestPermissions(Gallery176858.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
								                                             break;

							                                             case DialogInterface.BUTTON_NEGATIVE:
								                                             break;
						                                             }
					                                             }
				                                             };

				(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).create().show();
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else
		{
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Pushes a caption state into the page at position. The bounds check lets onPageScrolled pass
	 * position + 1 on the last page without effect. instantiateItem hands back the adapter's
	 * existing fragment for that position or creates one.
	 */
	private void refreshFragment(int position, boolean shouldBeActive, boolean needRestore)
	{
		if (position >= 0 && position < pagerAdapter.getCount())
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
			if (fragment != null)
			{
				fragment.setCaptionVisible(shouldBeActive, needRestore);
			}
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Weak references let destroyed fragments be collected while the captions toggle can still
		 * reach every live page.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentsByPosition = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);

			// Clearing the reference makes get() return null, so the captions loop in
			// onOptionsItemSelected skips this page. The map entry itself stays.
			WeakReference<Fragment> fragment = fragmentsByPosition.get(position);
			if (fragment != null)
			{
				fragment.clear();
			}
		}

		@Override
		public final int getCount()
		{
			// The page count follows photo_files. getItem indexes titles and captions with the
			// same position, so those arrays must be at least as long.
			return getResources().getStringArray(R.array.Gallery176858_photo_files).length;
		}

		@Override
		public final Fragment getItem(int i)
		{
			Fragment result = null;

			Resources res = getResources();
			if (res != null)
			{
				String[] files = res.getStringArray(R.array.Gallery176858_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery176858_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery176858_photo_captions);
				if (files != null && titles != null && captions != null)
				{
					 // Uses the same asset folder prefix as getPhotoPath and passes the current
					 // captionsVisible, so newly built pages match the last toggle.
					 result = PhotoViewerFragment.newInstance("Gallery176858/gallery_736333_498785_176858/" + files[i], titles[i], captions[i], captionsVisible, captionStore);
				}
			}

			return result;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass may return a fragment restored from saved state without calling
			// getItem. Either way, the result is recorded for this position.
			Object result = super.instantiateItem(container, position);

			if (result != null)
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment)result;

				WeakReference<Fragment> oldRef = fragmentsByPosition.get(position);
				if (oldRef != null)
				{
					oldRef.clear();
				}

				fragmentsByPosition.put(position, new WeakReference<Fragment>(fragment));
			}

			return result;
		}
	}

	/**
	 * Streams the asset to destination in 8 KB chunks until read returns -1. Both streams are
	 * closed in finally, and any IOException is logged and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File destination) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			byte[] buffer = new byte[8192];

			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destination));

			while (true)
			{
				int byteCount = in.read(buffer);
				if (byteCount == -1)
				{
					break;
				}
				out.write(buffer, 0, byteCount);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Wraps an ACTION_SEND with type image/jpeg in a chooser. The stream URI is the app's
	 * FileAssetProvider authority followed by the asset path. It returns null when sharing is off
	 * or the index has no photo.
	 */
	private Intent createShareIntent(final int photoIndex)
	{
		Intent intentToReturn = null;

		if (shareEnabled)
		{
			intentToReturn = null;

			if (shareEnabled)
			{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				String photoUrl = getPhotoPath(photoIndex);
				if (photoUrl != "")
				{
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + photoUrl));
				}
				else
				{
					shareIntent = null;
				}

				if (shareIntent != null)
				{
					intentToReturn = shareIntent;
				}
			}
			else
			{
				intentToReturn = null;
			}
			if (intentToReturn != null)
			{
				intentToReturn = Intent.createChooser(intentToReturn, getString(R.string.share_using));
			}
		}

		return intentToReturn;
	}

	/**
	 * Maps a page index to its asset path. For example, index 0 with the first entry "a.jpg" gives
	 * "Gallery176858/gallery_736333_498785_176858/a.jpg". Any index outside the array yields "",
	 * which callers test for.
	 */
	private String getPhotoPath(int photoIndex)
	{
		String photoPath = "";

		Resources res = getResources();
		String[] photoFileNames = res.getStringArray(R.array.Gallery176858_photo_files);
		if (photoIndex >= 0 && photoIndex < photoFileNames.length)
		{
			if (photoFileNames[photoIndex] != "")
			{
				photoPath = "Gallery176858/gallery_736333_498785_176858/" + photoFileNames[photoIndex];
			}
		}

		return photoPath;
	}

	/**
	 * Does nothing unless wallpaperSupported is true. Below API 9, when WallpaperFallback reports
	 * no support, the asset stream is handed straight to WallpaperManager. Otherwise the photo is
	 * copied to public storage and offered to other apps through an ACTION_ATTACH_DATA chooser.
	 */
	private void setAsWallpaper(int photoIndex)
	{
		if (wallpaperSupported)
		{
			String photoPath;
			Uri fileUri;
			if (Build.VERSION.SDK_INT < 9 && !WallpaperFallback.isSupported())
			{
				photoPath = getPhotoPath(photoIndex);
				if (photoPath != "")
				{
					try
					{
						// Set before setStream so that the change broadcast it causes shows the
						// success toast.
						wallpaperPending = true;
						InputStream imgStream = getResources().getAssets().open(photoPath);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						wm.setStream(imgStream);

						getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (wallpaperSupported)
			{
				photoPath = getPhotoPath(photoIndex);
				if (photoPath != "")
				{
					//Save photo on filesystem
					fileUri = copyPhotoToPublicDir(photoIndex, wallpaperSupported);

					//Get save photo path as attach data URI
					File dataFile = new File(fileUri.getPath());
					String path = dataFile.getAbsolutePath();
					Uri myWallpaperUri = null;
					// Looks up the copy's content URI by its file path. The scan request sent
					// during the copy is an asynchronous broadcast, so the row may not exist yet;
					// that is why the insert branch below exists.
					Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]
							{
								MediaStore.Images.ImageColumns._ID
							}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]
							{
								path
							}, null);

					if (c != null && c.moveToFirst())
					{
						int imageId = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));

						myWallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
					}
					else if (dataFile.exists())
					{
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, path);
						myWallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}

					if (myWallpaperUri != null)
					{
						// ACTION_ATTACH_DATA with an image URI lets the user choose a "set as"
						// handler. The grant flags let that app open the MediaStore URI.
						Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						wallpaperIntent.setDataAndType(myWallpaperUri, "image/*");
						wallpaperIntent.putExtra("mimeType", "image/*");
						wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						Intent targetIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
						targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();
						try
						{
							startActivity(targetIntent);
						}
						catch (ActivityNotFoundException e)
						{
							// Reached when no app handles the chooser intent. It tries the
							// fallback launcher first and otherwise sets the wallpaper straight
							// from the asset stream.
							if (WallpaperFallback.isAvailable())
							{
								WallpaperFallback.launch(this);
							}
							else
							{
								try
								{
									if (photoPath != "")
									{
										try
										{
											wallpaperPending = true;
											InputStream imgStream = getResources().getAssets().open(photoPath);
											WallpaperManager wm = WallpaperManager.getInstance(this);
											wm.setStream(imgStream);

											getActivityTitleForAnalytics();
										}
										catch (IOException e1)
										{
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch(NullPointerException e1){}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery176858_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	/**
	 * Swaps each unpinned detail style for its pinned counterpart and leaves any other style as it
	 * is.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		int oldResId = super.getDetailOverridesResId();

		if (oldResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (oldResId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			return R.style.DetailOverrides_PinnedNoImage;
		}
		else
		{
			return oldResId;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// navigationHelper is static, so every instance of this activity shares it.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Group ids match onCreateContextMenu, with 1 for wallpaper and 3 for share. Group 2 is
	 * consumed without any action, and other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;

		int index = pager.getCurrentItem();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (wallpaperSupported)
					{
						checkStoragePermission();
					}
					result = true;
					break;

				case 2:
					result = true;
					break;

				case 3:
					if (shareEnabled)
					{
						Intent shareIntent = createShareIntent(index);
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					result = true;
					break;

				default:
					result = super.onContextItemSelected(item);
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery176858_activity_title);

		// A saved state without the key falls back to true rather than to
		// captionsEnabledByDefault.
		captionsVisible = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault);

		captionStore = CaptionStore.getInstance(this);

		// Must stay paired with unregisterReceiver in onDestroy. Registering here also means
		// wallpaper changes are heard whenever the activity exists, not only while it is visible.
		IntentFilter f = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, f);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager)findViewById(R.id.pager);

		// Converts a 16 dp gap between pages into pixels for this screen's density.
		pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (useIndexExtra)
		{
			Bundle extras = getIntent().getExtras();
			int idx;

			idx = -1;
			if (extras != null)
			{
				idx = extras.getInt("index_position", -1);
			}

			if (idx != -1)
			{
				pager.setCurrentItem(idx, false);
			}
		}

		// R.id.contentAdLayout must be in the photo_main layout; onDelayedAdLoad later loads into
		// the same container.
		LinearLayout bottomAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bottomAdLayout, AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperSupported)
		{
			// The group ids chosen here, 1 and 3, are what onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			// The inflated menu contains every item, so those turned off by flags are removed
			// afterwards.
			if (!captionsEnabledByDefault)
			{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperSupported)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled)
		{
			// Added in code under R.id.share, the id onOptionsItemSelected checks, and always
			// shown in the toolbar with a share icon.
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout bottomAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bottomAdLayout, AdConfig.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int i = item.getItemId();

		if (i == R.id.set_as_wallpaper)
		{
			checkStoragePermission();
			return true;
		}
		else if (i == R.id.share)
		{
			// Starts the chooser for the page currently shown.
			Intent shareIntent = createShareIntent(pager.getCurrentItem());
			startActivity(shareIntent);
			return true;
		}
		else if (i == R.id.captions)
		{
			// Flips the shared flag and refreshes the visible page with restore set. Every other
			// live page then gets the new state without restore, and pages not yet built pick it
			// up from getItem.
			captionsVisible = !captionsVisible;

			int current = pager.getCurrentItem();
			refreshFragment(current, captionsVisible, true);

			for (int j = 0; j < pagerAdapter.getCount(); j++)
			{
				WeakReference<Fragment> fragmentReference = pagerAdapter.fragmentsByPosition.get(j);
				Fragment fragment = null;
				if (fragmentReference != null)
				{
					fragment = fragmentReference.get();
				}
				PhotoViewerFragment pvf = (PhotoViewerFragment)fragment;
				if (!(j == current) && pvf != null)
				{
					pvf.setCaptionVisible(captionsVisible, false);
				}
			}

			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Both the page being left and the page sliding in get the current caption state, so a
		// page that scrolls into view already matches the toggle.
		refreshFragment(position, captionsVisible, false);
		refreshFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		pager.activeView = null;

		// Only the page that became current is refreshed here.
		refreshFragment(position, captionsVisible, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Code 2 comes from checkStoragePermission. A denial, or an empty result from a cancelled
		// request, leaves the wallpaper unchanged.
		if (requestCode == 2)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsWallpaper(pager.getCurrentItem());
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Read before super so that the flag is in place when the superclass restores views
			// and fragments.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			// Written under the same key that onCreate and onRestoreInstanceState read.
			outState.putBoolean("CaptionState", captionsVisible);
		}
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

	@Override
	protected void setContentView()
	{
		// The layout must contain R.id.pager and R.id.contentAdLayout, which onCreate looks up.
		setContentView(R.layout.photo_main);
	}

	/**
	 * Both are assigned in onCreate. The menu, page-change and permission handlers use them, so
	 * they rely on onCreate having run.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
}
