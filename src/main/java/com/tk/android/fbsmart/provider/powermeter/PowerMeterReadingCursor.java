/*
 * Wraps a raw Cursor over power meter readings with typed getters that look up columns by name and
 * reject nulls in the required identifier and timestamp columns.
 */
package com.tk.android.fbsmart.provider.powermeter;

import android.database.Cursor;

import com.tk.android.fbsmart.provider.base.CachedCursor;

import java.util.Date;

public final class PowerMeterReadingCursor extends CachedCursor {
    public PowerMeterReadingCursor(Cursor cursor) {
        super(cursor);
    }

    public final String getIdentifier() {
        String s = getStringByName("identifier");
        if (s == null) {
            // Throwing here instead of returning null means callers never have to null-check the
            // result; a null means the stored row breaks the model.
            throw new NullPointerException("The value of 'identifier' in the database was null, which is not allowed according to the model definition");
        } else {
            return s;
        }
    }

    public final Date getTimestamp() {
        Date d = getDateByName("timestamp");
        if (d == null) {
            throw new NullPointerException("The value of 'timestamp' in the database was null, which is not allowed according to the model definition");
        } else {
            return d;
        }
    }

}
