package com.fennoria.timeline_renderer_impl;

public final class R {

    public static final class drawable {
        public static int list_row_background = 2131231061;

        private drawable() {
        }
    }

    public static final class id {
        public static int body_text = 2131361990;
        public static int bottomRTAreaComposeView = 2131361993;
        public static int date_text = 2131362113;
        public static int dummy_spacer = 2131362160;
        public static int error_message_area_border = 2131362196;
        public static int error_message_text = 2131362197;
        public static int favorite_source_line_text = 2131362258;
        public static int followers_bar = 2131362286;
        public static int left_color_label_indicator = 2131362365;
        public static int left_color_label_indicator2 = 2131362366;
        public static int link_url_border = 2131362372;
        public static int link_url_image = 2131362373;
        public static int link_url_text = 2131362374;
        public static int list_row_root = 2131362378;
        public static int my_list_divider = 2131362489;
        public static int name_line_text = 2131362498;
        public static int pagerMoreIcon = 2131362555;
        public static int pagerRefreshProgress = 2131362556;
        public static int photo_image1 = 2131362570;
        public static int photo_image1_video_mark = 2131362571;
        public static int photo_image2 = 2131362572;
        public static int photo_image2_video_mark = 2131362573;
        public static int photo_image3 = 2131362574;
        public static int photo_image3_video_mark = 2131362575;
        public static int photo_image4 = 2131362576;
        public static int photo_image4_video_mark = 2131362577;
        public static int photo_image5 = 2131362578;
        public static int photo_image5_video_mark = 2131362579;
        public static int pinnedTweetLineText = 2131362598;
        public static int quote_area_compose_view = 2131362627;
        public static int remote_instance_bar_text = 2131362640;
        public static int reply_user_thumb_icon = 2131362642;
        public static int show_more_body_button = 2131362724;
        public static int spoiler_button = 2131362748;
        public static int spoiler_flexbox = 2131362750;
        public static int spoiler_text = 2131362751;
        public static int status_area_left_bottom_space = 2131362766;
        public static int status_area_left_top_space = 2131362767;
        public static int thumb_image = 2131362826;
        public static int topRTAreaComposeView = 2131362849;
        public static int tweet_select_mark = 2131362868;
        public static int virtual_row = 2131362903;
        public static int vote_area_border = 2131362907;
        public static int vote_text = 2131362908;

        private id() {
        }
    }

    public static final class layout {
        public static int list_row_fennoria1_timeline = 2131558553;

        private layout() {
        }
    }

    private R() {
    }
}
