/*
 * A plain ViewPager that adds only the activeView field, which the galleries share through the
 * pager. Both constructors pass straight through, and the two-argument one serves XML inflation.
 */
package com.eldevan.quotes.wallpaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The galleries' pager of photos.
 */
public class PhotoViewPager extends ViewPager {
    /** The page view that is being acted on; the galleries clear it when another page is selected. */
    View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
