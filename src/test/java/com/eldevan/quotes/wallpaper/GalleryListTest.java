/*
 * Starts the launcher and checks that there are 70 titles and that each laid-out row shows the
 * title at its position. It then taps the second row and expects the next started activity to be
 * the class at index 1.
 */
package com.eldevan.quotes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryListTest {
    @Test
    public void showsTheGalleriesAndOpensTheOneTapped() {
        GalleryListActivity activity = Robolectric.buildActivity(GalleryListActivity.class).setup().visible().get();
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(70, titles.length);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // At least two rows are required so that child 1 exists to be clicked. Only laid-out
        // children are compared, not all 70.
        assertTrue(recycler.getChildCount() > 1);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.title);
            assertEquals(titles[i], title.getText().toString());
        }

        recycler.getChildAt(1).performClick();
        // Child index equals adapter position here because the list starts unscrolled.
        assertEquals(classes[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
