/*
 * Holds the integer resource identifiers that the binding classes read, grouped into nested holder
 * classes by resource kind: drawable, id and layout. The binding classes pass R_2.layout values to
 * LayoutInflater.inflate and R_2.id values to their view lookups. When a lookup fails, they pass
 * the same id back to getResourceName to build the error message.
 */
package com.fennoria.pf_tw;

public final class R_2 {
    /**
     * The private constructor keeps the outer holder from being instantiated, so it is reached
     * only through its static nested classes.
     */
    private R_2() {
    }

    /**
     * Drawable resource identifiers, read by name like the other groups, for example
     * R_2.drawable.frame.
     */
    public static final class drawable {
        public static int frame = 2131231001;
        public static int frame_without_right = 2131231002;

        private drawable() {
        }
    }

    /**
     * View identifiers used by each bind method; on a miss the same value goes to getResourceName,
     * so each must name a resource the running Resources table knows, or the error path itself
     * throws.
     */
    public static final class id {
        public static int ScrollView01 = 2131361810;
        public static int another_button = 2131361947;
        public static int background_image_view = 2131361967;
        public static int blocking_icon = 2131361986;
        public static int count_linear_layout = 2131362095;
        public static int created_date_text = 2131362098;
        public static int description_text = 2131362129;
        public static int favorite_count_caption_text = 2131362255;
        public static int favorite_count_linear_layout = 2131362256;
        public static int favorite_count_text = 2131362257;
        public static int follow_button = 2131362281;
        public static int followed_text = 2131362282;
        public static int follower_count_caption_text = 2131362283;
        public static int follower_count_linear_layout = 2131362284;
        public static int follower_count_text = 2131362285;
        public static int following_count_caption_text = 2131362287;
        public static int following_count_linear_layout = 2131362288;
        public static int following_count_text = 2131362289;
        public static int list = 2131362375;
        public static int location_text = 2131362386;
        public static int mutual_icon = 2131362486;
        public static int name_text = 2131362499;
        public static int profile_edit_button = 2131362621;
        public static int protected_icon = 2131362625;
        public static int screen_name_text = 2131362676;
        public static int send_dm_button = 2131362710;
        public static int send_mention_button = 2131362711;
        public static int tweet_count_caption_text = 2131362866;
        public static int tweet_count_text = 2131362867;
        public static int url_text = 2131362881;
        public static int usericon_image_view = 2131362885;
        public static int verified_icon = 2131362888;

        private id() {
        }
    }

    /**
     * Layout identifiers: DialogBlockTweetsBinding inflates dialog_block_tweets and
     * FragmentProfileBinding inflates fragment_profile.
     */
    public static final class layout {
        public static int dialog_block_tweets = 2131558492;
        public static int fragment_profile = 2131558531;

        private layout() {
        }
    }
}
