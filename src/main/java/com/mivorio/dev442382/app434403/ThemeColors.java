package com.mivorio.dev442382.app434403;

import android.content.Context;

public class ThemeColors
{
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	// The app's title, the share text's last fallback.
	public static String getAppName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
