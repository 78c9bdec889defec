/*
 * Lists the pages named in a resource array of class names and opens the one tapped. onCreate
 * makes each title from the class's simple name, and onItemClick looks up the same array entry by
 * its list position.
 */
package com.mivorio.dev442382.app434403;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The main screen: it lists the pages of R.array.activity_000_classes, each under its title.
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Fully qualified class names in list order, so a tapped position indexes straight into this
	 * array.
	 */
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[this.classNames.length];
		for (int i = 0; i < titles.length; i++) {
			// The simple name after the last dot, e.g. "a.b.Page" gives "Page"; a name with no dot
			// stays whole.
			String name = this.classNames[i].substring(this.classNames[i].lastIndexOf('.') + 1);
			// Looks up the string named "<simple name>_activity_title"; each listed class needs
			// one.
			titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
		}
		ListView pages = findViewById(R.id.pages);
		pages.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		pages.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Class<?> page;
		try {
			page = Class.forName(this.classNames[position]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Only Activity subclasses can be started by Intent; any other class goes to Market42453.
		if (Activity.class.isAssignableFrom(page))
			startActivity(new Intent(this, page));
		else
			new Market42453().runIntent(this);
	}
}
