/*
 * Sets DecodeFormat.PREFER_ARGB_8888 on the builder passed to applyOptions, and configures
 * nothing else.
 */
package com.jalrivel.app043;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

// prefer ARGB_8888 when decoding bitmaps
@Override
public final void applyOptions(Context context, GlideBuilder builder) {

    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
}

@Override
public void registerComponents(Context context, Glide glide) {
}
}
