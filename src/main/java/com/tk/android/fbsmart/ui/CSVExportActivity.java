/*
 * Exports every stored temperature reading and power meter reading to a semicolon-separated file
 * in an FBSmart folder on external storage, optionally limited to a chosen period and optionally
 * wrapping temperatures for spreadsheet import. The export button starts disabled, and onStart
 * calls requestStoragePermission, which enables it once write permission is held, either at once
 * or later through onRequestPermissionsResult. onCreate wires the period checkbox and the two date
 * buttons to the shared startDate and endDate fields, which the export handler reads. The export
 * runs inside the button's click handler: it loads device names, writes a header, then temperature
 * rows, then power rows, and reports the file path or the error in a dialog.
 */
package com.tk.android.fbsmart.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.a.e;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.d;
import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingCursor;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingQuery;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingCursor;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingQuery;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CSVExportActivity extends DrawerActivity {

    /**
     * Disabled in onCreate and enabled only from requestStoragePermission or
     * onRequestPermissionsResult once write permission is granted, so an export cannot start
     * before the permission is held.
     */
    private Button startExportButton;
    /**
     * Shared period bounds: onCreate defaults them to the six months ending when the screen
     * opened, the picker callbacks overwrite them, and the export reads them only while the period
     * checkbox is checked.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Counts re-requests made from the explanation dialog and is never reset, so over the
     * activity's lifetime, including later onStart calls, the explanation's OK button asks again
     * at most once and afterwards finishes the activity.
     */
    private int permissionRequestCount = 0;

    /**
     * True only for the fully mounted state; a read-only mount reports a different state string
     * and counts as not mounted, in which case the export handler shows an error and finishes the
     * activity.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Compares the current grant state of WRITE_EXTERNAL_STORAGE with PERMISSION_GRANTED; when it
     * is held this only enables the export button, otherwise it either shows the explanation
     * dialog or requests the permission directly, depending on the second check. It uses
     * startExportButton, which onCreate assigns before onStart runs.
     */
    private void requestStoragePermission() {
        if (android.support.v4.c.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.b.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                e.a_2 builder = new e.a_2(this);

                builder.b(getString(R.string.permission_explanation))
                        .a().a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Ask again only once after showing the explanation
                        if (permissionRequestCount
                                == 0) {
                            android.support.v4.b.a_2.a(CSVExportActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            permissionRequestCount++;
                        } else {
                            // A second pass through the explanation ends the screen instead of
                            // showing the explanation and asking over and over.
                            finish();
                        }
                    }
                });
                builder.b().show();
            } else {
                // When no explanation is due, the permission is requested straight away and the
                // outcome arrives in onRequestPermissionsResult.
                android.support.v4.b.a_2.a(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        } else {
            startExportButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csvexport);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        setupDrawer(toolbar, 2);

        setTitle(getString(R.string.csv_export_title));


        startExportButton = (Button) findViewById(R.id.btnStartExport);
        final CheckBox excelCompatCheckBox = (CheckBox) findViewById(R.id.chkExcelCompat);
        final CheckBox choosePeriodCheckBox = (CheckBox) findViewById(R.id.chkChoosePeriod);
        final TextView startDateHeader = (TextView) findViewById(R.id.txtStartdateHeader);
        final TextView startDateText = (TextView) findViewById(R.id.txtStartdate);
        final TextView endDateHeader = (TextView) findViewById(R.id.txtEnddateHeader);
        final TextView endDateText = (TextView) findViewById(R.id.txtEnddate);
        final Button setStartDateButton = (Button) findViewById(R.id.btnSetStartdate);
        final Button setEndDateButton = (Button) findViewById(R.id.btnSetEnddate);

        // The default period is the six months up to now; Calendar.add keeps the time of day and
        // clamps the day of month when the earlier month is shorter, so an end on day 31 gives a
        // start on the last day of a 30-day month.
        endDate = new Date();
        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(endDate);
        startDateCalendar.add(Calendar.MONTH, -6);
        startDate = startDateCalendar.getTime();

        // Both labels use the default locale's date-time style, the same format the picker
        // callbacks use when they refresh them.
        startDateText.setText(java.text.DateFormat.getDateTimeInstance().format(startDate));
        endDateText.setText(java.text.DateFormat.getDateTimeInstance().format(endDate));


        // Toggling the box only shows or hides the date controls; the dates keep their values, and
        // the export checks the box again at click time to decide whether to filter.
        choosePeriodCheckBox.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            startDateHeader.setVisibility(View.VISIBLE);
                            startDateText.setVisibility(View.VISIBLE);
                            endDateHeader.setVisibility(View.VISIBLE);
                            endDateText.setVisibility(View.VISIBLE);
                            setStartDateButton.setVisibility(View.VISIBLE);
                            setEndDateButton.setVisibility(View.VISIBLE);
                        } else {
                            startDateHeader.setVisibility(View.GONE);
                            startDateText.setVisibility(View.GONE);
                            endDateHeader.setVisibility(View.GONE);
                            endDateText.setVisibility(View.GONE);
                            setStartDateButton.setVisibility(View.GONE);
                            setEndDateButton.setVisibility(View.GONE);
                        }
                    }
                }
        );


        setStartDateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new picker builder is made on every click; its callback below replaces
                        // the shared startDate and refreshes the start label in the same format as
                        // onCreate.
                        com.github.jjobes.slidedatetimepicker.e.a_2 pickerBuilder =
                                new com.github.jjobes.slidedatetimepicker.e.a_2(CSVExportActivity.this.d());
                        pickerBuilder.a = new d() {
                            @Override
                            public void a(Date date) {
                                startDate = date;
                                startDateText.setText(
                                        java.text.DateFormat.getDateTimeInstance()
                                                .format(startDate));

                            }
                        };
                        pickerBuilder.b = startDate;
                        pickerBuilder.c = new Date();
                        pickerBuilder.a().a();
                    }
                }
        );

        setEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start button, but the callback replaces endDate and refreshes the
                // end label.
                com.github.jjobes.slidedatetimepicker.e.a_2 pickerBuilder =
                        new com.github.jjobes.slidedatetimepicker.e.a_2(CSVExportActivity.this.d());
                pickerBuilder.a = new d() {
                    @Override
                    public void a(Date date) {
                        endDate = date;
                        endDateText.setText(java.text.DateFormat.getDateTimeInstance()
                                .format(endDate));

                    }
                };
                pickerBuilder.b = endDate;
                pickerBuilder.c = new Date();
                pickerBuilder.a().a();
            }
        });


        // Stays disabled until requestStoragePermission sees the grant, which happens at the
        // earliest in onStart, after this method returns.
        startExportButton.setEnabled(false);

        startExportButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                // Without mounted storage there is nowhere to write, so the message's OK button
                // finishes the activity instead of returning to the form.
                if (!isExternalStorageMounted()) {
                    e.a_2 builder = new e.a_2(CSVExportActivity.this);

                    builder.b(getString(R.string.err_no_ext_storage)).a().a(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }
                    );
                    builder.b().show();
                } else {
                    // The progress dialog cannot be cancelled by the user; it is dismissed on both
                    // the success path and the IOException path.
                    final ProgressDialog progressDialog = new ProgressDialog(CSVExportActivity.this);
                    progressDialog.setMessage(getString(R.string.csv_export_running));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // mkdirs also creates any missing parent folders; if the folder still does not
                    // exist, opening the FileWriter below throws, and that lands in the
                    // IOException handler.
                    File fbsmartDir = new File(Environment.getExternalStorageDirectory(), "FBSmart");
                    if (!fbsmartDir.exists()) {
                        fbsmartDir.mkdirs();
                    }

                    DeviceCursor deviceCursor = new DeviceQueryBuilder()
                            .queryDevices(getContentResolver());

                    // Device names are loaded once so each row can look up its name by identifier.
                    // If two devices share an identifier, the later cursor row wins, and a reading
                    // whose identifier has no device gets the text null in its name column, since
                    // appending or concatenating a null String yields "null".
                    final Map<String, String> deviceNamesByIdentifier = new HashMap<>();
                    while (deviceCursor.moveToNext()) {
                        deviceNamesByIdentifier.put(deviceCursor.getIdentifier(),
                                deviceCursor.getName());
                    }
                    deviceCursor.close();
                    Date now = new Date();

                    // The file name uses hyphens instead of colons in the time part. Names are
                    // distinct only to the second, and a second export within the same second
                    // overwrites the first, because FileWriter truncates an existing file.
                    SimpleDateFormat filenameDateFormat =
                            new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

                    File outputFile =
                            new File(fbsmartDir, filenameDateFormat.format(now) + ".csv");

                    // Row timestamps keep colons, unlike the file name; both formats use the
                    // default time zone.
                    SimpleDateFormat lineDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    boolean excelCompatible = excelCompatCheckBox.isChecked();

                    // Declared outside the try so the IOException handler can close the underlying
                    // file; on success it is closed through bw.close().
                    FileWriter fw = null;
                    try {
                        fw = new FileWriter(outputFile);

                        final BufferedWriter bw = new BufferedWriter(fw);

                        // After the header, every row has eight semicolon-separated fields: name,
                        // identifier, time, three temperature fields, power and energy.
                        bw.write(getString(R.string.csv_header));
                        bw.newLine();

                        // All temperature readings are written before any power reading, so the
                        // file is grouped by kind rather than interleaved by time.
                        TemperatureReadingQuery temperatureReadingQuery =
                                new TemperatureReadingQuery().orderByTimestamp(true);

                        // The filter applies only if the period box is checked at click time;
                        // otherwise every reading is exported. The value returned by and() is kept
                        // because the second condition is added on that returned query.
                        if (choosePeriodCheckBox.isChecked()) {
                            temperatureReadingQuery.whereGreaterThan(
                                    "timestamp", startDate);

                            temperatureReadingQuery = temperatureReadingQuery.and();

                            temperatureReadingQuery.whereLessThan(
                                    "timestamp", endDate);
                        }

                        TemperatureReadingCursor trc = temperatureReadingQuery
                                .query(getContentResolver());



                        while (trc.moveToNext()) {

                            StringBuilder buffer = new StringBuilder();

                            buffer.append(deviceNamesByIdentifier.get(trc.getIdentifier()));
                            buffer.append(";");
                            buffer.append(trc.getIdentifier());
                            buffer.append(";");
                            buffer.append(lineDateFormat.format(trc.getTimestamp()));
                            buffer.append(";");

                            // In Excel mode values are written as ="..." so they are kept as text
                            if (excelCompatible) {
                                // For a formatted value of 21.5 this writes the field "=""21.5""",
                                // which a CSV reader unquotes to ="21.5".
                                buffer.append("\"=\"\"" + DeviceCard.formatTemperature(
                                        trc.getIntegerByName(
                                                "temperature_offset"), false
                                ) + "\"\"\"");
                            } else {
                                buffer.append(DeviceCard.formatTemperature(
                                        trc.getIntegerByName(
                                                "temperature_offset"), false
                                ));
                            }

                            buffer.append(";");

                            if (excelCompatible) {
                                buffer.append("\"=\"\"" + DeviceCard.formatTemperature(
                                        trc.getIntegerByName(
                                                "temperature_target"), false
                                ) + "\"\"\"");
                            } else {
                                buffer.append(DeviceCard.formatTemperature(
                                        trc.getIntegerByName(
                                                "temperature_target"), false
                                ));
                            }

                            buffer.append(";");

                            if (excelCompatible) {
                                buffer.append("\"=\"\"" + DeviceCard.formatTemperature(
                                        trc.getIntegerByName(
                                                "temperature_current"), false
                                ) + "\"\"\"");
                            } else {
                                buffer.append(DeviceCard.formatTemperature(
                                        trc.getIntegerByName(
                                                "temperature_current"), false
                                ));
                            }

                            // Temperature rows have no power or energy values, so the last two
                            // columns read N/A.
                            buffer.append(";N/A");
                            buffer.append(";N/A");

                            bw.write(buffer.toString());
                            bw.newLine();
                        }

                        trc.close();

                        // Power readings are ordered by descending timestamp and filtered by the
                        // same period rule. They write N/A in the three temperature columns and
                        // fill power and energy, and Excel mode does not change these rows.
                        PowerMeterReadingQuery powerMeterReadingQuery = new PowerMeterReadingQuery()
                                .orderByTimestampDescending();

                        if (choosePeriodCheckBox.isChecked()) {
                            powerMeterReadingQuery.whereGreaterThan("timestamp",
                                    startDate);
                            powerMeterReadingQuery = powerMeterReadingQuery.and();
                            powerMeterReadingQuery.whereLessThan("timestamp",
                                    endDate);
                        }

                        PowerMeterReadingCursor pmrC = powerMeterReadingQuery
                                .query(getContentResolver());


                        while (pmrC.moveToNext()) {
                            bw.write(deviceNamesByIdentifier.get(pmrC.getIdentifier())
                                    + ";"
                                    + pmrC.getIdentifier()
                                    + ";"
                                    + lineDateFormat.format(pmrC.getTimestamp())
                                    + ";N/A"
                                    + ";N/A"
                                    + ";N/A"
                                    + ";"
                                    + pmrC.getLongByName("power")
                                    + ";"
                                    + pmrC.getLongByName("energy"));

                            bw.newLine();
                        }

                        pmrC.close();

                        // Closing the BufferedWriter flushes rows still held in its buffer and
                        // also closes fw.
                        bw.close();

                        progressDialog.dismiss();

                        e.a_2 builder = new e.a_2(CSVExportActivity.this);

                        // The success message is followed by a blank line and the file's absolute
                        // path; its OK only dismisses the message, leaving the form open for
                        // another export.
                        builder.b(getString(R.string.export_complete)
                                + "\n\n"
                                + outputFile.getAbsolutePath())
                                .a().a(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        });
                        builder.b().show();

                    } catch (IOException exception) {
                        // On a write failure fw is closed directly, so rows still held in bw's
                        // buffer are not written and the file can be partial. The error message
                        // shows the exception's localized text and leaves the activity open.
                        exception.printStackTrace();
                        try {
                            if (fw != null) {
                                fw.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        progressDialog.dismiss();
                        e.a_2 builder = new e.a_2(CSVExportActivity.this);
                        builder.b(getString(R.string.error) + "\n\n" + exception.getLocalizedMessage())
                                .a().a(android.R.string.ok, null);
                        builder.b().show();
                    }
                }
            }
        });

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    /**
     * Only request code 13 is handled. A refusal re-enters requestStoragePermission, which either
     * asks again or finishes the activity; a refusal with no explanation to show (never ask again)
     * finishes the activity at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 13: {
                // An empty grantResults array, which occurs when the request interaction is
                // interrupted, is handled the same as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startExportButton.setEnabled(true);
                } else if (android.support.v4.b.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestStoragePermission();
                } else {
                    finish();
                }
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the screen checks the permission again and
        // enables the button if it was granted in the meantime, for example from system settings.
        requestStoragePermission();
    }
}
