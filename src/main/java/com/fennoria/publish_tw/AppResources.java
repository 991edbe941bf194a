/*
 * Groups the integer resource ids used by this module's view bindings: one nested class for view
 * ids looked up inside inflated layouts, and one for layout ids handed to LayoutInflater.inflate.
 */
package com.fennoria.publish_tw;

// Resource ids of this module's views and layouts.
public final class AppResources {
    /**
     * Private constructors here and in both nested classes keep these holders from being
     * instantiated, since only their static fields are read.
     */
    private AppResources() { }

    public static final class id {
        private id() { }

        /**
         * The bindings never look this id up; they treat the inflated view itself as the root.
         */
        public static int root = 2131362651;
        public static int MainLinearLayout = 2131361803;
        public static int ToolbarLinearLayout = 2131361816;
        public static int LinearLayoutForPicture = 2131361800;
        public static int reply_area_toggle_button = 2131362641;
        public static int drafts_button = 2131362146;
        public static int screen_name_select_button = 2131362675;
        public static int body_edit = 2131361988;
        public static int hashtag_button = 2131362307;
        public static int plugin_button = 2131362601;
        public static int picture_select_button = 2131362592;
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
        public static int toolbar1 = 2131362842;
        public static int mush_button_top = 2131362482;
        public static int submit_button_top = 2131362775;
        /**
         * Shared id: both the tweet compose binding and the tweet preview binding look up a
         * RecyclerView under it, each within its own inflated tree.
         */
        public static int list = 2131362375;
        public static int picture4_image_view_wrapper = 2131362591;
    }

    public static final class layout {
        private layout() { }

        /**
         * Each layout id is inflated by one binding class: tweet compose, message compose and
         * tweet preview respectively.
         */
        public static int activity_tweet_compose = 2131558460;
        public static int activity_message_compose = 2131558445;
        public static int dialog_tweet_preview = 2131558504;
    }
}
