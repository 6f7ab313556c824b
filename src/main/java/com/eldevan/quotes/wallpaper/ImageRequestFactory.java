/*
 * Starts a Glide load of an item image's URL into a view and shows the image's fallback drawable
 * when the load fails.
 */
package com.eldevan.quotes.wallpaper;

import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * Loads list images with Glide, cached under the image's signature, with its fallback drawable
 * where the load fails.
 */
public final class ImageRequestFactory {
    void load(ImageView view, WallpaperItem.Image image) {
        DrawableRequestBuilder<String> request = Glide.with(view.getContext()).load(image.url)
                .error(image.fallbackDrawable);
        // With no signature, Glide caches under the URL alone. With one, a changed signature
        // forces a fresh load of the same URL.
        if (image.signature != null) {
            request = request.signature(image.signature);
        }
        request.into(view);
    }
}
