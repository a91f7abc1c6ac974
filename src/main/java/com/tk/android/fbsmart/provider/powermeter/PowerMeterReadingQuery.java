/*
 * Builds a filtered, sorted query on the power meter reading URI and runs it through a
 * ContentResolver, wrapping the result in a typed cursor. The where and order methods return this
 * so that calls chain, and they must run before query(), which reads the selection, arguments and
 * sort order built so far.
 */
package com.tk.android.fbsmart.provider.powermeter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.tk.android.fbsmart.provider.base.QueryBuilder;

public final class PowerMeterReadingQuery extends QueryBuilder<PowerMeterReadingQuery> {
    @Override
    protected final Uri getBaseUri() {
        return PowerMeterReadingColumns.CONTENT_URI;
    }

    public final PowerMeterReadingQuery whereIdentifierIn(String... value) {
        whereIn("identifier", value);
        return this;
    }

    public final PowerMeterReadingQuery orderByTimestampDescending() {
        orderBy("timestamp", true);
        return this;
    }

    public final PowerMeterReadingCursor query(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(getUri(), null, selection.toString(),
         getSelectionArgs(), getSortOrder());
        if (cursor != null) {
            return new PowerMeterReadingCursor(cursor);
        }
        // ContentResolver.query can return null, and this passes that null on, so callers must
        // check it.
        return null;
    }
}
