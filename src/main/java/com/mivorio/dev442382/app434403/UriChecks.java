package com.mivorio.dev442382.app434403;

import android.net.Uri;

// Sorts the links that the web page's WebView is asked to follow.
public class UriChecks
{
	private static final int SHORT_LENGTH = 40;

	// A link of the app's own scheme.
	public static boolean isAppLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	public static String shorten(String text) {
		return text.length() <= SHORT_LENGTH ? text : text.substring(0, SHORT_LENGTH - 1) + "\u2026";
	}

	// The number of a tel: link, re-encoded for the dialer.
	public static Uri toPhoneUri(Uri uri) {
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	// The page's own pages, the app's assets, load in the WebView; every other link is external.
	// It never throws: the page also calls it while handling an error.
	public static boolean isWebUri(Uri uri) {
		String path = uri.getPath();
		return "file".equals(uri.getScheme()) && path != null && path.startsWith("/android_asset/");
	}
}
