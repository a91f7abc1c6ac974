// Stand-in for the drawer library's account header: a plain coloured block at the top of the
// drawer panel.
package com.mikepenz.materialdrawer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class a_2 extends ImageView {

    a_2(Context context, boolean compact, ImageView.ScaleType scaleType) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round((compact ? 72 : 160) * density)));
        GradientDrawable block = new GradientDrawable();
        block.setColor(0xFF3F51B5);
        setImageDrawable(block);
        setScaleType(scaleType);
    }
}
