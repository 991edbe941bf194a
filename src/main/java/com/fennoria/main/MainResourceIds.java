/*
 * Collects the main module's resource IDs as public static int fields grouped into nested classes
 * by resource type, so code refers to a layout, view, animation or other resource by a named field
 * instead of a bare number. The view-binding classes read the layout table to inflate and the id
 * table to find child views. Because the fields are not final, Java does not fold them into
 * calling code as constants; each use reads the field at run time, so a value changed here reaches
 * every reader.
 */
package com.fennoria.main;

public final class MainResourceIds {
    private MainResourceIds() {}
    /**
     * Layout IDs passed to LayoutInflater.inflate; activity_main, activity_about,
     * activity_location and activity_main_drawer_layout_area_part are each inflated by the binding
     * class of the matching name.
     */
    public static final class layout {
        public static int activity_about = 2131558432;
        public static int activity_tweet_select = 2131558461;
        public static int activity_text_selector = 2131558457;
        public static int dialog_instance_announce = 2131558499;
        public static int list_item_instance_announce = 2131558546;
        public static int activity_location = 2131558439;
        public static int activity_main = 2131558442;
        public static int activity_main_drawer_layout_area_part = 2131558443;
        public static int activity_main_remote_message_area_part = 2131558444;
        public static int actionbar_custom_item_main_activity = 2131558430;
        public static int custom_account_spinner_dropdown_item = 2131558472;
        public static int custom_account_spinner_item = 2131558473;
        public static int navigation_drawer_item = 2131558607;
        public static int fragment_navigation_drawer = 2131558530;
        public static int layout_event_log_list_item = 2131558545;
        public static int layout_event_log_dialog_title = 2131558544;

        private layout() {}
    }

    /**
     * View IDs searched for inside inflated layouts. Several bindings share one entry:
     * my_list_divider is looked up by both the about binding and the drawer-area binding, and
     * ok_button holds the same number as the login module's ok_button. drawerLayoutArea,
     * remoteMessageArea and bottom_toolbar_layout name container views whose subtree is then bound
     * by a nested binding class.
     */
    public static final class id {
        public static int tab_list_recycler_view = 2131362785;
        public static int my_list_divider = 2131362489;
        public static int web_view = 2131362910;
        public static int LinearLayout01 = 2131361798;
        public static int app_name_text = 2131361952;
        public static int back_button = 2131361962;
        public static int progressbar = 2131362624;
        public static int ok_button = 2131362527;
        public static int cancel_button = 2131362048;
        public static int copy_button = 2131362093;
        public static int list = 2131362375;
        public static int waitBar = 2131362909;
        public static int debugGraphView = 2131362115;
        public static int drawerLayoutArea = 2131362157;
        public static int remoteMessageArea = 2131362637;
        public static int root = 2131362651;
        public static int mainContent = 2131362393;
        public static int bottom_toolbar_layout = 2131362000;
        public static int bottom_toolbar_wrapper = 2131362001;
        public static int drawerLayout = 2131362156;
        public static int toolbar1 = 2131362842;
        public static int coordinator = 2131362092;
        public static int fab = 2131362252;
        public static int pager = 2131362554;
        public static int pager_tab_strip = 2131362557;
        public static int topAdArea = 2131362847;
        public static int bottomAdArea = 2131361992;
        public static int mute_button = 2131362484;
        public static int instance_announce_image_button = 2131362345;
        public static int page_config_button = 2131362553;
        public static int search_button = 2131362690;
        public static int navigation_drawer_fragment = 2131362508;
        public static int accounts_spinner = 2131361855;
        public static int ImageView01 = 2131361797;
        public static int textView = 2131362809;
        public static int left_color_label_indicator = 2131362365;
        public static int text = 2131362801;
        public static int alternativeTitle = 2131361930;
        public static int unreadCount = 2131362876;
        public static int text1 = 2131362802;
        public static int supportText = 2131362778;
        public static int accountIcon = 2131361854;
        public static int profileIcon = 2131362618;
        public static int profileName = 2131362619;
        public static int profileDivider = 2131362617;
        public static int profileScreenName = 2131362620;
        public static int background_color_view = 2131361964;
        public static int background_image_background_of_profile = 2131361965;
        public static int background_image_below_profile = 2131361966;
        public static int eventIcon = 2131362198;
        public static int info_icon = 2131362343;
        public static int appBar = 2131361950;
        public static int remoteMessageTicker = 2131362639;
        public static int remoteMessageDetailButton = 2131362638;
        public static int title = 2131362831;
        public static int text2 = 2131362803;
        public static int toolbar = 2131362841;
        public static int tabIcon = 2131362781;

        private id() {}
    }

    /**
     * XML resource IDs, kept as plain ints like the tables above so any API that takes a resource
     * ID accepts them.
     */
    public static final class xml {
        public static int shortcuts = 2132148229;
        public static int filepaths = 2132148225;
        public static int network_security_config = 2132148227;

        private xml() {}
    }

    /**
     * Animation resource IDs, usable wherever an animation resource ID is expected.
     */
    public static final class anim {
        public static int slide_in_left = 2130772041;
        public static int slide_in_right = 2130772042;
        public static int slide_out_left = 2130772043;
        public static int slide_out_right = 2130772044;

        private anim() {}
    }

    /**
     * Style resource IDs for the two themes named below.
     */
    public static final class style {
        public static int MyDialogTheme = 2132017535;
        public static int MyTranslucentTheme = 2132017547;

        private style() {}
    }

    /**
     * Drawable resource IDs for three image resources.
     */
    public static final class drawable {
        public static int cab_background_top_material = 2131230878;
        public static int drawer_shadow = 2131230916;
        public static int event_icon_background = 2131230919;

        private drawable() {}
    }

    /**
     * Raw resource ID; raw resources are read as unprocessed files through
     * Resources.openRawResource.
     */
    public static final class raw {
        public static int keep = 2131886088;

        private raw() {}
    }
}
