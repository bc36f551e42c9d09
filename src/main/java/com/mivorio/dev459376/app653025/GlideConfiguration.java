package com.mivorio.dev459376.app653025;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override 
	public final void a(f_2 builder) {
		// Prefer 32-bit ARGB_8888 bitmaps, which use four bytes per pixel.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
