/*
 * Abstract base for screens that share a navigation drawer. Each subclass calls setupDrawer with
 * its toolbar and the number of its own entry. The drawer's click listener then starts the
 * overview, CSV export or settings screen, or opens a browser on the configured host. The browser
 * link joins the base URL from getCurrentBaseUrl with the session id held in RefreshService.
 */
package com.tk.android.fbsmart.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.a.f;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.b_2;
import com.mikepenz.materialdrawer.c.i;
import com.mikepenz.materialdrawer.c_2;
import com.mikepenz.materialdrawer.d_2;
import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.service.RefreshService;

public abstract class DrawerActivity extends f {

	private c_2 drawer = null;
	
	private String getCurrentBaseUrl() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useHttps = prefs.getBoolean("pref_usehttps", false);
		String currentBaseUrl = useHttps ? "https://" : "http://";
		currentBaseUrl += prefs.getString("pref_ip", "192.168.178.1");
		return currentBaseUrl;
	}
	
    /**
     * The selection argument is the number of the caller's own entry. It is passed to drawer.b
     * after each handled click and to drawer.a once the drawer is built.
     */
    protected final void setupDrawer(Toolbar toolbar, final int selection) {
        // The entries get the numbers 1 to 4, and the listener below compares d.c() with the same
        // values, so both must be kept in step.
        i dHome = new i().a(1L).a(R.string.drawer_home).a(GoogleMaterial.a_2.gmd_home);
        i dCSV = new i().a(2L).a(R.string.drawer_csv).a(GoogleMaterial.a_2.gmd_import_export);
        i dBrowser = new i().a(3L).a(R.string.action_browser).a(GoogleMaterial.a_2.gmd_open_in_browser);
        i dSettings = new i().a(4L).a(R.string.drawer_settings).a(GoogleMaterial.a_2.gmd_settings);

        drawer = new d_2()
                .a(this) 
                .a(toolbar)
				.a(new b_2()
		                .a(this)
		                .a()
		                .a(ImageView.ScaleType.FIT_CENTER)
		                .b())
				.a(dHome, dCSV, dBrowser, dSettings)
				.a(new c_2.a_2() {
					@Override
					public boolean a(View view, com.mikepenz.materialdrawer.c.a.a_2 d) {
						if(d.c() == 1) {
							startActivity(new Intent(DrawerActivity.this, OverviewActivity.class));
							drawer.b(selection);
						} else if(d.c() == 2) {
							startActivity(new Intent(DrawerActivity.this, CSVExportActivity.class));
							drawer.b(selection);
						} else if(d.c() == 3) {
							// A null session id becomes an empty sid parameter rather than the
							// text null.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getCurrentBaseUrl()+"/?sid="+(RefreshService.sessionId != null ? RefreshService.sessionId : "")+"&lp=sh"));
							startActivity(intent);
							drawer.b(selection);
						} else if(d.c() == 4) {
							startActivity(new Intent(DrawerActivity.this, SettingsActivity.class));
							drawer.b(selection);
						}
						// Returns false in every branch, including numbers that match no entry.
						return false;
					}
				}).e();

		drawer.a(selection);
    }
}
