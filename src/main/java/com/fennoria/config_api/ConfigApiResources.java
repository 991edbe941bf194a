/*
 * Holds integer resource identifiers grouped by kind in nested classes, one group each for
 * drawables, view ids, layouts and styles. The binding class reads the id and layout groups to
 * inflate the toolbar layout and find its child views.
 */
package com.fennoria.config_api;

public final class ConfigApiResources {
    /**
     * The private constructor, like the one in each nested class, keeps these holders from being
     * instantiated; they exist only for their static fields.
     */
    private ConfigApiResources() {
    }

    public static final class drawable {
        public static int toolbar_new_mark = 2131231172;

        private drawable() {
        }
    }

    /**
     * View ids come in groups of four for each numbered slot, button1 through button8: the button,
     * its layout, and the views named new and sub. Within this class each id is one above the
     * previous.
     */
    public static final class id {
        public static int button1 = 2131362011;
        public static int button1layout = 2131362012;
        public static int button1new = 2131362013;
        public static int button1sub = 2131362014;
        public static int button2 = 2131362015;
        public static int button2layout = 2131362016;
        public static int button2new = 2131362017;
        public static int button2sub = 2131362018;
        public static int button3 = 2131362019;
        public static int button3layout = 2131362020;
        public static int button3new = 2131362021;
        public static int button3sub = 2131362022;
        public static int button4 = 2131362023;
        public static int button4layout = 2131362024;
        public static int button4new = 2131362025;
        public static int button4sub = 2131362026;
        public static int button5 = 2131362027;
        public static int button5layout = 2131362028;
        public static int button5new = 2131362029;
        public static int button5sub = 2131362030;
        public static int button6 = 2131362031;
        public static int button6layout = 2131362032;
        public static int button6new = 2131362033;
        public static int button6sub = 2131362034;
        public static int button7 = 2131362035;
        public static int button7layout = 2131362036;
        public static int button7new = 2131362037;
        public static int button7sub = 2131362038;
        public static int button8 = 2131362039;
        public static int button8layout = 2131362040;
        public static int button8new = 2131362041;
        public static int button8sub = 2131362042;
        public static int menu_button = 2131362432;
        /**
         * Declared here but not looked up by the binding's bind method, which uses the bound root
         * view itself for its toolbarLinearLayout field.
         */
        public static int toolbar_linear_layout = 2131362844;

        private id() {
        }
    }

    public static final class layout {
        public static int bottom_toolbar_part = 2131558469;

        private layout() {
        }
    }

    public static final class style {
        public static int ToolbarButton = 2132018028;
        public static int ToolbarButtonLayout = 2132018029;
        public static int ToolbarNewButton = 2132018030;
        public static int ToolbarSubButton = 2132018031;

        private style() {
        }
    }
}
