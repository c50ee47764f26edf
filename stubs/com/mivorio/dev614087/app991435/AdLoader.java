/*
 * Stand-in for the ad service, which can't be had here. Pages hand it their ad container
 * (R.id.contentAdLayout) when they are created and shown, and ask for a reload on restart;
 * with no ad service nothing is loaded and the container stays empty.
 */
package com.mivorio.dev614087.app991435;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

	private AdLoader() {
	}

	public static void load(Activity activity, LinearLayout container) {
	}

	public static void refresh() {
	}
}
