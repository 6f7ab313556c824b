/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, optionally bounded by a fraction
 * of a chosen ancestor's size. The constructor reads the fit mode, the ancestor id and the two
 * ratios from attributes once. onMeasure first shrinks the available content box to the ancestor
 * bound. It then rewrites one or both measure specs as EXACTLY sizes that keep the drawable's
 * proportions, and hands them to ImageView's own measurement.
 */
package com.eldevan.quotes.wallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * Both flags set scales the drawable to fit inside the box, one flag derives the other dimension
   * from it, and neither leaves measurement to ImageView.
   */
  private final boolean fitWidth, fitHeight;
  private final int parentId;
  private final double widthRatio, heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.AspectRatioImageView,
                                                        defStyle, 0);
    // fit is a bit set: 0x01 fits width, 0x02 fits height, and both bits scale the image
    // to fit inside the box.
    fitWidth  = (a.getInt(R.styleable.AspectRatioImageView_fit, 0x00) & 0x01) == 0x01;
    fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0x00) & 0x02) == 0x02;
    // The value -1 means no ancestor bound; the bound is also skipped while both ratios are 1.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
    widthRatio  = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    a.recycle();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int specModeWidth  = MeasureSpec.getMode(widthMeasureSpec);
    int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
    int specSizeWidth  = MeasureSpec.getSize(widthMeasureSpec);
    int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
    int horizPadding = getPaddingLeft() + getPaddingRight();
    int vertPadding  = getPaddingTop()  + getPaddingBottom();
    double w = MeasureSpec.getSize(widthMeasureSpec)  - horizPadding;
    double h = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
    if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
      ViewParent vp = getParent();
      // Walks up the parent chain and stops at the first ancestor whose id matches, whether or not
      // that ancestor has layout params.
      while (vp != null) {
        if (((View)vp).getId() == parentId) {
          ViewGroup.LayoutParams params = ((View)vp).getLayoutParams();
          if (params != null) {
            // A positive layout width is used as set, otherwise the ancestor's measured width;
            // e.g. width 1000, ratio 0.5 and padding 20 give a cap of 480. The caps only ever
            // shrink w and h.
            double nw = (params.width > 0  ? params.width  : ((View)vp).getMeasuredWidth())  * widthRatio  - horizPadding;
            double nh = (params.height > 0 ? params.height : ((View)vp).getMeasuredHeight()) * heightRatio - vertPadding;
            if (nw > 0) { if (w > nw) w = nw; }
            if (nh > 0) { if (h > nh) h = nh; }
          }
          break;
        }
        vp = vp.getParent();
      }
    }
    Drawable d = getDrawable();
    if (d != null) {
      if (fitWidth && fitHeight) {
        double dw = d.getIntrinsicWidth();
        double dh = d.getIntrinsicHeight();
        // Leave the width and height alone when the drawable has no intrinsic size
        if (dw > 0 && dh > 0) {
          // The smaller scale keeps the whole drawable inside the box: a 400x300 box and an
          // 800x400 drawable give min(0.5, 0.75) = 0.5, so 400x200 plus padding. Adding 0.5 before
          // the cast rounds to the nearest pixel.
          double factor = Math.min(Math.abs(w / dw), Math.abs(h / dh));
          widthMeasureSpec  = MeasureSpec.makeMeasureSpec((int)(0.5 + dw * factor) + horizPadding, MeasureSpec.EXACTLY);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + dh * factor) + vertPadding,  MeasureSpec.EXACTLY);
        }
      } else if (fitWidth) {
        double dw = d.getIntrinsicWidth();
        if (dw > 0) {
          // Height follows width: content width 300 and a 600x400 drawable give 300 * 400 / 600 =
          // 200, plus vertical padding.
          heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + w * d.getIntrinsicHeight() / dw) + vertPadding, MeasureSpec.EXACTLY);
        }
      } else if (fitHeight) {
        double dh = d.getIntrinsicHeight();
        if (dh > 0) {
          widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + h * d.getIntrinsicWidth() / dh) + horizPadding, MeasureSpec.EXACTLY);
        }
      }
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
