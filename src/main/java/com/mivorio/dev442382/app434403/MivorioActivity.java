/*
 * Base for the app's pages. A subclass supplies its layout and flags through the abstract methods.
 * onCreate sets the layout first and shows the Up arrow when isParentReachable says so. Pressing
 * Up returns to MainActivity.
 */
package com.mivorio.dev442382.app434403;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

public abstract class MivorioActivity extends AppCompatActivity
{
	public static class ParentChecker
	{
		// A page whose class the parent screen lists can go back up to it.
		public boolean isReachable(MivorioActivity activity, String feature) {
			// Compares the page's exact fully qualified class name with each entry of the array
			// the page returns.
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout goes in first because the next line uses the support action bar.
		setContentView();
		getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
	}

	protected void setToolbarTitle(int stringResId) {
		getSupportActionBar().setTitle(stringResId);
	}

	// The subclass has inflated its menu with the inflater already.
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and closes
			// the screens above it, instead of stacking a new copy.
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			// Also finishes this page, so it does not stay behind the main screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int color, int index) {
	}
}
