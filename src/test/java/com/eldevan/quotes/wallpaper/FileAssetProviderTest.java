/*
 * Queries the app's FileAssetProvider through the content resolver, using its authority followed
 * by an asset path. An existing asset must open with a positive length, report image/jpeg and give
 * a cursor whose name and size match. A missing asset must give a cursor without a size column and
 * a FileNotFoundException carrying the app's unable_to_open_file text.
 */
package com.eldevan.quotes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    static final String PHOTO = "Gallery176869/gallery_736333_498785_176869/photo1.jpg";
    private static final String BASE = "content://com.eldevan.quotes.wallpaper.provider.FileAssetProvider/";

    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void servesAnAssetByItsPath() throws Exception {
        Uri uri = Uri.parse(BASE + PHOTO);
        long length;
        // The length read here is compared with the cursor's SIZE column below, which ties both
        // answers to the same file.
        try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(uri, "r")) {
            length = file.getLength();
        }
        assertTrue(length > 0);
        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void refusesAMissingAsset() {
        Uri uri = Uri.parse(BASE + "Gallery176869/none.jpg");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // -1 is getColumnIndex's answer for an absent column. The missing asset still gets a
            // cursor, not null, but one without SIZE.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
        }
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri),
                    e.getMessage());
        }
    }
}
