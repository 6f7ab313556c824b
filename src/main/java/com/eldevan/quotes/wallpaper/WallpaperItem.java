/*
 * Holds the data of one list item, filled in through the chained Builder and read directly by
 * WallpaperViewHolder through its package-private fields. Each Builder owns a single item object,
 * and build wraps that object in a new holder. Setters called after build therefore change that
 * holder's item, and building twice shares one item between two holders.
 */
package com.eldevan.quotes.wallpaper;

import android.content.Context;
import android.view.LayoutInflater;

import com.bumptech.glide.load.Key;

/**
 * One list item: its texts, its images (each a URL, the signature Key that Glide caches it under
 * and a fallback drawable) and how it looks. The Builder inflates its view.
 */
public final class WallpaperItem {
    String title;
    String subtitle;
    String description;
    /**
     * The three images start empty rather than null, so getShownImage can test url without null
     * checks.
     */
    Image wideImage = new Image();
    Image squareImage = new Image();
    Image fallbackImage = new Image();
    int icon;
    int backgroundWidth;
    int backgroundColor;
    boolean audible;
    WallpaperListener listener;
    int headerId;
    boolean brand;

    /** An image source: a URL or resource URI, its signature, and a drawable for when it fails. */
    static final class Image {
        String url;
        Key signature;
        /**
         * This is 0 when the image is built through the Url setters.
         */
        int fallbackDrawable;

        Image() {
        }

        Image(String url, Key signature, int fallbackDrawable) {
            this.url = url;
            this.signature = signature;
            this.fallbackDrawable = fallbackDrawable;
        }
    }

    /** The image the item shows: the square one, else the wide one, else the fallback. */
    Image getShownImage() {
        // The choice is made by url alone, never by fallbackDrawable. For example, a null square
        // url and a set wide url give the wide image; all urls null give fallbackImage, even
        // though its url is null too.
        return squareImage.url != null ? squareImage : wideImage.url != null ? wideImage : fallbackImage;
    }

    public static final class Builder {
        private final WallpaperItem item = new WallpaperItem();
        /**
         * build uses this context for the inflater, so setContext must be called before build.
         */
        private Context context;

        public Builder setTitle(String title) {
            item.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            item.subtitle = subtitle;
            return this;
        }

        public Builder setDescription(String description) {
            item.description = description;
            return this;
        }

        public Builder setWideImage(String url, Key signature, int fallbackDrawable) {
            item.wideImage = new Image(url, signature, fallbackDrawable);
            return this;
        }

        public Builder setWideImageUrl(String url, Key signature) {
            return setWideImage(url, signature, 0);
        }

        public Builder setSquareImage(String url, Key signature, int fallbackDrawable) {
            item.squareImage = new Image(url, signature, fallbackDrawable);
            return this;
        }

        public Builder setFallbackImage(String url, Key signature, int fallbackDrawable) {
            item.fallbackImage = new Image(url, signature, fallbackDrawable);
            return this;
        }

        public Builder setFallbackImageUrl(String url, Key signature) {
            return setFallbackImage(url, signature, 0);
        }

        public Builder setIcon(int icon) {
            item.icon = icon;
            return this;
        }

        public Builder setBackgroundWidth(int backgroundWidth) {
            item.backgroundWidth = backgroundWidth;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            item.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setAudible(boolean audible) {
            item.audible = audible;
            return this;
        }

        public Builder setListener(WallpaperListener listener) {
            item.listener = listener;
            return this;
        }

        public Builder setHeaderId(int headerId) {
            item.headerId = headerId;
            return this;
        }

        public Builder setBrand(boolean brand) {
            item.brand = brand;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public WallpaperViewHolder build() {
            // With no parent passed, the layout root's own layout_ attributes are dropped, and
            // RecyclerView supplies default layout params when it adds the view.
            return new WallpaperViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.wallpaper_item, null, false), item);
        }
    }
}
