// Stand-in for the drawer library's account header builder.
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.widget.ImageView;

public class b_2 {

    private Activity activity;
    private boolean compact = false;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    /** Sets the activity. */
    public b_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** Uses the compact (lower) header. */
    public b_2 a() {
        compact = true;
        return this;
    }

    /** Sets how the header picture is scaled. */
    public b_2 a(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    /** Builds the header. */
    public a_2 b() {
        return new a_2(activity, compact, scaleType);
    }
}
