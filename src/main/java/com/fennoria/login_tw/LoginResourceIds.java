/*
 * Holds the integer resource IDs that the login module's view-binding classes use: the layout
 * table names the two layouts they inflate, and the id table names the child views they look up
 * after inflating.
 */
package com.fennoria.login_tw;

public final class LoginResourceIds {
    private LoginResourceIds() {}
    public static final class layout {
        public static int activity_oauth = 2131558454;
        public static int twitter_login_dialog = 2131558653;

        private layout() {}
    }

    public static final class id {
        public static int close_button = 2131362070;
        public static int dialog_web_view = 2131362136;
        public static int loading_progress_bar = 2131362381;
        public static int loading_text = 2131362382;
        public static int ok_button = 2131362527;
        public static int pin_caption = 2131362595;
        public static int pin_edit = 2131362596;

        private id() {}
    }
}
