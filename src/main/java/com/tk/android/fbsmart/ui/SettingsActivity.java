/*
 * Settings screen: loads the layout, passes the toolbar on, sets up the navigation drawer and the
 * title, then places SettingsFragment in settingsContent.
 */
package com.tk.android.fbsmart.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.tk.android.fbsmart.R;

/**
 * Shows SettingsFragment; drawer item 4.
 */
public class SettingsActivity extends DrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		a(toolbar);

		setupDrawer(toolbar, 4);

		setTitle(getString(R.string.drawer_settings));

		// Only on a first start; after recreation the fragment manager restores the fragment, and
		// replacing it again would put in a fresh copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.settingsContent, new SettingsFragment()).commit();
		}
	}
}
