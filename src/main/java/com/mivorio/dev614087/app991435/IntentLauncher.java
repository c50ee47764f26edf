/*
 * buildIntent picks the action by scheme. openAppLink maps a link to an activity class in this
 * package and passes the path as an extra, reporting false instead of throwing. openUrl starts an
 * external view and lets ActivityNotFoundException reach the caller.
 */
package com.mivorio.dev614087.app991435;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what the website page sends out: messages, in-app links and external browsers.
 */
public final class IntentLauncher {

	private IntentLauncher() {
	}

	/** An intent for the link: SENDTO for sms: and smsto:, VIEW for other schemes. */
	public static Intent buildIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme))
			return new Intent(Intent.ACTION_SENDTO, uri);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens an app link mivorio:PageClass[/sub-page] as that page of this app; a sub-page goes to
	 * the page as its NAVIGATION_PAGE ("/sub-page"). False when the page cannot be started.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		String link = uri.getSchemeSpecificPart();
		int slash = link.indexOf('/');
		// Example: "X:Player/list" opens the class package + ".Player" with NAVIGATION_PAGE set to
		// "/list". "X:Player" alone sends no extra.
		String page = slash < 0 ? link : link.substring(0, slash);
		// A link with no page name, such as "X:/list", opens nothing.
		if (page.length() == 0)
			return false;
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + page);
		if (slash >= 0)
			intent.putExtra("com.mivorio.dev614087.app991435.NAVIGATION_PAGE", link.substring(slash));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	/** Opens the URL in another app (a browser); throws ActivityNotFoundException when none. */
	public static void openUrl(Context ctx, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK allows a non-activity context to start the browser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
