// Stand-in for the icon font library's GoogleMaterial icons: each icon only names a placeholder
// colour, drawn by the drawer as a solid shape.
package com.mikepenz.google_material_typeface_library;

public class GoogleMaterial {

    public enum a_2 {
        gmd_home(0xFF1E88E5),
        gmd_import_export(0xFF43A047),
        gmd_open_in_browser(0xFFFB8C00),
        gmd_settings(0xFF757575);

        private final int color;

        a_2(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
