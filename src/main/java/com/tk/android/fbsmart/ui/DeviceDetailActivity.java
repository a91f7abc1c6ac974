/*
 * Shows one device, named in the title, with a line chart of its current and target temperatures
 * over a chosen number of recent minutes, one x slot per minute. onCreate reads the device
 * identifier from the intent extras and fills the period spinner; each selection calls updateChart
 * with a minute count, and the selection made at the end of onCreate draws the first chart.
 * updateChart rebuilds the labels, entries, axis range and both data sets from scratch each time.
 * The activity is registered with EventBus only between onResume and onPause.
 */
package com.tk.android.fbsmart.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.a.f;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.bus.EventBus;
import com.tk.android.fbsmart.provider.base.QueryBuilder;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingCursor;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingQuery;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DeviceDetailActivity extends f {


    /**
     * Set in onCreate from the deviceIdentifier extra before any chart is drawn; updateChart uses
     * it to filter readings.
     */
    private String deviceIdentifier;

    /**
     * Value labels print a point's time label, looked up in labels by its x index, instead of its
     * temperature.
     */
    public final class EntryLabelFormatter implements ValueFormatter {

        private List<Entry> entries;
        private List<String> labels;

        public EntryLabelFormatter(List<String> labels, ArrayList<Entry> entries) {
            this.labels = labels;
            this.entries = entries;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {

            // Only label a point when its value differs from the previous one
            int positionInList = entries.indexOf(entry);
            // The first entry, or one not found in the list (index -1), always gets its label; for
            // values 21.0, 21.0, 21.5 only the first and third points are labelled. indexOf
            // searches linearly, so each label costs time in proportion to the number of points.
            if (positionInList > 0 && entries.get(positionInList - 1).getVal() == value) {
                return "";
            } else {
                return labels.get(entry.getXIndex());
            }
        }
    }

    /**
     * Whole values print without decimals, e.g. 21.0 as "21 °C", and any other value prints with
     * one decimal, e.g. 21.5 as "21.5 °C".
     */
    public final class TemperatureAxisFormatter implements YAxisValueFormatter {

        private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
        private DecimalFormat wholeNumberFormat = new DecimalFormat("0");

        public TemperatureAxisFormatter() {
        }

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            if (value % 1 == 0) {
                return wholeNumberFormat.format(value) + " \u00b0C";
            } else {
                return oneDecimalFormat.format(value) + " \u00b0C";
            }
        }
    }

    /**
     * Builds one label per minute ending at the current minute, queries the device's readings from
     * the first label's time onward, places each reading in its minute slot, and sizes the left
     * axis around all values read.
     */
    private void updateChart(int intervals) {
        LineChart chart = (LineChart) findViewById(R.id.chart);
        chart.getAxis(YAxis.AxisDependency.RIGHT).setEnabled(false);

        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(true);

        Calendar startDate = GregorianCalendar.getInstance();

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        ArrayList<String> labels = new ArrayList<>();
        // Labels are built newest first and each is inserted at the front, so the list ends up
        // oldest first; with intervals 3 at 10:05 it becomes 10:03, 10:04, 10:05.
        for (int i = 0; i < intervals; i++) {
            System.out.println(i + " start date " + format.format(startDate.getTime()));
            labels.add(0, format.format(startDate.getTime()));

            startDate.add(Calendar.MINUTE, -1);
        }

        // After the loop the calendar is one minute before the first label (10:02 in that
        // example); adding a minute brings it back to the first label's time, seconds included,
        // which becomes the query's lower bound.
        startDate.add(Calendar.MINUTE, 1);

        TemperatureReadingQuery query = new TemperatureReadingQuery()
                .whereIdentifierIn(new String[]{deviceIdentifier}).and();
        Date startTime = startDate.getTime();
        query.selection.append("timestamp");
        query.selection.append(">=?");
        query.selectionArgs.add(QueryBuilder.toSqlValue(startTime));

        TemperatureReadingCursor cursor = query
                .orderByTimestamp(false).query(getContentResolver());

        ArrayList<Entry> currentValues = new ArrayList<>();
        ArrayList<Entry> targetValues = new ArrayList<>();

        double min = Integer.MAX_VALUE;
        double max = Integer.MIN_VALUE;

        while (cursor.moveToNext()) {
            // The stored integers go through the same text formatting as the device cards and are
            // parsed back to float; Float.parseFloat throws NumberFormatException if that text is
            // not a plain number.
            float currentTemperature =
                    Float.parseFloat(DeviceCard.formatTemperature(
                            cursor.getIntegerByName("temperature_current"),
                            false));

            float targetTemperature =
                    Float.parseFloat(DeviceCard.formatTemperature(
                            cursor.getIntegerByName("temperature_target"),
                            false));


            // Map the special target values to plottable temperatures
            if (targetTemperature == 126.5F) {
                targetTemperature = currentTemperature;
            } else if (targetTemperature == 127.0f) {
                targetTemperature = 30.0F;
            }
            // The reading's minute slot counts whole minutes from the first label's minute, so
            // periods longer than a day put each reading on its own date.
            int index = (int) (cursor.getTimestamp().getTime() / 60000L
                    - startTime.getTime() / 60000L);

            // The slot is the reading's minute minus the start's minute, with integer division;
            // for a start at 10:03:40, a reading at 10:04:30 gets slot 1, the 10:04 label. Slots
            // outside the label list are not plotted.
            if (index >= 0 && index < labels.size()) {
                currentValues.add(new Entry(currentTemperature, index));
                targetValues.add(new Entry(targetTemperature, index));
            }

            // Min and max take in every reading returned, including those whose slot fell outside
            // the label list.
            if (currentTemperature < min) {
                min = currentTemperature;
            }

            if (currentTemperature > max) {
                max = currentTemperature;
            }

            if (targetTemperature < min) {
                min = targetTemperature;
            }

            if (targetTemperature > max) {
                max = targetTemperature;
            }
        }

        cursor.close();

        // Without any reading in the period the axis spans the padding around zero.
        if (min > max) {
            min = 0;
            max = 0;
        }

        // Rounding outward and padding by one degree: readings from 19.5 to 22.3 give 19 and 23,
        // then an axis from 18 to 24.
        min = Math.floor(min);
        max = Math.ceil(max);

        min -= 1.0;
        max += 1.0;

        YAxis yL = chart.getAxisLeft();
        yL.setStartAtZero(false);
        yL.setAxisMinValue((float) min);
        yL.setAxisMaxValue((float) max);
        yL.setValueFormatter(new TemperatureAxisFormatter());

        // A span of 10 degrees or less gets two labels per degree plus one, e.g. 18 to 24 gives
        // 6*2+1 = 13 forced labels; wider spans get one label per degree.
        if ((max - min) <= 10) {
            chart.getAxis(YAxis.AxisDependency.LEFT).setLabelCount(
                    ((int) max - (int) min) * 2 + 1, true);
        } else {
            chart.getAxis(YAxis.AxisDependency.LEFT).setLabelCount((int) max - (int) min + 1, true);
        }

        chart.setDescription("");

        XAxis xL = chart.getXAxis();
        xL.setAvoidFirstLastClipping(true);
        xL.setPosition(XAxis.XAxisPosition.BOTTOM);


        LineDataSet currentDataSet = new LineDataSet(currentValues,
                getString(R.string.graph_currenttemperature));
        currentDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        currentDataSet.setLineWidth(3.0f);
        currentDataSet.setColor(Color.BLUE);
        currentDataSet.setCircleColor(Color.BLUE);
        currentDataSet.setCircleColorHole(Color.BLUE);
        currentDataSet.setCircleRadius(3.0f);
        // More than 240 points, i.e. the 480-minute and longer periods, use smaller circles.
        if (intervals > 240) {
            currentDataSet.setCircleRadius(2.0f);
        }
        currentDataSet.setValueTextSize(11.0F);
        currentDataSet.setValueFormatter(new EntryLabelFormatter(labels, currentValues));

        LineDataSet targetDataSet = new LineDataSet(targetValues,
                getString(R.string.graph_targettemperature));
        targetDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        targetDataSet.setLineWidth(3.0f);
        targetDataSet.setColor(Color.MAGENTA);
        targetDataSet.setCircleColor(Color.MAGENTA);
        targetDataSet.setCircleColorHole(Color.MAGENTA);
        targetDataSet.setCircleRadius(3.0f);
        if (intervals > 240) {
            targetDataSet.setCircleRadius(2.0f);
        }
        targetDataSet.setValueTextSize(11.0F);
        targetDataSet.setValueFormatter(new EntryLabelFormatter(labels, targetValues));


        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(currentDataSet);
        dataSets.add(targetDataSet);

        // Entries refer to labels by x index, so labels and both entry lists must come from the
        // same run of this method.
        LineData lineData = new LineData(labels, dataSets);
        chart.setData(lineData);

        chart.animateX(1000, Easing.EasingOption.EaseInOutCubic);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        Bundle extras = getIntent().getExtras();
        deviceIdentifier = extras.getString("deviceIdentifier");

        DeviceCursor deviceCursor = new DeviceQueryBuilder()
                .whereIdentifierIn(new String[]{deviceIdentifier})
                .limitOne()
                .queryDevices(getContentResolver());

        if (deviceCursor.moveToFirst()) {
            setTitle(deviceCursor.getName());
        }

        deviceCursor.close();

        Spinner periodSpinner = (Spinner) findViewById(R.id.spinnerPeriod);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.periods, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        periodSpinner.setAdapter(adapter);

        periodSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        // Spinner positions map to minute counts from one hour (60) up to seven
                        // days (10080); any other position falls back to 60.
                        switch (position) {
                            case 0:
                                updateChart(60);
                                break;
                            case 1:
                                updateChart(240);
                                break;
                            case 2:
                                updateChart(480);
                                break;
                            case 3:
                                updateChart(1440);
                                break;
                            case 4:
                                updateChart(2880);
                                break;
                            case 5:
                                updateChart(4320);
                                break;
                            case 6:
                                updateChart(10080);
                                break;
                            default:
                                updateChart(60);
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        updateChart(240);

                    }
                }
        );



        // Selecting position 1 triggers the listener, which draws the first chart with 240
        // minutes.
        periodSpinner.setSelection(1);
    }

    /**
     * Unregistering here and registering in onResume keeps the EventBus calls paired, so the
     * activity is registered only while it is resumed.
     */
    @Override
    protected void onPause() {
        EventBus.getInstance().unregister(this);

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        EventBus.getInstance().register(this);
    }


}
