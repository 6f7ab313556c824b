/*
 * Provides a shared link movement method for TextViews that, when tapping a link finds no activity
 * to open it, catches the failure and shows the link's URL in a toast built from a format string.
 * Call getInstance first, then setErrorFormat, because getInstance clears the format on every call
 * after the first.
 */
package com.eldevan.quotes.wallpaper;

import android.content.ActivityNotFoundException;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

final class ToastLinkMovementMethod extends LinkMovementMethod {
    private static ToastLinkMovementMethod instance;
    private static String errorFormat;

    public static ToastLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new ToastLinkMovementMethod();
        } else {
            // Reusing the instance drops any earlier format, so without a later setErrorFormat
            // call no toast is shown.
            errorFormat = null;
        }

        return instance;
    }

    /**
     * Stores the format, which needs one %s slot for the URL, and returns the shared instance for
     * chaining.
     */
    public static ToastLinkMovementMethod setErrorFormat(String format) {
        errorFormat = format;
        return instance;
    }

    // When no activity can handle a tapped link, shows the link in a toast instead.
    @Override
    public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            // Action value 1 is MotionEvent.ACTION_UP, so only the lift of the finger looks up the
            // tapped link.
            if (event.getAction() == 1) {
                int x = (int)event.getX();
                int y = (int)event.getY();
                // Converts the touch point from view coordinates to layout text coordinates by
                // removing padding and adding scroll, so the text offset matches what was tapped.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length != 0) {
                    String url = link[0].getURL();
                    if (errorFormat != null && url != null) {
                        String errorMessage = String.format(errorFormat, url);
                        Toast toast = Toast.makeText(widget.getContext(), errorMessage, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }

            // The event counts as consumed even when no link or format is found, so the failed
            // launch never reaches the caller.
            return true;
        }
    }
}
