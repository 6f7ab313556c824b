package com.eldevan.quotes.wallpaper;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Images prefer ARGB_8888 decoding, which keeps full colour and alpha at four bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Set rendering quality of thumbnails and larger images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
