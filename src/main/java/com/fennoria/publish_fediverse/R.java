package com.fennoria.publish_fediverse;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_toot_note_compose = 2131558459;
    }

    public static final class id {
        private id() {}

        public static int sensitive_button = 2131362712;
        public static int hashtag_button = 2131362307;
        public static int drafts_button = 2131362146;
        public static int local_only_button = 2131362383;
        public static int spoiler_button = 2131362748;
        public static int visibility_button = 2131362904;
        public static int submit_button_top = 2131362775;
        public static int mush_button_top = 2131362482;

        public static int spoiler_edit = 2131362749;
        public static int body_edit = 2131361988;

        public static int list = 2131362375;

        public static int LinearLayoutForPicture = 2131361800;
        public static int picture1_image_view_wrapper = 2131362582;
        public static int picture1_image_view_video_mark = 2131362581;
        public static int picture1_image_view = 2131362580;

        public static int picture2_image_view_wrapper = 2131362585;

        public static int picture2_image_view = 2131362583;
        public static int picture2_image_view_video_mark = 2131362584;

        public static int picture3_image_view_wrapper = 2131362588;

        public static int picture3_image_view = 2131362586;
        public static int picture3_image_view_video_mark = 2131362587;

        public static int picture4_image_view_wrapper = 2131362591;
        public static int picture4_image_view = 2131362589;
        public static int picture4_image_view_video_mark = 2131362590;

        public static int picture_select_button = 2131362592;
        public static int screen_name_select_button = 2131362675;

        public static int toolbar1 = 2131362842;
    }
}
