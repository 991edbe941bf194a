/*
 * Holds resource ids shared across modules: drawables, one style, string labels and one view id.
 * Each group is a nested holder class with a private constructor, so none of them can be
 * instantiated.
 */
package com.fennoria.common;

public final class CommonResources {

    /**
     * Ids of drawables: overflow-menu icons for dark and light themes, an image, and a toolbar
     * button background.
     */
    public static final class drawable {
        public static int ic_menu_moreoverflow_normal_holo_dark = 2131231032;
        public static int ic_menu_moreoverflow_normal_holo_light = 2131231033;
        public static int instagram_96 = 2131231059;
        public static int toolbar_button_bg = 2131231170;

        private drawable() {
        }
    }

    public static final class style {
        public static int MyDivider = 2132017536;

        private style() {
        }
    }

    /**
     * Ids of the shared string labels for cancel, no, ok, yes and the menu. They are mutable
     * static ints, not constants.
     */
    public static final class string {
        public static int common_cancel = 2131951832;
        public static int common_no = 2131951851;
        public static int common_ok = 2131951852;
        public static int common_yes = 2131951858;
        public static int menu_menu = 2131952704;

        private string() {
        }
    }

    public static final class id {
        public static int drag_handle = 2131362155;

        private id() {
        }
    }

    private CommonResources() {
    }
}
