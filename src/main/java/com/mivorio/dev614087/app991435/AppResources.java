package com.mivorio.dev614087.app991435;

/** Attribute ids of TintableImageView: index 0 is its tint colour or colour list. */
public final class AppResources {
	public static final class Styleable {
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
