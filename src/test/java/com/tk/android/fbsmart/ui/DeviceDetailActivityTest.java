/*
 * Robolectric tests of the device-detail screen's chart. Each test inserts readings for device "A"
 * through the content resolver, opens the activity with that identifier, runs the main looper, and
 * then reads the chart's x slots, series points and left-axis bounds. Choosing another spinner
 * entry rebuilds the chart, so the looper is run again before the data is read.
 */
package com.tk.android.fbsmart.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.tk.android.fbsmart.TestSupport.THERMOSTAT;
import static com.tk.android.fbsmart.TestSupport.insertDevice;
import static com.tk.android.fbsmart.TestSupport.insertTemperature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest {

	/**
	 * Milliseconds in one minute; each reading time is written as now minus a count of minutes.
	 */
	private static final long MINUTE = 60000L;

	/**
	 * Runs on both sides of every test, so each test starts and ends after TestSupport.reset.
	 */
	@Before
	@After
	public void reset() throws Exception {
		TestSupport.reset();
	}

	/** "HH:mm:value" of each entry, by the x label it sits at. */
	private static String points(LineData data, int set) {
		// Entries hold only an x index, so each label is looked up in the chart's x values, and
		// the trailing space is trimmed. Two entries at 10:00 and 10:01 would give "10:00=20.5
		// 10:01=21.0".
		StringBuilder result = new StringBuilder();
		for (Entry e : data.getDataSets().get(set).getEntries()) {
			result.append(data.getXVals().get(e.getXIndex())).append('=').append(e.getVal()).append(' ');
		}
		return result.toString().trim();
	}

	@Test
	public void chartShowsTheDevicesReadingsWithinTheChosenPeriod() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		insertDevice(resolver, "A", "16", THERMOSTAT, "Kitchen", null);
		// One clock reading serves both the inserts and the expected labels, so the two agree to
		// the minute.
		long now = System.currentTimeMillis();
		// Five hours back lies outside the default period, so neither expected series contains
		// this reading.
		insertTemperature(resolver, "A", 100, 100, now - 300 * MINUTE);
		insertTemperature(resolver, "A", 180, 170, now - 90 * MINUTE);
		insertTemperature(resolver, "A", 205, 210, now - 10 * MINUTE);
		insertTemperature(resolver, "A", 213, 1265, now - 5 * MINUTE);
		insertTemperature(resolver, "A", 216, 1270, now - 2 * MINUTE);
		// This reading belongs to device B, and the screen opened for A leaves it out.
		insertTemperature(resolver, "B", 150, 150, now - 3 * MINUTE);
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		// The expected labels use the same HH:mm pattern as the chart's x values, in the default
		// time zone.
		String m90 = f.format(new Date(now - 90 * MINUTE)), m10 = f.format(new Date(now - 10 * MINUTE));
		String m5 = f.format(new Date(now - 5 * MINUTE)), m2 = f.format(new Date(now - 2 * MINUTE));

		ActivityController<DeviceDetailActivity> controller = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("deviceIdentifier", "A")).setup();
		DeviceDetailActivity activity = controller.get();
		// Runs the work posted to the main thread, so the chart holds its data before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kitchen", activity.getTitle().toString());
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerPeriod);
		assertEquals(7, spinner.getCount());
		// Seven periods are offered, and index 1 is selected on open. Its 240 slots hold the
		// 90-minute reading but not the 300-minute one.
		assertEquals(1, spinner.getSelectedItemPosition());

		LineChart chart = (LineChart) activity.findViewById(R.id.chart);
		LineData data = chart.getData();
		assertEquals(240, data.getXValCount());
		assertEquals(m90 + "=18.0 " + m10 + "=20.5 " + m5 + "=21.0 " + m2 + "=21.5", points(data, 0));
		// 126.5 (off) plots at the current temperature, 127.0 (on) at 30
		assertEquals(m90 + "=17.0 " + m10 + "=21.0 " + m5 + "=21.0 " + m2 + "=30.0", points(data, 1));
		// The bounds 16 and 31 lie one degree outside the lowest plotted value (17.0) and the
		// highest (30.0). The 16 labels give one label per whole degree from 16 to 31.
		assertEquals(16f, chart.getAxisLeft().getAxisMinValue(), 0f);
		assertEquals(31f, chart.getAxisLeft().getAxisMaxValue(), 0f);
		assertEquals(16, chart.getAxisLeft().getLabelCount());
		assertEquals("16 \u00b0C", chart.getAxisLeft().getValueFormatter().getFormattedValue(16f, null));

		// Index 0 gives 60 slots, so the 90-minute reading drops out. The lowest value becomes
		// 20.5, and the axis runs from 19 to 31 with 13 labels.
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		data = chart.getData();
		assertEquals(60, data.getXValCount());
		assertEquals(m10 + "=20.5 " + m5 + "=21.0 " + m2 + "=21.5", points(data, 0));
		assertEquals(m10 + "=21.0 " + m5 + "=21.0 " + m2 + "=30.0", points(data, 1));
		assertEquals(19f, chart.getAxisLeft().getAxisMinValue(), 0f);
		assertEquals(13, chart.getAxisLeft().getLabelCount());
		// Walks the activity through its remaining lifecycle so it is not left open after the
		// test.
		controller.pause().stop().destroy();
	}

	@Test
	public void aPeriodWithoutReadingsKeepsTheAxisInOrder() {
		insertDevice(RuntimeEnvironment.getApplication().getContentResolver(), "A", "16", THERMOSTAT, "Kitchen", null);
		DeviceDetailActivity activity = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("deviceIdentifier", "A")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		LineChart chart = (LineChart) activity.findViewById(R.id.chart);
		// With no readings, the axis still has its minimum below its maximum, running from -1 to
		// 1.
		assertEquals(-1f, chart.getAxisLeft().getAxisMinValue(), 0f);
		assertEquals(1f, chart.getAxisLeft().getAxisMaxValue(), 0f);
		assertEquals(5, chart.getAxisLeft().getLabelCount());
	}

	@Test
	public void longerPeriodsDrawEachReadingOnItsOwnDay() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		insertDevice(resolver, "A", "16", THERMOSTAT, "Kitchen", null);
		long now = System.currentTimeMillis();
		insertTemperature(resolver, "A", 190, 200, now - 30 * 60 * MINUTE);
		insertTemperature(resolver, "A", 210, 220, now - 4 * MINUTE);

		DeviceDetailActivity activity = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("deviceIdentifier", "A")).setup().get();
		((Spinner) activity.findViewById(R.id.spinnerPeriod)).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();

		LineData data = ((LineChart) activity.findViewById(R.id.chart)).getData();
		// Index 4 gives 2880 slots, and a reading's slot matches 2879 minus its age in minutes.
		// Thirty hours is 1800 minutes, which gives 1079; four minutes gives 2875.
		assertEquals(2880, data.getXValCount());
		List<Entry> entries = data.getDataSets().get(0).getEntries();
		assertEquals(2, entries.size());
		// 30 hours ago sits at slot 1079, 4 minutes ago near the end at 2875
		assertTrue(Math.abs(entries.get(0).getXIndex() - 1079) <= 1);
		assertTrue(Math.abs(entries.get(1).getXIndex() - 2875) <= 1);
	}
}
