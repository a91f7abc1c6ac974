/*
 * Carries the reply to the form POST in FBJSONClient.setTemperature: a value string, a done flag
 * and a nested HKR with thermostat readings and flags. No field has an annotation or a getter, so
 * once filled, the values show only through toString.
 */
package com.tk.android.fbsmart.model;

public class SetTemperatureResponse {
	
	String value;
	HKR hkr;
	boolean done;
	
	@Override
	public String toString() {
		return "SetTemperatureResponse{" +
					"value='" + value + '\'' +
					", hkr=" + hkr +
					", done=" + done +
					'}';
	}

	/**
	 * A separate type from DeviceList.HKR, with its own capitalized field names.
	 */
	public static class HKR {
		int ErrorCode;
		int BatteryLow;
		int Offset;
		int Lock;
		int ID;
		int WindowOpenTrigger;
		int TSOLL, Heiztemp, Absenktemp;
		int TIST;
		int WindowOpenTimer;
		int WindowOpenActiv;
		
		@Override
		public String toString() {
			return "HKR{" +
							"Heiztemp=" + Heiztemp +
							", Absenktemp=" + Absenktemp +
							", WindowOpenTimer=" + WindowOpenTimer +
							", ErrorCode=" + ErrorCode +
							", TSOLL=" + TSOLL +
							", BatteryLow=" + BatteryLow +
							", WindowOpenTrigger=" + WindowOpenTrigger +
							", Lock=" + Lock +
							", ID=" + ID +
							", TIST=" + TIST +
							", WindowOpenActiv=" + WindowOpenActiv +
							", Offset=" + Offset +
							'}';
		}
	}
	
}
