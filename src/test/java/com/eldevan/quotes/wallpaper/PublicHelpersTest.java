/*
 * Checks that an AudioItem round-trips through a Parcel as a new instance that consumes every
 * written byte, and that LongComparisons compares boxed longs by value.
 */
package com.eldevan.quotes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {
    @Test
    public void audioItemGoesThroughAParcel() {
        // The item is read from an empty parcel, so its fields come from reads with no data.
        Parcel empty = Parcel.obtain();
        AudioItem item = AudioItem.CREATOR.createFromParcel(empty);
        empty.recycle();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        Object read = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(read instanceof AudioItem);
        assertNotSame(item, read);
        // Zero bytes left means the CREATOR read back exactly what writeParcelable wrote.
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
    }

    @Test
    public void longComparisonsComparesValues() {
        // 1000 lies outside the -128 to 127 range that Long.valueOf must cache, so these boxes are
        // normally distinct objects. The check therefore compares values, not identity.
        assertTrue(LongComparisons.areEqual(Long.valueOf(1000L), Long.valueOf(1000L)));
        assertFalse(LongComparisons.areEqual(1L, 2L));
    }
}
