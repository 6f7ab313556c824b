package com.eldevan.quotes.wallpaper;

/**
 * Attribute sets that custom views read with obtainStyledAttributes.
 */
final class StyleableAttrs {
    /** 0 fit flags (0x01 width, 0x02 height), 1 height ratio, 2 parent id, 3 width ratio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
}
