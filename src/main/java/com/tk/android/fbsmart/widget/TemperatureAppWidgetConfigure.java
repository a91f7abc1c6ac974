/*
 * Lets the user bind a newly placed home-screen widget to one device, and draws that widget from
 * stored data. onCreate reads the widget id, sizes a temperature preview and a switch preview from
 * the host's reported dimensions, fills the device spinner and wires every input to
 * refreshPreview, which redraws the visible preview from the newest stored readings. Pressing the
 * add button stores a widget row keyed by the widget id, then calls the static updateWidget.
 * updateWidget reads that row back, builds RemoteViews for the stored widget type and pushes them
 * to AppWidgetManager; the widget provider calls the same method on later updates.
 */
package com.tk.android.fbsmart.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.a.f;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.model.DeviceList;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingCursor;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingQuery;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingCursor;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingQuery;
import com.tk.android.fbsmart.provider.widget.WidgetCursor;
import com.tk.android.fbsmart.provider.widget.WidgetQuery;
import com.tk.android.fbsmart.provider.widget.WidgetValues;
import com.tk.android.fbsmart.service.RefreshService;
import com.tk.android.fbsmart.ui.DeviceCard;
import com.tk.android.fbsmart.ui.OverviewActivity;
import com.tk.android.fbsmart.ui.TemperatureDialogActivity;

import java.util.ArrayList;
import java.util.List;

public class TemperatureAppWidgetConfigure extends f {
  /**
   * Read from the launching intent. It keys the stored widget row, the result intent and the
   * options lookup, so onCreate sets it before any of those steps.
   */
  private int mAppWidgetId;
  private Spinner mDeviceList;
  private EditText mCustomDeviceName;
  private CheckBox mShowTimestamp;
  private CheckBox mShowCurrentTemperature;
  private TextView mShowCurrentTemperatureDesc;

  /**
   * Parallel lists filled by populateDeviceSpinner. Entry i of each describes the device at
   * spinner position i (identifier, display name, and type 1 or 2), so all three are appended
   * together and read with the same position.
   */
  private List<String> mDeviceListIdentifier;
  private List<String> mDeviceListDeviceName;
  private List<Integer> mDeviceListDeviceType;

  /* big temperature widget */
  private View mWidgetTemperatureBig;
  private TextView mWidgetTemperaturePreviewDeviceNameTxt;
  private TextView mWidgetTemperaturePreviewCurrentTemperatureTxt;
  private TextView mWidgetTemperaturePreviewTargetTemperatureTxt;
  private TextView mWidgetTemperaturePreviewDegreeTxt1;
  private TextView mWidgetTemperaturePreviewDegreeTxt2;
  private TextView mWidgetTemperaturePreviewLastUpdateTxt;
  private TextView mWidgetTemperaturePreviewTargetTemperatureBigTxt;

  /* big switch widget */
  private View mWidgetSwitchBig;
  private TextView mSwitchPreviewName;
  private TextView mSwitchPreviewTimestamp;
  private TextView mSwitchPreviewText;

  private Button mButton;

  /**
   * The width and height of the widget in portrait and landscape mode.
   *
   * @param portraitHeight The root view height in portrait mode.
   * @param portraitWidth The root view width in portrait mode.
   * @param landscapeHeight The root view height in landscape mode.
   * @param landscapeWidth The root view width in landscape mode.
   */
  public final static class WidgetSize {

    /**
     * Values are in dp as reported by the host; onCreate converts them with toPixels before
     * applying them to views.
     */
    int portraitHeight;
    int portraitWidth;
    int landscapeHeight;
    int landscapeWidth;

    public WidgetSize(int portraitHeight, int portraitWidth, int landscapeHeight, int landscapeWidth) {
      this.portraitHeight = portraitHeight;
      this.portraitWidth = portraitWidth;
      this.landscapeHeight = landscapeHeight;
      this.landscapeWidth = landscapeWidth;
    }

    @Override public final String toString() {
      return "WidgetSize{" +
          "portraitHeight=" + portraitHeight +
          ", portraitWidth=" + portraitWidth +
          ", landscapeHeight=" + landscapeHeight +
          ", landscapeWidth=" + landscapeWidth +
          "}";
    }
  }

  /**
   * Builds the widget content from the stored row for appWidgetId plus the newest reading for its
   * device, then pushes it to the host. Type 1 uses the temperature layout and opens the
   * temperature dialog on tap. Type 2 uses the switch layout and on tap starts RefreshService with
   * the device identifier and the opposite of the stored on/off state. If the device row or the
   * newest reading is missing, it closes its cursors and returns without updating the widget, so
   * the host keeps what it showed before.
   */
  public static void updateWidget(Context context, int appWidgetId) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    RemoteViews views = null;

    // Only the first matching row is used; the widget id is the lookup key the add button writes.
    WidgetCursor cur = new WidgetQuery().whereWidgetId(new int[]{appWidgetId}).query(context.getContentResolver());
    if (cur.moveToFirst()) {
      String identifier = cur.getStringByName("identifier");
      if (identifier == null) {
        throw new NullPointerException("The value of 'identifier' in the database was null, which is not allowed according to the model definition");
      }
      Integer widgetTypeValue = cur.getIntegerByName("widget_type");
      if (widgetTypeValue == null) {
        throw new NullPointerException("The value of 'widget_type' in the database was null, which is not allowed according to the model definition");
      }
      int widgetType = widgetTypeValue;

      // 1: temperature widget, 2: switch widget
      if (widgetType == 1) {
        views = new RemoteViews(context.getPackageName(), R.layout.temperature_widget);

        views.setInt(R.id.widgetMainLayout, "setBackgroundResource", R.drawable.tempwidget_bg);
        // With limitOne this yields a single reading. refreshPreview runs the identical query, so
        // the preview and the widget show the same reading.
        TemperatureReadingCursor tempCur = new TemperatureReadingQuery().whereIdentifierIn(new String[]{identifier}).orderByTimestamp(true).limitOne().query(context.getContentResolver());
        if (tempCur.moveToFirst()) {
          // Build the text representing the target today.
          String targetToday = DeviceCard.formatTemperature(tempCur.getIntegerByName("temperature_target"), false) + "°";
          int targetTodayInt = tempCur.getIntegerByName("temperature_target");
          // The stored target values 1265 and 1270 are shown as the OFF and ON strings instead of
          // a number; every other value keeps the formatTemperature text built above.
          if (targetTodayInt == 1265) {
            targetToday = context.getString(R.string.OFF);
          } else if (targetTodayInt == 1270) {
            targetToday = context.getString(R.string.ON);
          }

          // Build the date time string for the last "target today" / "current temperature" update time.
          String currentDateAndTime = context.getString(R.string.asof) + " " + DateUtils.formatDateTime(context, tempCur.getTimestamp().getTime(), DateUtils.FORMAT_SHOW_TIME);

          // Set the text on the views.
          views.setTextViewText(R.id.txtLastUpdate, currentDateAndTime);

          // Both target views get the same text, because which of them is visible is decided later
          // from option_show_current_temp.
          views.setTextViewText(R.id.txtTargetTemperatureBig, targetToday);
          views.setTextViewText(R.id.txtTargetTemperature, targetToday);
          views.setTextViewText(R.id.txtCurrentTemperature, DeviceCard.formatTemperature(tempCur.getIntegerByName("temperature_current"), false) + "°");
        } else {
          tempCur.close();
          cur.close();
          return;
        }
        tempCur.close();

        // Clicking the widget opens the temperature dialog for this device
        Intent configIntent = new Intent(context.getApplicationContext(), TemperatureDialogActivity.class);

        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        configIntent.putExtra("identifier", identifier);

        // The widget id is used as the request code, so each widget gets its own PendingIntent.
        // With FLAG_UPDATE_CURRENT and a shared request code, a second widget would replace the
        // first one's identifier extra.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widgetMainLayout, configPendingIntent);
      } else if (widgetType == 2) {
        views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);
        DeviceCursor devCur = new DeviceQueryBuilder().whereIdentifierIn(new String[]{identifier}).queryDevices(context.getContentResolver());
        if (devCur.moveToFirst()) {
          // Choose the background depending on the on/off state.
          int onOffState = devCur.getIntegerByName("state");
          // Only a state of 0 picks the off background; any non-zero state picks the on
          // background.
          if (onOffState == 0) {
            views.setInt(R.id.widgetMainLayout, "setBackgroundResource", R.drawable.switchwidget_bg_off);
          } else {
            views.setInt(R.id.widgetMainLayout, "setBackgroundResource", R.drawable.switchwidget_bg_on);
          }
        } else {
          devCur.close();
          cur.close();
          return;
        }

        // Takes the newest power reading; without one the method returns early and leaves the
        // widget unchanged.
        PowerMeterReadingCursor powerCur = new PowerMeterReadingQuery().whereIdentifierIn(new String[]{identifier}).orderByTimestampDescending().limitOne().query(context.getContentResolver());
        if (powerCur.moveToFirst()) {
          // Set the formatted big text
          views.setTextViewText(R.id.txtBigText, DeviceCard.formatPower(powerCur.getLongByName("power")));

          // Build the date time string for the last update time.
          String currentDateAndTime = context.getString(R.string.asof) + " " + DateUtils.formatDateTime(context, powerCur.getTimestamp().getTime(), DateUtils.FORMAT_SHOW_TIME);
          views.setTextViewText(R.id.txtLastUpdate, currentDateAndTime);
        } else {
          powerCur.close();
          devCur.close();
          cur.close();
          return;
        }

        Intent configIntent = new Intent(context.getApplicationContext(), RefreshService.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        configIntent.putExtra("key_device_identifier", identifier);
        // The extra carries the opposite of the current state: a device stored as 0 asks for true,
        // any other state asks for false. The value is fixed when the widget is built and changes
        // only on the next updateWidget call. devCur is still open here, which is why it is closed
        // only after this read.
        if (devCur.getIntegerByName("state") == 0) {
          configIntent.putExtra("key_switch_on_or_off", true);
        } else {
          configIntent.putExtra("key_switch_on_or_off", false);
        }
        PendingIntent configPendingIntent = PendingIntent.getService(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widgetMainLayout, configPendingIntent);
        powerCur.close();
        devCur.close();
      }

      // Runs for both widget types. The name is the text the user typed in the configure screen
      // and may be empty.
      views.setTextViewText(R.id.txtDeviceName, cur.getStringByName("widget_name"));

      if (cur.getBooleanByName("option_show_update_timestamp")) {
        views.setViewVisibility(R.id.txtLastUpdate, View.VISIBLE);
      } else {
        views.setViewVisibility(R.id.txtLastUpdate, View.GONE);
      }
      // For switch widgets the stored flag is false, because the add button always writes false
      // for type 2. They therefore take the branch that hides the temperature views.
      if (cur.getBooleanByName("option_show_current_temp")) {
        views.setViewVisibility(R.id.txtCurrentTemperature, View.VISIBLE);
        views.setViewVisibility(R.id.txtTargetTemperature, View.VISIBLE);
        views.setViewVisibility(R.id.txtDegree1, View.VISIBLE);
        views.setViewVisibility(R.id.txtDegree2, View.VISIBLE);
        views.setViewVisibility(R.id.txtTargetTemperatureBig, View.GONE);
      } else {
        views.setViewVisibility(R.id.txtCurrentTemperature, View.GONE);
        views.setViewVisibility(R.id.txtTargetTemperature, View.GONE);
        views.setViewVisibility(R.id.txtDegree1, View.GONE);
        views.setViewVisibility(R.id.txtDegree2, View.GONE);
        views.setViewVisibility(R.id.txtTargetTemperatureBig, View.VISIBLE);
      }
    }

    cur.close();
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  public TemperatureAppWidgetConfigure() {
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_temperature_app_widget_configure);

    // Let's get the ID in the intent.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // If the intent has no extras, mAppWidgetId keeps its default value of 0.
      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    // Set the RESULT_CANCELED now in case of the users hits the Back Button.
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    setResult(RESULT_CANCELED, resultValue);

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    Bundle myOptions = appWidgetManager.getAppWidgetOptions(mAppWidgetId);

    int minWidth = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    int maxWidth = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
    int minHeight = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    int maxHeight = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

    // Convert the dimensions to a WidgetSize object.
    WidgetSize widgetSize = new WidgetSize(maxHeight, minWidth, minHeight, maxWidth);

    /* big temperature widget */
    // Get the widget preview and apply the height and width to it.
    mWidgetTemperatureBig = this.findViewById(R.id.widgetPreviewTemperature);
    mWidgetTemperatureBig.getLayoutParams().height = (int) toPixels(widgetSize.portraitHeight);
    mWidgetTemperatureBig.getLayoutParams().width = (int) toPixels(widgetSize.portraitWidth);
    mWidgetTemperatureBig.requestLayout();
    // Both previews start invisible; onItemSelected shows the one that matches the selected device
    // type.
    mWidgetTemperatureBig.setVisibility(View.INVISIBLE);

    /* big switch widget */
    mWidgetSwitchBig = this.findViewById(R.id.widgetPreviewSwitch);
    mWidgetSwitchBig.getLayoutParams().height = (int) toPixels(widgetSize.portraitHeight);
    mWidgetSwitchBig.getLayoutParams().width = (int) toPixels(widgetSize.portraitWidth);
    mWidgetSwitchBig.requestLayout();
    mWidgetSwitchBig.setVisibility(View.INVISIBLE);

    mWidgetTemperaturePreviewDeviceNameTxt = (TextView) mWidgetTemperatureBig.findViewById(R.id.txtDeviceName);
    mWidgetTemperaturePreviewCurrentTemperatureTxt = (TextView) mWidgetTemperatureBig.findViewById(R.id.txtCurrentTemperature);
    mWidgetTemperaturePreviewTargetTemperatureTxt = (TextView) mWidgetTemperatureBig.findViewById(R.id.txtTargetTemperature);
    mWidgetTemperaturePreviewDegreeTxt1 = (TextView) mWidgetTemperatureBig.findViewById(R.id.txtDegree1);
    mWidgetTemperaturePreviewDegreeTxt2 = (TextView) mWidgetTemperatureBig.findViewById(R.id.txtDegree2);
    mWidgetTemperaturePreviewLastUpdateTxt = (TextView) mWidgetTemperatureBig.findViewById(R.id.txtLastUpdate);
    mWidgetTemperaturePreviewTargetTemperatureBigTxt = (TextView) mWidgetTemperatureBig.findViewById(R.id.txtTargetTemperatureBig);

    mSwitchPreviewName = (TextView) mWidgetSwitchBig.findViewById(R.id.txtDeviceName);
    mSwitchPreviewTimestamp = (TextView) mWidgetSwitchBig.findViewById(R.id.txtLastUpdate);
    mSwitchPreviewText = (TextView) mWidgetSwitchBig.findViewById(R.id.txtBigText);

    mDeviceList = (Spinner) findViewById(R.id.spinnerDeviceList);
    // Must run before anything calls refreshPreview, since refreshPreview indexes the lists this
    // fills. It may also call finish() when no device qualifies.
    populateDeviceSpinner();
    mCustomDeviceName = (EditText) findViewById(R.id.editCustomDeviceName);
    mShowTimestamp = (CheckBox) findViewById(R.id.chkShowTimestamp);
    mShowCurrentTemperature = (CheckBox) findViewById(R.id.chkShowCurrentTemperature);
    mShowCurrentTemperatureDesc = (TextView) findViewById(R.id.descShowCurrentTemperature);

    // afterTextChanged rebuilds the preview on every edit, including the setText done by
    // onItemSelected.
    mCustomDeviceName.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
        refreshPreview();
      }
    });

    // some callback for refreshing the preview
    CompoundButton.OnCheckedChangeListener refreshPreview = new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        refreshPreview();
      }
    };

    mShowTimestamp.setOnCheckedChangeListener(refreshPreview);
    mShowCurrentTemperature.setOnCheckedChangeListener(refreshPreview);

    mButton = (Button) findViewById(R.id.btnAddWidget);
    mButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        final Context context = TemperatureAppWidgetConfigure.this;

        // Without the "p" preference only one widget may be added.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("p", false)
            && new WidgetQuery().count(context.getContentResolver()) > 0) {
          OverviewActivity.MessageDialogFragment.newInstance(getString(R.string.widgetlimitationtitle),
              getString(R.string.widgetlimitationmsg), 0).a(TemperatureAppWidgetConfigure.this.d(), "dialog");
          return;
        }

        // Save the device id in the database.
        WidgetValues values = new WidgetValues();
        values.contentValues.put("widget_id", mAppWidgetId);
        // The spinner position indexes the parallel lists, so the identifier and type stored here
        // belong to the device shown in the spinner.
        String selectedIdentifier = mDeviceListIdentifier.get(mDeviceList.getSelectedItemPosition());
        if (selectedIdentifier == null) {
          throw new IllegalArgumentException("identifier must not be null");
        }
        values.contentValues.put("identifier", selectedIdentifier);
        int selectedDeviceType = mDeviceListDeviceType.get(mDeviceList.getSelectedItemPosition());
        values.contentValues.put("widget_type", selectedDeviceType);
        // Only temperature widgets keep the checkbox value. Switch widgets always store false, so
        // updateWidget hides the temperature views on them.
        if (selectedDeviceType == 1) {
          values.putOptionShowCurrentTemp(mShowCurrentTemperature.isChecked());
        } else {
          values.putOptionShowCurrentTemp(false);
        }
        values.contentValues.put("option_layout_type", 1);
        values.contentValues.put("option_show_update_timestamp", mShowTimestamp.isChecked());
        values.contentValues.put("widget_name", mCustomDeviceName.getText().toString());
        // The row must be inserted before updateWidget runs, because updateWidget reads it back by
        // widget id; calling it first would find no row.
        values.insert(context.getContentResolver());

        // It is the responsibility of the configuration activity to update the app widget
        updateWidget(context, mAppWidgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // Redraws the preview on every resume by querying the stored readings again.
    refreshPreview();
  }

  /**
   * Converts dp to pixels by scaling with the display density. For example, 110 dp on a
   * density-2.0 screen gives 220.0, which onCreate truncates to an int.
   */
  private float toPixels(int dp) {
    Resources r = getResources();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
  }

  /**
   * Populates the device spinner.
   *
   * <p>If there are no devices, finish the activity immediately.
   */
  private void populateDeviceSpinner() {
    // Queries every device and keeps only those where isDeviceTypeHeizkostenregler or
    // isDeviceTypeOutlet is true for the function bitmask string. A device that matches the first
    // check is typed 1 even if it also matches the second.
    DeviceCursor cur = new DeviceQueryBuilder().queryDevices(getContentResolver());
    mDeviceListIdentifier = new ArrayList<String>();
    mDeviceListDeviceName = new ArrayList<String>();
    mDeviceListDeviceType = new ArrayList<Integer>();

    while (cur.moveToNext()) {
      // special case: we want only devices of certain type
      String deviceTypeString = cur.getFunctionBitmask();
      if (!(DeviceList.Device.isDeviceTypeHeizkostenregler(deviceTypeString) || DeviceList.Device.isDeviceTypeOutlet(deviceTypeString))) {
        continue;
      }
      mDeviceListIdentifier.add(cur.getIdentifier());
      mDeviceListDeviceName.add(cur.getName());
      // also add the device type
      if (DeviceList.Device.isDeviceTypeHeizkostenregler(deviceTypeString)) {
        mDeviceListDeviceType.add(1);
      } else if (DeviceList.Device.isDeviceTypeOutlet(deviceTypeString)) {
        mDeviceListDeviceType.add(2);
      }
    }
    cur.close();

    // finish if there are no devices
    if (mDeviceListIdentifier.size() == 0) {
      finish();
    }

    ArrayAdapter<String> mDeviceListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDeviceListDeviceName);
    mDeviceListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mDeviceList.setAdapter(mDeviceListAdapter);
    // Once the spinner lays out, its listener fires for position 0. That shows the matching
    // preview and fills in the default name.
    mDeviceList.setSelection(0);
    mDeviceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String name = mDeviceListDeviceName.get(position);
        int type = mDeviceListDeviceType.get(position);
        if (type == 1) {
          mWidgetTemperatureBig.setVisibility(View.VISIBLE);
          mWidgetSwitchBig.setVisibility(View.INVISIBLE);
        } else if (type == 2) {
          mWidgetTemperatureBig.setVisibility(View.INVISIBLE);
          mWidgetSwitchBig.setVisibility(View.VISIBLE);
        }
        // only the first word of the device name is used as the default widget name
        if (name.contains(" ")) {
          name = name.substring(0, name.indexOf(" "));
        }
        // setText also triggers the TextWatcher, so refreshPreview runs twice for each selection.
        mCustomDeviceName.setText(name);
        refreshPreview();
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Redraws the preview that matches the selected device type from the current inputs and the
   * newest stored readings. It reads the spinner position into the parallel lists, so
   * populateDeviceSpinner must have run first. The temperature checkbox and its description are
   * shown for type 1 and hidden for type 2.
   */
  private void refreshPreview() {
    String currentDevice = mDeviceListIdentifier.get(mDeviceList.getSelectedItemPosition());
    int currentDeviceType = mDeviceListDeviceType.get(mDeviceList.getSelectedItemPosition());
    if (currentDeviceType == 1) {
      /* big temperature widget */
      mShowCurrentTemperature.setVisibility(View.VISIBLE);
      mShowCurrentTemperatureDesc.setVisibility(View.VISIBLE);

      // Set the preview with the current values
      // If the custom name is empty, hide it.
      String customNameText = mCustomDeviceName.getText().toString();
      // An empty name hides the preview's name view instead of leaving a blank line.
      if (customNameText.equals("")) {
        mWidgetTemperaturePreviewDeviceNameTxt.setVisibility(View.GONE);
      } else {
        mWidgetTemperaturePreviewDeviceNameTxt.setVisibility(View.VISIBLE);
      }
      mWidgetTemperaturePreviewDeviceNameTxt.setText(customNameText);

      // If the current temperature is not shown, hide them from the preview as well.
      if (!mShowCurrentTemperature.isChecked()) {
        mWidgetTemperaturePreviewCurrentTemperatureTxt.setVisibility(View.GONE);
        mWidgetTemperaturePreviewTargetTemperatureTxt.setVisibility(View.GONE);
        mWidgetTemperaturePreviewDegreeTxt1.setVisibility(View.GONE);
        mWidgetTemperaturePreviewDegreeTxt2.setVisibility(View.GONE);
        mWidgetTemperaturePreviewTargetTemperatureBigTxt.setVisibility(View.VISIBLE);
      } else {
        mWidgetTemperaturePreviewCurrentTemperatureTxt.setVisibility(View.VISIBLE);
        mWidgetTemperaturePreviewTargetTemperatureTxt.setVisibility(View.VISIBLE);
        mWidgetTemperaturePreviewDegreeTxt1.setVisibility(View.VISIBLE);
        mWidgetTemperaturePreviewDegreeTxt2.setVisibility(View.VISIBLE);
        mWidgetTemperaturePreviewTargetTemperatureBigTxt.setVisibility(View.GONE);
      }

      if (mShowTimestamp.isChecked()) {
        mWidgetTemperaturePreviewLastUpdateTxt.setVisibility(View.VISIBLE);
      } else {
        mWidgetTemperaturePreviewLastUpdateTxt.setVisibility(View.GONE);
      }

      // Use the latest data from the TemperatureReading.
      TemperatureReadingCursor tempCur = new TemperatureReadingQuery().whereIdentifierIn(new String[]{currentDevice}).orderByTimestamp(true).limitOne().query(getContentResolver());
      // If no reading exists, the preview's temperature and timestamp views keep whatever text
      // they had before.
      if (tempCur.moveToFirst()) {
        // Set the formatted text for the temperatures
        mWidgetTemperaturePreviewCurrentTemperatureTxt.setText(DeviceCard.formatTemperature(tempCur.getIntegerByName("temperature_current"), false) + "°");
        int target = tempCur.getIntegerByName("temperature_target");
        String targetText = DeviceCard.formatTemperature(target, false) + "°";
        // This is the same 1265 and 1270 mapping as in updateWidget; the two must stay in step so
        // that preview and widget agree.
        if (target == 1265) {
          targetText = getString(R.string.OFF);
        } else if (target == 1270) {
          targetText = getString(R.string.ON);
        }
        mWidgetTemperaturePreviewTargetTemperatureTxt.setText(targetText);
        mWidgetTemperaturePreviewTargetTemperatureBigTxt.setText(targetText);

        // Set the last update text
        String lastUpdate = getString(R.string.asof) + " " + DateUtils.formatDateTime(this, tempCur.getTimestamp().getTime(), DateUtils.FORMAT_SHOW_TIME);
        mWidgetTemperaturePreviewLastUpdateTxt.setText(lastUpdate);
      }
      tempCur.close();
    } else if (currentDeviceType == 2) {
      String customNameText = mCustomDeviceName.getText().toString();
      mSwitchPreviewName.setText(customNameText);

      DeviceCursor devCur = new DeviceQueryBuilder().whereIdentifierIn(new String[]{currentDevice}).queryDevices(getContentResolver());
      // The checkbox is hidden only when the device row exists. If the row is missing, the method
      // returns before touching the power and timestamp views.
      if (devCur.moveToFirst()) {
        // elements for switch widget:
        mShowCurrentTemperature.setVisibility(View.GONE);
        mShowCurrentTemperatureDesc.setVisibility(View.GONE);
        // Choose the background depending on the on/off state.
        int onOffState = devCur.getIntegerByName("state");
        if (onOffState == 0) {
          mWidgetSwitchBig.setBackgroundResource(R.drawable.switchwidget_bg_off);
        } else {
          mWidgetSwitchBig.setBackgroundResource(R.drawable.switchwidget_bg_on);
        }
      } else {
        devCur.close();
        return;
      }

      // Use the latest data from the PowerMeterReading.
      PowerMeterReadingCursor powerCur = new PowerMeterReadingQuery().whereIdentifierIn(new String[]{currentDevice}).orderByTimestampDescending().limitOne().query(getContentResolver());
      if (powerCur.moveToFirst()) {
        // Set the formatted text for the power
        mSwitchPreviewText.setText(DeviceCard.formatPower(powerCur.getLongByName("power")));

        // Timestamp visibility is updated only when a power reading exists; otherwise the view
        // keeps its previous state.
        if (mShowTimestamp.isChecked()) {
          mSwitchPreviewTimestamp.setVisibility(View.VISIBLE);
        } else {
          mSwitchPreviewTimestamp.setVisibility(View.GONE);
        }

        // Set the last update text
        String lastUpdate = getString(R.string.asof) + " " + DateUtils.formatDateTime(this, powerCur.getTimestamp().getTime(), DateUtils.FORMAT_SHOW_TIME);
        mSwitchPreviewTimestamp.setText(lastUpdate);
        powerCur.close();
        devCur.close();
      } else {
        powerCur.close();
        devCur.close();
      }
    }
  }
}
