/*
 * Column names and content URI for the power meter reading table, shared by this package's query
 * builder and values record.
 */
package com.tk.android.fbsmart.provider.powermeter;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PowerMeterReadingColumns implements BaseColumns {
    public static final String[] PROJECTION = {
            _ID,
            "identifier",
            "power",
            "energy",
            "timestamp"
    };

    public static final Uri CONTENT_URI = Uri.parse("content://com.tk.android.fbsmart.provider/powermeterreading");
}
