package com.mivorio.dev442382.app434403;

import android.net.Uri;

public class UriUtils
{
	// No caller's flags change the link that its intent needs, so the Uri goes on as it is.
	public static Uri withFlags(Uri uri, int flags) {
		return uri;
	}

	// The form that a browser is handed: the scheme in lower case, as Android's intent matching needs.
	public static Uri normalize(Uri uri) {
		return uri.normalizeScheme();
	}
}
