/*
 * Holds a single switched flag, readable only through toString.
 */
package com.tk.android.fbsmart.model;

public class SetSwitchStateResponse {

	private boolean switched;

	@Override
	public String toString() {
		return "SetSwitchStateResponse{" +
					"switched=" + switched +
					'}';
	}
}
