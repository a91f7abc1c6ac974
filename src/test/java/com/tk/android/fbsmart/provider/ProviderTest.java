/*
 * Tests the app's content provider through the ContentResolver and the generated query and value
 * classes under Robolectric. Each test starts and ends with TestSupport.reset, so it opens a fresh
 * database helper. Covered are reading back by item URI and by filter, newest-first limits and
 * counts, filtered and unfiltered deletes, filters with no or several values, refusal of an
 * unknown URI, and the upgrade of a version 2 database.
 */
package com.tk.android.fbsmart.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tk.android.fbsmart.TestSupport;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingCursor;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingQuery;
import com.tk.android.fbsmart.provider.widget.WidgetQuery;
import com.tk.android.fbsmart.provider.widget.WidgetValues;
import com.tk.android.fbsmart.service.RefreshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.tk.android.fbsmart.TestSupport.THERMOSTAT;
import static com.tk.android.fbsmart.TestSupport.insertDevice;
import static com.tk.android.fbsmart.TestSupport.insertTemperature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void insertedDeviceIsReadBackByItemUriAndByIdentifier() {
		// Two rows, so the item-URI query has to select the second one rather than return the only
		// row there is.
		insertDevice(resolver, "A", "16", THERMOSTAT, "Kitchen", null);
		Uri uri = insertDevice(resolver, "B", "17", THERMOSTAT, "Hall", null);

		Cursor item = resolver.query(uri, null, null, null, null);
		DeviceCursor byUri = new DeviceCursor(item);
		assertEquals(1, byUri.getCount());
		assertTrue(byUri.moveToFirst());
		assertEquals("Hall", byUri.getName());
		assertTrue(byUri.isPresent());
		byUri.close();

		// The identifier filter must return Kitchen alone; Hall, stored as B, must not match.
		DeviceCursor byIdentifier = new DeviceQueryBuilder().whereIdentifierIn("A").queryDevices(resolver);
		assertEquals(1, byIdentifier.getCount());
		byIdentifier.moveToFirst();
		assertEquals("Kitchen", byIdentifier.getName());
		byIdentifier.close();
	}

	@Test
	public void limitOneGivesTheNewestReadingAndCountCountsTheMatches() {
		// Timestamps are out of insertion order, so the newest reading (3000, current 220) is
		// found only by ordering on timestamp, not by row id.
		insertTemperature(resolver, "A", 200, 210, 1000);
		insertTemperature(resolver, "A", 220, 210, 3000);
		insertTemperature(resolver, "A", 210, 210, 2000);
		insertTemperature(resolver, "B", 190, 210, 4000);

		TemperatureReadingCursor newest = new TemperatureReadingQuery().whereIdentifierIn("A")
				.orderByTimestamp(true).limitOne().query(resolver);
		assertEquals(1, newest.getCount());
		newest.moveToFirst();
		assertEquals(Integer.valueOf(220), newest.getIntegerByName("temperature_current"));
		assertEquals(Integer.valueOf(210), newest.getIntegerByName("temperature_target"));
		newest.close();

		// count applies the same filter as query: three readings for A, four in all once B's is
		// included.
		assertEquals(3, new TemperatureReadingQuery().whereIdentifierIn("A").count(resolver));
		assertEquals(4, new TemperatureReadingQuery().count(resolver));
	}

	@Test
	public void deleteRemovesOnlyTheMatchingRows() {
		insertDevice(resolver, "A", "16", THERMOSTAT, "Kitchen", null);
		insertDevice(resolver, "B", "17", THERMOSTAT, "Hall", null);

		// The filtered delete reports one row and leaves B; the unfiltered delete then removes the
		// rest, and the count drops to 0.
		assertEquals(1, new DeviceQueryBuilder().whereIdentifierIn("A").delete(resolver));
		assertEquals(1, new DeviceQueryBuilder().count(resolver));
		assertEquals(1, new DeviceQueryBuilder().delete(resolver));
		assertEquals(0, new DeviceQueryBuilder().count(resolver));
	}

	@Test
	public void aFilterMatchesEachOfItsValuesAndNoRowForNoValue() {
		insertDevice(resolver, "A", "16", THERMOSTAT, "Kitchen", null);
		// A filter given no values matches no row rather than every row, so the count is 0
		// although A is stored.
		assertEquals(0, new DeviceQueryBuilder().whereIdentifierIn().count(resolver));
		for (int id = 1; id <= 3; id++) {
			WidgetValues widget = new WidgetValues();
			widget.contentValues.put("widget_id", id);
			widget.contentValues.put("identifier", "A");
			widget.contentValues.put("widget_type", 1);
			widget.contentValues.put("option_layout_type", 1);
			widget.insert(resolver);
		}
		// Widget ids 1, 2 and 3 exist; whereWidgetId(1, 3) matches each listed id, giving 2,
		// whereas a range from 1 to 3 would give 3.
		assertEquals(2, new WidgetQuery().whereWidgetId(1, 3).count(resolver));
	}

	@Test
	public void unknownUriIsRefused() {
		try {
			// The provider refuses this path with IllegalArgumentException, and the message must
			// contain the path segment.
			resolver.query(Uri.parse("content://com.tk.android.fbsmart.provider/unknown"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().contains("unknown"));
		}
	}

	@Test
	public void upgradeFromVersionTwoEmptiesDevicesKeepsReadingsAndStartsARefresh() {
		// The version 2 file named tkfb.db is written before the provider first touches the
		// database, so the helper opens this file and upgrades it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tkfb.db"), null);
		old.execSQL("CREATE TABLE device ( _id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL, name TEXT )");
		old.execSQL("INSERT INTO device (identifier, name) VALUES ('A', 'Kitchen')");
		old.execSQL("CREATE TABLE temperaturereading ( _id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL, "
				+ "temperature_current INTEGER DEFAULT 0, temperature_target INTEGER DEFAULT 0, "
				+ "temperature_offset INTEGER DEFAULT 0, timestamp INTEGER NOT NULL )");
		old.execSQL("INSERT INTO temperaturereading (identifier, timestamp) VALUES ('A', 1000)");
		old.setVersion(2);
		old.close();

		// After the upgrade the device table is empty, while the single temperature reading is
		// still there.
		assertEquals(0, new DeviceQueryBuilder().count(resolver));
		assertEquals(1, new TemperatureReadingQuery().count(resolver));
		// An insert with the current columns, such as fb_id and state that the old table lacked,
		// succeeds after the upgrade.
		insertDevice(resolver, "B", "17", THERMOSTAT, "Hall", null);
		assertEquals(1, new DeviceQueryBuilder().count(resolver));
		// The upgrade also started RefreshService, without the target-temperature extra, so it is
		// a plain refresh.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RefreshService.class.getName(), started.getComponent().getClassName());
		assertFalse(started.hasExtra("key_target_temperature"));
	}
}
