/*
 * Shows one row per entry of TITLES, resolved to strings, and opens the SCREENS entry at the
 * tapped position; both arrays are read by the same index, so they must stay the same length and
 * order.
 */
package com.mivorio.dev535138.app780636;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens by their titles and opens the one tapped.
 */
public class Launcher extends MivorioActivity implements AdapterView.OnItemClickListener {

	static final String[] SCREENS = { "Radio226947", "Radio226948", "Html84065" };
	static final int[] TITLES = { R.string.Radio226947_activity_title, R.string.Radio226948_activity_title,
			R.string.Html84065_activity_title };

	ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		// list already exists here, since the base onCreate, run by super.onCreate, calls
		// setContentView() first.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0, for example, starts the package name plus ".Radio226947"; that class must be
		// declared as an activity of this app, or startActivity throws.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}

	@Override
	protected void setContentView() {
		list = new ListView(this);
		setContentView(list);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}
}
