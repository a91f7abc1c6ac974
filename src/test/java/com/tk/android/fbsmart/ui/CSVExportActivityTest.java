/*
 * Drives CSVExportActivity under Robolectric with thermostat A (Kitchen) and outlet B (Plug,
 * switched on) stored and external storage mounted. Tests check the exported CSV lines, the period
 * and Excel-compatible options, a write error, and the WRITE_EXTERNAL_STORAGE permission flow
 * after refusal and grant. ok presses a dialog's positive button and idles the main looper so the
 * button's listener runs; export clicks the export button and reads the single file written under
 * FBSmart.
 */
package com.tk.android.fbsmart.ui;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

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
public class CSVExportActivityTest {

	private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * One day in milliseconds, used to place readings a day in the past or in the future.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Same pattern as the CSV time column, so expected rows can be built from the stored
	 * timestamps.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Application app;
	private ActivityController<CSVExportActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		insertDevice(resolver, "A", "16", THERMOSTAT, "Kitchen", null);
		insertDevice(resolver, "B", "17", OUTLET, "Plug", 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		// open sets controller, and every test calls open, so tearDown can always take the
		// activity through the rest of its lifecycle.
		controller.pause().stop().destroy();
		TestSupport.reset();
	}

	private CSVExportActivity open() {
		controller = Robolectric.buildActivity(CSVExportActivity.class).setup();
		return controller.get();
	}

	private static void ok(Dialog dialog) {
		// Handles both the support AlertDialog and the framework one, since the date and time
		// pickers are framework dialogs.
		View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
				: ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		button.performClick();
		// Idling runs the work the click queued, such as showing the next dialog or finishing the
		// activity, before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Clicks export and returns the written file's lines, checking the dialog names the file. */
	private List<String> export(CSVExportActivity activity) throws Exception {
		activity.findViewById(R.id.btnStartExport).performClick();
		// Exactly one file is expected in the FBSmart directory, so the directory must be empty
		// before the click.
		File[] files = new File(Environment.getExternalStorageDirectory(), "FBSmart").listFiles();
		assertEquals(1, files.length);
		// The result dialog's message ends with a blank line followed by the file's absolute path.
		assertTrue(message(ShadowDialog.getLatestDialog()).endsWith("\n\n" + files[0].getAbsolutePath()));
		return Files.readAllLines(files[0].toPath());
	}

	@Test
	public void exportWritesTemperatureThenPowerReadings() throws Exception {
		long t = System.currentTimeMillis() - DAY;
		insertTemperature(app.getContentResolver(), "A", 205, 215, t);
		insertPower(app.getContentResolver(), "B", 13400, 250, t + 1000);
		shadowOf(app).grantPermissions(PERMISSION);
		CSVExportActivity activity = open();
		assertTrue(activity.findViewById(R.id.btnStartExport).isEnabled());

		// Cells are split by semicolons in the order name, identifier, time, offset, target,
		// current, power, energy. Temperatures are shown divided by ten (215 gives 21.5, 205 gives
		// 20.5, offset 0 gives 0.0), and N/A fills the cells the other device type lacks.
		// Temperature rows come before power rows.
		assertEquals(Arrays.asList(activity.getString(R.string.csv_header),
				"Kitchen;A;" + TIME.format(t) + ";0.0;21.5;20.5;N/A;N/A",
				"Plug;B;" + TIME.format(t + 1000) + ";N/A;N/A;N/A;13400;250"), export(activity));
	}

	@Test
	public void periodAndExcelFormLimitAndWrapTheRows() throws Exception {
		Calendar start = Calendar.getInstance();
		// The start is two days ago at exactly 12:30:00.000, the time later picked in the dialogs.
		start.add(Calendar.DAY_OF_MONTH, -2);
		start.set(Calendar.HOUR_OF_DAY, 12);
		start.set(Calendar.MINUTE, 30);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		long s = start.getTimeInMillis();
		// One reading of each kind a minute before the start and one a minute after; only the
		// later ones may be exported. The temperature a day in the future must be left out as
		// well, so the period also has an upper bound.
		insertTemperature(app.getContentResolver(), "A", 200, 200, s - 60000);
		insertTemperature(app.getContentResolver(), "A", 205, 215, s + 60000);
		insertTemperature(app.getContentResolver(), "A", 210, 210, System.currentTimeMillis() + DAY);
		insertPower(app.getContentResolver(), "B", 1000, 1, s - 60000);
		insertPower(app.getContentResolver(), "B", 2000, 2, s + 60000);
		shadowOf(app).grantPermissions(PERMISSION);
		CSVExportActivity activity = open();

		// Excel form wraps each temperature cell as a quoted formula, turning 0.0 into "=""0.0"""
		// with doubled quotes, while power and energy stay plain.
		activity.findViewById(R.id.chkExcelCompat).performClick();
		activity.findViewById(R.id.chkChoosePeriod).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtStartdate).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSetEnddate).getVisibility());
		activity.findViewById(R.id.btnSetStartdate).performClick();
		// The start button opens a date picker, and confirming it opens a time picker.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		ok(date);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(12, 30);
		ok(time);
		// The chosen start is shown in the default date-time format.
		assertEquals(java.text.DateFormat.getDateTimeInstance().format(start.getTime()),
				((TextView) activity.findViewById(R.id.txtStartdate)).getText().toString());

		assertEquals(Arrays.asList(activity.getString(R.string.csv_header),
				"Kitchen;A;" + TIME.format(s + 60000) + ";\"=\"\"0.0\"\"\";\"=\"\"21.5\"\"\";\"=\"\"20.5\"\"\";N/A;N/A",
				"Plug;B;" + TIME.format(s + 60000) + ";N/A;N/A;N/A;2000;2"), export(activity));
	}

	@Test
	public void aWriteErrorClosesTheProgressAndTellsTheUser() throws Exception {
		// A plain file named FBSmart takes the place of the export directory, so writing the
		// export fails.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "FBSmart").createNewFile());
		shadowOf(app).grantPermissions(PERMISSION);
		CSVExportActivity activity = open();
		activity.findViewById(R.id.btnStartExport).performClick();
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(message(error).startsWith(activity.getString(R.string.error) + "\n\n"));
		// Besides the error, no progress or other dialog may still be showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertTrue(dialog == error || !dialog.isShowing());
		}
	}

	@Test
	public void refusalWithNeverAskAgainClosesWithoutAskingAgain() {
		shadowOf(app).denyPermissions(PERMISSION);
		CSVExportActivity activity = open();
		// Opening already asked once; without the rationale flag a denial must finish the activity
		// without sending a new request.
		Object asked = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(13, new String[]{PERMISSION},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(activity).getLastRequestedPermission() == asked);
	}

	@Test
	public void refusalExplainsAndAsksOnceMoreThenCloses() {
		shadowOf(app).denyPermissions(PERMISSION);
		CSVExportActivity activity = open();
		assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(activity.findViewById(R.id.btnStartExport).isEnabled());
		// With the rationale flag set, each denial shows the explanation dialog instead of
		// finishing at once.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);

		for (int refusal = 0; refusal < 2; refusal++) {
			Object asked = shadowOf(activity).getLastRequestedPermission();
			activity.onRequestPermissionsResult(13, new String[]{PERMISSION},
					new int[]{PackageManager.PERMISSION_DENIED});
			Dialog explanation = ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.permission_explanation), message(explanation));
			ok(explanation);
			// OK after the first refusal sends a new request; OK after the second refusal finishes
			// the activity instead.
			assertEquals(refusal == 0, shadowOf(activity).getLastRequestedPermission() != asked);
			assertEquals(refusal == 1, activity.isFinishing());
		}
	}

	@Test
	public void grantEnablesExportAndUnmountedStorageClosesOnOk() {
		shadowOf(app).denyPermissions(PERMISSION);
		CSVExportActivity activity = open();
		activity.onRequestPermissionsResult(13, new String[]{PERMISSION},
				new int[]{PackageManager.PERMISSION_GRANTED});
		// A granted result enables the export button that was disabled while the permission was
		// missing.
		assertTrue(activity.findViewById(R.id.btnStartExport).isEnabled());

		// Removed storage is detected when export is clicked; OK on its message closes the
		// activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.btnStartExport).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.err_no_ext_storage), message(dialog));
		ok(dialog);
		assertTrue(activity.isFinishing());
	}
}
