/*
 * Checks the main screen: its list has one row per entry of the class-name array, a row shows its
 * activity's title, and tapping the store entry starts an intent for the market link to this app's
 * package.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsThePagesAndATapOpensOne() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] classNames = main.getResources().getStringArray(R.array.activity_000_classes);
		ListView pages = (ListView) main.findViewById(R.id.pages);
		assertEquals(classNames.length, pages.getAdapter().getCount());
		// Row positions follow the array, so the class name's index finds the store row.
		int market = java.util.Arrays.asList(classNames).indexOf(Market42453.class.getName());
		assertEquals(main.getString(R.string.Market42453_activity_title), pages.getAdapter().getItem(market));
		pages.performItemClick(null, market, market);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=com.mivorio.dev442382.app434403", started.getDataString());
	}
}
