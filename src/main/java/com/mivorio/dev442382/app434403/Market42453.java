/*
 * Opens the store page named by a string resource and picks the store by device. Amazon devices
 * get an amzn link with a web fallback, Chromebooks get a store ID looked up by IntentHelper, and
 * other devices get a market link with a Play Store web fallback.
 */
package com.mivorio.dev442382.app434403;

import android.content.Context;
import android.widget.Toast;

public class Market42453 {
	public void runIntent(Context context) {
		String id = context.getApplicationContext().getResources().getString(R.string.Market42453_sublink);
		if (IntentHelper.isAmazonDevice()) {
			id = IntentHelper.amazonIdFor(id);
			// An empty ID from amazonIdFor shows a toast instead of opening a link.
			if (id.length() > 0)
				IntentHelper.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			return;
		}
		if (IntentHelper.isChromebook()) {
			id = IntentHelper.findStoreId(context, id);
			if (id != null && !id.equals(""))
				IntentHelper.openLink(context, id, id);
			return;
		}
		boolean found = false;
		String url = "market://" + id;
		String webLink = id;
		// Paths starting with details? or developer? go under store/apps over http, dev? goes
		// under store/apps over https, and anything else goes directly under store.
		if (id.startsWith("details?") || id.startsWith("developer?")) {
			found = true;
			webLink = "http://play.google.com/store/apps/" + id;
		}
		else if (id.startsWith("dev?")) {
			found = true;
			webLink = "https://play.google.com/store/apps/" + id;
		}
		if (!found)
			webLink = "http://play.google.com/store/" + id;
		IntentHelper.openLink(context, url, webLink);
	}
}
