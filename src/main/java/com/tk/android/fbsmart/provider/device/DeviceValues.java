/*
 * Device record whose inherited insert writes its ContentValues to the device table URI.
 */
package com.tk.android.fbsmart.provider.device;

import android.net.Uri;

import com.tk.android.fbsmart.provider.base.ValuesRecord;

/**
 * Content values for the device table.
 */
public final class DeviceValues extends ValuesRecord {

    @Override
    public final Uri getContentUri() {
        // Same base URI that DeviceQueryBuilder queries.
        return DeviceContract.contentUri;
    }

}
