package com.fennoria.tab_edit;

public final class R {

    public static final class id {
        public static int background_color_view = 2131361964;
        public static int cancel_button = 2131362048;
        public static int fab = 2131362252;
        public static int icon = 2131362319;
        public static int label = 2131362357;
        public static int list = 2131362375;
        public static int list_row_root = 2131362378;
        public static int menu_button = 2131362432;
        public static int my_list_divider = 2131362489;
        public static int ok_button = 2131362527;
        public static int toolbar = 2131362841;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_tab_edit = 2131558456;
        public static int tab_edit_list_row = 2131558652;

        private layout() {
        }
    }

    private R() {
    }
}
