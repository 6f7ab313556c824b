/*
 * Exercises two layout pieces on a plain activity. The first test puts a ColumnGridLayoutManager
 * with a base of 2 columns into a frame 1.8 content widths wide and checks the raised span count,
 * then reattaches the list and checks the count comes out the same. The second measures
 * AspectRatioImageView against drawables of known size.
 */
package com.eldevan.quotes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    @Test
    public void gridRaisesItsColumnsTowardTheContentWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // width 1.8 content widths, base 2 columns of half a content width: 3 columns give 0.6,
        // 4 give 0.45 (the nearest to 0.5), 5 give 0.36
        int width = ThemeUtils.getContentWidth(activity) * 18 / 10;
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recycler, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Draining the main looper lets the queued layout pass run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());

        // a reattached grid starts again from its base count, not from the raised one
        frame.removeView(recycler);
        frame.addView(recycler, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView fitWidth = view(activity, "width", 600, 400);
        // Width is exactly 300 and height unbounded, so 300 × 400 / 600 gives the expected 200.
        fitWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, fitWidth.getMeasuredHeight());

        AspectRatioImageView fitBoth = view(activity, "width|height", 200, 100);
        // Width is exactly 400 and height at most 300. The 2:1 drawable gives 400 × 200, which
        // fits under 300, so neither side is reduced.
        fitBoth.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(400, fitBoth.getMeasuredWidth());
        assertEquals(200, fitBoth.getMeasuredHeight());
    }

    private static AspectRatioImageView view(Activity activity, String fit, int width, int height) {
        // The fit attribute is given by flag name, as it would be in XML.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }
}
