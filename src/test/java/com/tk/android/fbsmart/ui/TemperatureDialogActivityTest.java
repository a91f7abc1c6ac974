/*
 * Robolectric tests of the temperature dialog activity, opened with the identifier of the
 * thermostat that setUp inserts. Clicking a set button or a preset must start RefreshService with
 * that target and finish the activity, while cancel finishes it without starting anything.
 */
package com.tk.android.fbsmart.ui;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.TestSupport;
import com.tk.android.fbsmart.service.RefreshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.tk.android.fbsmart.TestSupport.THERMOSTAT;
import static com.tk.android.fbsmart.TestSupport.insertDevice;
import static com.tk.android.fbsmart.TestSupport.insertTemperature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemperatureDialogActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// The thermostat's target reading, 215, is what the set button sends.
		insertDevice(app.getContentResolver(), "A", "16", THERMOSTAT, "Kitchen", null);
		insertTemperature(app.getContentResolver(), "A", 205, 215, System.currentTimeMillis());
		// A cold preference of 17 makes the low preset send 170, in tenths of a degree.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_coldtemperature", 17).commit();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	private ActivityController<TemperatureDialogActivity> open() {
		return Robolectric.buildActivity(TemperatureDialogActivity.class,
				new Intent(app, TemperatureDialogActivity.class).putExtra("identifier", "A")).setup();
	}

	/** Clicks the view, then checks the dialog closed after starting the service with the target. */
	private void assertSetCloses(int buttonId, int target) {
		// A fresh activity is opened for each button, because a click finishes the activity.
		ActivityController<TemperatureDialogActivity> controller = open();
		controller.get().findViewById(buttonId).performClick();
		assertTrue(controller.get().isFinishing());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RefreshService.class.getName(), started.getComponent().getClassName());
		// A missing extra reads as 0 and fails the comparison.
		assertEquals(target, started.getIntExtra("key_target_temperature", 0));
		assertEquals("A", started.getStringExtra("key_device_identifier"));
		controller.pause().stop().destroy();
	}

	@Test
	public void showsTheExpandedCardAndCancelCloses() {
		ActivityController<TemperatureDialogActivity> controller = open();
		TemperatureDialogActivity activity = controller.get();
		assertEquals("Kitchen", ((android.widget.TextView) activity.findViewById(R.id.txtDeviceName)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSetTemperature).getVisibility());
		// Only the expanded card is shown, without the history link.
		assertEquals(View.GONE, activity.findViewById(R.id.imgViewHistory).getVisibility());
		activity.findViewById(R.id.btnCancel).performClick();
		assertTrue(activity.isFinishing());
		// Cancel starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		controller.pause().stop().destroy();
	}

	@Test
	public void setButtonAndPresetStartTheServiceWithTheTargetAndClose() {
		assertSetCloses(R.id.btnSetTemperature, 215);
		assertSetCloses(R.id.btnSetLowTemp, 170);
	}
}
