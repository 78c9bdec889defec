package com.mivorio.dev442382.app434403;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(final f_2 builder) {
		// PREFER_ARGB_8888 keeps full colour depth at the cost of more memory per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
