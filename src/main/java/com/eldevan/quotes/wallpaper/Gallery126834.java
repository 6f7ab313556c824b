/*
 * Shows a grid of bundled image assets and lets the user open one, share it, or set it as
 * wallpaper from a long-press menu. onCreate sizes square thumbnails from the display and hands
 * them to PhotoAdapter, whose view holders forward taps to onPhotoSelected and build the context
 * menu that onContextItemSelected handles. Setting a wallpaper first checks external-storage write
 * permission, then copies the asset into a pictures folder, registers it with the media store and
 * offers it through an attach-data chooser, with WallpaperManager as a fallback path.
 * wallpaperChangePending links setAsWallpaper to the broadcast receiver, so the success toast
 * follows only a change this activity started.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery126834 extends AndromoActivity implements PhotoSelectionListener {
	/**
	 * Static so the nested view holders can read them; wallpaperAllowed is evaluated once, when
	 * the class loads.
	 */
	private static boolean shareAllowed = true;
	private static boolean wallpaperAllowed = !WallpaperSupport.isDisabled();

	private static final AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();


	private Uri prepareImageUri(int photoIndex, boolean isWallpaper) {
		Uri resultUri = null;
		File imageFile = null;
		String imagePath = getPhotoPath(photoIndex);
		if (imagePath != "") {
			Uri uri = Uri.parse(imagePath);
			if (uri != null) {
				String fileName = uri.getLastPathSegment();
				String fileExtension = fileName.substring(fileName.lastIndexOf("."));
				if(isWallpaper){
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						fileExtension = (".jpg");
					} else {
						fileExtension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
				}else{
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExtension = (".jpg");
					} else {
						fileExtension = fileName.substring(fileName.lastIndexOf("."));
					}
				}
				File photoDir;
				// Both branches name the same folder; API 8 and later ask the platform for the
				// public pictures directory, while older builds assemble the path under the
				// storage root.
				if (android.os.Build.VERSION.SDK_INT >= 8) {
					photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Family Quotes Wallpapers");
				} else {
					photoDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Family Quotes Wallpapers");
				}
				// The folder tree must exist before copyAssetToFile can open its FileOutputStream
				// on the target.
				if (!photoDir.exists()) {
					photoDir.mkdirs();
				}
				String photoFilePath = photoDir.getAbsolutePath();
				if (photoFilePath != null) {
					// uniqueFilePath keeps earlier copies from being overwritten by choosing a
					// numbered name.
					photoFilePath = uniqueFilePath(photoFilePath, fileName, fileExtension);
				}
				if (photoFilePath != null) {
					resultUri = Uri.parse(photoFilePath);
					if (resultUri != null) {
						imageFile = new File(resultUri.getPath());
					}
				}
				if (imageFile != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(imagePath), imageFile);
						// Asks the media scanner to index the new file, which lets the media store
						// lookup in setAsWallpaper find it by path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return resultUri;
	}

	// Appends an increasing number to the base name until no file with that name exists.
	private static String uniqueFilePath(String dir, String filenameBase, String filenameExt) {
		String candidateFilename = filenameBase + filenameExt;
		File candidateFile = new File(dir, candidateFilename);
		int i = 0;
		while (candidateFile.exists()) {
			i++;
			candidateFilename = filenameBase + i + filenameExt;
			candidateFile = new File(dir, candidateFilename);
		}
		return ("file://" + dir + File.separator + candidateFilename);
	}

	/**
	 * Streams the asset into outputFile in 8 KB chunks through buffered streams and closes both
	 * streams in the finally block. Any IOException is printed and then rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File outputFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(afd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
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

	/**
	 * -1 means not yet resolved; onCreate fills it once from ActivityIndexHelper.
	 */
	int sourceIndex = -1;

	/**
	 * On the main branch the asset is copied out and its media-store row is found or created, and
	 * the resulting content URI goes to an ACTION_ATTACH_DATA chooser with read and write grants.
	 * If no activity can take the chooser, WallpaperFallback is launched when available; otherwise
	 * the asset stream is passed to WallpaperManager directly. The else branch at the end writes
	 * the stream without any chooser.
	 */
	private void setAsWallpaper(int selectedPosition) {
		if (wallpaperAllowed) {
			// Older devices set the wallpaper directly unless the chooser is preferred.
			if (android.os.Build.VERSION.SDK_INT >= 9 || WallpaperFallback.isSupported()) {
				if (wallpaperAllowed) {
					String imagePath = getPhotoPath(selectedPosition);
					if (imagePath != "") {
						Uri uri = prepareImageUri(selectedPosition, wallpaperAllowed);
						File imageFile = new File(uri.getPath());

						String imagePathString = imageFile.getAbsolutePath();

						// Looks for a row whose DATA column equals the copy's absolute path. A
						// match reuses that row's _ID; otherwise a row is inserted if the file
						// exists. If neither applies, photoUri stays null and nothing is launched.
						Cursor cursor = this.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID },
								MediaStore.Images.Media.DATA + "=? ",
								new String[] {imagePathString},
								null
								);
						Uri photoUri=null;
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor
									.getColumnIndex(MediaStore.MediaColumns._ID));
							photoUri = Uri.withAppendedPath(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (imageFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, imagePathString);
							photoUri = this.getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}

						if (photoUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(photoUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// The chooser is started with NEW_TASK so the picked app runs in a
							// task of its own.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException ex) {
								if (WallpaperFallback.isAvailable()) {
									WallpaperFallback.launch(this);
								} else {
									try {
										String filePath = getPhotoPath(selectedPosition);
										if (filePath != "") {
											InputStream inputStream = null;
											try {
												// Set before setStream so the WALLPAPER_CHANGED
												// broadcast caused by this write triggers the
												// success toast. It is cleared on failure so that a
												// later, unrelated change shows no toast.
												wallpaperChangePending = true;
												inputStream = getResources().getAssets().open(filePath);
												WallpaperManager wpm = WallpaperManager.getInstance(this);
												wpm.setStream(inputStream);
												getActivityTitleForAnalytics();
											} catch (IOException e) {
												wallpaperChangePending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e) {
									}
								}
							}
						}
					}
				}
			} else {
				InputStream inputStream = null;
				try {
					String filePath = getPhotoPath(selectedPosition);
					if (filePath != "") {
						wallpaperChangePending = true;
						inputStream = getResources().getAssets().open(filePath);
						WallpaperManager wpm = WallpaperManager.getInstance(this);
						wpm.setStream(inputStream);
						getActivityTitleForAnalytics();
					}
				} catch (IOException e) {
					wallpaperChangePending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shared between setAsWallpaper and WallpaperChangeReceiver; true only between a direct
	 * wallpaper write and the next change broadcast.
	 */
	private boolean wallpaperChangePending = false;
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

	/**
	 * Registered in onCreate and unregistered in onDestroy. It clears the flag after toasting, so
	 * each request gives at most one success message.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperChangePending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperChangePending = false;
			}
		}
	}

	/**
	 * Set to 2 before a permission request; the rationale dialog's OK button reads it, and
	 * onRequestPermissionsResult matches the same value.
	 */
	int requestCode;
	/**
	 * Kept across the permission round trip so the grant callback can resume setAsWallpaper for
	 * the photo the user chose.
	 */
	private int selectedPosition;

	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	PhotoAdapter photoAdapter;

	/**
	 * thumbnailSize and columnCount are computed in onCreate; layoutType 1 picks a spaced grid, 0
	 * and any other value a vertical list.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	private int layoutType = 1;

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		setContentView(R.layout.photo_index_main);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return (super.onOptionsItemSelected(item));
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Gallery126834_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	/**
	 * Prefixes the fixed asset folder to the entry at index in the photo files array, or returns
	 * an empty string when that entry is empty. Positions from the adapter, which reads a separate
	 * thumbnail array, are used here too, so both arrays must list the photos in the same order.
	 */
	private String getPhotoPath(int index) {
		String result = "";
		String[] photoFiles = getResources().getStringArray(R.array.Gallery126834_photo_files);
		if (photoFiles[index] != "") {
			result = "Gallery126834/gallery_736333_498785_126834/" + photoFiles[index];
		}
		return result;
	}


	@Override
	public void onPhotoSelected(int photoIndex) {
		Class targetClass;
		try {
			targetClass = Class.forName("com.eldevan.quotes.wallpaper.Gallery126834" + "_Content");
			Intent intent = new Intent(this, targetClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", photoIndex);
			ActivityLauncher.start(this, intent);
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangeReceiver, wallpaperChangeFilter);

		if (sourceIndex == -1) {
			sourceIndex = ActivityIndexHelper.getIndex(this);
		}
		setToolbarTitle(R.string.Gallery126834_activity_title);
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		if (recyclerView != null) {
			Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();

			// Fit whole columns across the screen, then stretch thumbnails to fill the width.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			// Worked example for a 1920x1080 display: min(640, 360) = 360; 1920 / 360 = 5 in
			// integer division, but 5.33 > 5, so the count becomes 6 and each thumbnail is 1920 /
			// 6 = 320 pixels.
			columnCount = display.getWidth() / thumbnailSize;
			if (columnCount < ((double)display.getWidth()) / thumbnailSize)
				columnCount++;
			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);
			switch(layoutType) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
			}
			recyclerView.setLayoutManager(layoutManager);

			// The activity serves as both the context and the selection listener, so thumbnail
			// taps come back to onPhotoSelected.
			photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
			if(layoutType == 1)
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			recyclerView.setAdapter(photoAdapter);
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is requested here and again in onDelayedAdLoad.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.CONTENT);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the adapter position and the group id the action (1 wallpaper, 3
		// share, 2 nothing), as set in onCreateContextMenu. A position of -1 is the value
		// getAdapterPosition returns for an item that is not bound.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				default:
					return super.onContextItemSelected(item);

				case 1:
					if (wallpaperAllowed) {
						requestCode = 2;
						selectedPosition = position;
						// Without the permission, either a rationale dialog whose OK button
						// requests it is shown, or it is requested at once. The method then
						// returns, and the work resumes in onRequestPermissionsResult. With the
						// permission already granted, it proceeds immediately.
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE: {
												ActivityCompat.requestPermissions(Gallery126834.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														requestCode);
												break;
											}
										}
									}
								};
								// Cancel shares the listener, but only BUTTON_POSITIVE acts, so
								// Cancel just closes the dialog.
								new AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
							} else {
								ActivityCompat.requestPermissions(this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										2);
							}
							return true;
						}
						this.setAsWallpaper(selectedPosition);
					}
					break;
				case 2:
					break;
				case 3:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (shareAllowed) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("image/jpeg");

							String filePath = getPhotoPath(position);
							if (filePath != "") {
								// The share stream is a content URI on the app's asset provider
								// authority with the asset path appended, so no file copy is made;
								// the type is declared as image/jpeg whatever the file's
								// extension.
								intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/" + filePath));
								shareIntent = Intent.createChooser(intent, getString(R.string.share_using));
							}
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// Only code 2 is handled here. An empty grantResults array, which comes from an
		// interrupted request, counts as a denial and leaves the wallpaper unset.
		switch (requestCode) {
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(selectedPosition);
				}
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	/**
	 * Supplies one square thumbnail per entry in the thumbnail index array. Drawables come from
	 * CaptionStore, which receives an ImageLoadCallback for the view along with the path.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		public PhotoAdapter(Context context, int thumbnailSize, PhotoSelectionListener listener) {
			inflater = LayoutInflater.from(context);
			captionStore = CaptionStore.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoIndexArrayId);
			this.thumbnailSize = thumbnailSize;
			selectionListener = listener;
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder vh = (PhotoViewHolder) holder;
			if (vh != null) {
				if (vh.thumbnailView != null) {
					String path = "Gallery126834/gallery_736333_498785_126834/" + photoFiles[position];
					ImageLoadCallback imageLoadHandler = new ImageLoadCallback(vh.thumbnailView, path);
					// The tag records which path the view is waiting for; it is cleared when
					// CaptionStore returns a drawable at once.
					vh.thumbnailView.setTag(path);
					BitmapDrawable bmd = captionStore.getDrawable(path, imageLoadHandler);
					if (bmd != null) {
						vh.thumbnailView.setImageDrawable(bmd);
						vh.thumbnailView.setTag(null);
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);
			// Each holder gets the square size and the listener held by the adapter.
			return new PhotoViewHolder(v, thumbnailSize, selectionListener);
		}

		private final LayoutInflater inflater;
		private CaptionStore captionStore = null;
		Resources resources;
		String[] photoFiles;
		int photoIndexArrayId = R.array.Gallery126834_photo_index_files;
		private int thumbnailSize;
		private PhotoSelectionListener selectionListener;

		/**
		 * Holds one grid cell. Taps go to the selection listener; a context menu is registered
		 * only when wallpaper or share is allowed.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			public PhotoViewHolder(View itemView, int itemSize, PhotoSelectionListener listener) {
				super(itemView);
				selectionListener = listener;
				itemView.setOnClickListener(this);
				if (wallpaperAllowed || shareAllowed) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnailView != null) {
					// Forces the thumbnail to a square of itemSize, the width-filling size
					// computed in onCreate.
					thumbnailView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(itemSize, itemSize));
				}
			}

			@Override
			public void onClick(View view) {
				if (selectionListener != null) {
					// The position is read at tap time, so it follows the item's current place in
					// the adapter.
					int position = getAdapterPosition();
					selectionListener.onPhotoSelected(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperAllowed) {
					// The item id is the position and the group id the action, which is the
					// encoding onContextItemSelected decodes.
					menu.add( 1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareAllowed) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}

			ImageView thumbnailView = null;
			private PhotoSelectionListener selectionListener;
		}
	}

}
