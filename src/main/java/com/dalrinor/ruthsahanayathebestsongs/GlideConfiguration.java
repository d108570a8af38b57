package com.dalrinor.ruthsahanayathebestsongs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override // com.bumptech.glide.d.a
    public final void a(GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel, double RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
