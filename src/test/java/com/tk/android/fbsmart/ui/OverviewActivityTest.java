/*
 * Robolectric tests of the overview screen. They check its device cards, its bulk-control and
 * refresh controls, its event-bus reactions, its start-up dialogs and its navigation drawer. Rows
 * come from TestSupport helpers, and the activity is built with start(). Each action is checked
 * through the intents the shadow application records: service starts go through nextRefresh, and
 * activity starts through getNextStartedActivity. AsyncTasks run inline, and the main looper is
 * idled after each step, so results can be asserted right away. The controller field is torn down
 * after each test.
 */
package com.tk.android.fbsmart.ui;

import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.TestSupport;
import com.tk.android.fbsmart.bus.EventBus;
import com.tk.android.fbsmart.bus.events.*;
import com.tk.android.fbsmart.resources.LocalizedString;
import com.tk.android.fbsmart.service.RefreshService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static com.tk.android.fbsmart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall h1600dp screen lets the RecyclerView lay out several cards. card() depends on this,
 * because getChildAt returns only children that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OverviewActivityTest {

	/**
	 * The view id of the appcompat alert dialog's title, which dialogText reads to tell dialogs
	 * apart.
	 */
	private static final int TITLE = android.support.v7.appcompat.R.id.alertTitle;
	/**
	 * The shadow of the application, which records the services and activities started during a
	 * test.
	 */
	private static ShadowApplication host;
	private ContentResolver cr;
	private SharedPreferences prefs;
	private ActivityController<OverviewActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Makes every AsyncTask run at once on the calling thread, so database loads finish before
		// the asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		cr = app.getContentResolver();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The router address; the drawer test expects it in the browser link.
		prefs.edit().putString("pref_ip", "127.0.0.1").commit();
	}

	@After
	public void tearDown() throws Exception {
		// Null when a test never called start().
		if (controller != null) controller.pause().stop().destroy();
		TestSupport.reset();
	}

	private OverviewActivity start() {
		controller = Robolectric.buildActivity(OverviewActivity.class).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stores each first-run flag as false, so no welcome or what's-new dialog opens over the
	 * screen.
	 */
	private void notFirstRun() {
		for (String v : new String[] { "", "v4", "v8", "v9", "v10", "v11", "v12", "v13" })
			prefs.edit().putBoolean("firstRun" + v, false).commit();
	}

	// value: target temperature or switch state; the billing bind is skipped
	private static void nextRefresh(Object value, String device) {
		// Skips started intents that have no component, then checks the first one that has one.
		// Running out of intents fails with a NullPointerException. A Boolean value is checked
		// against the switch extra, any other non-null value against the target extra, and a null
		// device asserts that no identifier was sent.
		Intent i;
		do i = host.getNextStartedService(); while (i != null && i.getComponent() == null);
		assertEquals(RefreshService.class.getName(), i.getComponent().getClassName());
		if (value != null) assertEquals(value, i.getExtras().get(value instanceof Boolean ? "key_switch_on_or_off" : "key_target_temperature"));
		assertEquals(device, i.getStringExtra("key_device_identifier"));
	}

	/**
	 * The position counts laid-out children of the list, not adapter items.
	 */
	private View card(OverviewActivity a, int position) {
		return ((RecyclerView) a.findViewById(R.id.carddemo_recyclerview)).getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Whichever dialog was shown last, in any test step.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String dialogText(int id) {
		return text(dialog().getWindow().getDecorView(), id);
	}

	/**
	 * Idles after the click so that dismissal, and any dialog it opens, have run.
	 */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void cardsShowValuesAndTheirControlsStartRefresh() {
		insertDevice(cr, "T1", "16", THERMOSTAT, "Kitchen", null);
		// Readings are in tenths of a degree: 205 shows as the current 20.5 and 215 as the target
		// 21.5.
		insertTemperature(cr, "T1", 205, 215, 1000);
		insertDevice(cr, "O1", "17", OUTLET, "Lamp", 1);
		insertTemperature(cr, "O1", 230, 0, 1000);
		insertPower(cr, "O1", 13400, 5000, 1000);
		OverviewActivity a = start();
		View t = card(a, 0), o = card(a, 1);
		assertEquals("Kitchen", text(t, R.id.txtDeviceName));
		assertEquals("Connected", text(t, R.id.txtConnectionStatus));
		assertEquals("Target: 21.5 °C", text(t, R.id.txtTargetTemperature));
		assertEquals("Current: 20.5 °C", text(t, R.id.txtCurrentTemperature));
		// Progress 27 is the seek bar's position for the 21.5 target.
		assertEquals(27, ((SeekBar) t.findViewById(R.id.seekTargetTemperature)).getProgress());
		// The high preset starts the service with 210, in the same tenths.
		t.findViewById(R.id.btnSetHighTemp).performClick();
		nextRefresh(210, "T1");
		assertEquals("23.0 °C", text(o, R.id.txtCurrentTemperature));
		// The power reading 13400 shows as 13 W, and 5000 shows as the total in Wh.
		assertEquals("13 W", text(o, R.id.txtTargetTemperature));
		assertEquals("Total: 5000 Wh", text(o, R.id.txtNextToButton));
		View sw = o.findViewById(R.id.btnToggleOnOff);
		sw.setPressed(true);
		sw.performClick();
		nextRefresh(false, "O1");
		// After a tap the switch stays disabled until the card is drawn again.
		assertFalse(sw.isEnabled());
		sw.setPressed(false);
		// drawn again into the same view, the switch can be tapped again
		new DeviceCard(a, cr, "O1").a((ViewGroup) o, ((ViewGroup) o).getChildAt(0));
		assertTrue(sw.isEnabled());
	}

	@Test
	public void thermostatCardsOffOnDefaultsSeekBarAndDetail() {
		insertDevice(cr, "T1", "16", THERMOSTAT, "Off", null);
		insertTemperature(cr, "T1", 205, 1265, 1000);
		insertDevice(cr, "T2", "17", THERMOSTAT, "On", null);
		insertTemperature(cr, "T2", 205, 1270, 1000);
		insertDevice(cr, "T3", "18", THERMOSTAT, "New", null);
		OverviewActivity a = start();
		View off = card(a, 0);
		assertEquals("OFF", text(off, R.id.txtTargetTemperature));
		assertEquals("ON", text(card(a, 1), R.id.txtTargetTemperature));
		// A device with no name or readings shows an empty name and "--".
		assertEquals("", text(card(a, 2), R.id.txtDeviceName));
		assertEquals("--", text(card(a, 2), R.id.txtCurrentTemperature));
		off.findViewById(R.id.btnSetOff).performClick();
		// The off and on buttons send 75 and 1270, whatever the card's current state.
		nextRefresh(75, "T1");
		off.findViewById(R.id.btnSetOn).performClick();
		nextRefresh(1270, "T1");
		// One left step from the off card's starting position shows 27.5, which the set button
		// sends as 275.
		off.findViewById(R.id.seekTargetTemperature).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("Target: 27.5 °C", text(off, R.id.txtTargetTemperature));
		off.findViewById(R.id.btnSetTemperature).performClick();
		nextRefresh(275, "T1");
		// Tapping the card body opens the detail screen for that device.
		off.performClick();
		Intent detail = host.getNextStartedActivity();
		assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("T1", detail.getStringExtra("deviceIdentifier"));
	}

	@Test
	public void controlAllStartsEachBulkTargetAndCancelCloses() {
		OverviewActivity a = start();
		// The bulk list items in order: thermostats to 210, thermostats to 160, outlets on,
		// outlets off.
		Object[] values = { 210, 160, true, false };
		for (int i = 0; i < 4; i++) {
			a.findViewById(R.id.btnControlAll).performClick();
			// Clicks list row i, which closes the dialog and starts the matching bulk refresh.
			dialog().getListView().performItemClick(null, i, i);
			nextRefresh(values[i], i < 2 ? "ALL_THERMOSTATES" : "ALL_OUTLETS");
		}
		a.findViewById(R.id.btnControlAll).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		// Cancel closes the dialog without starting any service.
		assertNull(host.getNextStartedService());
	}

	@Test
	public void refreshStartsAndShowsProgressUntilFinishedOrError() {
		// With this setting on, opening the screen and resuming it each start a refresh, checked
		// at start and after the restart at the end.
		prefs.edit().putBoolean("pref_refreshonactivityresume", true).commit();
		OverviewActivity a = start();
		nextRefresh(null, null);
		MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_refresh);
		a.findViewById(R.id.action_refresh).performClick();
		nextRefresh(null, null);
		SwipeRefreshLayout swipe = a.findViewById(R.id.swiperefreshlayout);
		// a pull-down's end, after the spinner animation
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		nextRefresh(null, null);
		// A started event turns on the swipe spinner and disables the refresh menu item; the
		// finished event reverses both.
		EventBus.getInstance().post(new RefreshStartedEvent());
		assertTrue(swipe.isRefreshing());
		assertFalse(item.isEnabled());
		// Rows added after start appear only once DataUpdatedEvent makes the list load again.
		insertDevice(cr, "T1", "16", THERMOSTAT, "Kitchen", null);
		insertTemperature(cr, "T1", 205, 215, 1000);
		EventBus.getInstance().post(new DataUpdatedEvent());
		idle();
		assertEquals("Kitchen", text(card(a, 0), R.id.txtDeviceName));
		EventBus.getInstance().post(new RefreshFinishedEvent());
		assertFalse(swipe.isRefreshing());
		assertTrue(item.isEnabled());
		EventBus.getInstance().post(new RefreshStartedEvent());
		// A LocalizedString posted on the bus is shown as an error dialog titled with its number,
		// and it also stops the spinner.
		EventBus.getInstance().post(new LocalizedString(a, R.string.error_connection, 101));
		idle();
		assertFalse(swipe.isRefreshing());
		assertEquals("Error 101", dialogText(TITLE));
		assertEquals(a.getString(R.string.error_connection), dialogText(android.R.id.message));
		// The error dialog's negative button leads to the prompt about including debug
		// information.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(a.getString(R.string.dialog_includedebuginfo), dialogText(android.R.id.message));
		controller.pause().stop().restart().resume();
		idle();
		nextRefresh(null, null);
	}

	@Test
	public void welcomeLeadsToSettingsThenNotesAndRating() {
		start();
		assertEquals("Welcome", dialogText(TITLE));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(SettingsActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();

		// The welcome run leaves the what's-new flag unset; setting it here makes the next start
		// show what's new, and the start after that asks for a rating.
		prefs.edit().putBoolean("firstRunv13", true).putInt("runCount", 2).commit();
		start();
		assertEquals("What's new", dialogText(TITLE));
		press(DialogInterface.BUTTON_POSITIVE);
		// Accepting what's new starts no other screen.
		assertNull(host.getNextStartedActivity());
		controller.pause().stop().destroy();

		start();
		assertEquals("Do you like the app?", dialogText(TITLE));
	}

	@Test
	public void unpaidBuyCardErrorAndHistoryLimit() {
		notFirstRun();
		// 450 readings give no dialog on start.
		for (int i = 0; i < 450; i++) insertTemperature(cr, "T1", 200, 210, i);
		View buy = start().findViewById(R.id.cardBuyApplication);
		// No dialog opens on start, since notFirstRun cleared every first-run flag.
		assertNull(ShadowDialog.getLatestDialog());
		buy.performClick();
		idle();
		assertEquals("Error 993", dialogText(TITLE));
		// One more reading, 451 in all, makes the next resume show the history limit dialog.
		insertTemperature(cr, "T1", 200, 210, 450);
		controller.pause().resume();
		idle();
		assertEquals("History limit", dialogText(TITLE));
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertFalse(prefs.getBoolean("p", true));
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		// HTTPS and the session id are both part of the browser link asserted below.
		prefs.edit().putBoolean("pref_usehttps", true).commit();
		RefreshService.sessionId = "abc";
		View root = start().getWindow().getDecorView();
		String[][] items = { { "CSV export", CSVExportActivity.class.getName() }, { "Open router in browser", "https://127.0.0.1/?sid=abc&lp=sh" },
				{ "Settings", SettingsActivity.class.getName() }, { "Overview", OverviewActivity.class.getName() } };
		for (String[] item : items) {
			drawerItem(root, item[0]).performClick();
			Intent i = host.getNextStartedActivity();
			// An intent with a component is compared by class name; the browser intent has none
			// and is compared by its data URI.
			assertEquals(item[1], i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString());
			// Overview stays marked as selected after each drawer click.
			assertTrue(drawerItem(root, "Overview").isSelected());
		}
	}

	// by hand: findViewsWithText skips the closed drawer
	private static View drawerItem(View v, String name) {
		// A depth-first search that returns the first TextView whose whole text equals the name,
		// or null.
		if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = drawerItem(((ViewGroup) v).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}
}
