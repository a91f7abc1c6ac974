/*
 * Column names and content URI for stored widget rows: the widget id, the identifier it shows, its
 * type and name, its display options, and generic string, int and bool slots numbered one to
 * three.
 */
package com.tk.android.fbsmart.provider.widget;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WidgetColumns implements BaseColumns {
    public static final String[] PROJECTION = {
            _ID,
            "widget_id",
            "identifier",
            "widget_type",
            "widget_name",
            "option_layout_type",
            "option_show_current_temp",
            "option_show_target_temp",
            "option_show_update_timestamp",
            "string1",
            "string2",
            "string3",
            "int1",
            "int2",
            "int3",
            "bool1",
            "bool2",
            "bool3"
    };

    public static final Uri CONTENT_URI = Uri.parse("content://com.tk.android.fbsmart.provider/widget");
}
