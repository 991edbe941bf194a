/*
 * Holds integer resource identifiers for two navigation drawer text background colors and two
 * theme background drawables. They sit in nested holders that cannot be instantiated, and the
 * fields are static but not final.
 */
package com.fennoria.pf_api;

public final class PfApiResources {
    private PfApiResources() {
    }

    public static final class color {
        public static int navigation_drawer_text_background_default = 2131100672;
        public static int navigation_drawer_text_background_pressed = 2131100673;

        private color() {
        }
    }

    public static final class drawable {
        public static int theme_accent_background = 2131231168;
        public static int theme_dark_background = 2131231169;

        private drawable() {
        }
    }
}
