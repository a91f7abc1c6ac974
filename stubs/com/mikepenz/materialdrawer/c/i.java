// Stand-in for the drawer library's primary drawer item, set up by chained calls.
package com.mikepenz.materialdrawer.c;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.c.a.a_2;

public class i implements a_2 {

    private long identifier;
    private int nameRes;
    private GoogleMaterial.a_2 icon;

    /** Sets the identifier. */
    public i a(long identifier) {
        this.identifier = identifier;
        return this;
    }

    /** Sets the name string resource. */
    public i a(int nameRes) {
        this.nameRes = nameRes;
        return this;
    }

    /** Sets the icon. */
    public i a(GoogleMaterial.a_2 icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public long c() {
        return identifier;
    }

    @Override
    public int getNameRes() {
        return nameRes;
    }

    @Override
    public GoogleMaterial.a_2 getIcon() {
        return icon;
    }
}
