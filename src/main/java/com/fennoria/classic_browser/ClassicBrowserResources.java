/*
 * Holds the integer ids of the browser screen's layout and of its views, grouped into holder
 * classes that have only private constructors.
 */
package com.fennoria.classic_browser;

public final class ClassicBrowserResources {

    public static final class layout {
        public static int activity_browser = 2131558434;

        private layout() {
        }
    }

    /**
     * View ids inside that layout: the web view, the footer toolbar and its buttons, and a
     * divider. Lookups with these ids only work in a layout that declares them.
     */
    public static final class id {
        public static int back_image_button = 2131361963;
        public static int footerToolbar = 2131362290;
        public static int my_list_divider = 2131362489;
        public static int open_browser_button = 2131362533;
        public static int reload_button = 2131362636;
        public static int scroll_to_bottom_button = 2131362681;
        public static int scroll_to_top_button = 2131362682;
        public static int web_view = 2131362910;

        private id() {
        }
    }

    private ClassicBrowserResources() {
    }
}
