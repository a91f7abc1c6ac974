// Stand-in for the date-time picker library's picker: a framework DatePickerDialog followed by a
// 24-hour TimePickerDialog, reporting the combined date to the listener.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v4.b.n;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class e {

    /** Builder; the caller fills the public fields, then calls a(). */
    public static class a_2 {

        private final n fragmentManager;
        /** The listener. */
        public d a;
        /** The date the picker starts at. */
        public Date b;
        /** The latest date that can be picked. */
        public Date c;

        public a_2(n fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        /** Builds the picker. */
        public e a() {
            return new e(fragmentManager.c(), a, b, c);
        }
    }

    private final Context context;
    private final d listener;
    private final Date initialDate;
    private final Date maxDate;

    private e(Context context, d listener, Date initialDate, Date maxDate) {
        this.context = context;
        this.listener = listener;
        this.initialDate = initialDate != null ? initialDate : new Date();
        this.maxDate = maxDate;
    }

    /** Shows the date dialog, then the time dialog. */
    public void a() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate);
        DatePickerDialog dateDialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth);
                        showTimeDialog(calendar);
                    }
                },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        if (maxDate != null) {
            dateDialog.getDatePicker().setMaxDate(maxDate.getTime());
        }
        dateDialog.show();
    }

    private void showTimeDialog(final Calendar calendar) {
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (listener != null) {
                    listener.a(calendar.getTime());
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }
}
