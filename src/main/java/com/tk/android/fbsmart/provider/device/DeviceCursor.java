package com.tk.android.fbsmart.provider.device;

import android.database.Cursor;

import com.tk.android.fbsmart.provider.base.CachedCursor;

/**
 * Cursor over the device table.
 */
public final class DeviceCursor extends CachedCursor {

    /**
     * Wraps the given cursor.
     */
    public DeviceCursor(Cursor cursor) {
        // Column indexes are cached for each cursor instance, so repeated getters skip the name
        // lookup.
        super(cursor);
    }

    /**
     * Returns the device identifier; it must not be null.
     */
    public String getIdentifier() {
        // A null in a non-nullable column throws instead of returning null, so callers of these
        // getters need no null checks.
        String value = getStringByName("identifier");
        if (value == null) {
            throw new NullPointerException("The value of 'identifier' in the database was null, " +
                    "which is not allowed according to the model definition");
        }
        return value;
    }

    /**
     * Returns the fb_id column; it must not be null.
     */
    public String getFbId() {
        String value = getStringByName("fb_id");
        if (value == null) {
            throw new NullPointerException("The value of 'fb_id' in the database was null, " +
                    "which is not allowed according to the model definition");
        }
        return value;
    }

    /**
     * Returns the function bitmask; it must not be null.
     */
    public String getFunctionBitmask() {
        String value = getStringByName("functionbitmask");
        if (value == null) {
            throw new NullPointerException("The value of 'functionbitmask' in the database was null, " +
                    "which is not allowed according to the model definition");
        }
        return value;
    }

    /**
     * Returns whether the device is present; the value must not be null.
     */
    public boolean isPresent() {
        // The value is stored as an integer, and any nonzero value is true. Null throws rather
        // than defaulting to false.
        Boolean value = getBooleanByName("present");
        if (value == null) {
            throw new NullPointerException("The value of 'present' in the database was null, " +
                    "which is not allowed according to the model definition");
        }
        return value.booleanValue();
    }

    /**
     * Returns the device name; it must not be null.
     */
    public String getName() {
        String value = getStringByName("name");
        if (value == null) {
            throw new NullPointerException("The value of 'name' in the database was null, " +
                    "which is not allowed according to the model definition");
        }
        return value;
    }
}
