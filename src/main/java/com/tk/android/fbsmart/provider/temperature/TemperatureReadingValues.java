/*
 * A values record for the temperature reading table that can set the target temperature column;
 * putTargetTemperature returns this so that more puts can chain.
 */
package com.tk.android.fbsmart.provider.temperature;

import android.net.Uri;

import com.tk.android.fbsmart.provider.base.ValuesRecord;

public final class TemperatureReadingValues extends ValuesRecord {
    @Override
    public final Uri getContentUri() {
        return TemperatureReadingColumns.CONTENT_URI;
    }

    public final TemperatureReadingValues putTargetTemperature(Integer targetTemperature) {
        contentValues.put("temperature_target", targetTemperature);
        return this;
    }
}
