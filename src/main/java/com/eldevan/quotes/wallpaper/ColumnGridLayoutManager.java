/*
 * Grid layout manager that picks its column count from the RecyclerView's current width. The base
 * count passed to setSpanCount is kept in a field. On attach, and after the first layout if the
 * view had no width yet, computeSpanCount derives a count from that base, and applySpanCount
 * installs it without overwriting the base.
 */
package com.eldevan.quotes.wallpaper;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int spanCount;
  /**
   * Held weakly so the manager does not keep a detached view alive; it is reset to an empty
   * reference on detach, which makes computeSpanCount return the base count.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  protected final int computeSpanCount(int spanCount) {
    RecyclerView view = this.recyclerRef.get();
    if (view == null) {
      return spanCount;
    }

    // If the view has not yet been laid out, we'll just register a callback and recalcuate the
    // span count once it has been.
    if (view.getWidth() == 0) {
      // A one-shot listener recomputes once a real width exists; returning the base count keeps
      // the grid usable until then.
      view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(view));
      return spanCount;
    }

    // Pick the column count whose width comes closest to the preferred column width
    Context context = view.getContext();
    if (ThemeUtils.useAdaptiveColumns(context)) {
      int width = view.getWidth();
      int itemWidth = ThemeUtils.getContentWidth(context) / spanCount;
      int newSpanCount = spanCount;
      int minDiff = Integer.MAX_VALUE;
      int prevDiff = Integer.MAX_VALUE;
      // Tries the base count and up to eight more, stopping once the difference grows. Example:
      // width 1080, content width 600 and base 2 give an item width of 300. Then 2 cols give 540
      // (diff 240), 3 give 360 (60), 4 give 270 (30) and 5 give 216 (84 > 30, stop), so the result
      // is 4.
      for (int i = 0; i < 9; ++i) {
        int cols = spanCount + i;
        int diff = Math.abs((width / cols) - itemWidth);
        if (diff < minDiff) {
          newSpanCount = cols;
          minDiff = diff;
        } else if (diff > prevDiff) {
          break;
        }
        prevDiff = diff;
      }
      return newSpanCount;
    } else {
      int width = view.getWidth();
      return spanCount;
    }
  }

  @Override public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    this.recyclerRef = new WeakReference(view);
    this.applySpanCount(this.computeSpanCount(this.spanCount));
  }

  @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerRef = new WeakReference(null);
  }

  /**
   * The field tracks the base count requested by callers, so later recomputations start from it.
   */
  @Override public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  /**
   * Calls the superclass directly so the base field keeps the caller's value and repeated
   * recomputation does not compound.
   */
  private void applySpanCount(int count) {
    super.setSpanCount(count);
  }

  protected final class GlobalLayoutSpanUpdater
              implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

                  public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
							      this.recyclerView = recyclerView;
							    }
    @Override
              public final void onGlobalLayout() {
		                    // The listener removes itself, using the older method name below Jelly
		                    // Bean, so each registration triggers exactly one recomputation.
		                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							        this.recyclerView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							    } else {
							        this.recyclerView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							    }
							    applySpanCount(ColumnGridLayoutManager.this
										.computeSpanCount(ColumnGridLayoutManager.this
												.spanCount));
							}
	}
}
