/*
 * A values record whose content URI points at the power meter reading table, so its writes go
 * there.
 */
package com.tk.android.fbsmart.provider.powermeter;

import android.net.Uri;

import com.tk.android.fbsmart.provider.base.ValuesRecord;

public final class PowerMeterReadingValues extends ValuesRecord {
    @Override
    public final Uri getContentUri() {
        return PowerMeterReadingColumns.CONTENT_URI;
    }
}
