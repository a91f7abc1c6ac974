// Stand-in for the drawer library's drawer builder: wraps the activity's content in a support
// DrawerLayout with a panel of header and items, opened from the Toolbar.
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class d_2 {

    private Activity activity;
    private Toolbar toolbar;
    private a_2 header;
    private final List<com.mikepenz.materialdrawer.c.a.a_2> items = new ArrayList<>();
    private c_2.a_2 listener;

    /** Sets the activity. */
    public d_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** Sets the toolbar whose navigation button opens the drawer. */
    public d_2 a(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    /** Sets the header. */
    public d_2 a(a_2 header) {
        this.header = header;
        return this;
    }

    /** Adds items. */
    public d_2 a(com.mikepenz.materialdrawer.c.a.a_2... items) {
        this.items.addAll(Arrays.asList(items));
        return this;
    }

    /** Sets the item click listener. */
    public d_2 a(c_2.a_2 listener) {
        this.listener = listener;
        return this;
    }

    /** Builds the drawer. */
    public c_2 e() {
        // With no activity set this fails with a NullPointerException, unlike the library, which
        // throws a RuntimeException asking for an activity.
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = root.getChildAt(0);
        root.removeView(content);

        final DrawerLayout drawerLayout = new DrawerLayout(activity);
        drawerLayout.setId(View.generateViewId());
        drawerLayout.addView(content, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final LinearLayout panel = new LinearLayout(activity);
        panel.setId(View.generateViewId());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFFFFFFF);
        panel.setClickable(true);
        if (header != null) {
            panel.addView(header);
        }

        Map<Long, View> itemViews = new LinkedHashMap<>();
        final c_2 drawer = new c_2(drawerLayout, panel, itemViews);
        int padding = Math.round(16 * density);
        for (final com.mikepenz.materialdrawer.c.a.a_2 item : items) {
            // Each item is a plain TextView with a coloured circle as its icon, not the library's
            // list row with a font glyph.
            TextView view = new TextView(activity);
            view.setId(View.generateViewId());
            view.setText(activity.getText(item.getNameRes()));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setTextColor(0xFF212121);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setMinHeight(Math.round(48 * density));
            view.setPadding(padding, 0, padding, 0);
            if (item.getIcon() != null) {
                GradientDrawable icon = new GradientDrawable();
                icon.setShape(GradientDrawable.OVAL);
                icon.setColor(item.getIcon().getColor());
                icon.setSize(Math.round(24 * density), Math.round(24 * density));
                view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                view.setCompoundDrawablePadding(Math.round(32 * density));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.a(item.c());
                    boolean handled = listener != null && listener.a(v, item);
                    if (!handled) {
                        drawerLayout.closeDrawer(panel);
                    }
                }
            });
            panel.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemViews.put(item.c(), view);
        }

        drawerLayout.addView(panel, new DrawerLayout.LayoutParams(Math.round(280 * density),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        root.addView(drawerLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (toolbar != null) {
            ActionBarDrawerToggle toggle =
                    new ActionBarDrawerToggle(activity, drawerLayout, toolbar, 0, 0);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
        }
        return drawer;
    }
}
