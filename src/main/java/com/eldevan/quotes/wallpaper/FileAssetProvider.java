/*
 * Content provider that serves files bundled in the app's assets, mapping a URI's path to an asset
 * name. The asset manager is captured in onCreate. openAssetFile and openTypedAssetFile return
 * descriptors for the asset, query reports name, size and type in a one-row cursor, and the write
 * operations change nothing. Every item is reported as JPEG whatever its content.
 */
package com.eldevan.quotes.wallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
  private AssetManager assets;

  /**
   * Read-only: delete and update report zero rows, and insert returns null.
   */
  @Override public int delete(Uri url, String where, String[] selectionArgs) {
    return 0;
  }

  @Override public String getType(Uri uri) {
    return "image/jpeg";
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public boolean onCreate() {
    this.assets = getContext().getAssets();
    return true;
  }

  @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode)
                                       throws FileNotFoundException {
    // Dropping the leading slash turns a path such as /images/a.jpg into the asset name
    // images/a.jpg.
    String filename = uri.getPath().substring(1);
    if (filename == null) {
      throw new FileNotFoundException(buildErrorMessage(uri));
    } else {
      try {
        return this.assets.openFd(filename);
      } catch (IOException ex) {
        // Any open failure, such as a missing asset, surfaces as FileNotFoundException, the type
        // the provider method declares.
        throw new FileNotFoundException(buildErrorMessage(uri));
      }
    }
  }

  /**
   * Returns no descriptor; callers get data through the asset-file methods.
   */
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
    return null;
  }

  @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
                                                          Bundle opts) throws FileNotFoundException {
    // Same lookup as openAssetFile; the MIME filter and options are ignored.
    String filename = uri.getPath().substring(1);
    if (filename == null) {
      throw new FileNotFoundException(buildErrorMessage(uri));
    } else {
      try {
        return this.assets.openFd(filename);
      } catch (IOException ex) {
        throw new FileNotFoundException(buildErrorMessage(uri));
      }
    }
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
    // Length stays 0 when the asset cannot be opened; the descriptor is opened only to read its
    // length and is closed right away.
    long length = 0;
    String filename = uri.getPath().substring(1);
    if (filename != null) {
      try {
        AssetFileDescriptor file = this.assets.openFd(filename);
        if (file != null) {
          length = file.getLength();
          try { file.close(); } catch (IOException ex) { }
        }
      } catch (IOException ex) { }
    }

    String[] columns = null;
    // A zero length omits the SIZE column, so the values shift, putting the type at index 1 and
    // the data at index 2 instead of 2 and 3.
    if (length == 0) {
      columns = new String[] { OpenableColumns.DISPLAY_NAME,
                               MediaStore.MediaColumns.MIME_TYPE,
                               MediaStore.MediaColumns.DATA };
    } else {
      columns = new String[] { OpenableColumns.DISPLAY_NAME,
                               OpenableColumns.SIZE,
                               MediaStore.MediaColumns.MIME_TYPE,
                               MediaStore.MediaColumns.DATA };
    }
    MatrixCursor cursor = new MatrixCursor(columns);
    Object[] values = new Object[columns.length];
    if (length == 0) {
      values[0] = uri.getLastPathSegment();
      values[1] = "image/jpeg";
      // DATA holds the last path segment, the same as DISPLAY_NAME, e.g. a.jpg.
      values[2] = uri.getLastPathSegment();
    } else {
      values[0] = uri.getLastPathSegment();
      values[1] = length;
      values[2] = "image/jpeg";
      values[3] = uri.getLastPathSegment();
    }
    cursor.addRow(values);
    return cursor;
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs) {
    return 0;
  }

  /**
   * Formats the localized error string with the URI through the application singleton.
   */
  private static String buildErrorMessage(Uri uri) {
    return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
  }
}
