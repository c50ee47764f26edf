/*
 * Reads colours and resource ids from a Context's theme. Pass a ContextThemeWrapper from
 * createThemedContext so that the toolbar theme's values are the ones read.
 */
package com.mivorio.dev614087.app991435;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and theme references read from a theme, for tinting the player controls after the
 * toolbar theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {}

	public static int getAttrColor(Context ctx, int attr) {
		return getAttrColor(ctx, attr, 0);
	}

	/**
	 * The TypedArray is recycled in finally because it is a pooled object; an attribute the theme
	 * lacks yields the fallback, 0 for the public overload.
	 */
	private static int getAttrColor(Context ctx, int attr, int fallback) {
		TypedArray a = ctx.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}

	/** The resource id the theme attribute refers to, 0 if the theme has none. */
	public static int getAttrResId(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is false, so a reference is kept as a reference instead of being followed;
		// an attribute that holds a literal value, such as a plain colour, also gives 0.
		if (!ctx.getTheme().resolveAttribute(attr, value, false)) return 0;
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	public static Context createThemedContext(Context ctx, int themeResId) {
		return new ContextThemeWrapper(ctx, themeResId);
	}

	public static int getPrimaryColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	public static int getSecondaryColor(Context themed, int fallback) {
		return getAttrColor(themed, android.R.attr.textColorSecondary, fallback);
	}
}
