/*
 * Re-exposes the int values held in R.array and R.string through two nested holder classes, array
 * and string. Their lowercase names mirror those nested classes, so a call site reads
 * PublicResourceIds.string.account where it would otherwise read R.string.account. Each public
 * static field copies the R field of the same name when its holder class is initialized, and the
 * two holders initialize independently of each other and of the outer class. None of the fields is
 * final, so callers read them at run time and any code can reassign one.
 */
package com.fennoria.public_resource;

/**
 * Serves only as a namespace. It declares no fields or methods of its own, and being final with a
 * private constructor it is neither extended nor instantiated from other classes. All data lives
 * in the nested array and string holders.
 */
public final class PublicResourceIds {
    /**
     * Private so that no other class can write new PublicResourceIds(). Nothing here needs an
     * instance, because every member is reached statically through a nested class.
     */
    private PublicResourceIds() {
        // Utility class
    }

    /**
     * Mirrors R.array with nine public static int fields. Each is set once, from the R.array field
     * of the same name, when this holder is first initialized, which happens on the first read or
     * write of any of its fields. Loading PublicResourceIds.string does not trigger this
     * initialization, and loading this holder does not trigger that one.
     */
    public static final class array {
        /**
         * Assigned first in this holder's static initializer. Initializers run top to bottom, but
         * none of them reads another field of this class, so reordering these lines leaves every
         * value the same.
         */
        public static int config_locale_names = R.array.config_locale_names;

        /**
         * The name matches R.array.config_search_lang_entries character for character. Renaming
         * the R.array side alone stops this line compiling, and renaming only this field breaks
         * every caller that still uses the old name.
         */
        public static int config_search_lang_entries = R.array.config_search_lang_entries;

        /**
         * Not final, so not a constant variable. It cannot appear as a switch case label or as an
         * annotation element value, and javac does not copy its value into caller class files;
         * each use reads the field afresh.
         */
        public static int config_screen_orientation_entries = R.array.config_screen_orientation_entries;

        /**
         * Any code may assign this field, since it is public and not final. After such a write
         * every reader gets the new int, while R.array.config_emoji_size_entries keeps its own
         * value, so the two can differ from then on.
         */
        public static int config_emoji_size_entries = R.array.config_emoji_size_entries;

        /**
         * Once this holder finishes initialization, the JVM's class initialization locking makes
         * the copied value visible to any thread that later reads it. No extra synchronization is
         * needed to see the value set here.
         */
        public static int config_notification_interval_entries = R.array.config_notification_interval_entries;

        /**
         * Stored as a plain int copy. Nothing in this class checks that the value is nonzero, that
         * it is distinct from the other array fields, or that it matches anything in
         * PublicResourceIds.string.
         */
        public static int config_userstream_animation_type_entries = R.array.config_userstream_animation_type_entries;

        /**
         * If evaluating any initializer in this holder throws, class initialization fails. Every
         * later use of PublicResourceIds.array then throws NoClassDefFoundError instead of
         * returning a field value, and this field is affected along with the other eight.
         */
        public static int config_reply_notification_ticker_type_entries = R.array.config_reply_notification_ticker_type_entries;

        /**
         * Unlike several neighbours, config_gallery_actions has no _entries suffix. This class
         * imposes no naming scheme on its fields; it only mirrors whatever name R.array declares.
         */
        public static int config_gallery_actions = R.array.config_gallery_actions;

        /**
         * This is the only array field whose name does not begin with config_. Prefixes carry no
         * behaviour here, because each field is looked up by its own full name and by nothing
         * else.
         */
        public static int search_edition_introduction_message = R.array.search_edition_introduction_message;

        /**
         * Private, so PublicResourceIds.array is never instantiated from other classes; callers
         * reach its fields as PublicResourceIds.array.<name>.
         */
        private array() {}
    }

    /**
     * Mirrors R.string with over fifteen hundred public static int fields, all filled in one
     * static initialization pass on first access to any of them. Because this holder loads
     * separately from array, code that touches only array fields never runs this much larger
     * initializer.
     */
    public static final class string {
        /**
         * A single-word name such as account lives in this holder's scope.
         * PublicResourceIds.string.account therefore never collides with a member of
         * PublicResourceIds.array, even if the two holders declare the same name.
         */
        public static int account = R.string.account;

        /**
         * Because it is not final, each use compiles to a run-time field read. A caller compiled
         * earlier against this class still sees any later reassignment of this field without being
         * recompiled.
         */
        public static int account_add = R.string.account_add;

        public static int account_change_confirm = R.string.account_change_confirm;

        public static int account_delete = R.string.account_delete;

        /**
         * account_delete and account_delete_confirm are two unrelated ints as far as this class is
         * concerned. Any pairing between a base name and its _confirm variant happens in the code
         * that reads them.
         */
        public static int account_delete_confirm = R.string.account_delete_confirm;

        public static int account_list = R.string.account_list;

        public static int account_reauth = R.string.account_reauth;

        public static int account_reauth_message = R.string.account_reauth_message;

        /**
         * Three account_reauth fields sit together only through alphabetical order: the bare name
         * plus _message and _title. Position in the list never affects a value, since no
         * initializer reads another field.
         */
        public static int account_reauth_title = R.string.account_reauth_title;

        public static int account_reorder = R.string.account_reorder;

        /**
         * A long descriptive name is carried over verbatim. Java sets no practical limit on
         * identifier length, so R.string names of any length can be mirrored one-to-one here.
         */
        public static int add_account_without_login_message = R.string.add_account_without_login_message;

        public static int add_antenna_tab = R.string.add_antenna_tab;

        public static int add_channel_tab = R.string.add_channel_tab;

        public static int add_feed_tab = R.string.add_feed_tab;

        public static int add_list_tab = R.string.add_list_tab;

        /**
         * Like every entry in this holder, this field copies the int from the R.string field of
         * the same name. This class neither formats nor validates that value.
         */
        public static int add_search_page_confirm_message = R.string.add_search_page_confirm_message;

        public static int add_search_page_finish = R.string.add_search_page_finish;

        public static int add_search_tab = R.string.add_search_tab;

        /**
         * The _already_added and _finish variants below are independent copies. This class never
         * chooses between them; that decision belongs to whatever code reads one or the other.
         */
        public static int add_search_tab_to_home_already_added = R.string.add_search_tab_to_home_already_added;

        public static int add_search_tab_to_home_finish = R.string.add_search_tab_to_home_finish;

        public static int add_tab = R.string.add_tab;

        public static int add_user_list_to_home_already_added = R.string.add_user_list_to_home_already_added;

        public static int add_user_list_to_home_finish = R.string.add_user_list_to_home_finish;

        public static int add_user_page_to_home_already_added = R.string.add_user_page_to_home_already_added;

        public static int add_user_page_to_home_finish = R.string.add_user_page_to_home_finish;

        /**
         * Placed by alphabetical position only. Inserting a new field anywhere in this holder
         * changes no existing value, because each initializer depends solely on its own R.string
         * counterpart.
         */
        public static int added_note_to_clip_message = R.string.added_note_to_clip_message;

        public static int after_compose_ad_dialog_message = R.string.after_compose_ad_dialog_message;

        public static int after_compose_ad_notice_message = R.string.after_compose_ad_notice_message;

        public static int after_conversion = R.string.after_conversion;

        public static int already_deleted_and_edit = R.string.already_deleted_and_edit;

        public static int already_deleted_message = R.string.already_deleted_message;

        /**
         * Spelled exactly as R.string.already_emoji_reactioned. The spelling is what links the two
         * fields, so it should change only together with the R.string side and every caller.
         */
        public static int already_emoji_reactioned = R.string.already_emoji_reactioned;

        public static int already_read_repost = R.string.already_read_repost;

        public static int already_task_running = R.string.already_task_running;

        public static int alt_text = R.string.alt_text;

        public static int another_menu = R.string.another_menu;

        /**
         * This field is separate from another_menu on the line above. The _dots suffix is just
         * part of the identifier, and neither value is derived from the other.
         */
        public static int another_menu_dots = R.string.another_menu_dots;

        public static int archived_post = R.string.archived_post;

        public static int archived_post_message_cannot_confirm_claimed_date = R.string.archived_post_message_cannot_confirm_claimed_date;

        /**
         * Names can run to many words, as this one does. The field still does only one thing: it
         * holds the R.string int of the identical name.
         */
        public static int archived_post_message_created_on_but_first_seen_at = R.string.archived_post_message_created_on_but_first_seen_at;

        public static int authorize = R.string.authorize;

        public static int authorized_account_not_match_to_current_account = R.string.authorized_account_not_match_to_current_account;

        /**
         * The n in this name is part of the identifier only. This class performs no formatting or
         * substitution; it only passes along the int read from R.string.
         */
        public static int auto_update_every_n_minutes = R.string.auto_update_every_n_minutes;

        /**
         * Reassigning this field from elsewhere would not touch
         * R.string.auto_updates_is_disabled_when_notification_is_disabled. Callers that read
         * R.string directly and callers that read this field could then see different numbers.
         */
        public static int auto_updates_is_disabled_when_notification_is_disabled = R.string.auto_updates_is_disabled_when_notification_is_disabled;

        public static int banner_change = R.string.banner_change;

        public static int banner_menu = R.string.banner_menu;

        /**
         * banner_change, banner_menu and banner_remove are adjacent because they share a prefix.
         * Grouping by prefix is a matter of sort order and creates no link between the fields.
         */
        public static int banner_remove = R.string.banner_remove;

        public static int before_conversion = R.string.before_conversion;

        public static int block_tweet_confirm_message = R.string.block_tweet_confirm_message;

        public static int block_user_confirm_message = R.string.block_user_confirm_message;

        public static int blocked_message = R.string.blocked_message;

        public static int blocking = R.string.blocking;

        /**
         * The service-named prefix here is part of the identifier, as with mastodon_, misskey_ and
         * similar names further down. It selects nothing at run time.
         */
        public static int bluesky_login_description = R.string.bluesky_login_description;

        public static int bookmarked_message = R.string.bookmarked_message;

        public static int boost_confirm_message = R.string.boost_confirm_message;

        public static int boosted_by_user = R.string.boosted_by_user;

        public static int boosted_message = R.string.boosted_message;

        public static int bottom_toolbar_auto_hide = R.string.bottom_toolbar_auto_hide;

        public static int bottom_toolbar_auto_hide_when_scrolling_down = R.string.bottom_toolbar_auto_hide_when_scrolling_down;

        /**
         * A long run of browser_ fields starts here. Each one is a standalone copy, so removing
         * one affects only the callers that name it and leaves the neighbouring initializers
         * intact.
         */
        public static int browser_back_button = R.string.browser_back_button;

        public static int browser_cancel_text = R.string.browser_cancel_text;

        public static int browser_cannot_specify_the_tapped_image = R.string.browser_cannot_specify_the_tapped_image;

        public static int browser_debug_menu = R.string.browser_debug_menu;

        public static int browser_dialog_no = R.string.browser_dialog_no;

        /**
         * browser_dialog_no and browser_dialog_yes are two separate ints to this class. Any
         * pairing of them is done by callers, not here.
         */
        public static int browser_dialog_yes = R.string.browser_dialog_yes;

        public static int browser_exit_button = R.string.browser_exit_button;

        public static int browser_exit_confirm_message = R.string.browser_exit_confirm_message;

        public static int browser_exit_confirm_title = R.string.browser_exit_confirm_title;

        public static int browser_history = R.string.browser_history;

        /**
         * Abbreviations in names, such as jb here, are copied as they appear in R.string. They are
         * not interpreted or expanded anywhere in this class.
         */
        public static int browser_jb_copy_start_message = R.string.browser_jb_copy_start_message;

        public static int browser_long_click_menu_cancel = R.string.browser_long_click_menu_cancel;

        public static int browser_long_click_menu_open = R.string.browser_long_click_menu_open;

        public static int browser_long_click_menu_open_browser = R.string.browser_long_click_menu_open_browser;

        public static int browser_long_click_menu_share = R.string.browser_long_click_menu_share;

        public static int browser_long_click_menu_title = R.string.browser_long_click_menu_title;

        public static int browser_menu_button = R.string.browser_menu_button;

        public static int browser_open_browser_button = R.string.browser_open_browser_button;

        public static int browser_reload_button = R.string.browser_reload_button;

        public static int browser_save_image_cannot_save = R.string.browser_save_image_cannot_save;

        public static int browser_save_image_confirm_message = R.string.browser_save_image_confirm_message;

        public static int browser_save_image_confirm_title = R.string.browser_save_image_confirm_title;

        public static int browser_save_image_saved = R.string.browser_save_image_saved;

        public static int browser_scroll_to_bottom_button = R.string.browser_scroll_to_bottom_button;

        public static int browser_scroll_to_top_button = R.string.browser_scroll_to_top_button;

        /**
         * The _dialog_message and _dialog_title fields that follow are separate entries. Changing
         * one leaves the other's copied value untouched.
         */
        public static int browser_share_by_browser_confirm_dialog_message = R.string.browser_share_by_browser_confirm_dialog_message;

        public static int browser_share_by_browser_confirm_dialog_title = R.string.browser_share_by_browser_confirm_dialog_title;

        public static int browser_share_menu = R.string.browser_share_menu;

        public static int browser_show_url_menu = R.string.browser_show_url_menu;

        public static int browser_top_button = R.string.browser_top_button;

        public static int browser_url_confirm_cancel = R.string.browser_url_confirm_cancel;

        public static int browser_url_confirm_copied = R.string.browser_url_confirm_copied;

        public static int browser_url_confirm_copy = R.string.browser_url_confirm_copy;

        public static int browser_url_confirm_message = R.string.browser_url_confirm_message;

        public static int browser_url_confirm_title = R.string.browser_url_confirm_title;

        /**
         * Holds only an int. Whether any plugin exists is not checked at initialization or at any
         * other point in this class.
         */
        public static int call_twicca_plugin = R.string.call_twicca_plugin;

        public static int campaign_already_ad_hiding = R.string.campaign_already_ad_hiding;

        public static int campaign_info = R.string.campaign_info;

        public static int campaign_info_message = R.string.campaign_info_message;

        public static int campaign_info_tweet = R.string.campaign_info_tweet;

        public static int campaign_input_alert = R.string.campaign_input_alert;

        public static int campaign_input_title = R.string.campaign_input_title;

        /**
         * Read once during this holder's initialization and not recomputed afterwards. A change to
         * R.string.campaign_tweet_count_exceeded made after that point is not picked up here.
         */
        public static int campaign_tweet_count_exceeded = R.string.campaign_tweet_count_exceeded;

        public static int campaign_tweet_done_message = R.string.campaign_tweet_done_message;

        public static int campaign_tweet_done_title = R.string.campaign_tweet_done_title;

        public static int cancel_all_color_labels_in_list = R.string.cancel_all_color_labels_in_list;

        public static int cancel_mute_user_confirm_message = R.string.cancel_mute_user_confirm_message;

        /**
         * The length of the name has no cost at run time beyond the class constant pool. Field
         * access is by resolved reference, not by repeated string comparison.
         */
        public static int cannot_add_list_member_because_not_following_follow_confirm = R.string.cannot_add_list_member_because_not_following_follow_confirm;

        public static int cannot_add_remote_emoji_reaction = R.string.cannot_add_remote_emoji_reaction;

        public static int cannot_auth_account_via_official_twitter_app = R.string.cannot_auth_account_via_official_twitter_app;

        public static int cannot_delete_current_account = R.string.cannot_delete_current_account;

        /**
         * This is the first of several _favorite and _like pairs in this holder. Each half copies
         * its own R.string field, and nothing here decides which of the two a caller should use.
         */
        public static int cannot_favorite_duplicate_status_favorite = R.string.cannot_favorite_duplicate_status_favorite;

        /**
         * This is the _like half of the pair above. Deleting either half would break only the
         * callers of that exact name, because neither initializer reads the other.
         */
        public static int cannot_favorite_duplicate_status_like = R.string.cannot_favorite_duplicate_status_like;

        /**
         * Holds an int, not text. This class inspects no content for commas or any other
         * character.
         */
        public static int cannot_include_comma_in_mute = R.string.cannot_include_comma_in_mute;

        public static int cannot_launch_official_app = R.string.cannot_launch_official_app;

        public static int cannot_mute_official_app = R.string.cannot_mute_official_app;

        public static int cannot_resolve_target_toot = R.string.cannot_resolve_target_toot;

        public static int cannot_retweet_blocked_user = R.string.cannot_retweet_blocked_user;

        /**
         * A field that a caller also lists as a constant elsewhere cannot be folded by javac,
         * since this one is not final. Comparisons against it must be ordinary equality checks,
         * not switch cases.
         */
        public static int cannot_retweet_duplicate_status = R.string.cannot_retweet_duplicate_status;

        public static int cannot_retweet_protected_user_tweet = R.string.cannot_retweet_protected_user_tweet;

        public static int cannot_send_dm = R.string.cannot_send_dm;

        public static int cannot_send_message_to = R.string.cannot_send_message_to;

        public static int cannot_view_private_account_timeline = R.string.cannot_view_private_account_timeline;

        public static int cannot_view_private_account_tweet = R.string.cannot_view_private_account_tweet;

        /**
         * The cant_ prefix differs from the cannot_ fields just above, but only as part of each
         * identifier. Fields are grouped by prefix solely through sort order.
         */
        public static int cant_change_account_when_reply = R.string.cant_change_account_when_reply;

        public static int cant_change_visibility_when_edit = R.string.cant_change_visibility_when_edit;

        public static int cant_edit_toot_with_polls = R.string.cant_edit_toot_with_polls;

        /**
         * change_account begins a run of change_ fields. Because these fields are public, every
         * call site that names one is coupled to this class's field names.
         */
        public static int change_account = R.string.change_account;

        public static int change_account_alias = R.string.change_account_alias;

        public static int change_account_color = R.string.change_account_color;

        /**
         * Mirrors R.string.change_account_loss_some_info_notice verbatim. The name is left as
         * R.string spells it so the one-to-one match stays intact.
         */
        public static int change_account_loss_some_info_notice = R.string.change_account_loss_some_info_notice;

        public static int change_color = R.string.change_color;

        public static int change_function = R.string.change_function;

        public static int change_tab_color = R.string.change_tab_color;

        public static int changing_account_to = R.string.changing_account_to;

        public static int check_official_site = R.string.check_official_site;

        /**
         * choose_account, choose_clip and choose_where_to_vote are independent entries. Adding a
         * new choose_ name requires a matching R.string field, or this line fails to compile.
         */
        public static int choose_account = R.string.choose_account;

        public static int choose_clip = R.string.choose_clip;

        public static int choose_where_to_vote = R.string.choose_where_to_vote;

        public static int clip_description = R.string.clip_description;

        public static int clip_name = R.string.clip_name;

        public static int close_oauth_activity = R.string.close_oauth_activity;

        public static int cloud_translation_subscription_title = R.string.cloud_translation_subscription_title;

        public static int color_edit_button = R.string.color_edit_button;

        /**
         * common_ fields are ordinary entries like the rest. The prefix gives them no shared
         * storage, default value or fallback.
         */
        public static int common_clear = R.string.common_clear;

        public static int common_delete = R.string.common_delete;

        public static int common_failed_message = R.string.common_failed_message;

        public static int common_remember = R.string.common_remember;

        public static int common_timeout_message = R.string.common_timeout_message;

        public static int compass_button = R.string.compass_button;

        /**
         * config_account_name_on_title and its _summary partner on the next line share a base name
         * only. Nothing in this class links a field to its _summary variant.
         */
        public static int config_account_name_on_title = R.string.config_account_name_on_title;

        public static int config_account_name_on_title_summary = R.string.config_account_name_on_title_summary;

        public static int config_account_on_title = R.string.config_account_on_title;

        public static int config_account_on_title_summary = R.string.config_account_on_title_summary;

        public static int config_action = R.string.config_action;

        /**
         * The config_ prefix starts the largest run of fields in this holder. All of them still
         * initialize in the single static pass that runs on first access to any field of
         * PublicResourceIds.string.
         */
        public static int config_adfree_category = R.string.config_adfree_category;

        public static int config_adfree_pack_already_bought = R.string.config_adfree_pack_already_bought;

        public static int config_adfree_pack_summary = R.string.config_adfree_pack_summary;

        /**
         * Holds a copied int and carries no logic of its own. This class does not track purchases,
         * availability or any other state.
         */
        public static int config_adfree_pack_title = R.string.config_adfree_pack_title;

        public static int config_adfree_pr_summary = R.string.config_adfree_pr_summary;

        public static int config_adfree_pr_title = R.string.config_adfree_pr_title;

        public static int config_adfree_video_confirm_message = R.string.config_adfree_video_confirm_message;

        public static int config_adfree_video_noads = R.string.config_adfree_video_noads;

        public static int config_adfree_video_start = R.string.config_adfree_video_start;

        public static int config_adfree_video_title = R.string.config_adfree_video_title;

        public static int config_advanced_settings_category = R.string.config_advanced_settings_category;

        public static int config_appearance = R.string.config_appearance;

        /**
         * Before this holder is initialized the field is never observed as 0 by ordinary callers.
         * Class initialization completes before any access returns, and the initializer assigns
         * the copied value.
         */
        public static int config_auto_hide_toolbar = R.string.config_auto_hide_toolbar;

        public static int config_auto_hide_toolbar_summary = R.string.config_auto_hide_toolbar_summary;

        public static int config_auto_load_at_startup = R.string.config_auto_load_at_startup;

        public static int config_auto_load_at_startup_summary = R.string.config_auto_load_at_startup_summary;

        public static int config_auto_pager = R.string.config_auto_pager;

        public static int config_auto_pager_summary = R.string.config_auto_pager_summary;

        /**
         * config_auto_save_count has no _summary partner in this holder. A missing partner is just
         * an absent field, and nothing here looks for one.
         */
        public static int config_auto_save_count = R.string.config_auto_save_count;

        public static int config_auto_scroll_on_new_status = R.string.config_auto_scroll_on_new_status;

        public static int config_auto_scroll_on_new_status_summary = R.string.config_auto_scroll_on_new_status_summary;

        public static int config_auto_switch_scrolling = R.string.config_auto_switch_scrolling;

        public static int config_auto_switch_scrolling_summary = R.string.config_auto_switch_scrolling_summary;

        /**
         * Here _summary comes before _title because of alphabetical order. Position has no effect
         * on either value.
         */
        public static int config_back_to_timeline_summary = R.string.config_back_to_timeline_summary;

        public static int config_back_to_timeline_title = R.string.config_back_to_timeline_title;

        public static int config_backup_settings_category = R.string.config_backup_settings_category;

        /**
         * Renaming this field would also require renaming R.string.config_bluesky_replies_filter,
         * or the initializer's right-hand side must be edited to keep the link.
         */
        public static int config_bluesky_replies_filter = R.string.config_bluesky_replies_filter;

        public static int config_bold_name = R.string.config_bold_name;

        public static int config_bold_name_summary = R.string.config_bold_name_summary;

        public static int config_change_font = R.string.config_change_font;

        public static int config_change_font_summary = R.string.config_change_font_summary;

        public static int config_change_link_area_thumbnail_size = R.string.config_change_link_area_thumbnail_size;

        /**
         * config_change_multi_photo_size and config_change_one_photo_size are distinct ints. Their
         * similar names create no relation in this class.
         */
        public static int config_change_multi_photo_size = R.string.config_change_multi_photo_size;

        public static int config_change_one_photo_size = R.string.config_change_one_photo_size;

        public static int config_clear_cache = R.string.config_clear_cache;

        public static int config_clear_cache_summary = R.string.config_clear_cache_summary;

        /**
         * Like every field here, it can be assigned from outside because it is public and not
         * final. Such a write changes what all later readers of
         * PublicResourceIds.string.config_cloud_translation_provider see.
         */
        public static int config_cloud_translation_provider = R.string.config_cloud_translation_provider;

        public static int config_color_label = R.string.config_color_label;

        public static int config_confirm_settings_category = R.string.config_confirm_settings_category;

        public static int config_confirm_settings_notice_about_another_account = R.string.config_confirm_settings_notice_about_another_account;

        public static int config_conversation_search_count = R.string.config_conversation_search_count;

        public static int config_conversation_search_count_summary = R.string.config_conversation_search_count_summary;

        /**
         * The digits in this name belong to the identifier only. No arithmetic or limit in this
         * class uses the number 280.
         */
        public static int config_count_tweet_length_as_280 = R.string.config_count_tweet_length_as_280;

        public static int config_count_tweet_length_as_280_summary = R.string.config_count_tweet_length_as_280_summary;

        /**
         * The config_custom_emoji_ fields that follow are flat entries rather than a nested group.
         * Their shared prefix is for readers only.
         */
        public static int config_custom_emoji_animation_enabled = R.string.config_custom_emoji_animation_enabled;

        public static int config_custom_emoji_column_count = R.string.config_custom_emoji_column_count;

        public static int config_custom_emoji_enable_ime_on_startup = R.string.config_custom_emoji_enable_ime_on_startup;

        public static int config_custom_emoji_picker_deck_edit_mode = R.string.config_custom_emoji_picker_deck_edit_mode;

        public static int config_custom_emoji_picker_one_tap_mode = R.string.config_custom_emoji_picker_one_tap_mode;

        public static int config_custom_emoji_size = R.string.config_custom_emoji_size;

        public static int config_custom_emoji_size_body = R.string.config_custom_emoji_size_body;

        public static int config_custom_emoji_size_name = R.string.config_custom_emoji_size_name;

        public static int config_custom_emoji_size_reaction = R.string.config_custom_emoji_size_reaction;

        /**
         * Debug-named fields such as this one initialize exactly like all the others. Nothing in
         * this class gates them on a build flag.
         */
        public static int config_debug_ads = R.string.config_debug_ads;

        public static int config_debug_ads_auto = R.string.config_debug_ads_auto;

        public static int config_debug_settings_category = R.string.config_debug_settings_category;

        public static int config_design = R.string.config_design;

        public static int config_disable_hardware_rendering = R.string.config_disable_hardware_rendering;

        public static int config_disable_hardware_rendering_summary = R.string.config_disable_hardware_rendering_summary;

        public static int config_disable_image_hardware_rendering = R.string.config_disable_image_hardware_rendering;

        public static int config_disable_image_hardware_rendering_summary = R.string.config_disable_image_hardware_rendering_summary;

        /**
         * Spelled as in R.string, including iamges. Correcting the spelling here alone would stop
         * this line compiling, and correcting it in both places would still require updating every
         * caller.
         */
        public static int config_display_all_iamges_as_blur = R.string.config_display_all_iamges_as_blur;

        public static int config_display_all_iamges_as_blur_summary = R.string.config_display_all_iamges_as_blur_summary;

        /**
         * A name that differs from the one above in a single word is still a separate field. This
         * pair and its _summary partners amount to four independent ints.
         */
        public static int config_display_sensitive_iamges_as_blur = R.string.config_display_sensitive_iamges_as_blur;

        public static int config_display_sensitive_iamges_as_blur_summary = R.string.config_display_sensitive_iamges_as_blur_summary;

        public static int config_display_settings_category = R.string.config_display_settings_category;

        public static int config_display_settings_category_summary = R.string.config_display_settings_category_summary;

        public static int config_download_filename_type = R.string.config_download_filename_type;

        /**
         * The _classic and _with_screen_name variants follow their base name
         * config_download_filename_type. They are three separate fields, and none holds a choice
         * between the others.
         */
        public static int config_download_filename_type_classic = R.string.config_download_filename_type_classic;

        public static int config_download_filename_type_with_screen_name = R.string.config_download_filename_type_with_screen_name;

        public static int config_emoji = R.string.config_emoji;

        public static int config_emoji_animation_duration = R.string.config_emoji_animation_duration;

        public static int config_emoji_animation_duration_summary = R.string.config_emoji_animation_duration_summary;

        public static int config_emoji_reactions_display_limit = R.string.config_emoji_reactions_display_limit;

        public static int config_emoji_reactions_display_limit_summary = R.string.config_emoji_reactions_display_limit_summary;

        public static int config_emoji_size = R.string.config_emoji_size;

        public static int config_enable_animation_emoji = R.string.config_enable_animation_emoji;

        public static int config_enable_animation_emoji_summary = R.string.config_enable_animation_emoji_summary;

        /**
         * Enable-style names hold an int, not a boolean. No on or off setting is stored in this
         * class.
         */
        public static int config_enable_fast_scroll = R.string.config_enable_fast_scroll;

        public static int config_enable_fast_scroll_summary = R.string.config_enable_fast_scroll_summary;

        public static int config_enable_pinch_zoom = R.string.config_enable_pinch_zoom;

        public static int config_enable_pinch_zoom_summary = R.string.config_enable_pinch_zoom_summary;

        public static int config_enable_pull_to_refresh = R.string.config_enable_pull_to_refresh;

        public static int config_enable_pull_to_refresh_summary = R.string.config_enable_pull_to_refresh_summary;

        /**
         * config_exclude_battery_optimizations has both _exclude and _summary variants here. Each
         * copies its own R.string field of the identical name.
         */
        public static int config_exclude_battery_optimizations = R.string.config_exclude_battery_optimizations;

        public static int config_exclude_battery_optimizations_exclude = R.string.config_exclude_battery_optimizations_exclude;

        public static int config_exclude_battery_optimizations_summary = R.string.config_exclude_battery_optimizations_summary;

        public static int config_exclude_rt = R.string.config_exclude_rt;

        public static int config_exclude_rt_summary = R.string.config_exclude_rt_summary;

        /**
         * config_font_size is copied like every other entry. No size value or unit is computed or
         * stored in this class.
         */
        public static int config_font_size = R.string.config_font_size;

        public static int config_gallery_action = R.string.config_gallery_action;

        public static int config_gallery_action_summary = R.string.config_gallery_action_summary;

        public static int config_hide_compose_reply_area_by_default_summary = R.string.config_hide_compose_reply_area_by_default_summary;

        public static int config_hide_compose_reply_area_by_default_title = R.string.config_hide_compose_reply_area_by_default_title;

        public static int config_hide_my_numbers = R.string.config_hide_my_numbers;

        public static int config_hide_my_numbers_summary = R.string.config_hide_my_numbers_summary;

        public static int config_hide_other_numbers = R.string.config_hide_other_numbers;

        public static int config_hide_other_numbers_summary = R.string.config_hide_other_numbers_summary;

        /**
         * Has no _summary partner, unlike many neighbours. Partners exist only where R.string and
         * this class both declare them.
         */
        public static int config_hide_tab_bar_on_landscape = R.string.config_hide_tab_bar_on_landscape;

        /**
         * mfm is reproduced exactly as R.string spells it. Abbreviations are neither expanded nor
         * altered in this class.
         */
        public static int config_ignore_unsupported_mfm = R.string.config_ignore_unsupported_mfm;

        public static int config_ignore_unsupported_mfm_summary = R.string.config_ignore_unsupported_mfm_summary;

        public static int config_image_animation = R.string.config_image_animation;

        public static int config_image_animation_summary = R.string.config_image_animation_summary;

        public static int config_image_save_directory = R.string.config_image_save_directory;

        public static int config_image_uploading_category = R.string.config_image_uploading_category;

        public static int config_image_viewer_back_on_tap_summary = R.string.config_image_viewer_back_on_tap_summary;

        public static int config_image_viewer_back_on_tap_title = R.string.config_image_viewer_back_on_tap_title;

        public static int config_image_viewer_settings_category = R.string.config_image_viewer_settings_category;

        public static int config_image_viewer_vertical_swipe_to_close_summary = R.string.config_image_viewer_vertical_swipe_to_close_summary;

        public static int config_image_viewer_vertical_swipe_to_close_title = R.string.config_image_viewer_vertical_swipe_to_close_title;

        public static int config_import_done_message = R.string.config_import_done_message;

        public static int config_import_from_file_done_message = R.string.config_import_from_file_done_message;

        /**
         * config_initial_max_lines_of_body_text is just a name. This class holds no line count or
         * limit, only the copied int.
         */
        public static int config_initial_max_lines_of_body_text = R.string.config_initial_max_lines_of_body_text;

        public static int config_initial_max_lines_of_body_text_summary = R.string.config_initial_max_lines_of_body_text_summary;

        public static int config_initial_visibility = R.string.config_initial_visibility;

        /**
         * The _per_account variant and its _summary are two more independent fields. Per-account
         * behaviour, if any, lives in code that reads them, not here.
         */
        public static int config_initial_visibility_per_account = R.string.config_initial_visibility_per_account;

        public static int config_initial_visibility_per_account_summary = R.string.config_initial_visibility_per_account_summary;

        public static int config_line_spacing = R.string.config_line_spacing;

        public static int config_link_area_category = R.string.config_link_area_category;

        public static int config_link_area_thumbnail_size = R.string.config_link_area_thumbnail_size;

        public static int config_live_tweet_mode_summary = R.string.config_live_tweet_mode_summary;

        public static int config_live_tweet_mode_title = R.string.config_live_tweet_mode_title;

        public static int config_locale = R.string.config_locale;

        public static int config_manage_subscriptions = R.string.config_manage_subscriptions;

        public static int config_media_viewer_category = R.string.config_media_viewer_category;

        /**
         * Seven config_menu_icon_color fields begin here: the base name plus _config,
         * _notification, _share, _twact, _twact_delete and _view. Each is a separate copy.
         */
        public static int config_menu_icon_color = R.string.config_menu_icon_color;

        public static int config_menu_icon_color_config = R.string.config_menu_icon_color_config;

        public static int config_menu_icon_color_notification = R.string.config_menu_icon_color_notification;

        public static int config_menu_icon_color_share = R.string.config_menu_icon_color_share;

        /**
         * twact stays as written. Field names here mirror R.string exactly and are never shortened
         * or expanded.
         */
        public static int config_menu_icon_color_twact = R.string.config_menu_icon_color_twact;

        public static int config_menu_icon_color_twact_delete = R.string.config_menu_icon_color_twact_delete;

        public static int config_menu_icon_color_view = R.string.config_menu_icon_color_view;

        public static int config_message_settings_category = R.string.config_message_settings_category;

        /**
         * config_misskey_timeline_hide_replies and config_misskey_timeline_with_replies are
         * unrelated to each other in this class. Any toggling between them is done by callers.
         */
        public static int config_misskey_timeline_hide_replies = R.string.config_misskey_timeline_hide_replies;

        public static int config_misskey_timeline_with_replies = R.string.config_misskey_timeline_with_replies;

        public static int config_misskey_use_since_id_limit_hours = R.string.config_misskey_use_since_id_limit_hours;

        public static int config_misskey_use_since_id_limit_hours_summary = R.string.config_misskey_use_since_id_limit_hours_summary;

        /**
         * The _zero suffix is part of the name only. This class stores no setting values and
         * checks nothing against zero.
         */
        public static int config_misskey_use_since_id_limit_hours_zero = R.string.config_misskey_use_since_id_limit_hours_zero;

        /**
         * The config_movie_player fields group by sort order alone. Removing one leaves the
         * others' initializers untouched.
         */
        public static int config_movie_player_initial_mute = R.string.config_movie_player_initial_mute;

        public static int config_movie_player_initial_mute_summary = R.string.config_movie_player_initial_mute_summary;

        public static int config_movie_player_repeating = R.string.config_movie_player_repeating;

        public static int config_movie_player_settings_category = R.string.config_movie_player_settings_category;

        public static int config_multi_photo_size = R.string.config_multi_photo_size;

        public static int config_multi_photo_size_summary = R.string.config_multi_photo_size_summary;

        /**
         * A block of config_mute_ fields follows. Each stores the R.string int of its own name and
         * none depends on another.
         */
        public static int config_mute_add = R.string.config_mute_add;

        public static int config_mute_clients = R.string.config_mute_clients;

        public static int config_mute_clients_hint = R.string.config_mute_clients_hint;

        public static int config_mute_clients_message = R.string.config_mute_clients_message;

        public static int config_mute_delete = R.string.config_mute_delete;

        public static int config_mute_edit = R.string.config_mute_edit;

        /**
         * The _no_clients, _no_users and _no_words variants are separate entries. This class holds
         * no lists of clients, users or words.
         */
        public static int config_mute_no_clients = R.string.config_mute_no_clients;

        public static int config_mute_no_users = R.string.config_mute_no_users;

        public static int config_mute_no_words = R.string.config_mute_no_words;

        public static int config_mute_settings_category = R.string.config_mute_settings_category;

        public static int config_mute_sort = R.string.config_mute_sort;

        public static int config_mute_sort_confirm_message = R.string.config_mute_sort_confirm_message;

        public static int config_mute_target = R.string.config_mute_target;

        public static int config_mute_to_messages = R.string.config_mute_to_messages;

        public static int config_mute_to_messages_summary = R.string.config_mute_to_messages_summary;

        public static int config_mute_to_reply_conversation = R.string.config_mute_to_reply_conversation;

        public static int config_mute_to_reply_conversation_summary = R.string.config_mute_to_reply_conversation_summary;

        public static int config_mute_users = R.string.config_mute_users;

        public static int config_mute_users_hint = R.string.config_mute_users_hint;

        public static int config_mute_users_message = R.string.config_mute_users_message;

        public static int config_mute_words = R.string.config_mute_words;

        public static int config_mute_words_hint = R.string.config_mute_words_hint;

        public static int config_mute_words_message = R.string.config_mute_words_message;

        /**
         * Copies the R.string int once, at initialization. No notification is built or shown from
         * this class.
         */
        public static int config_new_tweet_notification_icon_type = R.string.config_new_tweet_notification_icon_type;

        public static int config_notification_add_auto_update_tabs = R.string.config_notification_add_auto_update_tabs;

        public static int config_notification_category = R.string.config_notification_category;

        /**
         * Categories such as this one are ordinary fields. Any nesting they might suggest exists
         * only in their names; this holder is flat.
         */
        public static int config_notification_category_auto_updates = R.string.config_notification_category_auto_updates;

        public static int config_notification_category_auto_updates_summary = R.string.config_notification_category_auto_updates_summary;

        public static int config_notification_category_basic = R.string.config_notification_category_basic;

        public static int config_notification_category_details = R.string.config_notification_category_details;

        public static int config_notification_category_message = R.string.config_notification_category_message;

        public static int config_notification_category_message_summary = R.string.config_notification_category_message_summary;

        /**
         * The _new_note, _new_post, _new_toot and _new_tweet variants are four independent fields.
         * No service-based selection among them happens here.
         */
        public static int config_notification_category_new_note = R.string.config_notification_category_new_note;

        public static int config_notification_category_new_post = R.string.config_notification_category_new_post;

        public static int config_notification_category_new_toot = R.string.config_notification_category_new_toot;

        public static int config_notification_category_new_tweet = R.string.config_notification_category_new_tweet;

        public static int config_notification_category_reply = R.string.config_notification_category_reply;

        public static int config_notification_category_reply_summary = R.string.config_notification_category_reply_summary;

        public static int config_notification_delete_auto_update_tab = R.string.config_notification_delete_auto_update_tab;

        public static int config_notification_interval = R.string.config_notification_interval;

        public static int config_notification_led = R.string.config_notification_led;

        public static int config_notification_led_color = R.string.config_notification_led_color;

        public static int config_notification_ringtone = R.string.config_notification_ringtone;

        /**
         * _silent is just a suffix here. Nothing plays, mutes or configures sound in this class.
         */
        public static int config_notification_ringtone_silent = R.string.config_notification_ringtone_silent;

        public static int config_notification_show_auto_update_tabs = R.string.config_notification_show_auto_update_tabs;

        public static int config_notification_show_auto_update_tabs_summary = R.string.config_notification_show_auto_update_tabs_summary;

        public static int config_notification_vibration = R.string.config_notification_vibration;

        public static int config_official_app_cooperation = R.string.config_official_app_cooperation;

        /**
         * config_one_photo_size and its _summary sit apart from config_multi_photo_size higher up,
         * purely through alphabetical order.
         */
        public static int config_one_photo_size = R.string.config_one_photo_size;

        public static int config_one_photo_size_summary = R.string.config_one_photo_size_summary;

        public static int config_open_link_by_tap = R.string.config_open_link_by_tap;

        public static int config_open_link_by_tap_summary = R.string.config_open_link_by_tap_summary;

        public static int config_open_link_with_internal_browser = R.string.config_open_link_with_internal_browser;

        public static int config_open_link_with_internal_browser_summary = R.string.config_open_link_with_internal_browser_summary;

        public static int config_open_new_activity_for_trend_search = R.string.config_open_new_activity_for_trend_search;

        public static int config_open_new_activity_for_trend_search_summary = R.string.config_open_new_activity_for_trend_search_summary;

        /**
         * The youtube variant mirrors the internal_browser pair just above. Both pairs are four
         * independent copies.
         */
        public static int config_open_youtube_link_with_internal_browser = R.string.config_open_youtube_link_with_internal_browser;

        public static int config_open_youtube_link_with_internal_browser_summary = R.string.config_open_youtube_link_with_internal_browser_summary;

        public static int config_other_design = R.string.config_other_design;

        public static int config_photo_size_hide = R.string.config_photo_size_hide;

        public static int config_photo_thumbnail_layout = R.string.config_photo_thumbnail_layout;

        /**
         * The three layout variants (_new_official_app, _old_official_app, _old_fennoria) are
         * independent. This class holds no current layout choice.
         */
        public static int config_photo_thumbnail_layout_new_official_app = R.string.config_photo_thumbnail_layout_new_official_app;

        public static int config_photo_thumbnail_layout_old_official_app = R.string.config_photo_thumbnail_layout_old_official_app;

        public static int config_photo_thumbnail_layout_old_fennoria = R.string.config_photo_thumbnail_layout_old_fennoria;

        public static int config_post_category = R.string.config_post_category;

        /**
         * This field holds only a copied int. No address family or network preference is stored or
         * applied here.
         */
        public static int config_prefer_ipv4_address = R.string.config_prefer_ipv4_address;

        public static int config_prefer_ipv4_address_summary = R.string.config_prefer_ipv4_address_summary;

        public static int config_prefer_protocol = R.string.config_prefer_protocol;

        public static int config_prefer_protocol_summary = R.string.config_prefer_protocol_summary;

        /**
         * The config_prefs_ fields that follow include _clear, _clear_confirm_message and
         * _clear_font. Each is a separate static int, with nothing shared between them.
         */
        public static int config_prefs_clear = R.string.config_prefs_clear;

        public static int config_prefs_clear_confirm_message = R.string.config_prefs_clear_confirm_message;

        public static int config_prefs_clear_font = R.string.config_prefs_clear_font;

        public static int config_prefs_export = R.string.config_prefs_export;

        public static int config_prefs_export_summary = R.string.config_prefs_export_summary;

        public static int config_prefs_import = R.string.config_prefs_import;

        public static int config_prefs_import_confirm_message = R.string.config_prefs_import_confirm_message;

        public static int config_prefs_import_summary = R.string.config_prefs_import_summary;

        public static int config_premium_summary = R.string.config_premium_summary;

        public static int config_premium_title = R.string.config_premium_title;

        /**
         * Digit suffixes such as category1 and category2 name separate fields, not elements of an
         * array. Nothing here indexes them by number.
         */
        public static int config_preview_of_attached_photo_category1 = R.string.config_preview_of_attached_photo_category1;

        /**
         * The partner of category1 above. Adding a category3 would need both a new line here and a
         * matching R.string field.
         */
        public static int config_preview_of_attached_photo_category2 = R.string.config_preview_of_attached_photo_category2;

        public static int config_refresh_timeline_after_tweet_summary = R.string.config_refresh_timeline_after_tweet_summary;

        public static int config_refresh_timeline_after_tweet_title = R.string.config_refresh_timeline_after_tweet_title;

        public static int config_reply_notification_ticker_type = R.string.config_reply_notification_ticker_type;

        public static int config_reset_image_save_directory = R.string.config_reset_image_save_directory;

        public static int config_reset_image_save_directory_confirm = R.string.config_reset_image_save_directory_confirm;

        /**
         * Despite the name, nothing in this class resets anything. It only copies
         * R.string.config_reset_tab_data.
         */
        public static int config_reset_tab_data = R.string.config_reset_tab_data;

        public static int config_reset_tab_data_confirm_message = R.string.config_reset_tab_data_confirm_message;

        public static int config_save_record_count_for_timeline = R.string.config_save_record_count_for_timeline;

        public static int config_save_record_count_for_timeline_summary = R.string.config_save_record_count_for_timeline_summary;

        public static int config_save_record_count_without_timeline = R.string.config_save_record_count_without_timeline;

        public static int config_save_record_count_without_timeline_summary = R.string.config_save_record_count_without_timeline_summary;

        public static int config_screen_orientation = R.string.config_screen_orientation;

        /**
         * This starts the config_scroll_pos_after_acquired_gap family: the base name plus _bottom,
         * _confirm_each_time, _summary and _top. They are five fields with no shared state.
         */
        public static int config_scroll_pos_after_acquired_gap = R.string.config_scroll_pos_after_acquired_gap;

        public static int config_scroll_pos_after_acquired_gap_bottom = R.string.config_scroll_pos_after_acquired_gap_bottom;

        public static int config_scroll_pos_after_acquired_gap_confirm_each_time = R.string.config_scroll_pos_after_acquired_gap_confirm_each_time;

        public static int config_scroll_pos_after_acquired_gap_summary = R.string.config_scroll_pos_after_acquired_gap_summary;

        public static int config_scroll_pos_after_acquired_gap_top = R.string.config_scroll_pos_after_acquired_gap_top;

        /**
         * The new_tweet family mirrors the gap family above, but with _keep where that family has
         * _confirm_each_time. Each variant exists only because R.string declares it.
         */
        public static int config_scroll_pos_after_acquired_new_tweet = R.string.config_scroll_pos_after_acquired_new_tweet;

        public static int config_scroll_pos_after_acquired_new_tweet_bottom = R.string.config_scroll_pos_after_acquired_new_tweet_bottom;

        public static int config_scroll_pos_after_acquired_new_tweet_keep = R.string.config_scroll_pos_after_acquired_new_tweet_keep;

        public static int config_scroll_pos_after_acquired_new_tweet_summary = R.string.config_scroll_pos_after_acquired_new_tweet_summary;

        public static int config_scroll_pos_after_acquired_new_tweet_top = R.string.config_scroll_pos_after_acquired_new_tweet_top;

        public static int config_search_category = R.string.config_search_category;

        public static int config_search_lang = R.string.config_search_lang;

        /**
         * config_select_font_choose_font_file and config_select_font_file are distinct fields.
         * Their overlapping wording has no effect in this class.
         */
        public static int config_select_font_choose_font_file = R.string.config_select_font_choose_font_file;

        public static int config_select_font_file = R.string.config_select_font_file;

        public static int config_set_read_after_shown = R.string.config_set_read_after_shown;

        public static int config_set_read_after_shown_summary = R.string.config_set_read_after_shown_summary;

        public static int config_show_actionbar_tweet_button = R.string.config_show_actionbar_tweet_button;

        public static int config_show_actionbar_tweet_button_summary = R.string.config_show_actionbar_tweet_button_summary;

        /**
         * The _title_summary suffix shows that names here do not follow a strict base plus
         * _summary or _title pattern. Whatever R.string declares is mirrored as is.
         */
        public static int config_show_after_composed_banner_ad_title = R.string.config_show_after_composed_banner_ad_title;

        public static int config_show_after_composed_banner_ad_title_summary = R.string.config_show_after_composed_banner_ad_title_summary;

        public static int config_show_auto_scroll_button = R.string.config_show_auto_scroll_button;

        public static int config_show_auto_scroll_button_summary = R.string.config_show_auto_scroll_button_summary;

        /**
         * This field's partner summary is named config_show_rt_bt_rn_on_top_summary, further down,
         * not config_show_bt_rn_on_top_summary. Only callers link the two.
         */
        public static int config_show_bt_rn_on_top = R.string.config_show_bt_rn_on_top;

        public static int config_show_conversation_from_bottom = R.string.config_show_conversation_from_bottom;

        public static int config_show_conversation_from_bottom_summary = R.string.config_show_conversation_from_bottom_summary;

        public static int config_show_dm_notification = R.string.config_show_dm_notification;

        public static int config_show_follow_count_on_search_result = R.string.config_show_follow_count_on_search_result;

        public static int config_show_follow_count_on_search_result_summary = R.string.config_show_follow_count_on_search_result_summary;

        public static int config_show_follow_count_on_timeline = R.string.config_show_follow_count_on_timeline;

        public static int config_show_follow_count_on_timeline_summary = R.string.config_show_follow_count_on_timeline_summary;

        public static int config_show_followers_count_bar = R.string.config_show_followers_count_bar;

        public static int config_show_followers_count_bar_summary = R.string.config_show_followers_count_bar_summary;

        /**
         * _dialog_title appears without a matching _dialog_summary field here. The set of fields
         * is exactly the set declared, with no implied companions.
         */
        public static int config_show_image_save_confirm_dialog_title = R.string.config_show_image_save_confirm_dialog_title;

        public static int config_show_image_url = R.string.config_show_image_url;

        public static int config_show_image_url_summary = R.string.config_show_image_url_summary;

        public static int config_show_link_area = R.string.config_show_link_area;

        public static int config_show_link_area_summary = R.string.config_show_link_area_summary;

        /**
         * mushroom is kept as written. Names are not checked against anything in this class.
         */
        public static int config_show_mushroom_button = R.string.config_show_mushroom_button;

        public static int config_show_mushroom_button_summary = R.string.config_show_mushroom_button_summary;

        public static int config_show_mutual_mark = R.string.config_show_mutual_mark;

        public static int config_show_mutual_mark_summary = R.string.config_show_mutual_mark_summary;

        public static int config_show_new_message_from_bottom = R.string.config_show_new_message_from_bottom;

        public static int config_show_new_message_from_bottom_summary = R.string.config_show_new_message_from_bottom_summary;

        public static int config_show_new_tweet_notification = R.string.config_show_new_tweet_notification;

        public static int config_show_new_tweet_notification_summary = R.string.config_show_new_tweet_notification_summary;

        public static int config_show_notification_button = R.string.config_show_notification_button;

        /**
         * A run of config_show_ toggles-by-name continues. Each copy is a simple int; no
         * visibility state is held here.
         */
        public static int config_show_pinned_tweet = R.string.config_show_pinned_tweet;

        public static int config_show_pinned_tweet_summary = R.string.config_show_pinned_tweet_summary;

        public static int config_show_quote_count = R.string.config_show_quote_count;

        public static int config_show_quote_count_summary = R.string.config_show_quote_count_summary;

        /**
         * config_show_rate_limit_on_title has its _summary below. Each of the two fields copies
         * its own R.string field and nothing else.
         */
        public static int config_show_rate_limit_on_title = R.string.config_show_rate_limit_on_title;

        public static int config_show_rate_limit_on_title_summary = R.string.config_show_rate_limit_on_title_summary;

        public static int config_show_remain_tweet_length = R.string.config_show_remain_tweet_length;

        public static int config_show_remain_tweet_length_summary = R.string.config_show_remain_tweet_length_summary;

        public static int config_show_reply_notification = R.string.config_show_reply_notification;

        public static int config_show_reply_user_thumbnail = R.string.config_show_reply_user_thumbnail;

        public static int config_show_reply_user_thumbnail_summary = R.string.config_show_reply_user_thumbnail_summary;

        /**
         * This is the _summary partner of config_show_bt_rn_on_top further up. The rt in its name
         * does not appear in that field's name, so a search by exact partner name would miss it.
         */
        public static int config_show_rt_bt_rn_on_top_summary = R.string.config_show_rt_bt_rn_on_top_summary;

        public static int config_show_rt_confirm_dialog_title = R.string.config_show_rt_confirm_dialog_title;

        /**
         * The _taittsuu suffix marks a variant of the field above. It is stored separately, and
         * nothing here chooses between the two.
         */
        public static int config_show_rt_confirm_dialog_title_taittsuu = R.string.config_show_rt_confirm_dialog_title_taittsuu;

        public static int config_show_rt_on_top = R.string.config_show_rt_on_top;

        public static int config_show_server_info = R.string.config_show_server_info;

        public static int config_show_server_info_summary = R.string.config_show_server_info_summary;

        /**
         * Long compound names like this one compile to a single field reference at each call site.
         * The length does not slow access.
         */
        public static int config_show_soft_keyboard_activated_plain_search_tab = R.string.config_show_soft_keyboard_activated_plain_search_tab;

        public static int config_show_soft_keyboard_activated_plain_search_tab_summary = R.string.config_show_soft_keyboard_activated_plain_search_tab_summary;

        public static int config_show_source_app = R.string.config_show_source_app;

        public static int config_show_source_app_summary = R.string.config_show_source_app_summary;

        public static int config_show_translation_link = R.string.config_show_translation_link;

        public static int config_show_translation_link_summary = R.string.config_show_translation_link_summary;

        public static int config_show_tweet_confirm_dialog_summary = R.string.config_show_tweet_confirm_dialog_summary;

        public static int config_show_tweet_confirm_dialog_title = R.string.config_show_tweet_confirm_dialog_title;

        /**
         * Two variants follow: _background_of_profile and _below_profile. Like all sibling names
         * here, they hold separate ints.
         */
        public static int config_side_menu_background_image = R.string.config_side_menu_background_image;

        public static int config_side_menu_background_image_background_of_profile = R.string.config_side_menu_background_image_background_of_profile;

        public static int config_side_menu_background_image_below_profile = R.string.config_side_menu_background_image_below_profile;

        public static int config_side_menu_category = R.string.config_side_menu_category;

        public static int config_snackbar_for_like_rt_notice = R.string.config_snackbar_for_like_rt_notice;

        public static int config_snackbar_for_like_rt_notice_summary = R.string.config_snackbar_for_like_rt_notice_summary;

        public static int config_subscription_settings_category = R.string.config_subscription_settings_category;

        /**
         * Keeps the name exactly as R.string declares it, trailing _s included. The suffix means
         * nothing to this class.
         */
        public static int config_subscription_via_zonepane_s = R.string.config_subscription_via_zonepane_s;

        public static int config_subscription_via_zonepane_s_summary = R.string.config_subscription_via_zonepane_s_summary;

        /**
         * config_summary_default_off and config_summary_default_on are two separate fields. No
         * default value is stored in this class.
         */
        public static int config_summary_default_off = R.string.config_summary_default_off;

        public static int config_summary_default_on = R.string.config_summary_default_on;

        public static int config_swipe_refresh_trigger_distance = R.string.config_swipe_refresh_trigger_distance;

        public static int config_swipe_refresh_trigger_distance_summary = R.string.config_swipe_refresh_trigger_distance_summary;

        public static int config_tab_icon = R.string.config_tab_icon;

        public static int config_tab_icon_summary = R.string.config_tab_icon_summary;

        /**
         * _summary precedes _title here by sort order, matching the pattern seen earlier. Position
         * changes no value.
         */
        public static int config_tab_reload_suppression_interval_summary = R.string.config_tab_reload_suppression_interval_summary;

        public static int config_tab_reload_suppression_interval_title = R.string.config_tab_reload_suppression_interval_title;

        /**
         * The config_tap_ex family begins here. Its _left, _right, _long and _summary combinations
         * amount to nine separate fields, counting this base name and _preview_post.
         */
        public static int config_tap_ex = R.string.config_tap_ex;

        public static int config_tap_ex_action_left = R.string.config_tap_ex_action_left;

        public static int config_tap_ex_action_left_long = R.string.config_tap_ex_action_left_long;

        public static int config_tap_ex_action_left_long_summary = R.string.config_tap_ex_action_left_long_summary;

        public static int config_tap_ex_action_left_summary = R.string.config_tap_ex_action_left_summary;

        public static int config_tap_ex_action_right = R.string.config_tap_ex_action_right;

        public static int config_tap_ex_action_right_long = R.string.config_tap_ex_action_right_long;

        public static int config_tap_ex_action_right_long_summary = R.string.config_tap_ex_action_right_long_summary;

        public static int config_tap_ex_action_right_summary = R.string.config_tap_ex_action_right_summary;

        public static int config_tap_ex_preview_post = R.string.config_tap_ex_preview_post;

        /**
         * The config_tap_menu_ fields are independent. Move-left and move-right entries do not
         * reference each other.
         */
        public static int config_tap_menu_add = R.string.config_tap_menu_add;

        public static int config_tap_menu_change_function = R.string.config_tap_menu_change_function;

        public static int config_tap_menu_move_to_left = R.string.config_tap_menu_move_to_left;

        public static int config_tap_menu_move_to_right = R.string.config_tap_menu_move_to_right;

        public static int config_tap_menu_remove = R.string.config_tap_menu_remove;

        public static int config_tap_menu_title = R.string.config_tap_menu_title;

        /**
         * config_theme is a single int copy. Theme data itself is not held in this class.
         */
        public static int config_theme = R.string.config_theme;

        public static int config_thumb_size = R.string.config_thumb_size;

        public static int config_thumb_size_summary = R.string.config_thumb_size_summary;

        public static int config_timeline_action_settings_category = R.string.config_timeline_action_settings_category;

        public static int config_timeline_compose_category = R.string.config_timeline_compose_category;

        public static int config_timeline_display_settings_category = R.string.config_timeline_display_settings_category;

        public static int config_timeline_display_settings_category_summary = R.string.config_timeline_display_settings_category_summary;

        public static int config_timeline_settings_category = R.string.config_timeline_settings_category;

        public static int config_toolbar = R.string.config_toolbar;

        /**
         * config_toolbar_height and config_toolbar_height_change are separate. No height value or
         * unit exists here.
         */
        public static int config_toolbar_height = R.string.config_toolbar_height;

        public static int config_toolbar_height_change = R.string.config_toolbar_height_change;

        public static int config_translation_settings_category = R.string.config_translation_settings_category;

        /**
         * config_tweet_design1 and config_tweet_design2 are two fields. The trailing digit is part
         * of each name, not an index.
         */
        public static int config_tweet_design1 = R.string.config_tweet_design1;

        public static int config_tweet_design2 = R.string.config_tweet_design2;

        public static int config_tweet_font_size = R.string.config_tweet_font_size;

        /**
         * _summary precedes _title by sort order again. The two fields are unrelated at run time.
         */
        public static int config_tweet_get_limit_summary = R.string.config_tweet_get_limit_summary;

        public static int config_tweet_get_limit_title = R.string.config_tweet_get_limit_title;

        public static int config_tweet_load = R.string.config_tweet_load;

        /**
         * config_twicca_plugin is a copied int. No plugin discovery happens in this class.
         */
        public static int config_twicca_plugin = R.string.config_twicca_plugin;

        public static int config_unread_count_on_right_of_title = R.string.config_unread_count_on_right_of_title;

        public static int config_unread_count_on_right_of_title_summary = R.string.config_unread_count_on_right_of_title_summary;

        public static int config_upload_image_quality_summary = R.string.config_upload_image_quality_summary;

        public static int config_upload_image_quality_title = R.string.config_upload_image_quality_title;

        public static int config_upload_image_size_summary = R.string.config_upload_image_size_summary;

        public static int config_upload_image_size_title = R.string.config_upload_image_size_title;

        public static int config_use_cloud_translation = R.string.config_use_cloud_translation;

        public static int config_use_cloud_translation_summary = R.string.config_use_cloud_translation_summary;

        /**
         * A long _not_available_due_to_not_subscribed variant sits beside _summary. Each is an
         * independent field; this class checks no subscription.
         */
        public static int config_use_cloud_translation_summary_not_available_due_to_not_subscribed = R.string.config_use_cloud_translation_summary_not_available_due_to_not_subscribed;

        public static int config_use_cloud_translation_trial = R.string.config_use_cloud_translation_trial;

        public static int config_use_cloud_translation_trial_summary = R.string.config_use_cloud_translation_trial_summary;

        public static int config_use_favorite = R.string.config_use_favorite;

        public static int config_use_favorite_summary = R.string.config_use_favorite_summary;

        public static int config_use_gps_to_get_trend_location = R.string.config_use_gps_to_get_trend_location;

        /**
         * The _v2 in the name is part of the identifier. No versioned behaviour is chosen here.
         */
        public static int config_use_home_timeline_v2 = R.string.config_use_home_timeline_v2;

        public static int config_use_home_timeline_v2_confirm_message = R.string.config_use_home_timeline_v2_confirm_message;

        public static int config_use_home_timeline_v2_summary = R.string.config_use_home_timeline_v2_summary;

        public static int config_use_interval_notification = R.string.config_use_interval_notification;

        public static int config_use_interval_notification_summary = R.string.config_use_interval_notification_summary;

        /**
         * config_use_liked_order_likes_summary has no bare title partner in this class. Only the
         * names R.string declares and this file mirrors exist.
         */
        public static int config_use_liked_order_likes_summary = R.string.config_use_liked_order_likes_summary;

        public static int config_use_material_design_dialog = R.string.config_use_material_design_dialog;

        public static int config_use_mlkit_translation_after_cloud_translation = R.string.config_use_mlkit_translation_after_cloud_translation;

        public static int config_use_mlkit_translation_after_cloud_translation_summary = R.string.config_use_mlkit_translation_after_cloud_translation_summary;

        public static int config_use_official_app_for_tweet_operation = R.string.config_use_official_app_for_tweet_operation;

        public static int config_use_official_app_for_tweet_operation_summary = R.string.config_use_official_app_for_tweet_operation_summary;

        /**
         * realm in this name is kept as written. The field holds an int, with no storage engine
         * involved in this class.
         */
        public static int config_use_raw_data_store_realm = R.string.config_use_raw_data_store_realm;

        public static int config_use_rounded_thumbnail = R.string.config_use_rounded_thumbnail;

        public static int config_use_rounded_thumbnail_summary = R.string.config_use_rounded_thumbnail_summary;

        public static int config_use_screen_name_completion = R.string.config_use_screen_name_completion;

        public static int config_use_screen_name_completion_summary = R.string.config_use_screen_name_completion_summary;

        public static int config_user_icon_thumbnail_category = R.string.config_user_icon_thumbnail_category;

        public static int config_userstream_animation_type = R.string.config_userstream_animation_type;

        public static int config_userstream_auto_start = R.string.config_userstream_auto_start;

        public static int config_userstream_auto_start_summary = R.string.config_userstream_auto_start_summary;

        public static int config_userstream_keep_screen_on = R.string.config_userstream_keep_screen_on;

        public static int config_userstream_keep_screen_on_summary = R.string.config_userstream_keep_screen_on_summary;

        public static int config_userstream_settings_category = R.string.config_userstream_settings_category;

        public static int config_v2_tweet_post_summary = R.string.config_v2_tweet_post_summary;

        public static int config_v2_tweet_post_title = R.string.config_v2_tweet_post_title;

        /**
         * The config_volume_key_ fields list functions by name only. Each is a standalone int,
         * with no ordering or mapping between them.
         */
        public static int config_volume_key_down_function = R.string.config_volume_key_down_function;

        public static int config_volume_key_nextaccount = R.string.config_volume_key_nextaccount;

        public static int config_volume_key_nexttab = R.string.config_volume_key_nexttab;

        public static int config_volume_key_previousaccount = R.string.config_volume_key_previousaccount;

        public static int config_volume_key_prevtab = R.string.config_volume_key_prevtab;

        public static int config_volume_key_scrolldown = R.string.config_volume_key_scrolldown;

        public static int config_volume_key_scrollup = R.string.config_volume_key_scrollup;

        public static int config_volume_key_up_function = R.string.config_volume_key_up_function;

        public static int config_volume_key_userstream = R.string.config_volume_key_userstream;

        /**
         * config_volume_key_volume ends the volume key group. Appending more entries requires
         * matching R.string fields to exist.
         */
        public static int config_volume_key_volume = R.string.config_volume_key_volume;

        public static int config_wrap_name_line = R.string.config_wrap_name_line;

        public static int config_wrap_name_line_summary = R.string.config_wrap_name_line_summary;

        /**
         * confirm_ fields begin here. Confirmation logic, if any, is outside this class; these are
         * copied ints.
         */
        public static int confirm_create_like_with_official_app = R.string.confirm_create_like_with_official_app;

        public static int confirm_open_browser_for_fedibird_function_of = R.string.confirm_open_browser_for_fedibird_function_of;

        public static int confirm_retweet_with_official_app = R.string.confirm_retweet_with_official_app;

        public static int confirm_to_add_mute_word = R.string.confirm_to_add_mute_word;

        public static int continue_to_trial = R.string.continue_to_trial;

        /**
         * The conversion_ fields (_aborted, _failed, _stop_confirm, _succeeded) are separate. No
         * conversion state is tracked here.
         */
        public static int conversion_aborted = R.string.conversion_aborted;

        public static int conversion_failed = R.string.conversion_failed;

        public static int conversion_stop_confirm = R.string.conversion_stop_confirm;

        public static int conversion_succeeded = R.string.conversion_succeeded;

        public static int converting = R.string.converting;

        /**
         * A short name like copy causes no clash here. It is scoped by this holder, and copy is
         * not a Java keyword.
         */
        public static int copy = R.string.copy;

        public static int copy_link = R.string.copy_link;

        public static int could_not_authenticate_you_re_authorize_confirm_message = R.string.could_not_authenticate_you_re_authorize_confirm_message;

        public static int create_clip_public = R.string.create_clip_public;

        /**
         * Another _favorite and _like pair. As before, each half copies its own R.string field,
         * and nothing here selects between them.
         */
        public static int created_favorite_message_favorite = R.string.created_favorite_message_favorite;

        public static int created_favorite_message_like = R.string.created_favorite_message_like;

        public static int created_saved_search_message = R.string.created_saved_search_message;

        public static int custom_emoji_no_new_emojis = R.string.custom_emoji_no_new_emojis;

        public static int custom_emoji_picker_activity_title = R.string.custom_emoji_picker_activity_title;

        public static int custom_emoji_picker_delete = R.string.custom_emoji_picker_delete;

        public static int custom_emoji_picker_select = R.string.custom_emoji_picker_select;

        /**
         * daily_inline_translation_limit_is_exceeded holds a copied int. No counting or limit
         * checking is done in this class.
         */
        public static int daily_inline_translation_limit_is_exceeded = R.string.daily_inline_translation_limit_is_exceeded;

        public static int dark_theme = R.string.dark_theme;

        public static int dark_theme_info = R.string.dark_theme_info;

        public static int dark_theme_same_as_light_theme = R.string.dark_theme_same_as_light_theme;

        /**
         * The debug_mode_ entries initialize like all others. They are present whether or not any
         * debug path in the rest of the program reads them.
         */
        public static int debug_mode_cancel = R.string.debug_mode_cancel;

        public static int debug_mode_canceled = R.string.debug_mode_canceled;

        public static int debug_mode_check_update = R.string.debug_mode_check_update;

        public static int debug_mode_confirm_message = R.string.debug_mode_confirm_message;

        public static int debug_mode_confirm_title = R.string.debug_mode_confirm_title;

        public static int debug_mode_entered = R.string.debug_mode_entered;

        public static int debug_mode_menu = R.string.debug_mode_menu;

        public static int debug_mode_send_debug_log = R.string.debug_mode_send_debug_log;

        public static int debug_mode_send_debug_log_confirm_message = R.string.debug_mode_send_debug_log_confirm_message;

        public static int debug_mode_send_debug_log_confirm_title = R.string.debug_mode_send_debug_log_confirm_title;

        public static int debug_mode_send_debug_log_short = R.string.debug_mode_send_debug_log_short;

        /**
         * default_color is a legal identifier even though default alone is a Java keyword. A field
         * named exactly like a keyword could not be declared here, so such an R.string name could
         * not be mirrored.
         */
        public static int default_color = R.string.default_color;

        /**
         * Like default_color above, default_text only starts with a keyword, so it compiles as an
         * ordinary identifier.
         */
        public static int default_text = R.string.default_text;

        public static int delete_and_edit_warning = R.string.delete_and_edit_warning;

        public static int delete_and_redraft_warning = R.string.delete_and_redraft_warning;

        public static int delete_chat_message_confirm_message = R.string.delete_chat_message_confirm_message;

        public static int delete_confirm_message = R.string.delete_confirm_message;

        public static int delete_dm_confirm_message = R.string.delete_dm_confirm_message;

        public static int delete_emoji_reaction = R.string.delete_emoji_reaction;

        public static int delete_emoji_reaction_confirm = R.string.delete_emoji_reaction_confirm;

        /**
         * delete_for_me is an independent entry. Its name reflects nothing this class enforces.
         */
        public static int delete_for_me = R.string.delete_for_me;

        public static int delete_hashtag_confirm = R.string.delete_hashtag_confirm;

        public static int delete_list_confirm_message = R.string.delete_list_confirm_message;

        public static int deleted_list = R.string.deleted_list;

        public static int deleted_message = R.string.deleted_message;

        public static int deleted_saved_search_message = R.string.deleted_saved_search_message;

        public static int destroy_block_message = R.string.destroy_block_message;

        public static int destroy_block_user_confirm_message = R.string.destroy_block_user_confirm_message;

        public static int destroy_from_list_confirm_message = R.string.destroy_from_list_confirm_message;

        /**
         * destroyed_favorite_message_favorite and _like form another pair with no link in this
         * class.
         */
        public static int destroyed_favorite_message_favorite = R.string.destroyed_favorite_message_favorite;

        public static int destroyed_favorite_message_like = R.string.destroyed_favorite_message_like;

        public static int detail = R.string.detail;

        public static int display_name = R.string.display_name;

        public static int dm_not_allowed_and_re_authorize_confirm_message = R.string.dm_not_allowed_and_re_authorize_confirm_message;

        /**
         * double_quote holds an int copy. It contains no quote character.
         */
        public static int double_quote = R.string.double_quote;

        public static int download_translation_ml_data_confirm_message = R.string.download_translation_ml_data_confirm_message;

        public static int draft_remove = R.string.draft_remove;

        public static int draft_remove_confirm_message = R.string.draft_remove_confirm_message;

        public static int draft_remove_confirm_title = R.string.draft_remove_confirm_title;

        /**
         * drafts, drafts_and_tweet_history and drafts_only are three distinct fields. Nothing here
         * filters drafts.
         */
        public static int drafts = R.string.drafts;

        public static int drafts_and_tweet_history = R.string.drafts_and_tweet_history;

        public static int drafts_only = R.string.drafts_only;

        public static int drawer_close = R.string.drawer_close;

        public static int drawer_open = R.string.drawer_open;

        public static int edit_file_attached_toot_warning = R.string.edit_file_attached_toot_warning;

        public static int edited = R.string.edited;

        public static int edited_tweet = R.string.edited_tweet;

        /**
         * emoji_property and the emoji_ fields below are independent. No emoji data lives in this
         * class.
         */
        public static int emoji_property = R.string.emoji_property;

        public static int emoji_reactioned = R.string.emoji_reactioned;

        public static int emoji_unreactioned = R.string.emoji_unreactioned;

        /**
         * emojipicker_ is written as one word, unlike other emoji_ names. Names must match
         * R.string exactly, so the difference is kept.
         */
        public static int emojipicker_guide_dialog_download = R.string.emojipicker_guide_dialog_download;

        public static int emojipicker_guide_dialog_message = R.string.emojipicker_guide_dialog_message;

        public static int emojipicker_guide_dialog_title = R.string.emojipicker_guide_dialog_title;

        public static int enter_password = R.string.enter_password;

        /**
         * The mail in this field's name is part of an identifier; no address is stored here.
         */
        public static int enter_username_or_mail_address = R.string.enter_username_or_mail_address;

        public static int error_occurred = R.string.error_occurred;

        public static int event_log_delete_confirm_message = R.string.event_log_delete_confirm_message;

        public static int event_log_delete_confirm_title = R.string.event_log_delete_confirm_title;

        public static int event_log_information = R.string.event_log_information;

        /**
         * A digit inside an identifier, as in 1_tweet, is legal, but a name may not start with
         * one. R.string names mirrored here begin with a letter.
         */
        public static int event_log_message_1_tweet = R.string.event_log_message_1_tweet;

        public static int event_log_message_bs_post_compose_failed = R.string.event_log_message_bs_post_compose_failed;

        public static int event_log_message_bs_post_compose_success = R.string.event_log_message_bs_post_compose_success;

        /**
         * event_log_message_n_tweets and event_log_message_1_tweet are separate fields. This class
         * does no plural or count-based choice between them.
         */
        public static int event_log_message_n_tweets = R.string.event_log_message_n_tweets;

        public static int event_log_message_new_message = R.string.event_log_message_new_message;

        public static int event_log_message_new_reply = R.string.event_log_message_new_reply;

        /**
         * The _failed variant below is a separate field. Success and failure messages share no
         * state here.
         */
        public static int event_log_message_new_tweets = R.string.event_log_message_new_tweets;

        public static int event_log_message_new_tweets_failed = R.string.event_log_message_new_tweets_failed;

        public static int event_log_message_no_new_message = R.string.event_log_message_no_new_message;

        public static int event_log_message_no_new_reply = R.string.event_log_message_no_new_reply;

        public static int event_log_message_no_new_tweets = R.string.event_log_message_no_new_tweets;

        /**
         * The _note_, _toot_ and _tweet_ compose result pairs that follow give six separate
         * fields. No service-based dispatch happens in this class.
         */
        public static int event_log_message_note_compose_failed = R.string.event_log_message_note_compose_failed;

        public static int event_log_message_note_compose_success = R.string.event_log_message_note_compose_success;

        public static int event_log_message_toot_compose_failed = R.string.event_log_message_toot_compose_failed;

        public static int event_log_message_toot_compose_success = R.string.event_log_message_toot_compose_success;

        public static int event_log_message_tweet_compose_failed = R.string.event_log_message_tweet_compose_failed;

        public static int event_log_message_tweet_compose_success = R.string.event_log_message_tweet_compose_success;

        public static int exclude_channel_notes = R.string.exclude_channel_notes;

        /**
         * expiration_date_exceeded and its _message variant hold ints. No dates are read or
         * compared here.
         */
        public static int expiration_date_exceeded = R.string.expiration_date_exceeded;

        public static int expiration_date_exceeded_message = R.string.expiration_date_exceeded_message;

        public static int exported = R.string.exported;

        /**
         * This long name is mirrored verbatim. Splitting or shortening it would break the match
         * with R.string.
         */
        public static int failed_to_authorize_to_twitter_and_confirm_to_reauthorize = R.string.failed_to_authorize_to_twitter_and_confirm_to_reauthorize;

        public static int failed_to_delete_post_but_edit = R.string.failed_to_delete_post_but_edit;

        public static int failed_to_load_image_and_try_again = R.string.failed_to_load_image_and_try_again;

        public static int fatal_authenticate_error_message = R.string.fatal_authenticate_error_message;

        /**
         * favorite_confirm_message_favorite and _like pair again. Both copy their own R.string
         * fields independently.
         */
        public static int favorite_confirm_message_favorite = R.string.favorite_confirm_message_favorite;

        public static int favorite_confirm_message_like = R.string.favorite_confirm_message_like;

        public static int filter = R.string.filter;

        /**
         * The follow_ fields are independent of followed_ and following below. Sort order puts
         * them together, but they share no state.
         */
        public static int follow = R.string.follow;

        public static int follow_confirm_message = R.string.follow_confirm_message;

        public static int follow_confirm_title = R.string.follow_confirm_title;

        public static int follow_done = R.string.follow_done;

        public static int follow_management = R.string.follow_management;

        public static int follow_or_unfollow = R.string.follow_or_unfollow;

        public static int follow_request_authorized = R.string.follow_request_authorized;

        public static int follow_request_rejected = R.string.follow_request_rejected;

        public static int followed = R.string.followed;

        /**
         * followed_by, followed_by_and_one_other and followed_by_and_others are three fields. This
         * class performs no count-based choice among them.
         */
        public static int followed_by = R.string.followed_by;

        public static int followed_by_and_one_other = R.string.followed_by_and_one_other;

        public static int followed_by_and_others = R.string.followed_by_and_others;

        public static int following = R.string.following;

        public static int force_reload = R.string.force_reload;

        public static int force_relogin = R.string.force_relogin;

        public static int found_new_reply_tweets = R.string.found_new_reply_tweets;

        public static int free_edition_update_confirm_message = R.string.free_edition_update_confirm_message;

        public static int free_edition_update_confirm_title = R.string.free_edition_update_confirm_title;

        /**
         * hashtag and the hashtag_menu_ fields are separate ints. Hashtag handling lives outside
         * this class.
         */
        public static int hashtag = R.string.hashtag;

        public static int hashtag_menu_mute = R.string.hashtag_menu_mute;

        public static int hashtag_menu_remember = R.string.hashtag_menu_remember;

        public static int hashtag_menu_search = R.string.hashtag_menu_search;

        public static int hashtag_menu_tweet = R.string.hashtag_menu_tweet;

        public static int hashtag_remembered = R.string.hashtag_remembered;

        public static int hashtag_remove_confirm_message = R.string.hashtag_remove_confirm_message;

        public static int hashtag_remove_confirm_title = R.string.hashtag_remove_confirm_title;

        public static int hide_ad = R.string.hide_ad;

        public static int hide_read_reposts = R.string.hide_read_reposts;

        public static int hide_read_reposts_desc = R.string.hide_read_reposts_desc;

        public static int hide_replies_by_unfollowed = R.string.hide_replies_by_unfollowed;

        /**
         * hide_reposts_fold, hide_reposts_hide and hide_reposts_show are three distinct entries.
         * They are not an enumeration here.
         */
        public static int hide_reposts_fold = R.string.hide_reposts_fold;

        public static int hide_reposts_hide = R.string.hide_reposts_hide;

        public static int hide_reposts_show = R.string.hide_reposts_show;

        public static int hide_retweet = R.string.hide_retweet;

        public static int hide_retweet_done = R.string.hide_retweet_done;

        public static int image_menu = R.string.image_menu;

        public static int image_menu_preview = R.string.image_menu_preview;

        public static int image_menu_save = R.string.image_menu_save;

        /**
         * errror is spelled as R.string spells it. Changing it here alone would stop this line
         * compiling.
         */
        public static int image_size_errror = R.string.image_size_errror;

        public static int image_viewer_back_button = R.string.image_viewer_back_button;

        public static int image_viewer_save_image = R.string.image_viewer_save_image;

        public static int import_confirm_message = R.string.import_confirm_message;

        /**
         * inline_translation and its _trial_guide variants are separate copies. No translation
         * happens in this class.
         */
        public static int inline_translation = R.string.inline_translation;

        public static int inline_translation_trial_guide = R.string.inline_translation_trial_guide;

        public static int inline_translation_trial_guide_message = R.string.inline_translation_trial_guide_message;

        public static int instance_name_hint = R.string.instance_name_hint;

        public static int instance_name_label = R.string.instance_name_label;

        public static int interstitial_ad_notice_message = R.string.interstitial_ad_notice_message;

        /**
         * jump_to_other_tab1 through jump_to_other_tab3 are three fields, not an array. A fourth
         * would need its own line and R.string field.
         */
        public static int jump_to_other_tab1 = R.string.jump_to_other_tab1;

        public static int jump_to_other_tab2 = R.string.jump_to_other_tab2;

        public static int jump_to_other_tab3 = R.string.jump_to_other_tab3;

        public static int keywords = R.string.keywords;

        public static int known_followers = R.string.known_followers;

        /**
         * The label_search_query_guide_ fields are independent. Their suffixes (from, to, since,
         * until, lang, domain) hold no query logic here.
         */
        public static int label_search_query = R.string.label_search_query;

        public static int label_search_query_guide_domain = R.string.label_search_query_guide_domain;

        public static int label_search_query_guide_from = R.string.label_search_query_guide_from;

        public static int label_search_query_guide_from_me = R.string.label_search_query_guide_from_me;

        public static int label_search_query_guide_lang = R.string.label_search_query_guide_lang;

        public static int label_search_query_guide_since = R.string.label_search_query_guide_since;

        public static int label_search_query_guide_to = R.string.label_search_query_guide_to;

        public static int label_search_query_guide_to_me = R.string.label_search_query_guide_to_me;

        public static int label_search_query_guide_until = R.string.label_search_query_guide_until;

        public static int label_users = R.string.label_users;

        public static int language = R.string.language;

        public static int latest_tweet = R.string.latest_tweet;

        /**
         * liked_order and liked_order_likes are two separate fields, read independently by any
         * callers.
         */
        public static int liked_order = R.string.liked_order;

        public static int liked_order_likes = R.string.liked_order_likes;

        public static int list_created = R.string.list_created;

        public static int list_description_length_error = R.string.list_description_length_error;

        public static int list_description_text = R.string.list_description_text;

        public static int list_edited = R.string.list_edited;

        public static int list_exclusive = R.string.list_exclusive;

        public static int list_member_added = R.string.list_member_added;

        public static int list_member_destroyed = R.string.list_member_destroyed;

        public static int list_name_text = R.string.list_name_text;

        public static int load_another_locations = R.string.load_another_locations;

        public static int load_from_continued = R.string.load_from_continued;

        public static int load_from_latest = R.string.load_from_latest;

        public static int loaded_messages = R.string.loaded_messages;

        public static int local_only = R.string.local_only;

        /**
         * log_in, login and login_ variants below are distinct names. This class does not treat
         * them as aliases.
         */
        public static int log_in = R.string.log_in;

        public static int logged_in_as = R.string.logged_in_as;

        public static int login = R.string.login;

        public static int login_failed_and_login_with_browser_confirm = R.string.login_failed_and_login_with_browser_confirm;

        /**
         * Service-specific login_to_ fields each copy one R.string entry. No login flow is held
         * here.
         */
        public static int login_to_bluesky = R.string.login_to_bluesky;

        public static int login_to_mastodon = R.string.login_to_mastodon;

        public static int login_to_mastodon_instruction = R.string.login_to_mastodon_instruction;

        public static int login_to_misskey = R.string.login_to_misskey;

        public static int login_to_misskey_instruction = R.string.login_to_misskey_instruction;

        public static int login_to_taittsuu = R.string.login_to_taittsuu;

        public static int login_with_another_account = R.string.login_with_another_account;

        public static int login_with_browser = R.string.login_with_browser;

        public static int low_packet_mode_text = R.string.low_packet_mode_text;

        /**
         * The mastodon_replace_keyword_ block stores one int per name, with singular and plural
         * forms as separate fields. No lookup table or mapping between them is built here.
         */
        public static int mastodon_replace_keyword_boost = R.string.mastodon_replace_keyword_boost;

        public static int mastodon_replace_keyword_boost_renote_repost = R.string.mastodon_replace_keyword_boost_renote_repost;

        public static int mastodon_replace_keyword_boosts = R.string.mastodon_replace_keyword_boosts;

        public static int mastodon_replace_keyword_boosts_renotes_reposts = R.string.mastodon_replace_keyword_boosts_renotes_reposts;

        public static int mastodon_replace_keyword_favorite = R.string.mastodon_replace_keyword_favorite;

        public static int mastodon_replace_keyword_favorite_like = R.string.mastodon_replace_keyword_favorite_like;

        public static int mastodon_replace_keyword_favorites = R.string.mastodon_replace_keyword_favorites;

        public static int mastodon_replace_keyword_favorites_likes = R.string.mastodon_replace_keyword_favorites_likes;

        public static int mastodon_replace_keyword_like = R.string.mastodon_replace_keyword_like;

        public static int mastodon_replace_keyword_likes = R.string.mastodon_replace_keyword_likes;

        public static int mastodon_replace_keyword_note = R.string.mastodon_replace_keyword_note;

        public static int mastodon_replace_keyword_notes = R.string.mastodon_replace_keyword_notes;

        public static int mastodon_replace_keyword_post = R.string.mastodon_replace_keyword_post;

        public static int mastodon_replace_keyword_posts = R.string.mastodon_replace_keyword_posts;

        public static int mastodon_replace_keyword_renote = R.string.mastodon_replace_keyword_renote;

        public static int mastodon_replace_keyword_renotes = R.string.mastodon_replace_keyword_renotes;

        public static int mastodon_replace_keyword_repost = R.string.mastodon_replace_keyword_repost;

        public static int mastodon_replace_keyword_reposts = R.string.mastodon_replace_keyword_reposts;

        /**
         * retaiitsu and retaiitsus are kept exactly as R.string writes them. They are two more
         * entries in the keyword block.
         */
        public static int mastodon_replace_keyword_retaiitsu = R.string.mastodon_replace_keyword_retaiitsu;

        public static int mastodon_replace_keyword_retaiitsus = R.string.mastodon_replace_keyword_retaiitsus;

        public static int mastodon_replace_keyword_retweet = R.string.mastodon_replace_keyword_retweet;

        public static int mastodon_replace_keyword_retweets = R.string.mastodon_replace_keyword_retweets;

        public static int mastodon_replace_keyword_taiitsu = R.string.mastodon_replace_keyword_taiitsu;

        public static int mastodon_replace_keyword_taiitsus = R.string.mastodon_replace_keyword_taiitsus;

        public static int mastodon_replace_keyword_toot = R.string.mastodon_replace_keyword_toot;

        /**
         * Combined names like toot_note_post are single identifiers. This class does not split
         * them into parts.
         */
        public static int mastodon_replace_keyword_toot_note_post = R.string.mastodon_replace_keyword_toot_note_post;

        public static int mastodon_replace_keyword_toots = R.string.mastodon_replace_keyword_toots;

        public static int mastodon_replace_keyword_toots_notes_posts = R.string.mastodon_replace_keyword_toots_notes_posts;

        public static int mastodon_replace_keyword_tweet = R.string.mastodon_replace_keyword_tweet;

        public static int mastodon_replace_keyword_tweets = R.string.mastodon_replace_keyword_tweets;

        /**
         * maximize and minimize (further down) are unrelated fields. Window state is not tracked
         * here.
         */
        public static int maximize = R.string.maximize;

        public static int media_menu_preview = R.string.media_menu_preview;

        public static int menu_about = R.string.menu_about;

        /**
         * The menu_about_ variants (_light, _research, _taipane, _zonepane) are separate. No
         * edition choice happens in this class.
         */
        public static int menu_about_light = R.string.menu_about_light;

        public static int menu_about_research = R.string.menu_about_research;

        public static int menu_about_taipane = R.string.menu_about_taipane;

        public static int menu_about_zonepane = R.string.menu_about_zonepane;

        public static int menu_act_from_main_account = R.string.menu_act_from_main_account;

        public static int menu_add = R.string.menu_add;

        /**
         * menu_add_app_link has _taipane and _zonepane variants that copy their own R.string
         * fields. Choosing among them is left to callers.
         */
        public static int menu_add_app_link = R.string.menu_add_app_link;

        public static int menu_add_app_link_taipane = R.string.menu_add_app_link_taipane;

        public static int menu_add_app_link_zonepane = R.string.menu_add_app_link_zonepane;

        public static int menu_add_bookmark = R.string.menu_add_bookmark;

        public static int menu_add_bookmark_or_clip = R.string.menu_add_bookmark_or_clip;

        public static int menu_add_list = R.string.menu_add_list;

        public static int menu_add_note_to_clip = R.string.menu_add_note_to_clip;

        public static int menu_add_page_to_home = R.string.menu_add_page_to_home;

        public static int menu_add_search_tab_to_home = R.string.menu_add_search_tab_to_home;

        public static int menu_add_user_list_to_home = R.string.menu_add_user_list_to_home;

        public static int menu_api_history = R.string.menu_api_history;

        public static int menu_authorize_follow_request = R.string.menu_authorize_follow_request;

        public static int menu_auto_update_now = R.string.menu_auto_update_now;

        /**
         * menu_block, menu_block_dots and menu_block_this_tweet are three ints. The _dots suffix
         * carries no meaning in this class.
         */
        public static int menu_block = R.string.menu_block;

        public static int menu_block_dots = R.string.menu_block_dots;

        public static int menu_block_this_tweet = R.string.menu_block_this_tweet;

        public static int menu_boost = R.string.menu_boost;

        public static int menu_campaign_ad = R.string.menu_campaign_ad;

        public static int menu_cancel = R.string.menu_cancel;

        public static int menu_cancel_color_label_short = R.string.menu_cancel_color_label_short;

        public static int menu_cancel_image_only = R.string.menu_cancel_image_only;

        public static int menu_cancel_reply_to_other_tweet = R.string.menu_cancel_reply_to_other_tweet;

        public static int menu_change_account_color = R.string.menu_change_account_color;

        public static int menu_change_keyword = R.string.menu_change_keyword;

        public static int menu_change_name = R.string.menu_change_name;

        public static int menu_choose_tweets = R.string.menu_choose_tweets;

        public static int menu_clip_delete = R.string.menu_clip_delete;

        public static int menu_clip_delete_confirm = R.string.menu_clip_delete_confirm;

        public static int menu_close_tab_list = R.string.menu_close_tab_list;

        public static int menu_config = R.string.menu_config;

        public static int menu_copy = R.string.menu_copy;

        public static int menu_create_clip = R.string.menu_create_clip;

        /**
         * menu_create_favorite_favorite and _like form the next pair. They are independent copies.
         */
        public static int menu_create_favorite_favorite = R.string.menu_create_favorite_favorite;

        public static int menu_create_favorite_like = R.string.menu_create_favorite_like;

        public static int menu_create_list = R.string.menu_create_list;

        public static int menu_debug = R.string.menu_debug;

        /**
         * menu_delete_and_edit and menu_delete_and_redraft are separate fields. Neither action is
         * performed here.
         */
        public static int menu_delete_and_edit = R.string.menu_delete_and_edit;

        public static int menu_delete_and_redraft = R.string.menu_delete_and_redraft;

        public static int menu_delete_bookmark = R.string.menu_delete_bookmark;

        public static int menu_delete_from_block_list = R.string.menu_delete_from_block_list;

        public static int menu_delete_list_member = R.string.menu_delete_list_member;

        public static int menu_delete_message = R.string.menu_delete_message;

        public static int menu_delete_tab = R.string.menu_delete_tab;

        public static int menu_delete_user_from_list = R.string.menu_delete_user_from_list;

        public static int menu_disable_auto_scroll = R.string.menu_disable_auto_scroll;

        public static int menu_edit = R.string.menu_edit;

        public static int menu_edit_clip = R.string.menu_edit_clip;

        public static int menu_emoji_reaction = R.string.menu_emoji_reaction;

        public static int menu_emoji_reaction_add = R.string.menu_emoji_reaction_add;

        public static int menu_enable_auto_scroll = R.string.menu_enable_auto_scroll;

        public static int menu_event = R.string.menu_event;

        /**
         * fedibird in this name is kept as written. It is part of the identifier only.
         */
        public static int menu_fedibird_follow_subscribe_management = R.string.menu_fedibird_follow_subscribe_management;

        public static int menu_guide = R.string.menu_guide;

        public static int menu_hidden_button = R.string.menu_hidden_button;

        public static int menu_hide_attached_image_area = R.string.menu_hide_attached_image_area;

        public static int menu_hide_reply_area = R.string.menu_hide_reply_area;

        public static int menu_home = R.string.menu_home;

        public static int menu_import_design = R.string.menu_import_design;

        public static int menu_instance_info = R.string.menu_instance_info;

        public static int menu_list_delete = R.string.menu_list_delete;

        public static int menu_list_edit = R.string.menu_list_edit;

        public static int menu_list_member = R.string.menu_list_member;

        public static int menu_list_subscribe = R.string.menu_list_subscribe;

        /**
         * unscribe is copied from R.string as spelled. This class never corrects names.
         */
        public static int menu_list_unscribe = R.string.menu_list_unscribe;

        public static int menu_misc_block_mute = R.string.menu_misc_block_mute;

        public static int menu_move_down = R.string.menu_move_down;

        public static int menu_move_up = R.string.menu_move_up;

        public static int menu_mute = R.string.menu_mute;

        public static int menu_mute_chat = R.string.menu_mute_chat;

        public static int menu_new = R.string.menu_new;

        /**
         * menu_no_tap_ex_action is an ordinary entry. It does not represent an absent value in
         * this class.
         */
        public static int menu_no_tap_ex_action = R.string.menu_no_tap_ex_action;

        public static int menu_ok = R.string.menu_ok;

        public static int menu_open_by_other_account = R.string.menu_open_by_other_account;

        public static int menu_open_saved_search = R.string.menu_open_saved_search;

        public static int menu_open_tab_list = R.string.menu_open_tab_list;

        public static int menu_open_with_official_app = R.string.menu_open_with_official_app;

        public static int menu_page_config = R.string.menu_page_config;

        /**
         * The menu_pin_ note, post and toot fields and their menu_unpin_ counterparts further down
         * are six separate entries.
         */
        public static int menu_pin_note = R.string.menu_pin_note;

        public static int menu_pin_post = R.string.menu_pin_post;

        public static int menu_pin_toot = R.string.menu_pin_toot;

        public static int menu_quote = R.string.menu_quote;

        public static int menu_quote_disabled = R.string.menu_quote_disabled;

        public static int menu_quote_in_channel = R.string.menu_quote_in_channel;

        public static int menu_quote_tweet = R.string.menu_quote_tweet;

        public static int menu_refresh = R.string.menu_refresh;

        public static int menu_reject_follow_request = R.string.menu_reject_follow_request;

        public static int menu_remove_boost = R.string.menu_remove_boost;

        /**
         * menu_remove_favorite_favorite and _like are another pair with no link here.
         */
        public static int menu_remove_favorite_favorite = R.string.menu_remove_favorite_favorite;

        public static int menu_remove_favorite_like = R.string.menu_remove_favorite_like;

        public static int menu_remove_note_from_clip = R.string.menu_remove_note_from_clip;

        public static int menu_remove_rt = R.string.menu_remove_rt;

        public static int menu_remove_tweet = R.string.menu_remove_tweet;

        public static int menu_renote_in_channel = R.string.menu_renote_in_channel;

        public static int menu_reply = R.string.menu_reply;

        public static int menu_reply_all = R.string.menu_reply_all;

        public static int menu_reply_to_other_tweet = R.string.menu_reply_to_other_tweet;

        public static int menu_report_as_spam = R.string.menu_report_as_spam;

        public static int menu_restore_default = R.string.menu_restore_default;

        public static int menu_rt = R.string.menu_rt;

        public static int menu_scroll_to_bottom = R.string.menu_scroll_to_bottom;

        public static int menu_scroll_to_top = R.string.menu_scroll_to_top;

        public static int menu_search = R.string.menu_search;

        public static int menu_search_around_tweets = R.string.menu_search_around_tweets;

        public static int menu_search_conversation = R.string.menu_search_conversation;

        public static int menu_search_from_user_posts = R.string.menu_search_from_user_posts;

        public static int menu_search_user = R.string.menu_search_user;

        /**
         * menu_search_with and menu_search_with_official_app are distinct. Neither triggers a
         * search here.
         */
        public static int menu_search_with = R.string.menu_search_with;

        public static int menu_search_with_official_app = R.string.menu_search_with_official_app;

        public static int menu_server_info = R.string.menu_server_info;

        public static int menu_set_all_color_label = R.string.menu_set_all_color_label;

        public static int menu_set_color_label_dots = R.string.menu_set_color_label_dots;

        public static int menu_set_color_label_short = R.string.menu_set_color_label_short;

        /**
         * The menu_share_ fields are independent. Sharing is not implemented in this class.
         */
        public static int menu_share = R.string.menu_share;

        public static int menu_share_design = R.string.menu_share_design;

        public static int menu_share_lists = R.string.menu_share_lists;

        public static int menu_share_message = R.string.menu_share_message;

        public static int menu_share_note = R.string.menu_share_note;

        public static int menu_share_post = R.string.menu_share_post;

        public static int menu_share_toot = R.string.menu_share_toot;

        public static int menu_share_tweet = R.string.menu_share_tweet;

        public static int menu_show_account_list = R.string.menu_show_account_list;

        public static int menu_show_all_rt = R.string.menu_show_all_rt;

        public static int menu_show_attached_image_area = R.string.menu_show_attached_image_area;

        public static int menu_show_block_users = R.string.menu_show_block_users;

        public static int menu_show_conversation = R.string.menu_show_conversation;

        public static int menu_show_custom_emojis = R.string.menu_show_custom_emojis;

        public static int menu_show_emoji_reactions = R.string.menu_show_emoji_reactions;

        public static int menu_show_emoji_reactions_notes = R.string.menu_show_emoji_reactions_notes;

        /**
         * menu_show_favorite_users_favorite and _like pair again, each copying its own field.
         */
        public static int menu_show_favorite_users_favorite = R.string.menu_show_favorite_users_favorite;

        public static int menu_show_favorite_users_like = R.string.menu_show_favorite_users_like;

        public static int menu_show_first_rt_only = R.string.menu_show_first_rt_only;

        public static int menu_show_follow_follower = R.string.menu_show_follow_follower;

        public static int menu_show_follow_hashtag_management = R.string.menu_show_follow_hashtag_management;

        public static int menu_show_follow_requests = R.string.menu_show_follow_requests;

        public static int menu_show_following_hashtags = R.string.menu_show_following_hashtags;

        public static int menu_show_image_only = R.string.menu_show_image_only;

        public static int menu_show_image_timeline = R.string.menu_show_image_timeline;

        public static int menu_show_list_member = R.string.menu_show_list_member;

        public static int menu_show_list_subscribers = R.string.menu_show_list_subscribers;

        public static int menu_show_local_timeline_of_this_server = R.string.menu_show_local_timeline_of_this_server;

        public static int menu_show_local_timeline_of_user = R.string.menu_show_local_timeline_of_user;

        /**
         * tl in menu_show_local_tl_of_any_instance is part of the name as R.string has it. Nothing
         * expands it.
         */
        public static int menu_show_local_tl_of_any_instance = R.string.menu_show_local_tl_of_any_instance;

        public static int menu_show_no_retweet_users = R.string.menu_show_no_retweet_users;

        public static int menu_show_personal_timeline = R.string.menu_show_personal_timeline;

        public static int menu_show_profile = R.string.menu_show_profile;

        public static int menu_show_quoted_posts = R.string.menu_show_quoted_posts;

        public static int menu_show_quoted_tweets = R.string.menu_show_quoted_tweets;

        public static int menu_show_reply_area = R.string.menu_show_reply_area;

        public static int menu_show_rp_users = R.string.menu_show_rp_users;

        public static int menu_show_rt_users = R.string.menu_show_rt_users;

        /**
         * The menu_show_subscribe_ management fields for account, domain and keyword are three
         * separate ints.
         */
        public static int menu_show_subscribe_account_management = R.string.menu_show_subscribe_account_management;

        public static int menu_show_subscribe_domain_management = R.string.menu_show_subscribe_domain_management;

        public static int menu_show_subscribe_keyword_management = R.string.menu_show_subscribe_keyword_management;

        public static int menu_show_suggested_users = R.string.menu_show_suggested_users;

        public static int menu_show_tab_list = R.string.menu_show_tab_list;

        public static int menu_show_timeline = R.string.menu_show_timeline;

        public static int menu_show_tweet = R.string.menu_show_tweet;

        public static int menu_show_user = R.string.menu_show_user;

        public static int menu_spam = R.string.menu_spam;

        public static int menu_start_userstream = R.string.menu_start_userstream;

        public static int menu_stop_userstream = R.string.menu_stop_userstream;

        public static int menu_tab = R.string.menu_tab;

        public static int menu_tab_config = R.string.menu_tab_config;

        public static int menu_translate = R.string.menu_translate;

        public static int menu_tweet_config = R.string.menu_tweet_config;

        public static int menu_tweet_with_comment = R.string.menu_tweet_with_comment;

        public static int menu_unmute_chat = R.string.menu_unmute_chat;

        public static int menu_unofficial_retweet = R.string.menu_unofficial_retweet;

        public static int menu_unpin_note = R.string.menu_unpin_note;

        public static int menu_unpin_post = R.string.menu_unpin_post;

        public static int menu_unpin_toot = R.string.menu_unpin_toot;

        public static int menu_user_block = R.string.menu_user_block;

        public static int menu_user_conversation_with_me_search = R.string.menu_user_conversation_with_me_search;

        public static int menu_user_mute = R.string.menu_user_mute;

        public static int menu_user_posts_only = R.string.menu_user_posts_only;

        public static int menu_user_posts_only_posts = R.string.menu_user_posts_only_posts;

        public static int menu_user_reply_search = R.string.menu_user_reply_search;

        public static int menu_user_reply_to = R.string.menu_user_reply_to;

        public static int menu_user_send_message = R.string.menu_user_send_message;

        /**
         * menu_user_show_favorite_favorite and _like continue the pattern of independent pairs.
         */
        public static int menu_user_show_favorite_favorite = R.string.menu_user_show_favorite_favorite;

        public static int menu_user_show_favorite_like = R.string.menu_user_show_favorite_like;

        public static int menu_user_show_list = R.string.menu_user_show_list;

        public static int menu_user_show_quoted_tweets = R.string.menu_user_show_quoted_tweets;

        public static int menu_user_show_timeline = R.string.menu_user_show_timeline;

        /**
         * message_for and message_from are two fields whose names differ by one word. They share
         * nothing in this class.
         */
        public static int message_for = R.string.message_for;

        public static int message_from = R.string.message_from;

        public static int migration_from_free_edition_message = R.string.migration_from_free_edition_message;

        public static int migration_from_free_edition_title = R.string.migration_from_free_edition_title;

        public static int minimize = R.string.minimize;

        public static int misskey_announcement_read = R.string.misskey_announcement_read;

        public static int misskey_server_name_hint = R.string.misskey_server_name_hint;

        public static int misskey_server_name_label = R.string.misskey_server_name_label;

        /**
         * mky_ and mst_ prefixes are kept as written. They affect only how the names sort.
         */
        public static int mky_compose_activity_title = R.string.mky_compose_activity_title;

        public static int movie_player_show_property = R.string.movie_player_show_property;

        /**
         * The movie_player_track_selection_ options and their _desc fields are independent. No
         * track selection is made here.
         */
        public static int movie_player_track_selection_auto = R.string.movie_player_track_selection_auto;

        public static int movie_player_track_selection_auto_desc = R.string.movie_player_track_selection_auto_desc;

        public static int movie_player_track_selection_data_saver = R.string.movie_player_track_selection_data_saver;

        public static int movie_player_track_selection_data_saver_desc = R.string.movie_player_track_selection_data_saver_desc;

        public static int movie_player_track_selection_high_quality = R.string.movie_player_track_selection_high_quality;

        public static int movie_player_track_selection_high_quality_desc = R.string.movie_player_track_selection_high_quality_desc;

        public static int mst_announcements = R.string.mst_announcements;

        public static int mst_compose_activity_title = R.string.mst_compose_activity_title;

        public static int mst_compose_activity_title_edit = R.string.mst_compose_activity_title_edit;

        /**
         * mst_list_replies_policy_followed, _list and _none are separate ints, not an enum.
         */
        public static int mst_list_replies_policy_followed = R.string.mst_list_replies_policy_followed;

        public static int mst_list_replies_policy_list = R.string.mst_list_replies_policy_list;

        public static int mst_list_replies_policy_none = R.string.mst_list_replies_policy_none;

        public static int mst_list_show_replies = R.string.mst_list_show_replies;

        public static int mush_button_text = R.string.mush_button_text;

        public static int mute_app_confirm_message = R.string.mute_app_confirm_message;

        public static int mute_hashtag_confirm_message = R.string.mute_hashtag_confirm_message;

        public static int mute_user_confirm_message = R.string.mute_user_confirm_message;

        public static int mute_word_added = R.string.mute_word_added;

        public static int need_authorized_with_dm = R.string.need_authorized_with_dm;

        public static int need_official_app_message = R.string.need_official_app_message;

        public static int need_official_app_title = R.string.need_official_app_title;

        public static int new_chat = R.string.new_chat;

        public static int new_notes = R.string.new_notes;

        public static int new_posts = R.string.new_posts;

        public static int new_toots = R.string.new_toots;

        public static int new_tweets = R.string.new_tweets;

        /**
         * The no_ fields begin here. Each copies an int, and no emptiness check is done in this
         * class.
         */
        public static int no_antennas = R.string.no_antennas;

        public static int no_blocking_users = R.string.no_blocking_users;

        public static int no_channel_privileges_and_reauth_confirm = R.string.no_channel_privileges_and_reauth_confirm;

        public static int no_channel_privileges_for_sub_account = R.string.no_channel_privileges_for_sub_account;

        public static int no_channels = R.string.no_channels;

        public static int no_clips = R.string.no_clips;

        public static int no_color_label = R.string.no_color_label;

        public static int no_drafts = R.string.no_drafts;

        public static int no_feeds = R.string.no_feeds;

        public static int no_following_hashtags = R.string.no_following_hashtags;

        public static int no_liked_users = R.string.no_liked_users;

        public static int no_list_name_error = R.string.no_list_name_error;

        public static int no_lists = R.string.no_lists;

        public static int no_lists_yet = R.string.no_lists_yet;

        public static int no_messages_yet = R.string.no_messages_yet;

        public static int no_permission = R.string.no_permission;

        public static int no_pinned_notes = R.string.no_pinned_notes;

        public static int no_pinned_toots = R.string.no_pinned_toots;

        public static int no_recent_hashtags = R.string.no_recent_hashtags;

        public static int no_reposted_users = R.string.no_reposted_users;

        /**
         * not_ellipsis is mirrored as written. The name has no effect on the value.
         */
        public static int not_ellipsis = R.string.not_ellipsis;

        public static int not_support_messages = R.string.not_support_messages;

        public static int not_to_be_an_instance_of_mastodon = R.string.not_to_be_an_instance_of_mastodon;

        public static int note_not_found_on_server = R.string.note_not_found_on_server;

        /**
         * The notification_ block lists many separate fields. None of them builds a notification
         * here.
         */
        public static int notification_achievement = R.string.notification_achievement;

        public static int notification_favourited = R.string.notification_favourited;

        public static int notification_follow_accepted = R.string.notification_follow_accepted;

        public static int notification_follow_requested = R.string.notification_follow_requested;

        public static int notification_followed = R.string.notification_followed;

        public static int notification_liked_your_post = R.string.notification_liked_your_post;

        public static int notification_mentioned_your_post = R.string.notification_mentioned_your_post;

        /**
         * notification_new_dm_text and its _with_user variant are distinct copies. No user name is
         * substituted here.
         */
        public static int notification_new_dm_text = R.string.notification_new_dm_text;

        public static int notification_new_dm_text_with_user = R.string.notification_new_dm_text_with_user;

        public static int notification_new_dm_ticker = R.string.notification_new_dm_ticker;

        public static int notification_new_reply_text = R.string.notification_new_reply_text;

        public static int notification_new_reply_ticker = R.string.notification_new_reply_ticker;

        public static int notification_poll_ended = R.string.notification_poll_ended;

        public static int notification_quoted = R.string.notification_quoted;

        public static int notification_quoted_your_post = R.string.notification_quoted_your_post;

        public static int notification_reactioned = R.string.notification_reactioned;

        public static int notification_reblogged = R.string.notification_reblogged;

        public static int notification_referenced = R.string.notification_referenced;

        public static int notification_renoted = R.string.notification_renoted;

        public static int notification_replied_your_post = R.string.notification_replied_your_post;

        public static int notification_reposted_your_post = R.string.notification_reposted_your_post;

        public static int open_registration = R.string.open_registration;

        public static int other_color_with_color_picker = R.string.other_color_with_color_picker;

        /**
         * over_account_count_in_subscription and _not_subscription are independent. No account
         * counting occurs in this class.
         */
        public static int over_account_count_in_subscription = R.string.over_account_count_in_subscription;

        public static int over_account_count_not_subscription = R.string.over_account_count_not_subscription;

        public static int over_saved_search_capacity_message = R.string.over_saved_search_capacity_message;

        public static int page_config_showcase_swipe_summary = R.string.page_config_showcase_swipe_summary;

        public static int page_config_showcase_swipe_title = R.string.page_config_showcase_swipe_title;

        public static int pager_more = R.string.pager_more;

        /**
         * pane_name_ fields run from here to pane_name_tweet. Each holds its own copied int.
         */
        public static int pane_name_antenna = R.string.pane_name_antenna;

        public static int pane_name_antennas = R.string.pane_name_antennas;

        public static int pane_name_blocks = R.string.pane_name_blocks;

        public static int pane_name_bookmark = R.string.pane_name_bookmark;

        public static int pane_name_channel = R.string.pane_name_channel;

        public static int pane_name_channels = R.string.pane_name_channels;

        public static int pane_name_chat_list = R.string.pane_name_chat_list;

        public static int pane_name_clip = R.string.pane_name_clip;

        public static int pane_name_clips = R.string.pane_name_clips;

        public static int pane_name_conversation = R.string.pane_name_conversation;

        /**
         * pane_name_favorite_favorite and _like pair here as well.
         */
        public static int pane_name_favorite_favorite = R.string.pane_name_favorite_favorite;

        public static int pane_name_favorite_like = R.string.pane_name_favorite_like;

        /**
         * pane_name_dm sits after the favorite entries rather than in its alphabetical place.
         * Order has no effect, because no initializer reads another field.
         */
        public static int pane_name_dm = R.string.pane_name_dm;

        public static int pane_name_feeds = R.string.pane_name_feeds;

        public static int pane_name_follow = R.string.pane_name_follow;

        public static int pane_name_follower = R.string.pane_name_follower;

        public static int pane_name_global_timeline = R.string.pane_name_global_timeline;

        public static int pane_name_home = R.string.pane_name_home;

        public static int pane_name_likes_of = R.string.pane_name_likes_of;

        public static int pane_name_list_member = R.string.pane_name_list_member;

        public static int pane_name_list_subscribers = R.string.pane_name_list_subscribers;

        public static int pane_name_lists = R.string.pane_name_lists;

        public static int pane_name_lists_memberships = R.string.pane_name_lists_memberships;

        public static int pane_name_local_timeline = R.string.pane_name_local_timeline;

        public static int pane_name_media = R.string.pane_name_media;

        public static int pane_name_mky_public_timeline = R.string.pane_name_mky_public_timeline;

        /**
         * mytweet is one word in this identifier, as in R.string.
         */
        public static int pane_name_mytweet = R.string.pane_name_mytweet;

        public static int pane_name_news = R.string.pane_name_news;

        public static int pane_name_notes = R.string.pane_name_notes;

        public static int pane_name_notifications = R.string.pane_name_notifications;

        public static int pane_name_pinned_notes = R.string.pane_name_pinned_notes;

        public static int pane_name_pinned_toots = R.string.pane_name_pinned_toots;

        public static int pane_name_posts = R.string.pane_name_posts;

        public static int pane_name_profile = R.string.pane_name_profile;

        public static int pane_name_quoted_posts = R.string.pane_name_quoted_posts;

        public static int pane_name_quoted_tweets = R.string.pane_name_quoted_tweets;

        public static int pane_name_reply = R.string.pane_name_reply;

        public static int pane_name_rt_of_me = R.string.pane_name_rt_of_me;

        public static int pane_name_rt_users = R.string.pane_name_rt_users;

        public static int pane_name_search = R.string.pane_name_search;

        public static int pane_name_search_edition_home = R.string.pane_name_search_edition_home;

        public static int pane_name_search_user = R.string.pane_name_search_user;

        public static int pane_name_sent_dm = R.string.pane_name_sent_dm;

        public static int pane_name_social_timeline = R.string.pane_name_social_timeline;

        public static int pane_name_tai_public_timeline = R.string.pane_name_tai_public_timeline;

        public static int pane_name_taiitsu = R.string.pane_name_taiitsu;

        public static int pane_name_thread_list = R.string.pane_name_thread_list;

        public static int pane_name_timeline = R.string.pane_name_timeline;

        public static int pane_name_toots = R.string.pane_name_toots;

        public static int pane_name_trend = R.string.pane_name_trend;

        public static int pane_name_tweet = R.string.pane_name_tweet;

        public static int password = R.string.password;

        /**
         * The periodic_update_worker_ fields list phases by name only. This class runs no worker
         * and keeps no progress.
         */
        public static int periodic_update_worker_complete = R.string.periodic_update_worker_complete;

        public static int periodic_update_worker_fetching = R.string.periodic_update_worker_fetching;

        public static int periodic_update_worker_gathering_target_tabs = R.string.periodic_update_worker_gathering_target_tabs;

        public static int periodic_update_worker_message_updated = R.string.periodic_update_worker_message_updated;

        public static int periodic_update_worker_message_updating = R.string.periodic_update_worker_message_updating;

        public static int periodic_update_worker_preparing = R.string.periodic_update_worker_preparing;

        public static int periodic_update_worker_replies_retrieved = R.string.periodic_update_worker_replies_retrieved;

        public static int periodic_update_worker_replies_retrieving = R.string.periodic_update_worker_replies_retrieving;

        public static int periodic_update_worker_saving_event_logs = R.string.periodic_update_worker_saving_event_logs;

        public static int periodic_update_worker_set_notifications = R.string.periodic_update_worker_set_notifications;

        public static int periodic_update_worker_start = R.string.periodic_update_worker_start;

        public static int periodic_update_worker_updating_tabs = R.string.periodic_update_worker_updating_tabs;

        /**
         * picture1_select_button has a digit inside its name, which is legal after the first
         * character.
         */
        public static int picture1_select_button = R.string.picture1_select_button;

        public static int pinned_note = R.string.pinned_note;

        public static int pinned_post = R.string.pinned_post;

        public static int pinned_post_done = R.string.pinned_post_done;

        public static int pinned_toot = R.string.pinned_toot;

        public static int pinned_tweet = R.string.pinned_tweet;

        public static int place_activity_location_not_found = R.string.place_activity_location_not_found;

        public static int place_activity_location_setting_dialog_cancel = R.string.place_activity_location_setting_dialog_cancel;

        public static int place_activity_location_setting_dialog_message = R.string.place_activity_location_setting_dialog_message;

        public static int place_activity_location_setting_dialog_title = R.string.place_activity_location_setting_dialog_title;

        public static int place_activity_location_setting_dialog_yes = R.string.place_activity_location_setting_dialog_yes;

        public static int place_activity_location_use_last_location = R.string.place_activity_location_use_last_location;

        /**
         * plus1_message and title_activity_plus1 further down are separate fields. Only their
         * names share plus1.
         */
        public static int plus1_message = R.string.plus1_message;

        public static int polls_final_results = R.string.polls_final_results;

        public static int polls_until = R.string.polls_until;

        /**
         * postgate_quote_disabled and postgate_quote_enabled are two ints. Neither is a boolean
         * flag.
         */
        public static int postgate_quote_disabled = R.string.postgate_quote_disabled;

        public static int postgate_quote_enabled = R.string.postgate_quote_enabled;

        public static int privacy_policy_agreement = R.string.privacy_policy_agreement;

        public static int privacy_private = R.string.privacy_private;

        public static int privacy_public = R.string.privacy_public;

        public static int privacy_text = R.string.privacy_text;

        public static int private_save_button = R.string.private_save_button;

        public static int profile_banner_removed = R.string.profile_banner_removed;

        public static int profile_banner_saved = R.string.profile_banner_saved;

        public static int profile_edit_banner_image_button = R.string.profile_edit_banner_image_button;

        public static int profile_edit_button = R.string.profile_edit_button;

        public static int profile_edit_description_label = R.string.profile_edit_description_label;

        public static int profile_edit_description_text = R.string.profile_edit_description_text;

        public static int profile_edit_location_label = R.string.profile_edit_location_label;

        public static int profile_edit_name_label = R.string.profile_edit_name_label;

        public static int profile_edit_save_button = R.string.profile_edit_save_button;

        public static int profile_edit_saved = R.string.profile_edit_saved;

        /**
         * The _dummy suffix is part of the name as R.string declares it. This class treats the
         * field like any other.
         */
        public static int profile_edit_screen_name_text_dummy = R.string.profile_edit_screen_name_text_dummy;

        public static int profile_edit_url_label = R.string.profile_edit_url_label;

        public static int profile_fields = R.string.profile_fields;

        public static int profile_fields_misskey = R.string.profile_fields_misskey;

        public static int profile_followers = R.string.profile_followers;

        public static int profile_follows = R.string.profile_follows;

        public static int profile_toots = R.string.profile_toots;

        public static int profile_tweets = R.string.profile_tweets;

        public static int put_emoji_reaction = R.string.put_emoji_reaction;

        public static int put_emoji_reaction_confirm = R.string.put_emoji_reaction_confirm;

        /**
         * The api_v2 in this name is part of the identifier only.
         */
        public static int rate_limit_list_does_not_include_api_v2 = R.string.rate_limit_list_does_not_include_api_v2;

        public static int re_login = R.string.re_login;

        public static int reload_button = R.string.reload_button;

        public static int reload_custom_emojis = R.string.reload_custom_emojis;

        public static int reload_fediverse_screen_name_list_confirm_message = R.string.reload_fediverse_screen_name_list_confirm_message;

        public static int reload_screen_name_list_confirm_message = R.string.reload_screen_name_list_confirm_message;

        public static int reload_screen_name_list_confirm_title = R.string.reload_screen_name_list_confirm_title;

        public static int reload_with_new_emojis = R.string.reload_with_new_emojis;

        public static int reloaded = R.string.reloaded;

        public static int remove_boost_confirm_message = R.string.remove_boost_confirm_message;

        /**
         * remove_favorite_confirm_message_favorite and _like are the last such pair in this
         * holder.
         */
        public static int remove_favorite_confirm_message_favorite = R.string.remove_favorite_confirm_message_favorite;

        public static int remove_favorite_confirm_message_like = R.string.remove_favorite_confirm_message_like;

        public static int remove_from_list_confirm = R.string.remove_from_list_confirm;

        public static int remove_retweet_confirm_message = R.string.remove_retweet_confirm_message;

        public static int remove_retweeted_message = R.string.remove_retweeted_message;

        public static int remove_tab_confirm = R.string.remove_tab_confirm;

        /**
         * removed_boost_message, removed_note_from_clip_message and removed_repost_message are
         * unrelated entries.
         */
        public static int removed_boost_message = R.string.removed_boost_message;

        public static int removed_note_from_clip_message = R.string.removed_note_from_clip_message;

        public static int removed_repost_message = R.string.removed_repost_message;

        public static int renote_in_channel_confirm_message = R.string.renote_in_channel_confirm_message;

        public static int renoted_by_user = R.string.renoted_by_user;

        public static int reply_button = R.string.reply_button;

        public static int reply_to = R.string.reply_to;

        public static int report_spam_confirm_message = R.string.report_spam_confirm_message;

        public static int report_tweet_as_spam_confirm_message = R.string.report_tweet_as_spam_confirm_message;

        public static int reposted_message = R.string.reposted_message;

        /**
         * The request_to_grant_ and require_ permission fields copy ints only. This class requests
         * no permissions.
         */
        public static int request_to_grant_location_permission_on_settings = R.string.request_to_grant_location_permission_on_settings;

        public static int request_to_grant_storage_permission_on_settings = R.string.request_to_grant_storage_permission_on_settings;

        public static int require_authorization_for_bookmark = R.string.require_authorization_for_bookmark;

        public static int require_location_permission_to_for_trend = R.string.require_location_permission_to_for_trend;

        public static int require_notification_permission = R.string.require_notification_permission;

        public static int require_storage_permission = R.string.require_storage_permission;

        public static int restore_default_confirm = R.string.restore_default_confirm;

        public static int restore_default_confirm_message = R.string.restore_default_confirm_message;

        public static int return_mute_to_active = R.string.return_mute_to_active;

        public static int retweet_confirm_message = R.string.retweet_confirm_message;

        public static int retweeted_by_user = R.string.retweeted_by_user;

        public static int retweeted_message = R.string.retweeted_message;

        /**
         * The review_dialog_ fields are separate. No dialog is built or shown here.
         */
        public static int review_dialog_later_button = R.string.review_dialog_later_button;

        public static int review_dialog_message = R.string.review_dialog_message;

        public static int review_dialog_review_button = R.string.review_dialog_review_button;

        public static int review_dialog_title = R.string.review_dialog_title;

        public static int same_language_only = R.string.same_language_only;

        public static int saved_search = R.string.saved_search;

        /**
         * saved_search_capacity_over_message and over_saved_search_capacity_message, higher up,
         * are two differently named fields. This class treats them as unrelated.
         */
        public static int saved_search_capacity_over_message = R.string.saved_search_capacity_over_message;

        public static int screen_name_select = R.string.screen_name_select;

        public static int search_around_toots_not_found_message = R.string.search_around_toots_not_found_message;

        public static int search_around_tweets_not_found_message = R.string.search_around_tweets_not_found_message;

        public static int search_button = R.string.search_button;

        public static int search_config_button = R.string.search_config_button;

        public static int search_delete_button = R.string.search_delete_button;

        public static int search_edit_hint = R.string.search_edit_hint;

        public static int search_from_only_my_taiitsu = R.string.search_from_only_my_taiitsu;

        public static int search_save_button = R.string.search_save_button;

        public static int search_save_to_tab_button = R.string.search_save_to_tab_button;

        public static int select_compose_service_type = R.string.select_compose_service_type;

        public static int select_copy_content = R.string.select_copy_content;

        public static int select_items_to_delete = R.string.select_items_to_delete;

        public static int select_jump_destination_tab = R.string.select_jump_destination_tab;

        public static int select_list_to_add_the_member = R.string.select_list_to_add_the_member;

        public static int select_reload_action = R.string.select_reload_action;

        public static int select_tweet_to_link_to = R.string.select_tweet_to_link_to;

        public static int select_upload_plugin = R.string.select_upload_plugin;

        /**
         * The send_ button fields, one per service word, are independent copies.
         */
        public static int send_dm_button = R.string.send_dm_button;

        public static int send_mention_button = R.string.send_mention_button;

        public static int send_note_mention_button = R.string.send_note_mention_button;

        public static int send_post_mention_button = R.string.send_post_mention_button;

        public static int send_toot_mention_button = R.string.send_toot_mention_button;

        public static int sensitive_label = R.string.sensitive_label;

        /**
         * The sensitive_label_ variants are separate fields. No content rating is applied here.
         */
        public static int sensitive_label_nothing = R.string.sensitive_label_nothing;

        public static int sensitive_label_nudity = R.string.sensitive_label_nudity;

        public static int sensitive_label_porn = R.string.sensitive_label_porn;

        public static int sensitive_label_sexual = R.string.sensitive_label_sexual;

        public static int set_all_color_labels_in_list = R.string.set_all_color_labels_in_list;

        public static int set_auto_updates = R.string.set_auto_updates;

        public static int set_color_labels_done = R.string.set_color_labels_done;

        public static int set_local_only = R.string.set_local_only;

        public static int set_local_only_message = R.string.set_local_only_message;

        public static int set_startup_pane = R.string.set_startup_pane;

        /**
         * share_pattern_selector_body_only, _full and _title are three ints, not options of a
         * selector object.
         */
        public static int share_pattern_selector_body_only = R.string.share_pattern_selector_body_only;

        public static int share_pattern_selector_full = R.string.share_pattern_selector_full;

        public static int share_pattern_selector_title = R.string.share_pattern_selector_title;

        public static int show_ad_on_top = R.string.show_ad_on_top;

        public static int show_ad_on_top_summary = R.string.show_ad_on_top_summary;

        public static int show_blocked_tweets = R.string.show_blocked_tweets;

        public static int show_channel_notes = R.string.show_channel_notes;

        public static int show_debug_log = R.string.show_debug_log;

        public static int show_debug_notification = R.string.show_debug_notification;

        public static int show_internal_cache = R.string.show_internal_cache;

        public static int show_latest_tweet = R.string.show_latest_tweet;

        public static int show_polls_result = R.string.show_polls_result;

        public static int show_retweet = R.string.show_retweet;

        public static int show_retweet_done = R.string.show_retweet_done;

        public static int show_tweet_activity = R.string.show_tweet_activity;

        /**
         * showcase_center1_summary and its _title partner carry a digit in the name only. The
         * other showcase pairs have none.
         */
        public static int showcase_center1_summary = R.string.showcase_center1_summary;

        public static int showcase_center1_title = R.string.showcase_center1_title;

        public static int showcase_menu_summary = R.string.showcase_menu_summary;

        public static int showcase_menu_title = R.string.showcase_menu_title;

        public static int showcase_sidebar_summary = R.string.showcase_sidebar_summary;

        public static int showcase_sidebar_title = R.string.showcase_sidebar_title;

        public static int showcase_start_summary = R.string.showcase_start_summary;

        public static int showcase_start_title = R.string.showcase_start_title;

        public static int showcase_tweet_summary = R.string.showcase_tweet_summary;

        public static int showcase_tweet_title = R.string.showcase_tweet_title;

        public static int sign_in = R.string.sign_in;

        /**
         * some_settings_applied_after_restarted is a copied int. No restart logic exists here.
         */
        public static int some_settings_applied_after_restarted = R.string.some_settings_applied_after_restarted;

        public static int source_from = R.string.source_from;

        public static int spoiler_less = R.string.spoiler_less;

        public static int spoiler_more = R.string.spoiler_more;

        public static int start_to_conversion_confirm = R.string.start_to_conversion_confirm;

        /**
         * The subs_guide_ block lists many independent fields. Subscription state is not read or
         * stored in this class.
         */
        public static int subs_guide_bottom_notice = R.string.subs_guide_bottom_notice;

        public static int subs_guide_bottom_notice_cloud_translation = R.string.subs_guide_bottom_notice_cloud_translation;

        public static int subs_guide_cloud_translation_top_message = R.string.subs_guide_cloud_translation_top_message;

        public static int subs_guide_item_cloud_translation = R.string.subs_guide_item_cloud_translation;

        public static int subs_guide_item_cloud_translation_message = R.string.subs_guide_item_cloud_translation_message;

        public static int subs_guide_item_free_more_accounts = R.string.subs_guide_item_free_more_accounts;

        public static int subs_guide_item_free_more_accounts_message = R.string.subs_guide_item_free_more_accounts_message;

        public static int subs_guide_item_liked_order_likes = R.string.subs_guide_item_liked_order_likes;

        public static int subs_guide_item_liked_order_likes_message = R.string.subs_guide_item_liked_order_likes_message;

        public static int subs_guide_item_no_ads = R.string.subs_guide_item_no_ads;

        public static int subs_guide_item_no_bottom_ads_message = R.string.subs_guide_item_no_bottom_ads_message;

        public static int subs_guide_item_no_top_ads_message = R.string.subs_guide_item_no_top_ads_message;

        public static int subs_guide_item_premium_more_accounts = R.string.subs_guide_item_premium_more_accounts;

        public static int subs_guide_item_premium_more_accounts_message = R.string.subs_guide_item_premium_more_accounts_message;

        public static int subs_guide_item_research_more_accounts = R.string.subs_guide_item_research_more_accounts;

        public static int subs_guide_item_research_more_accounts_message = R.string.subs_guide_item_research_more_accounts_message;

        public static int subs_guide_item_timeline_limit = R.string.subs_guide_item_timeline_limit;

        public static int subs_guide_item_timeline_limit_message = R.string.subs_guide_item_timeline_limit_message;

        public static int subs_guide_item_view_quoted_tweets = R.string.subs_guide_item_view_quoted_tweets;

        public static int subs_guide_item_view_quoted_tweets_message = R.string.subs_guide_item_view_quoted_tweets_message;

        public static int subs_guide_item_zonepane_more_accounts = R.string.subs_guide_item_zonepane_more_accounts;

        public static int subs_guide_item_zonepane_more_accounts_message = R.string.subs_guide_item_zonepane_more_accounts_message;

        public static int subs_guide_other_subscription_privileges = R.string.subs_guide_other_subscription_privileges;

        public static int subs_guide_subscription_privileges = R.string.subs_guide_subscription_privileges;

        /**
         * 7days is part of the identifier. No duration is computed from it.
         */
        public static int subs_guide_try_7days_for_free = R.string.subs_guide_try_7days_for_free;

        public static int subscribe_list_confirm_message = R.string.subscribe_list_confirm_message;

        public static int subscribed_list = R.string.subscribed_list;

        public static int subscription_title = R.string.subscription_title;

        public static int tab_delete_confirm = R.string.tab_delete_confirm;

        public static int tab_jump_introduction = R.string.tab_jump_introduction;

        /**
         * temporarily_disable_mute holds an int. No mute state is changed here.
         */
        public static int temporarily_disable_mute = R.string.temporarily_disable_mute;

        public static int theme = R.string.theme;

        /**
         * The theme_ fields describe elements by name only. Colours and styles are not stored in
         * this class.
         */
        public static int theme_actionbar = R.string.theme_actionbar;

        public static int theme_bg_reply_for_me = R.string.theme_bg_reply_for_me;

        public static int theme_bg_rt = R.string.theme_bg_rt;

        public static int theme_body = R.string.theme_body;

        public static int theme_body_my_tweet = R.string.theme_body_my_tweet;

        public static int theme_body_read = R.string.theme_body_read;

        public static int theme_body_reply_for_me = R.string.theme_body_reply_for_me;

        public static int theme_body_unread = R.string.theme_body_unread;

        public static int theme_change_bg = R.string.theme_change_bg;

        public static int theme_date_rt = R.string.theme_date_rt;

        public static int theme_default = R.string.theme_default;

        public static int theme_gradation = R.string.theme_gradation;

        public static int theme_name = R.string.theme_name;

        public static int theme_name_cw_button = R.string.theme_name_cw_button;

        public static int theme_name_more_button = R.string.theme_name_more_button;

        public static int theme_name_url_hashtag = R.string.theme_name_url_hashtag;

        public static int theme_preview = R.string.theme_preview;

        public static int theme_statusbar = R.string.theme_statusbar;

        public static int theme_tab = R.string.theme_tab;

        public static int theme_timeline = R.string.theme_timeline;

        public static int there_is_a_new_version_of_this_tweet = R.string.there_is_a_new_version_of_this_tweet;

        public static int this_user_is_muted = R.string.this_user_is_muted;

        /**
         * The threadgate_ fields are separate entries. No reply rules are evaluated here.
         */
        public static int threadgate_and = R.string.threadgate_and;

        public static int threadgate_everybody = R.string.threadgate_everybody;

        public static int threadgate_everybody_can_reply = R.string.threadgate_everybody_can_reply;

        public static int threadgate_following_users = R.string.threadgate_following_users;

        public static int threadgate_list_members = R.string.threadgate_list_members;

        public static int threadgate_mentioned_users = R.string.threadgate_mentioned_users;

        public static int threadgate_nobody = R.string.threadgate_nobody;

        public static int threadgate_nobody_can_reply = R.string.threadgate_nobody_can_reply;

        public static int threadgate_reply_restricted = R.string.threadgate_reply_restricted;

        public static int threadgate_some_people_can_reply = R.string.threadgate_some_people_can_reply;

        public static int threadgate_users_followed_by = R.string.threadgate_users_followed_by;

        public static int threadgate_users_in_list_of = R.string.threadgate_users_in_list_of;

        public static int threadgate_who_can_reply = R.string.threadgate_who_can_reply;

        /**
         * title_activity_ fields each copy one R.string int. This class is not tied to any
         * activity.
         */
        public static int title_activity_about = R.string.title_activity_about;

        public static int title_activity_browser = R.string.title_activity_browser;

        public static int title_activity_config = R.string.title_activity_config;

        public static int title_activity_create_shortcut_for_tweet = R.string.title_activity_create_shortcut_for_tweet;

        public static int title_activity_gallery_image_picker = R.string.title_activity_gallery_image_picker;

        public static int title_activity_list_create = R.string.title_activity_list_create;

        public static int title_activity_list_edit = R.string.title_activity_list_edit;

        public static int title_activity_location = R.string.title_activity_location;

        public static int title_activity_movie_player = R.string.title_activity_movie_player;

        public static int title_activity_page_config = R.string.title_activity_page_config;

        public static int title_activity_plus1 = R.string.title_activity_plus1;

        public static int title_activity_profile_edit = R.string.title_activity_profile_edit;

        public static int title_activity_subscription_guide = R.string.title_activity_subscription_guide;

        public static int title_activity_theme_config = R.string.title_activity_theme_config;

        public static int title_activity_toolbar_config = R.string.title_activity_toolbar_config;

        public static int title_activity_tweet_select = R.string.title_activity_tweet_select;

        public static int title_activity_write_view_for_message = R.string.title_activity_write_view_for_message;

        public static int too_large_image_size_to_attach = R.string.too_large_image_size_to_attach;

        public static int toolbar_button_move_to_left_or_right = R.string.toolbar_button_move_to_left_or_right;

        /**
         * toolbar_button_tutorial1 has no tutorial2 partner here. Digit suffixes imply no
         * siblings.
         */
        public static int toolbar_button_tutorial1 = R.string.toolbar_button_tutorial1;

        public static int toot_button = R.string.toot_button;

        public static int toot_not_found_on_instance = R.string.toot_not_found_on_instance;

        public static int trade_mark_info = R.string.trade_mark_info;

        public static int translate = R.string.translate;

        public static int translate_app_guide_dialog_message = R.string.translate_app_guide_dialog_message;

        public static int translate_app_guide_dialog_title = R.string.translate_app_guide_dialog_title;

        public static int translated_by = R.string.translated_by;

        public static int translation_provider_name_mlkit = R.string.translation_provider_name_mlkit;

        public static int transparent_toolbar = R.string.transparent_toolbar;

        /**
         * trend_tweet_count holds a copied int, not a count of anything.
         */
        public static int trend_tweet_count = R.string.trend_tweet_count;

        public static int turn_off_retweet_confirm_message = R.string.turn_off_retweet_confirm_message;

        public static int turn_off_retweet_confirm_title = R.string.turn_off_retweet_confirm_title;

        public static int turn_on_retweet_confirm_message = R.string.turn_on_retweet_confirm_message;

        public static int turn_on_retweet_confirm_title = R.string.turn_on_retweet_confirm_title;

        public static int tweet_history_only = R.string.tweet_history_only;

        public static int tweet_reported_message = R.string.tweet_reported_message;

        public static int twicca_plugin_not_found = R.string.twicca_plugin_not_found;

        /**
         * The end_of_development notice and message fields for each edition are mirrored as
         * written. This class takes no action on them.
         */
        public static int twitpaneplus_end_of_development_notice = R.string.twitpaneplus_end_of_development_notice;

        public static int twitpaneplus_end_of_development_notice_message = R.string.twitpaneplus_end_of_development_notice_message;

        public static int twitpaneresearch_end_of_development_message = R.string.twitpaneresearch_end_of_development_message;

        public static int twitpaneresearch_end_of_development_notice = R.string.twitpaneresearch_end_of_development_notice;

        /**
         * The twitter_error_ fields are plain copies. No error classification happens in this
         * class.
         */
        public static int twitter_error_api_rate_limitation_with_reset_minutes = R.string.twitter_error_api_rate_limitation_with_reset_minutes;

        public static int twitter_error_api_restricted_by_remote_control_of_fennoria = R.string.twitter_error_api_restricted_by_remote_control_of_fennoria;

        public static int twitter_error_api_restricted_by_remote_control_of_fennoria_full = R.string.twitter_error_api_restricted_by_remote_control_of_fennoria_full;

        public static int twitter_error_network_issue = R.string.twitter_error_network_issue;

        public static int twitter_error_no_value_for_tweet_results = R.string.twitter_error_no_value_for_tweet_results;

        public static int twitter_error_resource_not_found = R.string.twitter_error_resource_not_found;

        public static int unbookmarked_message = R.string.unbookmarked_message;

        public static int unfollow_confirm_message = R.string.unfollow_confirm_message;

        public static int unfollow_confirm_title = R.string.unfollow_confirm_title;

        public static int unfollow_done = R.string.unfollow_done;

        public static int unfollow_hashtag_confirm_message = R.string.unfollow_hashtag_confirm_message;

        public static int unpin_emoji = R.string.unpin_emoji;

        public static int unpinned_note = R.string.unpinned_note;

        public static int unpinned_post = R.string.unpinned_post;

        public static int unpinned_toot = R.string.unpinned_toot;

        /**
         * unscribe_list_confirm_message and unscribed_list below keep R.string's spelling. A
         * rename must change both sides together.
         */
        public static int unscribe_list_confirm_message = R.string.unscribe_list_confirm_message;

        public static int unscribed_list = R.string.unscribed_list;

        public static int unset_auto_updates = R.string.unset_auto_updates;

        /**
         * upload_image_quality_best, _better and _good are three fields. No quality level is
         * ordered or chosen here.
         */
        public static int upload_image_quality_best = R.string.upload_image_quality_best;

        public static int upload_image_quality_better = R.string.upload_image_quality_better;

        public static int upload_image_quality_good = R.string.upload_image_quality_good;

        public static int upload_with_fennoria = R.string.upload_with_fennoria;

        public static int url_search = R.string.url_search;

        public static int use_conversation_id = R.string.use_conversation_id;

        public static int use_conversation_id_summary = R.string.use_conversation_id_summary;

        public static int use_tweet_complementary_fetcher = R.string.use_tweet_complementary_fetcher;

        public static int use_tweet_complementary_fetcher_summary = R.string.use_tweet_complementary_fetcher_summary;

        public static int user_name_or_mail_address = R.string.user_name_or_mail_address;

        public static int user_reported_message = R.string.user_reported_message;

        public static int users_mentioned = R.string.users_mentioned;

        public static int version_history = R.string.version_history;

        public static int video_menu = R.string.video_menu;

        public static int video_quality = R.string.video_quality;

        public static int video_upload_limit_error = R.string.video_upload_limit_error;

        public static int video_upload_limit_error_duration = R.string.video_upload_limit_error_duration;

        public static int video_upload_limit_error_file_size = R.string.video_upload_limit_error_file_size;

        public static int video_upload_limit_error_uploads_disabled = R.string.video_upload_limit_error_uploads_disabled;

        public static int video_upload_uploading = R.string.video_upload_uploading;

        /**
         * view_date_hour_ago and view_date_hours_ago are separate fields, as are the minute and
         * minutes pair. No plural choice is made here.
         */
        public static int view_date_hour_ago = R.string.view_date_hour_ago;

        public static int view_date_hours_ago = R.string.view_date_hours_ago;

        public static int view_date_minute_ago = R.string.view_date_minute_ago;

        public static int view_date_minutes_ago = R.string.view_date_minutes_ago;

        /**
         * visibility and the visibility_ variants are independent copies. No visibility is applied
         * in this class.
         */
        public static int visibility = R.string.visibility;

        public static int visibility_direct = R.string.visibility_direct;

        public static int visibility_mky_followers = R.string.visibility_mky_followers;

        public static int visibility_mky_home = R.string.visibility_mky_home;

        public static int visibility_mky_public = R.string.visibility_mky_public;

        public static int visibility_mky_specified = R.string.visibility_mky_specified;

        public static int visibility_personal = R.string.visibility_personal;

        public static int visibility_private = R.string.visibility_private;

        public static int visibility_public = R.string.visibility_public;

        public static int visibility_public_unlisted = R.string.visibility_public_unlisted;

        public static int visibility_unlisted = R.string.visibility_unlisted;

        /**
         * voted and votes are two separate ints. No poll data exists here.
         */
        public static int voted = R.string.voted;

        public static int votes = R.string.votes;

        /**
         * The write_view_ block is the last large group. Each field still copies only its own
         * R.string value.
         */
        public static int write_message = R.string.write_message;

        public static int write_view_activity_title = R.string.write_view_activity_title;

        public static int write_view_attached_files = R.string.write_view_attached_files;

        public static int write_view_body_label = R.string.write_view_body_label;

        public static int write_view_body_length_error = R.string.write_view_body_length_error;

        public static int write_view_cannot_attach_anymore = R.string.write_view_cannot_attach_anymore;

        public static int write_view_cannot_get_photo_error = R.string.write_view_cannot_get_photo_error;

        public static int write_view_chars = R.string.write_view_chars;

        public static int write_view_convert_to_quote_tweet_config = R.string.write_view_convert_to_quote_tweet_config;

        public static int write_view_dm_confirm = R.string.write_view_dm_confirm;

        public static int write_view_duplicate_content = R.string.write_view_duplicate_content;

        public static int write_view_edited_toot = R.string.write_view_edited_toot;

        public static int write_view_emoji_warning = R.string.write_view_emoji_warning;

        public static int write_view_failed_to_send_tweet = R.string.write_view_failed_to_send_tweet;

        public static int write_view_finish_confirm_message = R.string.write_view_finish_confirm_message;

        public static int write_view_finish_confirm_title = R.string.write_view_finish_confirm_title;

        /**
         * write_view_finish_save has _cancel, _confirm_message and _discard variants. Each is a
         * standalone field.
         */
        public static int write_view_finish_save = R.string.write_view_finish_save;

        public static int write_view_finish_save_cancel = R.string.write_view_finish_save_cancel;

        public static int write_view_finish_save_confirm_message = R.string.write_view_finish_save_confirm_message;

        public static int write_view_finish_save_discard = R.string.write_view_finish_save_discard;

        public static int write_view_has_quote = R.string.write_view_has_quote;

        public static int write_view_input_body = R.string.write_view_input_body;

        public static int write_view_mention = R.string.write_view_mention;

        public static int write_view_mentions = R.string.write_view_mentions;

        public static int write_view_move_to_left = R.string.write_view_move_to_left;

        public static int write_view_move_to_right = R.string.write_view_move_to_right;

        public static int write_view_movie_cut_edit = R.string.write_view_movie_cut_edit;

        public static int write_view_movie_install_lvc = R.string.write_view_movie_install_lvc;

        public static int write_view_movie_select = R.string.write_view_movie_select;

        public static int write_view_movie_shot = R.string.write_view_movie_shot;

        public static int write_view_no_mushroom_app = R.string.write_view_no_mushroom_app;

        public static int write_view_photo_size_error_message = R.string.write_view_photo_size_error_message;

        public static int write_view_photo_size_error_title = R.string.write_view_photo_size_error_title;

        public static int write_view_picture_cancel = R.string.write_view_picture_cancel;

        public static int write_view_picture_edit = R.string.write_view_picture_edit;

        /**
         * write_view_picture_multi_select and its _alt variant are distinct. The _alt suffix is
         * part of the name only.
         */
        public static int write_view_picture_multi_select = R.string.write_view_picture_multi_select;

        public static int write_view_picture_multi_select_alt = R.string.write_view_picture_multi_select_alt;

        public static int write_view_picture_preview = R.string.write_view_picture_preview;

        public static int write_view_picture_select = R.string.write_view_picture_select;

        public static int write_view_picture_shot = R.string.write_view_picture_shot;

        public static int write_view_post_confirm = R.string.write_view_post_confirm;

        public static int write_view_restricted_who_can_reply_to_this_tweet = R.string.write_view_restricted_who_can_reply_to_this_tweet;

        public static int write_view_send_button = R.string.write_view_send_button;

        public static int write_view_sending = R.string.write_view_sending;

        public static int write_view_sensitive = R.string.write_view_sensitive;

        public static int write_view_sensitive_warning_length_error = R.string.write_view_sensitive_warning_length_error;

        public static int write_view_sent_dm = R.string.write_view_sent_dm;

        public static int write_view_sent_tweet = R.string.write_view_sent_tweet;

        public static int write_view_spoiler_label = R.string.write_view_spoiler_label;

        public static int write_view_submit_button = R.string.write_view_submit_button;

        public static int write_view_toot_edit_confirm = R.string.write_view_toot_edit_confirm;

        public static int write_view_tweet_confirm = R.string.write_view_tweet_confirm;

        public static int write_view_twitlonger_confirm = R.string.write_view_twitlonger_confirm;

        public static int write_view_twitter_dm_command_notice = R.string.write_view_twitter_dm_command_notice;

        public static int you_are_followed = R.string.you_are_followed;

        /**
         * This is the last field in the static initializer. Once it is assigned, class
         * initialization completes and all fields in this holder become readable by every thread.
         */
        public static int zonepane_does_not_support_import_from_mastopane = R.string.zonepane_does_not_support_import_from_mastopane;

        /**
         * Private, so the holder is never instantiated from other classes; its fields are reached
         * only as PublicResourceIds.string.<name>.
         */
        private string() {}
    }
}
