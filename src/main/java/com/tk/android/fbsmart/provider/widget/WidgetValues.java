/*
 * A values record for the widget table; putOptionShowCurrentTemp stores the given Boolean under
 * option_show_current_temp and returns this for chaining.
 */
package com.tk.android.fbsmart.provider.widget;

import android.net.Uri;

import com.tk.android.fbsmart.provider.base.ValuesRecord;

public final class WidgetValues extends ValuesRecord {
    @Override
    public final Uri getContentUri() {
        return WidgetColumns.CONTENT_URI;
    }

    public final WidgetValues putOptionShowCurrentTemp(Boolean optionShowCurrentTemp) {
        contentValues.put("option_show_current_temp", optionShowCurrentTemp);
        return this;
    }
}
