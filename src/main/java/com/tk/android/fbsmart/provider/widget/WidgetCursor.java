/*
 * A typed cursor over widget rows; it adds no getters beyond those it inherits from CachedCursor.
 */
package com.tk.android.fbsmart.provider.widget;

import android.database.Cursor;

import com.tk.android.fbsmart.provider.base.CachedCursor;

public final class WidgetCursor extends CachedCursor {
    public WidgetCursor(Cursor cursor) {
        super(cursor);
    }

}
