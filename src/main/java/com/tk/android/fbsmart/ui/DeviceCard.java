/*
 * Renders one device from the local content provider as a card, plus static helpers that format
 * tenths of a degree and milliwatt values. The bind method looks up the device by identifier, then
 * its newest temperature reading and, for devices with the DEVICE_CAPABILITY_SCHALTSTECKDOSE bit,
 * its newest power reading, and fills the card's views from them. Which controls appear depends on
 * the device's function bitmask and on the expanded flag. User actions start RefreshService with a
 * new target temperature or switch state and then post UpdateRequestedEvent, or CancelEvent for
 * the cancel button, on the shared EventBus.
 */
package com.tk.android.fbsmart.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.bus.EventBus;
import com.tk.android.fbsmart.bus.events.CancelEvent;
import com.tk.android.fbsmart.bus.events.UpdateRequestedEvent;
import com.tk.android.fbsmart.model.DeviceList;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingCursor;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingQuery;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingCursor;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingQuery;
import com.tk.android.fbsmart.service.RefreshService;

import it.gmariotti.cardslib.library.a.a_2;

public final class DeviceCard extends a_2 {

	/**
	 * Target temperature in tenths of a degree from the latest bind; the seek bar listener
	 * compares the user's choice against it to decide whether the set button is needed.
	 */
	private int targetTemperature;
	private String deviceIdentifier;
	/**
	 * When true, the cancel button and the set button are shown, and the history icon and its
	 * detail-page callback are left out.
	 */
	private boolean expanded;
	private ContentResolver resolver;

	/**
	 * Builds a collapsed card, with expanded set to false.
	 */
	public DeviceCard(Context context, ContentResolver cr, String deviceIdentifier) {
		this(context, cr, deviceIdentifier, false);
	}

	public DeviceCard(Context context, ContentResolver cr, String deviceIdentifier, boolean expanded) {
		super(context);
		this.deviceIdentifier = deviceIdentifier;
		this.resolver = cr;
		this.expanded = expanded;
	}

	// Formats tenths of a degree, rounded down to half degrees, e.g. '395' as '39.5 °C'
	public static String formatTemperature(int deciValue) {
		return formatTemperature(deciValue, true);
	}
	
	public static String formatTemperature(int deciValue, boolean addDegreeCelsius) {
		// Integer division drops the tenths digit, so both 395 and 394 start as '39'.
		String result = deciValue / 10 + "";
		// Dividing by 5 counts half-degree steps, and an odd count means the tenths digit was 5 to
		// 9: 395 gives 79 and '.5', while 394 gives 78 and '.0'. For negative input the Java
		// remainder is never 1, so -15 gives '-1.0'.
		if ((deciValue / 5) % 2 == 1) {
			result += ".5";
		} else {
			result += ".0";
		}
		if (addDegreeCelsius) result += " °C";
		return result;
	}

	// Formats '13400' as '13 W'
	public static String formatPower(long milliwattValue) {
		// The raw milliwatt digits are kept as the result if the conversion below throws.
		String result = String.valueOf(milliwattValue);
		try {
			// Integer division truncates, so 13999 gives '13 W' and anything under 1000 gives '0
			// W'; the long quotient is then narrowed to int.
			result = String.valueOf((int) (milliwattValue / 1000));
		} catch (Exception e) {
			Log.e("DeviceCard", "Error during formatPower: " + e.getStackTrace());
		}
		return result + " W";
	}

	/**
	 * Finds every view under parent, queries the device and its newest readings, and sets
	 * visibility, text and listeners from them. Each return path closes every cursor it has
	 * opened: dc, then trc, then pmc.
	 */
	@Override
	public void a(ViewGroup parent, View view) {

		TextView txtDeviceName = ((TextView) parent.findViewById(R.id.txtDeviceName));
		ImageView imgViewHistory = ((ImageView) parent.findViewById(R.id.imgViewHistory));
		TextView txtConnectionStatus = ((TextView) parent.findViewById(R.id.txtConnectionStatus));
		TextView txtTargetTemperature = ((TextView) parent.findViewById(R.id.txtTargetTemperature));
		TextView txtCurrentTemperature = ((TextView) parent.findViewById(R.id.txtCurrentTemperature));
		TextView txtNextToButton = ((TextView) parent.findViewById(R.id.txtNextToButton));
		TextView txtLastUpdateValue = ((TextView) parent.findViewById(R.id.txtLastUpdateValue));
		Button btnSetTemperature = ((Button) parent.findViewById(R.id.btnSetTemperature));
		final SwitchCompat btnToggleOnOff = (SwitchCompat) parent.findViewById(R.id.btnToggleOnOff);
		final Button btnCancel = (Button) parent.findViewById(R.id.btnCancel);
		Button btnSetOn = (Button) parent.findViewById(R.id.btnSetOn);
		Button btnSetOff = (Button) parent.findViewById(R.id.btnSetOff);
		Button btnSetLow = (Button) parent.findViewById(R.id.btnSetLowTemp);
		Button btnSetHigh = (Button) parent.findViewById(R.id.btnSetHighTemp);
		final SeekBar seekTargetTemperature = (SeekBar) parent.findViewById(R.id.seekTargetTemperature);

		// Get the device
		final DeviceQueryBuilder qb = new DeviceQueryBuilder();
		// Queries this card's identifier and keeps at most one row. If no row matches, only the
		// cancel button and the low/high labels below are set before the method returns.
		final DeviceCursor dc = qb.whereIdentifierIn(new String[] { deviceIdentifier }).limitOne().queryDevices(resolver);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(t);
		// The labels show whole degrees read at bind time, defaulting to 0. The click handlers
		// reread the same keys, so a value changed later is sent even before the label is
		// refreshed.
		btnSetLow.setText(prefs.getInt("pref_coldtemperature", 0) + "°C");
		btnSetHigh.setText(prefs.getInt("pref_warmtemperature", 0) + "°C");
		
		// Set the cancel button
		btnCancel.setVisibility(expanded ? View.VISIBLE : View.GONE);
		// This can only be reached on expanded cards, because the button is hidden otherwise.
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getInstance().post(new CancelEvent());
			}
		});
		// Once a row is found, every optional control is hidden first, so the capability checks
		// below only have to turn things on.
		if (dc.moveToFirst()) {
			// Hide these elements of CardView
			btnToggleOnOff.setVisibility(View.GONE);
			txtNextToButton.setVisibility(View.GONE);
			if (expanded)
				btnSetTemperature.setVisibility(View.VISIBLE);
			else
				btnSetTemperature.setVisibility(View.GONE);
			seekTargetTemperature.setVisibility(View.GONE);
			imgViewHistory.setVisibility(View.GONE);
			// A device can match both bits. Both flags then drive the branches further down, and
			// because the power branch runs last, its texts overwrite the thermostat texts in
			// txtTargetTemperature and txtCurrentTemperature.
			boolean isPowerMeter = false;

			// Check device function bitmasks
			if (DeviceList.Device.hasDeviceCapability(dc.getFunctionBitmask(), DeviceList.Device.DEVICE_CAPABILITY_SCHALTSTECKDOSE)) {
				isPowerMeter = true;
				// show the on/off switch and the energy text
				btnToggleOnOff.setVisibility(View.VISIBLE);
				txtNextToButton.setVisibility(View.VISIBLE);
			}
			boolean isRadiatorThermostat = false;
			if (DeviceList.Device.hasDeviceCapability(dc.getFunctionBitmask(), DeviceList.Device.DEVICE_CAPABILITY_HEIZKOSTENREGLER)) {
				// show the seekbar and, when not expanded, the history icon
				seekTargetTemperature.setVisibility(View.VISIBLE);
				isRadiatorThermostat = true;
				imgViewHistory.setVisibility(expanded ? View.GONE: View.VISIBLE);
				// Collapsed cards pass the superclass a callback that opens DeviceDetailActivity
				// with this identifier under the extra key 'deviceIdentifier'.
				if (!expanded)
					super.a(new a_3() {
						@Override
						public void a() {
							Intent intent = new Intent(t, DeviceDetailActivity.class);
							intent.putExtra("deviceIdentifier", deviceIdentifier);
							t.startActivity(intent);
						}
					});
			}

			// Get the last 'temperature_reading' for this device
			final TemperatureReadingQuery trq = new TemperatureReadingQuery();
			// Fetches one reading for this identifier, ordered by timestamp. Without a reading the
			// method returns before the name, the status and the controls are filled in.
			final TemperatureReadingCursor trc = trq.whereIdentifierIn(new String[] { deviceIdentifier }).orderByTimestamp(true).limitOne().query(resolver);
			
			if (trc.moveToFirst()) {
				// Only the time of day of the reading is shown.
				txtLastUpdateValue.setText(DateUtils.formatDateTime(t, trc.getTimestamp().getTime(), DateUtils.FORMAT_SHOW_TIME));

				txtDeviceName.setText(dc.getName());

				// Get the target and current temperature
				targetTemperature = trc.getIntegerByName("temperature_target");
				final String targetTemperatureString = formatTemperature(trc.getIntegerByName("temperature_target"));
				String currentTemperatureString = formatTemperature(trc.getIntegerByName("temperature_current"));

				// A present device shows the connected string in dark green; otherwise the
				// disconnected string appears in dark red.
				String connectionStatusString = dc.isPresent() ? t.getString(R.string.connected) : t.getString(R.string.disconnected);
				txtConnectionStatus.setText(connectionStatusString);
				txtConnectionStatus.setTextColor(t.getResources().getColor(dc.isPresent() ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));
				
				// The preset buttons are hidden for every device and are shown again only for
				// thermostats.
				btnSetOff.setVisibility(View.GONE);
				btnSetOn.setVisibility(View.GONE);
				btnSetHigh.setVisibility(View.GONE);
				btnSetLow.setVisibility(View.GONE);
				
				// Set the current temperature text views
				if (isRadiatorThermostat) {
					btnSetOff.setVisibility(View.VISIBLE);
					btnSetOn.setVisibility(View.VISIBLE);
					btnSetHigh.setVisibility(View.VISIBLE);
					btnSetLow.setVisibility(View.VISIBLE);
					btnSetOff.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each preset sends a fixed target in tenths to RefreshService and
							// then posts UpdateRequestedEvent; the card changes no views here.
							RefreshService.startWithTargetTemperature(t, 75, deviceIdentifier);
							EventBus.getInstance().post(new UpdateRequestedEvent());
						}
					});
					btnSetOn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							RefreshService.startWithTargetTemperature(t, 1270, deviceIdentifier);
							EventBus.getInstance().post(new UpdateRequestedEvent());
						}
					});
					btnSetLow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int temp = PreferenceManager.getDefaultSharedPreferences(t).getInt("pref_coldtemperature", 0);
							// The preference holds whole degrees, and multiplying by 10 gives the
							// tenths the service takes, for example 21 becomes 210.
							RefreshService.startWithTargetTemperature(t, temp * 10, deviceIdentifier);
							EventBus.getInstance().post(new UpdateRequestedEvent());
						}
					});
					btnSetHigh.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int temp = PreferenceManager.getDefaultSharedPreferences(t).getInt("pref_warmtemperature", 0);
							RefreshService.startWithTargetTemperature(t, temp * 10, deviceIdentifier);
							EventBus.getInstance().post(new UpdateRequestedEvent());
						}
					});
					// A target of 1265 shows the OFF string and 1270 shows the ON string; any
					// other value shows the formatted target, for example 215 as '21.5 °C'.
					if (trc.getIntegerByName("temperature_target") == 1265) {
						txtTargetTemperature.setText(t.getString(R.string.OFF));
					} else if (trc.getIntegerByName("temperature_target") == 1270) {
						txtTargetTemperature.setText(t.getString(R.string.ON));
					} else {
						txtTargetTemperature.setText(t.getString(R.string.target) + " " + targetTemperatureString);
					}
					txtCurrentTemperature.setText(t.getString(R.string.current) + " " + currentTemperatureString);
					
					// Set the seekbar to the desired temperature
					seekTargetTemperature.setProgress((trc.getIntegerByName("temperature_target") - 80) / 5);

					// What the SeekBar does when the user moved it
					seekTargetTemperature.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Programmatic setProgress calls, like the one made during binding,
							// arrive with fromUser false and change nothing.
							if (fromUser) {
								// Maps progress back to tenths, the inverse of the setProgress
								// call above: a target of 215 gives (215 - 80) / 5 = 27, and 27 *
								// 5 + 80 = 215.
								String newTargetTemperatureString = formatTemperature((progress * 5) + 80);
								txtTargetTemperature.setText(t.getString(R.string.target) + " " + newTargetTemperatureString);
								// On collapsed cards the set button shows only while the chosen
								// value differs from the bound target, so moving back to 27 (215)
								// hides it again. On expanded cards, where cancel is visible, the
								// button always stays visible.
								if ((progress * 5) + 80 != targetTemperature && btnCancel.getVisibility() != View.VISIBLE) {
									btnSetTemperature.setVisibility(View.VISIBLE);
								} else {
									btnSetTemperature.setVisibility(View.GONE);
								}
								if (btnCancel.getVisibility() == View.VISIBLE) {
									btnSetTemperature.setVisibility(View.VISIBLE);
								}
							}
						}
					});

					btnSetTemperature.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sends the seek bar's current value, not targetTemperature. Expanded
							// cards keep the button in place but disabled, while collapsed cards
							// hide it; in both cases it then shows the in-progress text.
							RefreshService.startWithTargetTemperature(t, (seekTargetTemperature.getProgress() * 5) + 80, deviceIdentifier);
							if (btnCancel.getVisibility() == View.VISIBLE) {
								btnSetTemperature.setEnabled(false);
							} else {
								btnSetTemperature.setVisibility(View.GONE);
							}
							btnSetTemperature.setText(R.string.inprogress);
							EventBus.getInstance().post(new UpdateRequestedEvent());
						}
					});

				}
				if (isPowerMeter) {
					// Socket devices show the temperature without the 'current' prefix. The target
					// text view is reused for power, and the text next to the switch shows total
					// energy.
					txtCurrentTemperature.setText(currentTemperatureString);
					// Get the last power meter reading for this device
					final PowerMeterReadingQuery pmq = new PowerMeterReadingQuery();
					final PowerMeterReadingCursor pmc = pmq.whereIdentifierIn(new String[] { deviceIdentifier }).orderByTimestampDescending().limitOne().query(resolver);
					if (pmc.moveToFirst()) {
						// The power value goes through formatPower, so 13400 becomes '13 W'. The
						// energy value is printed unconverted with a 'Wh' suffix.
						String powerString = formatPower(pmc.getLongByName("power"));
						txtTargetTemperature.setText(powerString);
						String energyString = String.valueOf(pmc.getLongByName("energy").longValue()) + " Wh";
						txtNextToButton.setText(t.getString(R.string.total) + ": " + energyString);
					} else {
						// With no power reading, all three cursors are closed and the switch is
						// left without a listener.
						pmc.close();
						dc.close();
						trc.close();
						return;
					}
					pmc.close();

					// Only a state of 1 counts as on and checks the switch.
					final boolean currentState = (dc.getIntegerByName("state") == 1);
					// setChecked runs before the new listener is attached. Re-enabling here undoes
					// the disable left by an earlier tap.
					btnToggleOnOff.setEnabled(true);
					btnToggleOnOff.setChecked(currentState);
					btnToggleOnOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// isPressed is true only while the user is touching the switch, so
							// checked changes made through setChecked, such as on a later rebind
							// while this listener is still attached, send no command.
							if (btnToggleOnOff.isPressed()) {
								// The switch stays disabled until the next bind, which blocks
								// repeated taps while the request runs.
								buttonView.setEnabled(false);
								RefreshService.startWithTargetSwitchState(t, isChecked, deviceIdentifier);
								EventBus.getInstance().post(new UpdateRequestedEvent());
							}
						}
					});
				}

			} else {
				dc.close();
				trc.close();
				return;
			}

			// This is the normal path: pmc was already closed in the power branch.
			dc.close();
			trc.close();

		} else {
			dc.close();
			return;
		}

	}

}
