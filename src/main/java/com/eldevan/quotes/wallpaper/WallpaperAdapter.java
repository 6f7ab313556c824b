/*
 * Supplies wallpaper list items built from string-array resources, one per title, plus optional
 * generated items after them. For each resource item, createItem reads that row's activity class
 * name, wraps the context in that activity's theme, and resolves wide, square and fallback images
 * from theme attributes. Each image comes either from a URL string attribute or from a drawable
 * attribute read as a string. The private helpers return null for attribute id 0 or an empty
 * value, which lets an image slot stay unset.
 */
package com.eldevan.quotes.wallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.signature.EmptySignature;

public final class WallpaperAdapter extends WallpaperAdapterBase {
    private String[] titles;
    private String[] subtitles;
    private String[] descriptions;
    private int classesArrayRes;
    private TypedArray iconsArray;
    private WallpaperListener listener;
    /**
     * Number of generated items after the resource rows. It is never assigned here, so it stays 0
     * and getItemCount equals titles.length unless something else sets it.
     */
    private int extraCount;
    /**
     * Added to the position only when formatting generated image URLs, not titles.
     */
    private int indexOffset;
    private String titleFormat;
    private String subtitleFormat;
    private String descriptionFormat;
    private String iconFormat;
    private int wideImageDrawableAttr;
    private int wideImageUrlAttr;
    private int fallbackDrawableAttr;
    private int fallbackUrlAttr;

    private int squareImageDrawableAttr;
    private int squareImageUrlAttr;

    public WallpaperAdapter(Context context, WallpaperListener listener, String clickUrlFormat) {
        super(new ImageRequestFactory(), clickUrlFormat);
        wideImageDrawableAttr = R.attr.activity_wide_image_drawable;
        wideImageUrlAttr = R.attr.activity_wide_image_url;
        // Both fallback attributes are 0, so createItem always gets a null fallback URL, a null
        // key and drawable 0 for the fallback slot.
        fallbackDrawableAttr = 0;
        fallbackUrlAttr = 0;
        squareImageDrawableAttr = R.attr.activity_square_image_drawable;
        squareImageUrlAttr = R.attr.activity_square_image_url;
        this.listener = listener;
        Resources res = context.getResources();
        if (res != null) {
            titles = res.getStringArray(R.array.activity_000_titles);
            subtitles = res.getStringArray(R.array.activity_000_subtitles);
            descriptions = res.getStringArray(R.array.activity_000_descriptions);
            // Only the resource id of the class array is kept, and createItem reloads the array
            // for each item it builds.
            classesArrayRes = R.array.activity_000_classes;
            try {
                // A missing icon array is tolerated, and createItem then gives every item icon 0.
                iconsArray = res.obtainTypedArray(R.array.activity_000_icons_48dp);
            } catch (Resources.NotFoundException e) {
                iconsArray = null;
            }
        }

        // Reports the resource row count, not getItemCount, to the listener when one is set.
        int length = titles.length;
        if (itemCountListener != null) itemCountListener.onItemCountChanged(length);
    }


    @Override
    public final WallpaperViewHolder createItem(Context context, int position, int backgroundWidth) {
        WallpaperItem.Builder builder;
        // subtitles, descriptions and the class array are read at the same position, so each must
        // be at least as long as titles.
        if(position < titles.length) {
            int headerId = this.headerId;
            boolean brand = TitleFlags.brand;
            boolean audible = this.audible;
            int classArrayRes = classesArrayRes;
            String activityClass = context.getResources().getStringArray(classArrayRes)[position];
            int activityTheme = ThemeUtils.getActivityTheme(context, activityClass);
            // Wrapping the context in the activity's theme makes the attribute lookups below read
            // that activity's values rather than the caller's theme.
            Context themedContext = new ContextThemeWrapper(context, activityTheme);
            int defaultBackgroundColor = ThemeUtils.getThemeColor(themedContext, R.attr.colorPrimary);
            String wideImageUrl = resolveStringResource(themedContext, wideImageUrlAttr);
            Key wideImageBitmapOptions;
            int wideImageFallbackDrawable;
            // When a non-empty URL attribute exists, the image is loaded from it with an empty
            // signature, and the drawable attribute's resource id serves as a local fallback.
            if (wideImageUrl != null) {
                wideImageBitmapOptions = EmptySignature.obtain();
                wideImageFallbackDrawable = ThemeUtils.getAttrResourceId(themedContext, wideImageDrawableAttr);
            } else {
                // Without a URL, the drawable attribute's resource is read as a string and takes
                // the URL's place. It gets a version signature when found, and no separate
                // fallback drawable.
                wideImageUrl = resolveAttrString(themedContext, wideImageDrawableAttr);
                wideImageBitmapOptions = resolveGlideOptions(themedContext, wideImageUrl);
                wideImageFallbackDrawable = 0;
            }

            String squareImageUrl = resolveStringResource(themedContext, squareImageUrlAttr);
            Key squareImageBitmapOptions;
            int squareImageFallbackDrawable;
            if (squareImageUrl != null) {
                squareImageBitmapOptions = EmptySignature.obtain();
                squareImageFallbackDrawable = ThemeUtils.getAttrResourceId(themedContext, squareImageDrawableAttr);
            } else {
                squareImageUrl = resolveAttrString(themedContext, squareImageDrawableAttr);
                squareImageBitmapOptions = resolveGlideOptions(themedContext, squareImageUrl);
                squareImageFallbackDrawable = 0;
            }

            String fallbackImageUrl = resolveStringResource(themedContext, fallbackUrlAttr);
            Key fallbackImageBitmapOptions;
            int fallbackImageDrawable;
            if (fallbackImageUrl != null) {
                fallbackImageBitmapOptions = EmptySignature.obtain();
                fallbackImageDrawable = ThemeUtils.getAttrResourceId(themedContext, fallbackDrawableAttr);
            } else {
                fallbackImageUrl = resolveAttrString(themedContext, fallbackDrawableAttr);
                fallbackImageBitmapOptions = resolveGlideOptions(themedContext, fallbackImageUrl);
                fallbackImageDrawable = 0;
            }

            int icon = 0;
            if (iconsArray != null) {
                // TypedArray returns the default 0 when the row has no resource, so a shorter icon
                // array leaves later items without an icon.
                icon = iconsArray.getResourceId(position, 0);
            }

            builder = new WallpaperItem.Builder()
                .setTitle(titles[position])
                .setSubtitle(subtitles[position])
                .setDescription(descriptions[position])
                .setWideImage(wideImageUrl, wideImageBitmapOptions, wideImageFallbackDrawable)
                .setFallbackImage(fallbackImageUrl, fallbackImageBitmapOptions, fallbackImageDrawable)
                .setSquareImage(squareImageUrl, squareImageBitmapOptions, squareImageFallbackDrawable)
                .setIcon(icon)
                .setBackgroundWidth(backgroundWidth)
                .setBackgroundColor(defaultBackgroundColor)
                .setAudible(audible)
                .setListener(listener)
                .setHeaderId(headerId)
                .setBrand(brand)
                .setContext(context);
            return builder.build();
        } else if (extraCount > 0) {
            // Generated entries beyond the resource arrays, built from format strings
            builder = new WallpaperItem.Builder()
                .setAudible(audible)
                .setTitle(String.format(titleFormat, position))
                .setSubtitle(String.format(subtitleFormat, position))
                .setDescription(descriptionFormat)
                .setWideImageUrl(String.format(iconFormat, position + indexOffset), EmptySignature.obtain())
                .setFallbackImageUrl(String.format(iconFormat, position + indexOffset), EmptySignature.obtain())
                .setBackgroundWidth(backgroundWidth)
                .setListener(listener)
                .setHeaderId(headerId)
                .setBrand(TitleFlags.brand)
                .setContext(context)
                .setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.colorPrimary));
            return builder.build();
        } else {
            // Positions at or past titles.length with no generated items yield no holder.
            return null;
        }
    }

    @Override
    public final int getItemCount() {
        // Resource rows plus generated rows: 12 titles and 3 extras give 15 items.
        return titles.length + extraCount;
    }

    @Override
    public final long getItemId(int position) {
        // Every position reports the same id, -1, so items cannot be told apart by id.
        return -1L;
    }

    private static Key resolveGlideOptions(Context context, String attributeValue) {
        // Glide's application-version signature changes when the app version changes, so cached
        // images from a drawable string are reloaded after an update. A null value gets no
        // signature.
        return attributeValue != null ? ApplicationVersionSignature.obtain(context) : null;
    }

    private static String resolveStringResource(Context context, int attributeIdentifier) {
        String result = null;
        if (attributeIdentifier != 0) {
            result = ThemeUtils.getAttrString(context, attributeIdentifier);
            // Treats an empty attribute string like a missing one, so the caller falls through to
            // the drawable path.
            if ("".equals(result)) {
                result = null;
            }
        }

        return result;
    }

    private static String resolveAttrString(Context context, int attributeIdentifier) {
        String result = null;
        if (attributeIdentifier != 0) {
            // Two steps are needed: the theme attribute gives a resource id, then that resource is
            // read as a string. A 0 at either step returns null.
            int resourceIdentifier = ThemeUtils.getAttrResourceId(context, attributeIdentifier);
            if (resourceIdentifier != 0) {
                result = ThemeUtils.getResourceString(context, resourceIdentifier);
            }
        }

        return result;
    }
}
