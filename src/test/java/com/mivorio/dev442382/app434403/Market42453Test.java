/*
 * Taps the store entry on the main screen under three device setups and checks which link the
 * started intent carries. The web store link opens when only a browser resolves, the amzn link
 * when the manufacturer is Amazon, and the https store link for the given device name.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

// The market:// link itself is MainActivityTest's.
@RunWith(RobolectricTestRunner.class)
public class Market42453Test
{
	private static final String APP = "com.mivorio.dev442382.app434403";

	// Taps the store link's entry on the main screen and returns what opened.
	private static Intent tapStoreLink() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The array index of the store class name is its row position on the main screen.
		int position = Arrays.asList(main.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Market42453.class.getName());
		((ListView) main.findViewById(R.id.pages)).performItemClick(null, position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void withNoStoreAppTheWebLinkOpens() throws Exception {
		// Only http and https resolve now, so the market link fails and the http store link starts
		// instead.
		Custompage270787Test.installBrowser();
		assertEquals("http://play.google.com/store/apps/details?id=" + APP, tapStoreLink().getDataString());
	}

	@Test
	public void onAnAmazonDeviceTheAmazonLinkOpens() {
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=" + APP, tapStoreLink().getDataString());
		// The app's sub-link maps; one that does not gets the toast instead.
		assertEquals("", IntentHelper.amazonIdFor("developer?id=Mivorio"));
	}

	@Test
	public void onAChromebookTheStoreLinkOpens() {
		ShadowBuild.setDevice("kevin_cheets");
		assertEquals("https://play.google.com/store/apps/details?id=" + APP, tapStoreLink().getDataString());
	}
}
