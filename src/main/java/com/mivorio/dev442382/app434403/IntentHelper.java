package com.mivorio.dev442382.app434403;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class IntentHelper
{
	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	// Amazon's store knows an app by its package: "details?id=<package>" becomes "android?p=<package>".
	// Other sub-links have no Amazon id.
	public static String amazonIdFor(String playSublink) {
		return playSublink.startsWith("details?id=") ? "android?p=" + playSublink.substring("details?id=".length()) : "";
	}

	public static boolean isChromebook() {
		return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
	}

	// The store's web link for an app or developer sub-link; "" for any other.
	public static String findStoreId(Context context, String playSublink) {
		if (playSublink.startsWith("details?") || playSublink.startsWith("developer?") || playSublink.startsWith("dev?"))
			return "https://play.google.com/store/apps/" + playSublink;
		return "";
	}

	// Opens the first link, or the fallback when no app takes the first.
	public static void openLink(Context context, String primaryUri, String fallbackUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
		}
	}

	// Throws ActivityNotFoundException when no browser is installed.
	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	// Opens a link of the app's own scheme; false when no app takes it.
	public static boolean openAppLink(Context context, Uri uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	// An sms: or smsto: link, for the messaging app.
	public static Intent createViewIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_VIEW, uri);
	}
}
