package com.mivorio.dev442382.app434403;

import java.util.Locale;

public class TimeFormatter
{
	// A playback position in milliseconds as m:ss.
	public static String format(int position) {
		return String.format(Locale.US, "%d:%02d", position / 60000, position / 1000 % 60);
	}
}
