package com.mivorio.dev442382.app434403;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not part of this app: it loads no ad and leaves the
// ad layout empty.
public class AdLoader
{
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPlacement placement) {
	}

	public static void refresh() {
	}
}
