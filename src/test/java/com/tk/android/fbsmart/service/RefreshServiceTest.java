/*
 * Runs RefreshService end to end against a RouterStandIn opened with password secret, with
 * address, password and update interval written to default shared preferences. Each test starts
 * the service directly or through RefreshAlarmReceiver; runService then takes the intent the app
 * last started and runs it to completion. Assertions read stored devices, readings and widget
 * views back through the content provider, and the events a Listener heard on EventBus. The tests
 * cover a full refresh and its next alarm, errors, an empty router, the fallback page, setting
 * temperatures and switch states, and the stop with more than 450 stored readings.
 */
package com.tk.android.fbsmart.service;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.b.a.h;
import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.TestSupport;
import com.tk.android.fbsmart.bus.EventBus;
import com.tk.android.fbsmart.bus.events.DataUpdatedEvent;
import com.tk.android.fbsmart.bus.events.RefreshFinishedEvent;
import com.tk.android.fbsmart.bus.events.RefreshStartedEvent;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingCursor;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingQuery;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingCursor;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingQuery;
import com.tk.android.fbsmart.provider.widget.WidgetValues;
import com.tk.android.fbsmart.resources.LocalizedString;
import com.tk.android.fbsmart.widget.TemperatureWidgetProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import router.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {

	/**
	 * Identifiers the router reports for one thermostat and one outlet; tests look up stored rows
	 * by them.
	 */
	static final String HEATER = "11960 0089532";
	static final String OUTLET = "08761 0000434";

	private Application app;
	private ContentResolver resolver;
	private RouterStandIn router;
	/**
	 * Filled in arrival order by Listener; errors go in as their Integer index, so tests can tell
	 * them apart from event objects.
	 */
	private final List<Object> heard = new ArrayList<Object>();

	/** Listens on the app's bus as the overview does. */
	public final class Listener {
		@h
		public void onStarted(RefreshStartedEvent event) {
			heard.add(event);
		}

		@h
		public void onFinished(RefreshFinishedEvent event) {
			heard.add(event);
		}

		@h
		public void onData(DataUpdatedEvent event) {
			heard.add(event);
		}

		@h
		public void onError(LocalizedString error) {
			heard.add(error.index);
		}
	}

	private final Listener listener = new Listener();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		router = new RouterStandIn("secret");
		router.start();
		settings(router.getAddress(), "secret");
		// Registered after reset and router start, and unregistered in tearDown before the router
		// stops, so heard holds only this test's events.
		EventBus.getInstance().register(listener);
	}

	@After
	public void tearDown() throws Exception {
		EventBus.getInstance().unregister(listener);
		router.stop();
		TestSupport.reset();
	}

	private void settings(String address, String password) {
		// The interval of 20 is what the first test expects the next alarm to be, in minutes from
		// now.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_ip", address)
				.putString("pref_password", password).putInt("pref_updateinterval", 20).commit();
	}

	/** Runs the service as the host does for the intent the app last started. */
	private void runService() {
		// getNextStartedService takes the intent off Robolectric's list of started services, so
		// each start needs exactly one runService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(RefreshService.class.getName(), intent.getComponent().getClassName());
		// handleIntent runs on the test thread, which is the main looper, so EventBus.post
		// delivers at once and heard is complete when this returns.
		Robolectric.buildIntentService(RefreshService.class, intent).create().handleIntent();
	}

	private int latestTarget(String identifier) {
		// Newest reading first, one row. The widget check below shows the scale of the target
		// column: 210 is displayed as 21.0°.
		TemperatureReadingCursor c = new TemperatureReadingQuery().whereIdentifierIn(identifier).orderByTimestamp(true)
				.limitOne().query(resolver);
		c.moveToFirst();
		int target = c.getIntegerByName("temperature_target");
		c.close();
		return target;
	}

	private int outletState() {
		DeviceCursor c = new DeviceQueryBuilder().whereIdentifierIn(OUTLET).queryDevices(resolver);
		c.moveToFirst();
		// The outlet row's state column; the switch test shows 0 after switching off and 1 after
		// switching on.
		int state = c.getIntegerByName("state");
		c.close();
		return state;
	}

	@Test
	public void refreshStoresThermostatsAndOutletsTellsTheScreensRedrawsWidgetsAndSchedulesTheNext() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widgetId = 5;
		// The id must be bound to TemperatureWidgetProvider and have a widget row naming HEATER
		// for the refresh to redraw that widget.
		widgets.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, TemperatureWidgetProvider.class));
		WidgetValues widget = new WidgetValues();
		widget.contentValues.put("widget_id", widgetId);
		widget.contentValues.put("identifier", HEATER);
		widget.contentValues.put("widget_type", 1);
		widget.contentValues.put("option_layout_type", 1);
		widget.insert(resolver);

		RefreshService.start(app);
		runService();
		TextView widgetTarget = (TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.txtTargetTemperatureBig);
		assertEquals("21.0\u00b0", widgetTarget.getText().toString());

		// The router's list gives three device rows; the heater gets a reading with current 215
		// and target 210, and the outlet one power reading of 13400 with state 1.
		assertEquals(3, new DeviceQueryBuilder().count(resolver));
		assertEquals(210, latestTarget(HEATER));
		TemperatureReadingCursor t = new TemperatureReadingQuery().whereIdentifierIn(HEATER).query(resolver);
		t.moveToFirst();
		assertEquals(Integer.valueOf(215), t.getIntegerByName("temperature_current"));
		t.close();
		PowerMeterReadingCursor p = new PowerMeterReadingQuery().whereIdentifierIn(OUTLET).query(resolver);
		assertEquals(1, p.getCount());
		p.moveToFirst();
		assertEquals(Long.valueOf(13400), p.getLongByName("power"));
		p.close();
		assertEquals(1, outletState());

		// Exactly started, data updated and finished, in that order, with no error index in
		// between, and the running flag is cleared afterwards.
		assertEquals(3, heard.size());
		assertTrue(heard.get(0) instanceof RefreshStartedEvent);
		assertTrue(heard.get(1) instanceof DataUpdatedEvent);
		assertTrue(heard.get(2) instanceof RefreshFinishedEvent);
		assertFalse(RefreshService.isRunning);

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Adding 30 seconds before the integer division by 60000 rounds to the nearest minute: a
		// trigger 19 min 59.9 s away gives (1199900 + 30000) / 60000 = 20.
		long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis() + 30000) / 60000;
		assertEquals(20, minutes);
		// The alarm receiver starts the service and leaves a wake lock held; the service run must
		// release it.
		new RefreshAlarmReceiver().onReceive(app, new Intent());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		runService();
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void anInvalidAddressPostsTheErrorAndEndsTheRefresh() {
		// An empty address makes the run post error index 111, and it still finishes with the
		// running flag cleared and the wake lock released.
		settings("", "secret");
		new RefreshAlarmReceiver().onReceive(app, new Intent());
		runService();
		assertTrue(heard.contains(111));
		assertTrue(heard.get(heard.size() - 1) instanceof RefreshFinishedEvent);
		assertFalse(RefreshService.isRunning);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void failedLoginUnreadableDeviceListOrUnreachableRouterPostsTheErrorAndKeepsTheDevices() throws Exception {
		TestSupport.insertDevice(resolver, "old", "1", TestSupport.THERMOSTAT, "Old", null);
		// Three failing runs, each with its own error index: the wrong password, a device list
		// answered with status 500, then a router that no longer answers. The stored device
		// survives all three.
		settings(router.getAddress(), "wrong");
		RefreshService.start(app);
		runService();
		assertTrue(heard.contains(200));

		settings(router.getAddress(), "secret");
		router.setDeviceListStatus(500);
		RefreshService.start(app);
		runService();
		assertTrue(heard.contains(110));

		router.stop();
		RefreshService.start(app);
		runService();
		assertTrue(heard.contains(101));
		assertEquals(1, new DeviceQueryBuilder().whereIdentifierIn("old").count(resolver));
		assertEquals(1, new DeviceQueryBuilder().count(resolver));
	}

	@Test
	public void aRouterWithoutDevicesEmptiesTheStoredList() {
		TestSupport.insertDevice(resolver, "old", "1", TestSupport.THERMOSTAT, "Old", null);
		// An empty device list is not an error: the stored device is removed, the run ends with
		// finished, and no Integer error index is heard.
		router.removeDevices();
		RefreshService.start(app);
		runService();
		assertEquals(0, new DeviceQueryBuilder().count(resolver));
		assertTrue(heard.get(heard.size() - 1) instanceof RefreshFinishedEvent);
		for (Object event : heard) {
			assertFalse(event instanceof Integer);
		}
	}

	@Test
	public void withoutTheirHkrThermostatsTakeTheTargetsOfTheFallbackPage() {
		// Without the hkr data, stored targets still match the other page: 210 for HEATER and 1265
		// for the second thermostat.
		router.setOmitHkr(true);
		RefreshService.start(app);
		runService();
		assertEquals(210, latestTarget(HEATER));
		assertEquals(1265, latestTarget("11960 0089533"));
	}

	@Test
	public void aTargetTemperatureReachesTheRouterForOneOrAllThermostats() {
		RefreshService.start(app);
		runService();

		// Setting one thermostat to 225 makes the router record 45 for fb_id 16 and changes only
		// HEATER's stored target; the other thermostat keeps 1265.
		RefreshService.startWithTargetTemperature(app, 225, HEATER);
		runService();
		assertEquals(45, router.getTsoll("16"));
		assertEquals(1265, latestTarget("11960 0089533"));
		assertEquals(225, latestTarget(HEATER));

		// ALL_THERMOSTATES as the target applies 180 to both thermostats.
		RefreshService.startWithTargetTemperature(app, 180, "ALL_THERMOSTATES");
		runService();
		assertEquals(180, latestTarget(HEATER));
		assertEquals(180, latestTarget("11960 0089533"));
	}

	@Test
	public void switchingOneOrAllOutletsReachesTheRouterAndTheStoredState() {
		RefreshService.start(app);
		runService();

		// Switching OUTLET off is checked on the router and in the stored state; ALL_OUTLETS then
		// switches it on again in both places.
		RefreshService.startWithTargetSwitchState(app, false, OUTLET);
		runService();
		assertFalse(router.isSwitchedOn(OUTLET));
		assertEquals(0, outletState());

		RefreshService.startWithTargetSwitchState(app, true, "ALL_OUTLETS");
		runService();
		assertTrue(router.isSwitchedOn(OUTLET));
		assertEquals(1, outletState());
	}

	@Test
	public void unpaidWithMoreThan450ReadingsStopsBeforeLoggingIn() {
		// 451 readings, one more than 450, with timestamps 0 to 450.
		for (int i = 0; i < 451; i++) {
			TestSupport.insertTemperature(resolver, HEATER, 200, 200, i);
		}
		RefreshService.start(app);
		runService();
		// No device is stored because the run stops before it logs in, yet all 451 readings are
		// kept and the finished event is still posted.
		assertEquals(0, new DeviceQueryBuilder().count(resolver));
		assertEquals(451, new TemperatureReadingQuery().count(resolver));
		assertTrue(heard.get(heard.size() - 1) instanceof RefreshFinishedEvent);
	}
}
