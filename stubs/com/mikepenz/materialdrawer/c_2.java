// Stand-in for the drawer library's built drawer: selects items and closes the drawer panel.
package com.mikepenz.materialdrawer;

import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import java.util.Map;

public class c_2 {

    /** Called when an item is clicked; returning true keeps the drawer open. */
    public interface a_2 {
        boolean a(View view, com.mikepenz.materialdrawer.c.a.a_2 item);
    }

    static final int SELECTED_BACKGROUND = 0xFFDCE6F5;

    private final DrawerLayout drawerLayout;
    private final View panel;
    private final Map<Long, View> itemViews;

    c_2(DrawerLayout drawerLayout, View panel, Map<Long, View> itemViews) {
        this.drawerLayout = drawerLayout;
        this.panel = panel;
        this.itemViews = itemViews;
    }

    /** Marks the item with this identifier as selected. */
    public void a(long identifier) {
        for (Map.Entry<Long, View> entry : itemViews.entrySet()) {
            boolean selected = entry.getKey() == identifier;
            entry.getValue().setSelected(selected);
            entry.getValue().setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        }
    }

    /** Marks the item with this identifier as selected and closes the drawer. */
    public void b(long identifier) {
        a(identifier);
        drawerLayout.closeDrawer(panel);
    }
}
