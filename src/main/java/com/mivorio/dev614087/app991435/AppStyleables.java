package com.mivorio.dev614087.app991435;

/** Attribute ids of the custom views, in the index order they are read. */
public final class AppStyleables {
	public static final class Styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
