/*
 * Builds the timeline display section of the settings screen and makes each change take effect in
 * the running app. addPreferenceContents creates the entries: two screens that open step dialogs
 * for font size and line spacing, and checkbox or list entries bound to TPConfig keys. Every
 * change path ends in postUpdateSetting, which reloads TPConfig, reloads FontSize from it and
 * tells the shared ConfigActivityViewModel. Checkbox and list changes reach it through
 * onPreferenceChange with a 100 ms delay, while the two dialogs call it directly from their
 * callbacks.
 */
package com.fennoria.config_impl.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config_impl.ConfigColor;
import com.fennoria.config_impl.R;
import com.fennoria.config_impl.presenter.ShowFontSizeSettingDialogPresenter;
import com.fennoria.config_impl.presenter.ShowLineSpacingSettingDialogPresenter;
import com.fennoria.domain.FontSize;
import com.fennoria.shared_core.TPConfig;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.MyLogger;

import kotlin.Unit;

/**
 * タイムライン関連の表示設定フラグメント
 */
public final class TimelineDisplaySettingsFragment extends ConfigFragmentBase implements Preference.OnPreferenceChangeListener {

    /**
     * Activity-scoped view model shared with the hosting activity, assigned in onActivityCreated;
     * postUpdateSetting calls it, so a setting change must come after that point.
     */
    public ConfigActivityViewModel activityViewModel;

    /**
     * Used for list entries whose summary should show the chosen value rather than a fixed
     * description; the emoji size entry is the one caller.
     */
    private void mySetListPreferenceSummaryAndPreview(final ListPreference pref) {
        ConfigFragmentBase.Companion.mySetListPreferenceSummary(pref, pref.getValue());

        // Replaces any listener set earlier, so this one also forwards to the fragment's
        // onPreferenceChange to keep the delayed reload.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                TimelineDisplaySettingsFragment.this.onPreferenceChange(preference, newValue);
                // The summary comes from newValue because the stored value is not yet updated
                // while the listener runs; ListPreference values are strings, so the cast holds.
                ConfigFragmentBase.Companion.mySetListPreferenceSummary(pref, (String) newValue);
                return true;
            }
        });
    }

    /**
     * Reload order matters: TPConfig is loaded first, FontSize is rebuilt from the freshly loaded
     * font size, and only then are observers of the view model told to redraw.
     */
    private void postUpdateSetting() {
        MyLog.dd("");

        new TPConfig(new MyLogger("")).load();
        FontSize.load(TPConfig.Companion.getFontSizeList().getValue());
        activityViewModel.updatedTimelineDisplaySettings();
    }

    /**
     * Appends a percent sign to the string form of the font size config item.
     */
    private String getFontSizeSummary() {
        return TPConfig.Companion.getFontSizeList().toString() + '%';
    }

    /**
     * The up/down dialog (config_impl's presenter) saves and applies each step at once; there is
     * no separate confirm step.
     */
    private void showFontSizeSettingDialog(final PreferenceScreen pref) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The dialog invokes this callback after it has saved a change, so the reload sees the new
        // value and the summary is refreshed from it; returning Unit.INSTANCE satisfies the Kotlin
        // function type.
        new ShowFontSizeSettingDialogPresenter(activity).show(() -> {
            postUpdateSetting();

            // サマリ更新
            pref.setSummary(getFontSizeSummary());
            return Unit.INSTANCE;
        });
    }

    /**
     * A stored value of 0 shows the localized default label; any other value is shown as a
     * percentage, e.g. 120 becomes "120%".
     */
    private String getLineSpacingSummary() {
        if (TPConfig.Companion.getLineSpacing().getValue() == 0) {
            return getString(R.string.theme_default);
        } else {
            return String.valueOf(TPConfig.Companion.getLineSpacing().getValue()) + '%';
        }
    }

    private void showLineSpacingSettingDialog(final PreferenceScreen pref) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Same flow as the font size dialog: reload and notify first, then rebuild the summary
        // from the reloaded line spacing.
        new ShowLineSpacingSettingDialogPresenter(activity).show(() -> {
            postUpdateSetting();

            // サマリ更新
            pref.setSummary(getLineSpacingSummary());
            return Unit.INSTANCE;
        });
    }

    /**
     * Entries are added to root in the order they appear on screen. Entries bound with setKey
     * persist under TPConfig's preference keys, and setDefaultValue supplies the value used when
     * nothing is stored yet.
     */
    @Override
    @SuppressLint("ObsoleteSdkInt")
    public void addPreferenceContents(final ComponentActivity activity, final PreferenceScreen root) {

        // 文字サイズ
        {
            // A keyless PreferenceScreen stores nothing itself; it only acts as a clickable row
            // that opens the dialog.
            final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_font_size);
            setIcon(pref, FontAwesomeIcon.TEXT_WIDTH, ConfigColor.INSTANCE.getAPP());

            final TimelineDisplaySettingsFragment thisFragment = TimelineDisplaySettingsFragment.this;
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    thisFragment.showFontSizeSettingDialog(pref);
                    return true;
                }
            });
            root.addPreference(pref);

            // This listener is set on root, not on the font size row, and refreshes the font size
            // summary when root reports a change.
            root.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    pref.setSummary(getFontSizeSummary());
                    return true;
                }
            });

            // Initial summary, so the current size is visible before the dialog is ever opened.
            pref.setSummary(getFontSizeSummary());

        }


        // 行間隔
        {
            final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_line_spacing);
            setIcon(pref, FontAwesomeIcon.TEXT_HEIGHT, ConfigColor.INSTANCE.getAPP());

            final TimelineDisplaySettingsFragment thisFragment = TimelineDisplaySettingsFragment.this;
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    thisFragment.showLineSpacingSettingDialog(pref);
                    return true;
                }
            });
            root.addPreference(pref);

            // Unlike the font size row, the line spacing summary is only refreshed from the dialog
            // callback.
            pref.setSummary(getLineSpacingSummary());

        }


        // 角丸表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            // The key ties the checkbox to the same stored value that TPConfig reads on reload.
            pref.setKey(TPConfig.Companion.getUseRoundedThumbnail().getPrefKey());
            pref.setTitle(R.string.config_use_rounded_thumbnail);
            pref.setSummary(R.string.config_use_rounded_thumbnail_summary);
            setIcon(pref, EntypoIcon.RECORD, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.Companion.getUseRoundedThumbnail().getDefaultValue());
            root.addPreference(pref);
            // Passing the fragment routes the change to onPreferenceChange, which schedules the
            // delayed reload.
            pref.setOnPreferenceChangeListener(this);
        }


        // サムネイルサイズ
        {
            final ListPreference pref = new ListPreference(activity);
            pref.setKey(TPConfig.Companion.getThumbnailSizeDip().getPrefKey());
            pref.setTitle(R.string.config_thumb_size);
            pref.setSummary(R.string.config_thumb_size_summary);
            final String[] entries = {"24", "24 (HighQuality)", "36", "36 (HighQuality)", "48", "48 (HighQuality)", "60", "60 (HighQuality)"};
            // Values pair with entries by position, so both arrays must stay the same length and
            // order; for example "36 (HighQuality)" stores "2036" while plain "36" stores "36".
            final String[] entryValues = {"24", "2024", "36", "2036", "48", "3048", "60", "3060"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            // The default is converted to a string because ListPreference compares and stores its
            // values as strings.
            pref.setDefaultValue(String.valueOf(TPConfig.Companion.getThumbnailSizeDip().getDefaultValue()));
            setIcon(pref, EntypoIcon.VCARD, ConfigColor.INSTANCE.getAPP());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // リプライ先アイコン表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.Companion.getShowReplyUserThumbnail().getPrefKey());
            pref.setTitle(R.string.config_show_reply_user_thumbnail);
            pref.setSummary(R.string.config_show_reply_user_thumbnail_summary);
            setIcon(pref, EntypoIcon.VCARD, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.Companion.getShowReplyUserThumbnail().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 名前を1行表示にする
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.Companion.getWrapNameLine().getPrefKey());
            pref.setTitle(R.string.config_wrap_name_line);
            pref.setSummary(R.string.config_wrap_name_line_summary);
            setIcon(pref, EntypoIcon.LIST, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.Companion.getWrapNameLine().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 写真表示サイズ
        {
            final ListPreference pref = new ListPreference(activity);
            pref.setKey(TPConfig.Companion.getMultiPhotoSizePercent().getPrefKey());
            pref.setTitle(R.string.config_photo_size);
            pref.setSummary(R.string.config_photo_size_summary);
            final String[] entries = {getString(R.string.config_photo_size_hide), "20%", "30%", "40%", "50%"};
            // "0" is paired with the localized hide label; the other values are the bare numbers
            // of the percentages shown.
            final String[] entryValues = {"0", "20", "30", "40", "50"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            // Here the default is the config item's string form, not its default value converted
            // with String.valueOf as in the thumbnail entry.
            pref.setDefaultValue(TPConfig.Companion.getMultiPhotoSizePercent().toString());
            setIcon(pref, EntypoIcon.PICTURE, ConfigColor.INSTANCE.getAPP());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // フォロー数・フォロワー数をタイムラインに表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.Companion.getShowFollowCountOnTL().getPrefKey());
            pref.setTitle(R.string.config_show_follow_count_on_timeline);
            pref.setSummary(R.string.config_show_follow_count_on_timeline_summary);
            setIcon(pref, EntypoIcon.PROGRESS_2, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.Companion.getShowFollowCountOnTL().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 投稿アプリを表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.Companion.getShowSourceApp().getPrefKey());
            pref.setTitle(R.string.config_show_source_app);
            pref.setSummary(R.string.config_show_source_app_summary);
            setIcon(pref, EntypoIcon.PROGRESS_2, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.Companion.getShowSourceApp().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 画像URLを表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.Companion.getShowImageUrl().getPrefKey());
            pref.setTitle(R.string.config_show_image_url);
            pref.setSummary(R.string.config_show_image_url_summary);
            setIcon(pref, EntypoIcon.PICTURE, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.Companion.getShowImageUrl().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 相互マーク
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.Companion.getShowMutualIcon().getPrefKey());
            pref.setTitle(R.string.config_show_mutual_mark);
            pref.setSummary(R.string.config_show_mutual_mark_summary);
            setIcon(pref, FontAwesomeIcon.REFRESH, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.Companion.getShowMutualIcon().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 絵文字サイズ
        {
            final ListPreference pref_emoji_size = new ListPreference(activity);
            pref_emoji_size.setKey(TPConfig.Companion.getEmojiSize().getPrefKey());
            pref_emoji_size.setTitle(R.string.config_emoji_size);
            // The stored values are these fixed strings, while the labels come from a resource
            // array that must list the four sizes in the same order.
            final String[] entry_values_emoji_size = {"Device", "Small", "Medium", "Large"}; // エントリ値はすべて英数字のみ
            pref_emoji_size.setEntries(R.array.config_emoji_size_entries);
            pref_emoji_size.setEntryValues(entry_values_emoji_size);
            pref_emoji_size.setDefaultValue(TPConfig.Companion.getEmojiSize().getDefaultValue());
            // The SDK check is the reason for the ObsoleteSdkInt suppression on this method.
            if (Build.VERSION.SDK_INT >= 14) {
                pref_emoji_size.setIcon(R.drawable.twemoji_1f603);
            }
            root.addPreference(pref_emoji_size);
            // Called after addPreference so the summary reflects the value already bound to the
            // key; this entry gets its listener here instead of
            // setOnPreferenceChangeListener(this).
            mySetListPreferenceSummaryAndPreview(pref_emoji_size);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched from the activity's ViewModelProvider so the fragment and its activity share one
        // instance.
        activityViewModel = new ViewModelProvider(requireActivity()).get(ConfigActivityViewModel.class);
    }

    /**
     * Used as the listener for checkbox and list entries and forwarded to from
     * mySetListPreferenceSummaryAndPreview.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MyLog.dd("");

        // 少し待ってから設定を読み込み直して反映する
        final Handler handler = new Handler();
        // The preference library saves the new value only after the listener returns true, so the
        // reload is posted 100 ms later on the thread's Handler to read the saved value.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postUpdateSetting();
            }
        }, 100);
        // Returning true accepts the change, letting the entry persist newValue and update its own
        // state.
        return true;
    }
}
