/*
 * Persists the value as an int preference while the dialog reads and writes text, with the two
 * overrides converting between them.
 */
package com.tk.android.fbsmart.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Stores an int while the dialog edits text. Empty, non-numeric, zero or negative input becomes 15.
 */
public class IntEditTextPreference extends EditTextPreference {


    public IntEditTextPreference(Context context) {
        super(context);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }


    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        // The stored int is turned back into text for the dialog; 15 is used when nothing is
        // stored, and defaultReturnValue is ignored.
        int p = getPersistedInt(15);
        return String.valueOf(p);
    }

    @Override
    protected boolean persistString(String value)
    {

        if ((value == null) || (value.trim().equals("")))
        {
            value = "15";
        }
        int p;
        try {
            p = Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            p = 15;
        }

        // " 30 " is trimmed and stored as 30, while a number too large for int throws
        // NumberFormatException and is stored as 15.
        if (p <= 0) p = 15;

        return persistInt(p);
    }

}
