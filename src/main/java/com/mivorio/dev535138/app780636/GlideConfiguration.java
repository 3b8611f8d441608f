package com.mivorio.dev535138.app780636;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as ARGB_8888 for full colour quality at the cost of more memory per
        // pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
