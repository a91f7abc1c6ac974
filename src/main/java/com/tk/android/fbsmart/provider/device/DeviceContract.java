package com.tk.android.fbsmart.provider.device;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Implementing BaseColumns supplies _ID. These column names must match the names DeviceCursor
 * reads.
 */
public final class DeviceContract implements BaseColumns {

    /** The projection that includes all columns. */
    public static final String[] projection = {
            _ID,
            "identifier",
            "fb_id",
            "functionbitmask",
            "fwversion",
            "manufacturer",
            "productname",
            "present",
            "name",
            "state",
            "lock",
            "mode"
    };

    /** The content:// style URL for this table. */
    public static final Uri contentUri = Uri.parse("content://com.tk.android.fbsmart.provider/device");
}
