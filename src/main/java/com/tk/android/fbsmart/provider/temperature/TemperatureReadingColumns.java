/*
 * Column names and content URI for temperature readings; besides identifier and timestamp, each
 * row has current, target and offset temperature columns.
 */
package com.tk.android.fbsmart.provider.temperature;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TemperatureReadingColumns implements BaseColumns {
    public static final String[] PROJECTION = {
            _ID,
            "identifier",
            "temperature_current",
            "temperature_target",
            "temperature_offset",
            "timestamp"
    };

    public static final Uri CONTENT_URI = Uri.parse("content://com.tk.android.fbsmart.provider/temperaturereading");
}
