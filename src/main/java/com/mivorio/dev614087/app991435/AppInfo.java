package com.mivorio.dev614087.app991435;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's own colour, name and theme, as the pages show them.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The app colour: colorPrimary of the context's theme. */
	public static int getColor(Context ctx) {
		TypedArray a = ctx.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The application's display name. The app has one name for every colour. */
	public static String getLabel(Context ctx, int color) {
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}

	/** The theme resource id the app's activities run with. */
	public static int getThemeId(Context ctx) {
		return ctx.getApplicationInfo().theme;
	}
}
