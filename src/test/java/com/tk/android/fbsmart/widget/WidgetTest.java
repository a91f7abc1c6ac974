/*
 * Robolectric tests of the temperature and switch widgets from configuration to tap. Each test
 * seeds devices and readings through TestSupport, opens TemperatureAppWidgetConfigure the way a
 * launcher would via configure(), and clicks the add button. It then checks the stored widget row,
 * the view the shadow widget manager draws for the id, and the intent a tap on that view starts.
 * TestSupport.reset runs before and after every test so row counts start from the same state.
 */
package com.tk.android.fbsmart.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.TestSupport;
import com.tk.android.fbsmart.provider.widget.WidgetCursor;
import com.tk.android.fbsmart.provider.widget.WidgetQuery;
import com.tk.android.fbsmart.service.RefreshService;
import com.tk.android.fbsmart.ui.TemperatureDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import static com.tk.android.fbsmart.TestSupport.OUTLET;
import static com.tk.android.fbsmart.TestSupport.THERMOSTAT;
import static com.tk.android.fbsmart.TestSupport.insertDevice;
import static com.tk.android.fbsmart.TestSupport.insertPower;
import static com.tk.android.fbsmart.TestSupport.insertTemperature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private Application app;
	/**
	 * Shadow of the widget manager; getViewFor(id) gives the view built from the remote views last
	 * applied to that id, which is how the tests read what the widget shows.
	 */
	private ShadowAppWidgetManager host;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** As the launcher does: binds the id, starts the configure screen. */
	private ActivityController<TemperatureAppWidgetConfigure> configure(int widgetId) {
		// Binding the id to TemperatureWidgetProvider first gives the shadow host a widget to draw
		// when the configure screen updates this id.
		AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, TemperatureWidgetProvider.class));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		ActivityController<TemperatureAppWidgetConfigure> controller =
				Robolectric.buildActivity(TemperatureAppWidgetConfigure.class, intent).setup();
		// Runs work posted to the main looper during setup, so the spinner and preview are filled
		// before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void configuredThermostatWidgetIsStoredAndDrawnAndOpensTheDevice() {
		// Door has type "1", not THERMOSTAT, so the device spinner is expected to list only T1
		// (count 1).
		insertDevice(app.getContentResolver(), "D1", "15", "1", "Door", null);
		insertDevice(app.getContentResolver(), "T1", "16", THERMOSTAT, "Living Room", null);
		// The reading 205 is expected to show as "20.5°" both in the preview and on the widget.
		insertTemperature(app.getContentResolver(), "T1", 205, 1270, 1000);
		int id = 5;
		ActivityController<TemperatureAppWidgetConfigure> controller = configure(id);
		Activity screen = controller.get();
		View preview = screen.findViewById(R.id.widgetPreviewTemperature);
		assertEquals(1, ((Spinner) screen.findViewById(R.id.spinnerDeviceList)).getCount());
		// The custom name is expected to start as "Living", the first word of the device name
		// "Living Room".
		assertEquals("Living", ((EditText) screen.findViewById(R.id.editCustomDeviceName)).getText().toString());
		assertEquals("20.5°", text(preview, R.id.txtCurrentTemperature));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.txtLastUpdate).getVisibility());
		((CheckBox) screen.findViewById(R.id.chkShowTimestamp)).performClick();
		assertEquals(View.GONE, preview.findViewById(R.id.txtLastUpdate).getVisibility());

		screen.findViewById(R.id.btnAddWidget).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		WidgetCursor row = new WidgetQuery().whereWidgetId(id).query(app.getContentResolver());
		assertTrue(row.moveToFirst());
		assertEquals("T1", row.getStringByName("identifier"));
		assertEquals(Integer.valueOf(1), row.getIntegerByName("widget_type"));
		assertTrue(row.getBooleanByName("option_show_current_temp"));
		assertFalse(row.getBooleanByName("option_show_update_timestamp"));
		assertEquals("Living", row.getStringByName("widget_name"));
		row.close();

		View widget = host.getViewFor(id);
		assertEquals("Living", text(widget, R.id.txtDeviceName));
		assertEquals(app.getString(R.string.ON), text(widget, R.id.txtTargetTemperature));
		assertEquals("20.5°", text(widget, R.id.txtCurrentTemperature));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.txtCurrentTemperature).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.txtLastUpdate).getVisibility());
		// The text is still set even though the view is GONE, so only the visibility reflects the
		// option.
		assertTrue(text(widget, R.id.txtLastUpdate).startsWith(app.getString(R.string.asof)));
		// Clicking the widget's root fires its pending intent, which Robolectric records as a
		// started activity.
		widget.performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(TemperatureDialogActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("T1", tap.getStringExtra("identifier"));
		controller.pause().stop().destroy();
	}

	@Test
	public void switchWidgetShowsPowerAndStateAndItsTapSwitchesTheOtherWay() {
		insertDevice(app.getContentResolver(), "S1", "17", OUTLET, "Lamp", 1);
		// The power value 13400 is expected to show as "13 W"; the device inserted with state 1
		// gives the "on" background.
		insertPower(app.getContentResolver(), "S1", 13400, 5, 1000);
		int id = 6;
		configure(id).get().findViewById(R.id.btnAddWidget).performClick();

		View widget = host.getViewFor(id);
		assertEquals("13 W", text(widget, R.id.txtBigText));
		assertEquals(R.drawable.switchwidget_bg_on, shadowOf(widget.getBackground()).getCreatedFromResId());
		widget.performClick();
		Intent tap = shadowOf(app).getNextStartedService();
		assertEquals(RefreshService.class.getName(), tap.getComponent().getClassName());
		assertEquals("S1", tap.getStringExtra("key_device_identifier"));
		// The default true means this check passes only if the tap put false in the extra,
		// switching the lamp off from its on state.
		assertFalse(tap.getBooleanExtra("key_switch_on_or_off", true));
	}

	@Test
	public void unpaidSecondWidgetIsRefusedAndNotStored() {
		insertDevice(app.getContentResolver(), "T1", "16", THERMOSTAT, "Hall", null);
		insertTemperature(app.getContentResolver(), "T1", 200, 210, 1000);
		// The first widget is added; the second below is refused, since the billing stub reports
		// no purchases.
		configure(1).get().findViewById(R.id.btnAddWidget).performClick();
		ActivityController<TemperatureAppWidgetConfigure> controller = configure(2);
		controller.get().findViewById(R.id.btnAddWidget).performClick();
		// The refusal dialog is shown through the main looper, so it must run before ShadowDialog
		// can see it.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(controller.get().isFinishing());
		assertEquals(1, new WidgetQuery().count(app.getContentResolver()));
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(app.getString(R.string.widgetlimitationmsg), message.getText().toString());
		// Backing out of the refused screen finishes it with RESULT_CANCELED, which tells the host
		// not to keep widget 2.
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		controller.pause().stop().destroy();
	}

	@Test
	public void deletedWidgetsLoseTheirRowsAndDisablingClearsAll() {
		// With this preference set, the second add succeeds, unlike
		// unpaidSecondWidgetIsRefusedAndNotStored; the count of 1 after deleting widget 1 relies
		// on both rows being stored.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("p", true).commit();
		insertDevice(app.getContentResolver(), "T1", "16", THERMOSTAT, "Hall", null);
		insertTemperature(app.getContentResolver(), "T1", 200, 210, 1000);
		configure(1).get().findViewById(R.id.btnAddWidget).performClick();
		configure(2).get().findViewById(R.id.btnAddWidget).performClick();
		// onReceive is called directly with the broadcasts the system would send, so the
		// provider's delete and disable handling runs without a real host.
		TemperatureWidgetProvider provider = new TemperatureWidgetProvider();
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		assertEquals(0, new WidgetQuery().whereWidgetId(1).count(app.getContentResolver()));
		assertEquals(1, new WidgetQuery().count(app.getContentResolver()));
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(0, new WidgetQuery().count(app.getContentResolver()));
	}
}
