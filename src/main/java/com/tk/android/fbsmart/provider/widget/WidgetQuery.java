/*
 * Builds a widget query filtered by widget ids and runs it through a ContentResolver, wrapping a
 * non-null result in a WidgetCursor.
 */
package com.tk.android.fbsmart.provider.widget;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.tk.android.fbsmart.provider.base.QueryBuilder;

public final class WidgetQuery extends QueryBuilder<WidgetQuery> {
    @Override
    protected final Uri getBaseUri() {
        return WidgetColumns.CONTENT_URI;
    }

    public final WidgetQuery whereWidgetId(int... value) {
        // An int[] can't be passed where an Object[] is expected, so each id is boxed into an
        // Integer first; whereWidgetId(3, 7) gives {3, 7}.
        Object[] obj = new Object[value.length];
        for (int i = 0; i < value.length; i++) { obj[i] = value[i]; }
        whereIn("widget_id", obj);
        return this;
    }

    public final WidgetCursor query(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(getUri(), null, selection.toString(),
         getSelectionArgs(), getSortOrder());
        if (cursor != null) {
            return new WidgetCursor(cursor);
        }
        // Callers must handle null, because ContentResolver.query can return no cursor.
        return null;
    }
}
