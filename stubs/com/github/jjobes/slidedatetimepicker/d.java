// Stand-in for the date-time picker library's listener: receives the picked date and time.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class d {

    /** Called with the picked date and time. */
    public abstract void a(Date date);
}
