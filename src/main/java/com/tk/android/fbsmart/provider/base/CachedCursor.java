package com.tk.android.fbsmart.provider.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.HashMap;

/**
 * Abstract class for a cached cursor
 */
public abstract class CachedCursor extends CursorWrapper {

    /** Column indexes already looked up, by column name */
    private final HashMap<String, Integer> columnIndexCache;

    /**
     * Creates a CachedCursor that applies column name caching to the given cursor.
     */
    public CachedCursor(Cursor cursor) {
        super(cursor);
        // The capacity is sized so every column fits without rehashing at load factor 0.75. For
        // example, 12 columns give 16 slots.
        columnIndexCache = new HashMap<String, Integer>(4 * cursor.getColumnCount() / 3, 0.75f);
    }

    /**
     * Just like {@link Cursor#getColumnIndexOrThrow} but with column index caching.
     */
    private int getCachedColumnIndex(String columnName) {
        Integer columnIndex = columnIndexCache.get(columnName);
        if (columnIndex == null) {
            // This throws IllegalArgumentException for an unknown column. Failed lookups are not
            // cached, so they throw again on every call.
            columnIndex = getColumnIndexOrThrow(columnName);
            columnIndexCache.put(columnName, columnIndex);
        }
        return columnIndex;
    }

    /**
     * Returns the value of the requested column as a String.
     */
    public final String getStringByName(String columnName) {
        int index = getCachedColumnIndex(columnName);
        // The isNull check comes first so that SQL NULL becomes Java null instead of the driver
        // default of an empty value or 0.
        return isNull(index) ? null : getString(index);
    }

    /**
     * Returns the value of the requested column as an Integer.
     */
    public final Integer getIntegerByName(String columnName) {
        int index = getCachedColumnIndex(columnName);
        return isNull(index) ? null : Integer.valueOf(getInt(index));
    }

    /**
     * Returns the value of the requested column as a Long.
     */
    public final Long getLongByName(String columnName) {
        int index = getCachedColumnIndex(columnName);
        return isNull(index) ? null : Long.valueOf(getLong(index));
    }

    /**
     * Returns the value of the requested column as a Boolean.
     */
    public final Boolean getBooleanByName(String columnName) {
        int index = getCachedColumnIndex(columnName);
        // Any nonzero integer reads as true.
        return isNull(index) ? null : getInt(index) != 0;
    }

    /**
     * Returns the value of the requested column as a Date.
     */
    public final Date getDateByName(String columnName) {
        int index = getCachedColumnIndex(columnName);
        // The column holds epoch milliseconds, matching how toSqlValue writes dates.
        return isNull(index) ? null : new Date(getLong(index));
    }

}
