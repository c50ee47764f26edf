/*
 * Static helpers that classify a Uri by its scheme and turn it into short text for display or for
 * the dialer. All checks compare schemes by exact, case-sensitive string equality.
 */
package com.mivorio.dev614087.app991435;

import android.net.Uri;

/**
 * Tests and short forms of the URIs the website page routes.
 */
public final class UriChecks {

	private static final int DISPLAY_LENGTH = 40;

	private UriChecks() {
	}

	/** A link to a page of this app (mivorio: scheme). */
	public static boolean isAppLink(Uri uri) {
		// equals on the literal makes a uri without a scheme return false instead of throwing.
		return "mivorio".equals(uri.getScheme());
	}

	public static boolean isWebUri(Uri uri) {
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	/** Host and path of a web URI, else scheme and the decoded rest. */
	public static String describe(Uri uri) {
		// A uri with a host gives host plus path, for example host "h" and path "/p" give "h/p"; a
		// uri without a host, such as a mailto: or tel: one, gives its scheme and decoded
		// scheme-specific part.
		if (uri.getHost() != null)
			return uri.getHost() + (uri.getPath() != null ? uri.getPath() : "");
		return uri.getScheme() + ":" + uri.getSchemeSpecificPart();
	}

	/** Trimmed, and cut with an ellipsis when too long for a toast. */
	public static String formatForDisplay(String text) {
		text = text.trim();
		// Text longer than 40 characters keeps its first 39 and gains one ellipsis character, so
		// the result is never longer than 40.
		if (text.length() > DISPLAY_LENGTH)
			text = text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
		return text;
	}

	/** tel:number for the dialer, also from a tel://number link. */
	public static Uri toDialUri(Uri uri) {
		String number = uri.getEncodedSchemeSpecificPart();
		if (number.startsWith("//"))
			return Uri.parse("tel:" + number.substring(2));
		return uri;
	}
}
