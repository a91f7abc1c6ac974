/*
 * Shows one device's card, chosen by the identifier extra, as a screen of its own, and closes when
 * the bus delivers a cancel or update-request event. Those events are received only while resumed,
 * between registering in onResume and unregistering in onPause.
 */
package com.tk.android.fbsmart.ui;

import android.app.Activity;
import android.os.Bundle;

import com.b.a.h;
import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.bus.EventBus;
import com.tk.android.fbsmart.bus.events.CancelEvent;
import com.tk.android.fbsmart.bus.events.UpdateRequestedEvent;

import it.gmariotti.cardslib.library.view.CardViewNative;

public class TemperatureDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temperature_dialog);

		CardViewNative cv = (CardViewNative) findViewById(R.id.dialogCard);
		String identifier = getIntent().getStringExtra("identifier");
		// Uses the four-argument DeviceCard constructor with true, unlike the list in
		// OverviewActivity. A missing extra passes a null identifier.
		it.gmariotti.cardslib.library.a.a_2 card = new DeviceCard(TemperatureDialogActivity.this, getContentResolver(), identifier, true);
		cv.setCard(card);
	}

	@h
	public void onCancelButtonClicked(CancelEvent ev) {
		finish();
	}

	/**
	 * Finishing does not act on the request itself; it only closes this screen.
	 */
	@h
	public void onSetButtonClicked(UpdateRequestedEvent ev) {
		finish();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    EventBus.getBus().a(this);
	}

	@Override
	protected void onPause() {
	    EventBus.getBus().b(this);
	    super.onPause();
	}

}
