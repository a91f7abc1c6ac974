package com.tk.android.fbsmart.provider.device;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.tk.android.fbsmart.provider.base.QueryBuilder;

/**
 * Query builder for the device table.
 */
public final class DeviceQueryBuilder extends QueryBuilder<DeviceQueryBuilder> {

    /**
     * Filters by the given device identifiers.
     */
    public DeviceQueryBuilder whereIdentifierIn(String... args) {
        // Calling this with no arguments passes an empty array, which matches no row. Passing
        // an explicit null filters on IS NULL.
        whereIn("identifier", args);
        return this;
    }

    /**
     * Queries all columns of the matching devices; returns null if the query failed.
     */
    public DeviceCursor queryDevices(ContentResolver resolver) {
        // A null projection returns all columns, which DeviceCursor reads by name.
        Cursor cursor = resolver.query(getUri(),
                null, selection.toString(), getSelectionArgs(), getSortOrder());
        return cursor != null ? new DeviceCursor(cursor) : null;
    }

    @Override
    public final Uri getBaseUri() {
        return DeviceContract.contentUri;
    }
}
