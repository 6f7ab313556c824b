/*
 * Delivers an asynchronously loaded image to an ImageView only while the view's tag still equals
 * the path this callback was made for. A view already rebound to another photo keeps its own
 * image.
 */
package com.eldevan.quotes.wallpaper;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Hands a loaded image to its view, if the view still waits for it: its tag still holds the
 * image's asset path.
 */
public class ImageLoadCallback {
    private final ImageView target;
    private final String assetPath;

    public ImageLoadCallback(ImageView target, String assetPath) {
        this.target = target;
        this.assetPath = assetPath;
    }

    void onImageLoaded(BitmapDrawable drawable) {
        if (assetPath.equals(target.getTag())) {
            target.setImageDrawable(drawable);
            // Clearing the tag marks the view as served, so a later delivery for the same path is
            // ignored.
            target.setTag(null);
        }
    }
}
