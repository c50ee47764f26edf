package com.mivorio.dev614087.app991435;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(final f_2 builder)
	{
		// PREFER_ARGB_8888 decodes at four bytes per pixel, keeping alpha and full colour.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
