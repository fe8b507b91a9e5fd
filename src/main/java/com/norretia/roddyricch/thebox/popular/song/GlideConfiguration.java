package com.norretia.roddyricch.thebox.popular.song;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        // ARGB_8888 keeps alpha at 4 bytes per pixel: 1000×1000 takes about 4 MB.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
