/*
 * Builds the settings page for composing and posting. addPreferenceContents creates each
 * preference from activity, gives it a stored key, a title, an icon tinted with the APP color and
 * a default, then appends it to root, so call order is display order. List preferences pair a
 * label array with a value array by index and store the chosen value as a string. On API 26 and
 * later, a last entry opens the system notification settings for the tweet channel.
 */
package com.fennoria.config.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.common.Pref;
import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;

import c.b.a.a.a.IconSetA;
import c.b.a.a.a.IconSetC;
import c.b.a.a.a.IconSetE;

public final class ConfigSubFragment_PublishSettings extends ConfigFragmentBase {
    @Override
    @SuppressLint({"InlinedApi"})
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        // Keys are the names the values are stored under, so renaming any key here leaves earlier
        // stored choices behind under the old name.
        ListPreference pref2 = new ListPreference(activity);
        pref2.setKey("UploadImageSize");
        pref2.setTitle(R.string.config_upload_image_size_title);
        mySetIcon(pref2, IconSetA.CAMERA, ConfigColor.INSTANCE.getAPP());
        // Labels and values are identical here, so picking 2000 stores the text "2000", not an
        // int.
        String[] entry = {"800", "1000", "2000", "4000"};
        String[] values = {"800", "1000", "2000", "4000"};
        pref2.setEntries(entry);
        pref2.setEntryValues(values);
        // setDefaultValue only takes effect when nothing is stored yet under the key, so changing
        // a default does not alter what existing users already have.
        pref2.setDefaultValue("4000");
        pref2.setSummary(R.string.config_upload_image_size_summary);
        root.addPreference(pref2);
        ListPreference pref = new ListPreference(activity);
        pref.setKey("UploadImageQuality");
        pref.setTitle(R.string.config_upload_image_quality_title);
        mySetIcon(pref, IconSetA.CAMERA, ConfigColor.INSTANCE.getAPP());
        // Labels differ from values here: Good stores "70", Better "90" and Best "100". Both
        // arrays must keep the same length and order because ListPreference matches them by index.
        String[] entry2 = {"Good", "Better", "Best"};
        String[] values2 = {"70", "90", "100"};
        pref.setEntries(entry2);
        pref.setEntryValues(values2);
        pref.setDefaultValue("90");
        pref.setSummary(R.string.config_upload_image_quality_summary);
        root.addPreference(pref);

        // Declared as Preference but built as a CheckBoxPreference, which stores a boolean under
        // the key; the default true makes the box start checked.
        Preference pref6 = new CheckBoxPreference(activity);
        pref6.setKey("ShowTweetConfirmDialog");
        pref6.setTitle(R.string.config_show_tweet_confirm_dialog_title);
        pref6.setSummary(R.string.config_show_tweet_confirm_dialog_summary);
        mySetIcon(pref6, IconSetA.PENCIL, ConfigColor.INSTANCE.getAPP());
        pref6.setDefaultValue(true);
        root.addPreference(pref6);
        // Unlike the image lists, this list gets no fixed summary; it is passed to the helper
        // after being added to root.
        ListPreference pref16 = new ListPreference(activity);
        pref16.setKey("TweetFontSize");
        pref16.setTitle(R.string.config_tweet_font_size);
        // Percent labels map to bare numbers, so 150% stores "150", and the default "100" selects
        // the 100% label.
        String[] entry3 = {"60%", "80%", "100%", "120%", "150%", "200%"};
        String[] values3 = {"60", "80", "100", "120", "150", "200"};
        pref16.setEntries(entry3);
        pref16.setEntryValues(values3);
        pref16.setDefaultValue("100");
        mySetIcon(pref16, IconSetC.TEXT_WIDTH, ConfigColor.INSTANCE.getAPP());
        root.addPreference(pref16);
        // The helper is called only after addPreference, so the list is already attached to root
        // when it runs; AutoSaveCount follows the same order.
        ConfigFragmentBase.Companion.mySetListPreferenceSummaryAndChangeListener(pref16);
        Preference pref20 = new CheckBoxPreference(activity);
        pref20.setKey("RefreshTimelineAfterTweet");
        pref20.setTitle(R.string.config_refresh_timeline_after_tweet_title);
        pref20.setSummary(R.string.config_refresh_timeline_after_tweet_summary);
        mySetIcon(pref20, IconSetC.REFRESH, ConfigColor.INSTANCE.getAPP());
        pref20.setDefaultValue(false);
        root.addPreference(pref20);
        Preference pref18 = new CheckBoxPreference(activity);
        pref18.setKey("LiveTweetMode");
        pref18.setTitle(R.string.config_live_tweet_mode_title);
        pref18.setSummary(R.string.config_live_tweet_mode_summary);
        mySetIcon(pref18, IconSetE.HASH, ConfigColor.INSTANCE.getAPP());
        pref18.setDefaultValue(false);
        root.addPreference(pref18);
        Preference pref19 = new CheckBoxPreference(activity);
        pref19.setKey("ShowMushroomButton");
        pref19.setTitle(R.string.config_show_mushroom_button);
        pref19.setSummary(R.string.config_show_mushroom_button_summary);
        mySetIcon(pref19, IconSetA.PICTURE, ConfigColor.INSTANCE.getAPP());
        pref19.setDefaultValue(true);
        root.addPreference(pref19);
        Preference pref7 = new CheckBoxPreference(activity);
        pref7.setKey("UseScreenNameCompletion");
        pref7.setTitle(R.string.config_use_screen_name_completion);
        pref7.setSummary(R.string.config_use_screen_name_completion_summary);
        mySetIcon(pref7, IconSetE.AT, ConfigColor.INSTANCE.getAPP());
        pref7.setDefaultValue(true);
        root.addPreference(pref7);
        Preference pref9 = new CheckBoxPreference(activity);
        pref9.setKey("ShowActionbarTweetButton");
        pref9.setTitle(R.string.config_show_actionbar_tweet_button);
        pref9.setSummary(R.string.config_show_actionbar_tweet_button_summary);
        mySetIcon(pref9, IconSetA.PAPER_PLANE, ConfigColor.INSTANCE.getAPP());
        pref9.setDefaultValue(false);
        root.addPreference(pref9);
        Preference pref3 = new CheckBoxPreference(activity);
        pref3.setKey("ShowEmojiIME");
        pref3.setTitle(R.string.config_show_emoji_ime_title);
        pref3.setSummary(R.string.config_show_emoji_ime_summary);
        mySetIcon(pref3, IconSetA.PICTURE, ConfigColor.INSTANCE.getAPP());
        pref3.setDefaultValue(false);
        root.addPreference(pref3);
        Preference pref4 = new CheckBoxPreference(activity);
        pref4.setKey("HideComposeReplyAreaByDefault");
        pref4.setTitle(R.string.config_hide_compose_reply_area_by_default_title);
        pref4.setSummary(R.string.config_hide_compose_reply_area_by_default_summary);
        mySetIcon(pref4, IconSetA.REPLY, ConfigColor.INSTANCE.getAPP());
        pref4.setDefaultValue(false);
        root.addPreference(pref4);
        Preference pref8 = new CheckBoxPreference(activity);
        pref8.setKey("ShowRemainTweetLength");
        pref8.setTitle(R.string.config_show_remain_tweet_length);
        pref8.setSummary(R.string.config_show_remain_tweet_length_summary);
        mySetIcon(pref8, IconSetA.PROGRESS_2, ConfigColor.INSTANCE.getAPP());
        pref8.setDefaultValue(true);
        root.addPreference(pref8);
        ListPreference pref12 = new ListPreference(activity);
        pref12.setKey("AutoSaveCount");
        pref12.setTitle(R.string.config_auto_save_count);
        mySetIcon(pref12, IconSetA.SAVE, ConfigColor.INSTANCE.getAPP());
        // None is stored as "0", so a stored zero stands for the None choice; the other labels
        // store their own digits.
        String[] entry4 = {"None", "1", "3", "5", "10"};
        String[] values4 = {"0", "1", "3", "5", "10"};
        pref12.setEntries(entry4);
        pref12.setEntryValues(values4);
        pref12.setDefaultValue("3");
        root.addPreference(pref12);
        ConfigFragmentBase.Companion.mySetListPreferenceSummaryAndChangeListener(pref12);
        ListPreference pref17 = new ListPreference(activity);
        pref17.setKey("GalleryAction");
        pref17.setTitle(R.string.config_gallery_action);
        pref17.setSummary(R.string.config_gallery_action_summary);
        mySetIcon(pref17, IconSetA.PICTURE, ConfigColor.INSTANCE.getAPP());
        String[] entry5 = activity.getResources().getStringArray(R.array.config_gallery_actions);
        // Labels come from a resource array and values from Pref.GALLERY_ACTIONS, so both must
        // list the same actions in the same order, or labels pair with the wrong action.
        String[] values5 = Pref.GALLERY_ACTIONS;
        pref17.setEntries(entry5);
        pref17.setEntryValues(values5);
        // The default is an intent action string. If it is not among Pref.GALLERY_ACTIONS,
        // ListPreference finds no matching entry and shows nothing selected.
        pref17.setDefaultValue("android.intent.action.PICK");
        root.addPreference(pref17);
        // Notification channels exist from API 26: link to the system settings of the tweet channel
        if (Build.VERSION.SDK_INT >= 26) {
            // A nested preference screen serves only as a clickable row here; the listener below
            // handles the click.
            Preference pref10 = getPreferenceManager().createPreferenceScreen(activity);
            // The title reads as the notification category label followed by the tweet pane name
            // in parentheses, with no space before the parenthesis.
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.config_notification_category));
            sb.append("(");
            sb.append(getString(R.string.pane_name_tweet));
            sb.append(")");
            pref10.setTitle(sb.toString());
            mySetIcon(pref10, IconSetA.RSS, ConfigColor.INSTANCE.getAPP());
            // Captured because inside the anonymous listener, this refers to the listener and not
            // the fragment.
            ConfigSubFragment_PublishSettings fragment = this;
            pref10.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    // These are the literal values of
                    // Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS and its channel id and package
                    // extras; the system page uses both extras to pick the app and channel it
                    // shows.
                    Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.CHANNEL_ID", "channel_tweet");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    fragment.startActivity(intent);
                    // Returning true tells the preference framework the click was handled.
                    return true;
                }
            });
            // It is added last, so it sits at the bottom of the page on API 26 and later and is
            // absent below that level.
            root.addPreference(pref10);
        }
    }
}
