/*
 * Assigns DecodeFormat.PREFER_ARGB_8888 to field g of the builder passed to a, and configures
 * nothing else.
 */
package com.jalrivel.app043;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

// prefer ARGB_8888 when decoding bitmaps
@Override
public final void a(f_2 builder) {

    builder.g = DecodeFormat.PREFER_ARGB_8888;
}
}
