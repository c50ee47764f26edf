/*
 * Static helpers that read the app's colour, label and theme from the given Context on every call
 * and cache nothing; the private constructor stops the class from being instantiated.
 */
package com.mivorio.dev614087.app991435;

import android.content.Context;

/**
 * The app's own colour, name and theme, as the pages show them.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The app colour: colorPrimary of the context's theme. */
	public static int getColor(Context ctx) {
		return ThemeUtils.getAttrColor(ctx, R.attr.colorPrimary);
	}

	/** The application's display name. The app has one name for every colour. */
	public static String getLabel(Context ctx, int color) {
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}

	/** The theme resource id the app's activities run with. */
	public static int getThemeId(Context ctx) {
		// This is the theme set on the manifest's application element, not a theme that an
		// activity declares for itself.
		return ctx.getApplicationInfo().theme;
	}
}
