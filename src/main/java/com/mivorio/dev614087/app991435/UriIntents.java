/*
 * Prepares URIs before they are handed to other apps.
 */
package com.mivorio.dev614087.app991435;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * URIs the website page hands to other apps.
 */
public final class UriIntents {

	private UriIntents() {
	}

	/**
	 * The URI to send with the given options. What the option values (5432, 5418, 5383) asked for
	 * is not known, so the URI goes out as it is.
	 */
	public static Uri withOptions(Uri uri, int options) {
		return uri;
	}

	/** The URI an app can be started with: an intent: link gives its data URI, others stay. */
	public static Uri toLaunchUri(Uri uri) throws URISyntaxException {
		// An intent: URI is parsed with URI_INTENT_SCHEME and only its data URI is kept, which can
		// be null; a malformed one throws URISyntaxException to the caller.
		if ("intent".equals(uri.getScheme()))
			return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
		return uri;
	}
}
