/*
 * Helpers shared by the Robolectric tests. reset closes and clears the database helper singleton
 * and clears the refresh service's static running flag and session id; tests call it before and
 * after each test so nothing from one run reaches the next. The insert methods write device,
 * temperature and power rows through the app's value classes and the content resolver, filling the
 * columns the refresh service fills.
 */
package com.tk.android.fbsmart;

import android.content.ContentResolver;
import android.net.Uri;

import com.tk.android.fbsmart.provider.DatabaseOpenHelper;
import com.tk.android.fbsmart.provider.device.DeviceValues;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingValues;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingValues;
import com.tk.android.fbsmart.service.RefreshService;

import java.lang.reflect.Field;

/**
 * Shared test set-up. The app keeps one database helper per process; Robolectric gives each test a
 * new application, so the helper of the test before is closed and dropped.
 */
public final class TestSupport {

	/**
	 * Function bitmask values that tests store in the functionbitmask column through insertDevice,
	 * one marking a row as a thermostat and one as an outlet.
	 */
	public static final String THERMOSTAT = "320";
	public static final String OUTLET = "896";

	private TestSupport() {
	}

	public static void reset() throws Exception {
		// The field is private and static, so reflection reads it with a null receiver and clears
		// it the same way.
		Field instance = DatabaseOpenHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		DatabaseOpenHelper helper = (DatabaseOpenHelper) instance.get(null);
		if (helper != null) {
			helper.close();
		}
		instance.set(null, null);
		// These statics outlive a test; clearing them lets the next test start a refresh with no
		// running flag and no session left over.
		RefreshService.isRunning = false;
		RefreshService.sessionId = null;
	}

	/** A device row as the refresh service stores it; state null for a thermostat. */
	public static Uri insertDevice(ContentResolver resolver, String identifier, String fbId, String functionBitmask,
			String name, Integer state) {
		DeviceValues values = new DeviceValues();
		// Columns are put straight into contentValues by name; firmware, maker and product are
		// fixed and every row is marked present.
		values.contentValues.put("identifier", identifier);
		values.contentValues.put("fb_id", fbId);
		values.contentValues.put("functionbitmask", functionBitmask);
		values.contentValues.put("fwversion", "1.0");
		values.contentValues.put("manufacturer", "maker");
		values.contentValues.put("productname", "product");
		values.contentValues.put("present", true);
		values.contentValues.put("name", name);
		values.contentValues.put("state", state);
		return values.insert(resolver);
	}

	public static void insertTemperature(ContentResolver resolver, String identifier, int current, int target,
			long timestamp) {
		// Only the target temperature goes through a typed setter; the other columns are raw puts,
		// with the offset fixed at 0.
		TemperatureReadingValues values = new TemperatureReadingValues().putTargetTemperature(target);
		values.contentValues.put("identifier", identifier);
		values.contentValues.put("temperature_current", current);
		values.contentValues.put("temperature_offset", 0);
		values.contentValues.put("timestamp", timestamp);
		values.insert(resolver);
	}

	public static void insertPower(ContentResolver resolver, String identifier, long power, long energy,
			long timestamp) {
		PowerMeterReadingValues values = new PowerMeterReadingValues();
		values.contentValues.put("identifier", identifier);
		values.contentValues.put("power", power);
		values.contentValues.put("energy", energy);
		values.contentValues.put("timestamp", timestamp);
		values.insert(resolver);
	}
}
