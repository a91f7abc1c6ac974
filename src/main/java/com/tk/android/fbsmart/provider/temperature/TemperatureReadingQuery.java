/*
 * Builds a filtered, sorted query on the temperature reading URI and runs it through a
 * ContentResolver, wrapping the result in a typed cursor. The chained where and order calls must
 * come before query(), which reads the state they built.
 */
package com.tk.android.fbsmart.provider.temperature;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.tk.android.fbsmart.provider.base.QueryBuilder;

public final class TemperatureReadingQuery extends QueryBuilder<TemperatureReadingQuery> {
    @Override
    protected final Uri getBaseUri() {
        return TemperatureReadingColumns.CONTENT_URI;
    }

    public final TemperatureReadingQuery whereIdentifierIn(String... value) {
        whereIn("identifier", value);
        return this;
    }

    public final TemperatureReadingQuery orderByTimestamp(boolean descending) {
        // The caller picks the direction here, and the flag goes to orderBy unchanged.
        orderBy("timestamp", descending);
        return this;
    }

    public final TemperatureReadingCursor query(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(getUri(), null, selection.toString(),
         getSelectionArgs(), getSortOrder());
        if (cursor != null) {
            return new TemperatureReadingCursor(cursor);
        }
        // Passes on the null that ContentResolver.query may return, so callers must check it.
        return null;
    }
}
