// Stand-in for the drawer library's drawer item interface: identifier, name and icon of one entry.
package com.mikepenz.materialdrawer.c.a;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;

public interface a_2 {

    /** The item's identifier. */
    long c();

    int getNameRes();

    GoogleMaterial.a_2 getIcon();
}
