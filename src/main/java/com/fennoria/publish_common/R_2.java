/*
 * Holds integer resource identifiers as static fields, grouped into nested classes by resource
 * kind: drawables, view ids, layouts and a menu. The binding classes in the databinding package
 * read R_2.layout values to choose the layout they inflate. They read R_2.id values to find each
 * required child view, so an id here must match the one the inflated layout carries, or bind
 * throws a missing-view exception.
 */
package com.fennoria.publish_common;

public final class R_2 {
    /**
     * The private constructor keeps the holder from being instantiated, so it is used only through
     * its nested classes.
     */
    private R_2() {
    }

    /**
     * Drawable identifiers. The fields are static but not final, so a reader gets whatever value
     * is stored when it reads the field rather than a value fixed at compile time.
     */
    public static final class drawable {
        public static int ic_unfold_less_black_24dp = 2131231054;
        public static int ic_unfold_less_white_24dp = 2131231055;
        public static int ic_unfold_more_black_24dp = 2131231056;
        public static int ic_unfold_more_white_24dp = 2131231057;

        private drawable() {
        }
    }

    /**
     * View identifiers passed to ViewBindings.findChildViewById, or to b_2.a in
     * DialogUniversalPostSelectBinding, when a bind method looks up its required children. The
     * same value goes to getResourceName to build the message when a lookup returns null.
     */
    public static final class id {
        public static int accountIcon = 2131361854;
        public static int adArea = 2131361908;
        public static int body_edit = 2131361988;
        public static int compose_view = 2131362076;
        public static int edit_text = 2131362168;
        public static int image_view = 2131362337;
        public static int list = 2131362375;
        public static int menu_account = 2131362430;
        public static int menu_add_link = 2131362431;
        public static int menu_config = 2131362433;
        public static int menu_debug_show_ad = 2131362434;
        public static int menu_debug_show_banner_ad = 2131362435;
        public static int menu_debug_submit_count = 2131362436;
        public static int menu_hide_attached_image_area = 2131362438;
        public static int menu_hide_reply_area = 2131362439;
        public static int menu_link_to_other_tweet = 2131362440;
        public static int menu_tweet = 2131362441;
        public static int menu_version = 2131362442;
        public static int message = 2131362443;
        public static int mush_button_top = 2131362482;
        public static int overflow_options = 2131362550;
        public static int picture1_image_view = 2131362580;
        public static int picture1_image_view_video_mark = 2131362581;
        public static int picture1_image_view_wrapper = 2131362582;
        public static int picture2_image_view = 2131362583;
        public static int picture2_image_view_video_mark = 2131362584;
        public static int picture2_image_view_wrapper = 2131362585;
        public static int picture3_image_view = 2131362586;
        public static int picture3_image_view_video_mark = 2131362587;
        public static int picture3_image_view_wrapper = 2131362588;
        public static int picture4_image_view = 2131362589;
        public static int picture4_image_view_video_mark = 2131362590;
        public static int picture4_image_view_wrapper = 2131362591;
        public static int picture_select_button = 2131362592;
        public static int pin_image_view = 2131362597;
        public static int submit_button_top = 2131362775;
        public static int text1 = 2131362802;
        public static int text2 = 2131362803;
        public static int tweet_select_mark = 2131362868;

        private id() {
        }
    }

    /**
     * Layout identifiers, one per binding class, each passed to LayoutInflater.inflate in that
     * class's inflate method; for example, DialogBannerAdBinding inflates dialog_banner_ad.
     */
    public static final class layout {
        public static int dialog_banner_ad = 2131558491;
        public static int dialog_media_alt_description_edit = 2131558500;
        public static int dialog_tweet_select = 2131558505;
        public static int dialog_universal_post_select = 2131558506;
        public static int layout_draft_list_item = 2131558543;

        private layout() {
        }
    }

    public static final class menu {
        public static int create_activity_menu = 2131689472;

        private menu() {
        }
    }
}
