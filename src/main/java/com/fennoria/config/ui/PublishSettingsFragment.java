/*
 * Builds the compose-and-upload settings screen from fourteen preferences, plus a fifteenth on API
 * 26 and up, each made from activity in its own block and passed to root. List preferences pair an
 * entries array with an entryValues array of the same length, and each sets a default string that
 * is one of its values. Some keys and defaults are literals, while others come from a TPConfig
 * entry's getPrefKey and getDefaultValue. The last, version-gated entry opens the system page for
 * one notification channel instead of holding a value.
 */
package com.fennoria.config.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.common.Pref;
import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;
import com.fennoria.domain.TPIcons;
import com.fennoria.shared_core.TPConfig;

import f.c.a.a.c.a;
import f.c.a.a.c.c_2;

public final class PublishSettingsFragment extends ConfigFragmentBase {
    /**
     * Each preference sits in its own brace block, so the local names pref, entries and
     * entryValues can be reused without clashes. The blocks share only activity and root.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        {
            //画像アップロード - 画像サイズオプション
            ListPreference pref = new ListPreference(activity);
            pref.d("UploadImageSize");
            pref.g(R.string.config_upload_image_size_title);
            mySetIcon(pref, a.CAMERA, ConfigColor.INSTANCE.getAPP());
            // Both arrays hold the same four size strings, so each label equals the value at its
            // position; the "4000" passed a few lines down is the largest of them.
            String[] entries = {"800", "1000", "2000", "4000"};
            String[] entryValues = {"800", "1000", "2000", "4000"};
            pref.a(entries);
            pref.b(entryValues);
            pref.c("4000");
            pref.f(R.string.config_upload_image_size_summary);
            root.e(pref);
        }
        {
            //画像アップロード - 画像画質オプション
            ListPreference pref = new ListPreference(activity);
            pref.d("UploadImageQuality");
            pref.g(R.string.config_upload_image_quality_title);
            mySetIcon(pref, a.CAMERA, ConfigColor.INSTANCE.getAPP());
            // The arrays line up by position: "Good" with "70", "Better" with "90", "Best" with
            // "100". The "90" passed below is the middle value.
            String[] entries = {"Good", "Better", "Best"};
            String[] entryValues = {"70", "90", "100"};
            pref.a(entries);
            pref.b(entryValues);
            pref.c("90");
            pref.f(R.string.config_upload_image_quality_summary);
            root.e(pref);
        }
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Key and default both come from the same TPConfig entry, so they can't drift apart
            // here. Blocks that use literal keys have no such link.
            pref.d(TPConfig.INSTANCE.getShowTweetConfirmDialog().getPrefKey());
            pref.g(R.string.config_show_tweet_confirm_dialog_title);
            pref.f(R.string.config_show_tweet_confirm_dialog_summary);
            mySetIcon(
                pref,
                TPIcons.INSTANCE.getNewTweet().getIcon(),
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(TPConfig.INSTANCE.getShowTweetConfirmDialog().getDefaultValue());
            root.e(pref);
        }
        {
            //ツイート入力域のフォントサイズ
            ListPreference pref = new ListPreference(activity);
            pref.d(TPConfig.INSTANCE.getTweetFontSize().getPrefKey());
            pref.g(R.string.config_tweet_font_size);
            // Labels carry a percent sign that the values drop: "150%" sits at the same position
            // as "150".
            String[] entries = {"60%", "80%", "100%", "120%", "150%", "200%"};
            String[] entryValues = {"60", "80", "100", "120", "150", "200"};
            pref.a(entries);
            pref.b(entryValues);
            pref.c(String.valueOf(((Number) TPConfig.INSTANCE.getTweetFontSize().getDefaultValue()).floatValue()));
            mySetIcon(pref, c_2.TEXT_WIDTH, ConfigColor.INSTANCE.getAPP());
            root.e(pref);
            // Only this list and the auto-save list use the base-class helper. Neither one passes
            // a _summary string resource, unlike the image-size, image-quality and gallery lists.
            ConfigFragmentBase.Companion.mySetListPreferenceSummaryAndChangeListener(pref);
        }
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d(TPConfig.INSTANCE.getRefreshTimelineAfterTweet().getPrefKey());
            pref.g(R.string.config_refresh_timeline_after_tweet_title);
            pref.f(R.string.config_refresh_timeline_after_tweet_summary);
            mySetIcon(
                pref,
                c_2.REFRESH,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(TPConfig.INSTANCE.getRefreshTimelineAfterTweet().getDefaultValue());
            root.e(pref);
        }
        {
            //ライブツイートモード
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d(TPConfig.INSTANCE.getLiveTweetMode().getPrefKey());
            pref.g(R.string.config_live_tweet_mode_title);
            pref.f(R.string.config_live_tweet_mode_summary);
            mySetIcon(
                pref,
                TPIcons.INSTANCE.getHashtagIcon(),
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(TPConfig.INSTANCE.getLiveTweetMode().getDefaultValue());
            root.e(pref);
        }
        {
            //マッシュルームボタンの表示
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Literal keys like this one aren't tied to a TPConfig entry. Any code that reads the
            // stored value must spell the key the same way, including case.
            pref.d("ShowMushroomButton");
            pref.g(R.string.config_show_mushroom_button);
            pref.f(R.string.config_show_mushroom_button_summary);
            mySetIcon(pref, a.PICTURE, ConfigColor.INSTANCE.getAPP());
            pref.c(true);
            root.e(pref);
        }
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d(TPConfig.INSTANCE.getUseScreenNameCompletion().getPrefKey());
            pref.g(R.string.config_use_screen_name_completion);
            pref.f(R.string.config_use_screen_name_completion_summary);
            mySetIcon(
                pref,
                f.c.a.a.c.e_2.AT,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(TPConfig.INSTANCE.getUseScreenNameCompletion().getDefaultValue());
            root.e(pref);
        }
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d("ShowActionbarTweetButton");
            pref.g(R.string.config_show_actionbar_tweet_button);
            pref.f(R.string.config_show_actionbar_tweet_button_summary);
            mySetIcon(
                pref,
                TPIcons.INSTANCE.getSendButton().getIcon(),
                ConfigColor.INSTANCE.getAPP()
            );
            // Unlike the mushroom-button box above, this one and the next two are unchecked by
            // default.
            pref.c(false);
            root.e(pref);
        }
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d("ShowEmojiIME");
            pref.g(R.string.config_show_emoji_ime_title);
            pref.f(R.string.config_show_emoji_ime_summary);
            mySetIcon(pref, a.PICTURE, ConfigColor.INSTANCE.getAPP());
            pref.c(false);
            root.e(pref);
        }
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d("HideComposeReplyAreaByDefault");
            pref.g(R.string.config_hide_compose_reply_area_by_default_title);
            pref.f(R.string.config_hide_compose_reply_area_by_default_summary);
            mySetIcon(
                pref,
                a.REPLY,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(false);
            root.e(pref);
        }
        {
            //ツイート入力中の残り文字数ブロック表示有無
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d(TPConfig.INSTANCE.getShowRemainTweetLength().getPrefKey());
            pref.g(R.string.config_show_remain_tweet_length);
            pref.f(R.string.config_show_remain_tweet_length_summary);
            mySetIcon(
                pref,
                a.PROGRESS_2,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(TPConfig.INSTANCE.getShowRemainTweetLength().getDefaultValue());
            root.e(pref);
        }
        {
            //自動保存
            ListPreference pref = new ListPreference(activity);
            pref.d("AutoSaveCount");
            pref.g(R.string.config_auto_save_count);
            mySetIcon(pref, a.SAVE, ConfigColor.INSTANCE.getAPP());
            // "None" sits at the same position as "0", so every stored choice is a digit string.
            // The default "3" is the third of the five values.
            String[] entries = {"None", "1", "3", "5", "10"};
            String[] entryValues = {"0", "1", "3", "5", "10"};
            pref.a(entries);
            pref.b(entryValues);
            pref.c("3");
            root.e(pref);
            ConfigFragmentBase.Companion.mySetListPreferenceSummaryAndChangeListener(pref);
        }
        {
            //ギャラリーアプリの選択
            ListPreference pref = new ListPreference(activity);
            pref.d("GalleryAction");
            pref.g(R.string.config_gallery_action);
            pref.f(R.string.config_gallery_action_summary);
            mySetIcon(pref, a.PICTURE, ConfigColor.INSTANCE.getAPP());
            // Labels come from a resource array and values from Pref.GALLERY_ACTIONS. The two must
            // keep the same length and order to line up by position.
            String[] entries = activity.getResources().getStringArray(R.array.config_gallery_actions);
            String[] entryValues = Pref.GALLERY_ACTIONS;
            pref.a(entries);
            pref.b(entryValues);
            // The default is the platform constant Intent.ACTION_PICK, which is an intent action
            // string and not a label.
            pref.c(Intent.ACTION_PICK);
            root.e(pref);
        }
        // Notification channels and Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS exist only from
        // API 26, so older devices get no entry. The InlinedApi suppression on the method covers
        // these constants.
        if (Build.VERSION.SDK_INT >= 26) {
            Preference pref = getPreferenceManager().a(activity);
            String title = getString(R.string.config_notification_category);
            // The title is the category string followed by the tweet pane name in parentheses. For
            // example, resources holding "Notifications" and "Tweet" give "Notifications(Tweet)".
            title += "(" + getString(R.string.pane_name_tweet) + ")";
            pref.b(title);
            mySetIcon(
                pref,
                a.RSS,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.a(preference -> {
                // Opens the system settings page for the channel with ID "channel_tweet" in this
                // app's package. That screen needs both extras to find the channel.
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "channel_tweet")
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                startActivity(intent);
                return true;
            });
            root.e(pref);
        }
    }
}
