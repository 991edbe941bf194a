package com.fennoria.config.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;
import com.fennoria.domain.FontSize;
import com.fennoria.shared_core.TPConfig;

import f.c.a.a.c.a;
import f.c.a.a.c.c_2;

import jp.quasatro.util.MyLog;

/**
 * タイムライン関連の表示設定フラグメント
 */
public final class TimelineDisplaySettingsFragment extends ConfigFragmentBase implements Preference.OnPreferenceChangeListener {

    public ConfigActivityViewModel activityViewModel;

    /**
     * Shows the current value as the summary and refreshes it on each change, while still running
     * the fragment's delayed reload.
     */
    private void mySetListPreferenceSummaryAndPreview(final ListPreference pref) {
        Companion.mySetListPreferenceSummary(pref, pref.getValue());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Setting this listener replaces any other on pref, so the fragment's handler is
                // forwarded by hand to keep the delayed reload; the summary uses newValue because
                // getValue() still holds the old one here.
                TimelineDisplaySettingsFragment.this.onPreferenceChange(preference, newValue);
                Companion.mySetListPreferenceSummary(pref, (String) newValue);
                return true;
            }
        });
    }

    /**
     * Order matters: TPConfig is reloaded first so FontSize.load() and the view model both see the
     * saved values. activityViewModel is set only in onActivityCreated, so this must not run
     * earlier.
     */
    private void postUpdateSetting() {
        MyLog.dd("");

        TPConfig.INSTANCE.load(getActivity());
        FontSize.load(TPConfig.INSTANCE.getFontSizeList().getValue());
        activityViewModel.updatedTimelineDisplaySettings();
    }

    private String getFontSizeSummary() {
        // The stored font size is shown as a percentage, e.g. 100 becomes "100%".
        return TPConfig.INSTANCE.getFontSizeList().toString() + '%';
    }

    /**
     * Each press in the up/down dialog saves and applies the value immediately; there is no
     * separate confirm step.
     */
    private void showFontSizeSettingDialog(final PreferenceScreen pref) {
        final FragmentActivity activity = getActivity();
        // Returns without showing the dialog when the fragment is not attached to an activity.
        if (activity == null) {
            return;
        }
        CommonUpDownDialog.INSTANCE.show(activity, R.string.config_font_size, new CommonUpDownDialog.Callback() {
            @Override
            public void onZoomIn() {
                updateFontSize(true);
            }

            @Override
            public void onZoomOut() {
                updateFontSize(false);
            }

            @Override
            public String updateLegend() {
                return getFontSizeSummary();
            }

            private void updateFontSize(boolean incl) {
                final int[] valueList = FontSize.getFontSizeList();

                // 現在値を探す
                int currentValueIndex = -1;
                for (int i = 0; i < valueList.length; i++) {
                    if (valueList[i] == TPConfig.INSTANCE.getFontSizeList().getValue()) {
                        currentValueIndex = i;
                        break;
                    }
                }

                // 見つからなかった時のデフォルト値
                if (currentValueIndex == -1) {
                    // An unknown stored size starts from the middle entry, e.g. 7 entries gives
                    // index 3, then moves one step.
                    currentValueIndex = valueList.length / 2; // 中間くらい
                }

                // 変更
                if (incl) {
                    currentValueIndex--;
                } else {
                    currentValueIndex++;
                }

                // 範囲チェック
                if (currentValueIndex < 0) {
                    currentValueIndex = 0;
                }
                if (currentValueIndex >= valueList.length) {
                    currentValueIndex = valueList.length - 1;
                }
                TPConfig.INSTANCE.getFontSizeList().setValue(valueList[currentValueIndex]);
                // The value must be saved before postUpdateSetting(), which reloads TPConfig and
                // would otherwise bring back the old size.
                TPConfig.INSTANCE.save(activity);

                postUpdateSetting();

                // サマリ更新
                pref.setSummary(getFontSizeSummary());
            }
        });
    }

    /**
     * 0 is the theme default, so it is shown by name rather than as "0%".
     */
    private String getLineSpacingSummary() {
        if (TPConfig.INSTANCE.getLineSpacing().getValue() == 0) {
            return getString(R.string.theme_default);
        } else {
            return String.valueOf(TPConfig.INSTANCE.getLineSpacing().getValue()) + '%';
        }
    }

    private void showLineSpacingSettingDialog(final PreferenceScreen pref) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CommonUpDownDialog.INSTANCE.show(activity, R.string.config_line_spacing, new CommonUpDownDialog.Callback() {
            @Override
            public void onZoomIn() {
                updateLineSpacing(true);
            }


            @Override
            public void onZoomOut() {
                updateLineSpacing(false);
            }


            @Override
            public String updateLegend() {
                return getLineSpacingSummary();
            }

            private void updateLineSpacing(boolean incl) {
                // 0 sits where 100 would be and means the theme default, which the summary shows
                // as theme_default instead of a percentage. Zooming in raises the index, e.g. 95
                // at index 3 goes to index 4, which is 0.
                final int[] valueList = new int[]{80, 85, 90, 95, 0, 105, 110, 115, 120, 125, 130, 135, 140, 145, 150};

                // 現在値を探す
                int currentValueIndex = -1;
                for (int i = 0; i < valueList.length; i++) {
                    if (valueList[i] == TPConfig.INSTANCE.getLineSpacing().getValue()) {
                        currentValueIndex = i;
                        break;
                    }
                }

                // An unknown stored spacing restarts from the 0 entry, index 4; the list must
                // contain 0, otherwise this throws.
                if (currentValueIndex == -1) {
                    // 見つからなかった時はデフォルト値(0)の位置にする
                    boolean found_default_value = false;
                    for (int i = 0; i < valueList.length; i++) {
                        if (valueList[i] == 0) {
                            currentValueIndex = i;
                            found_default_value = true;
                            break;
                        }
                    }
                    if (!found_default_value) {
                        throw new IllegalStateException("entryValues に 0 がない");
                    }
                }

                // 変更
                if (incl) {
                    currentValueIndex++;
                } else {
                    currentValueIndex--;
                }

                // 範囲チェック
                if (currentValueIndex < 0) {
                    currentValueIndex = 0;
                }
                if (currentValueIndex >= valueList.length) {
                    currentValueIndex = valueList.length - 1;
                }
                TPConfig.INSTANCE.getLineSpacing().setValue(valueList[currentValueIndex]);
                // Saved before postUpdateSetting() for the same reason as the font size.
                TPConfig.INSTANCE.save(activity);

                postUpdateSetting();

                // サマリ更新
                pref.setSummary(getLineSpacingSummary());
            }
        });
    }

    @Override
    @SuppressLint("ObsoleteSdkInt")
    public void addPreferenceContents(final Activity activity, final PreferenceScreen root) {

        // 文字サイズ
        {
            final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_font_size);
            mySetIcon(pref, c_2.TEXT_WIDTH, ConfigColor.INSTANCE.getAPP());

            final TimelineDisplaySettingsFragment thisFragment = TimelineDisplaySettingsFragment.this;
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    thisFragment.showFontSizeSettingDialog(pref);
                    return true;
                }
            });
            root.addPreference(pref);

            // Refreshes the font-size summary whenever root reports a change.
            root.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    pref.setSummary(getFontSizeSummary());
                    return true;
                }
            });

            pref.setSummary(getFontSizeSummary());

        }


        // 行間隔
        {
            final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_line_spacing);
            mySetIcon(pref, c_2.TEXT_HEIGHT, ConfigColor.INSTANCE.getAPP());

            final TimelineDisplaySettingsFragment thisFragment = TimelineDisplaySettingsFragment.this;
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    thisFragment.showLineSpacingSettingDialog(pref);
                    return true;
                }
            });
            root.addPreference(pref);

            pref.setSummary(getLineSpacingSummary());

        }


        // 角丸表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getUseRoundedThumbnail().getPrefKey());
            pref.setTitle(R.string.config_use_rounded_thumbnail);
            pref.setSummary(R.string.config_use_rounded_thumbnail_summary);
            mySetIcon(pref, a.RECORD, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.INSTANCE.getUseRoundedThumbnail().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // サムネイルサイズ
        {
            final ListPreference pref = new ListPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getThumbnailSizeDip().getPrefKey());
            pref.setTitle(R.string.config_thumb_size);
            pref.setSummary(R.string.config_thumb_size_summary);
            final String[] entries = {"24", "24 (HighQuality)", "36", "36 (HighQuality)", "48", "48 (HighQuality)", "60", "60 (HighQuality)"};
            // Each entry value is stored as a string and matched to entries by position, so both
            // arrays must keep the same length and order.
            final String[] entryValues = {"24", "2024", "36", "2036", "48", "3048", "60", "3060"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue(String.valueOf(TPConfig.INSTANCE.getThumbnailSizeDip().getDefaultValue()));
            mySetIcon(pref, a.VCARD, ConfigColor.INSTANCE.getAPP());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // リプライ先アイコン表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getShowReplyUserThumbnail().getPrefKey());
            pref.setTitle(R.string.config_show_reply_user_thumbnail);
            pref.setSummary(R.string.config_show_reply_user_thumbnail_summary);
            mySetIcon(pref, a.VCARD, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.INSTANCE.getShowReplyUserThumbnail().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 名前を1行表示にする
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getWrapNameLine().getPrefKey());
            pref.setTitle(R.string.config_wrap_name_line);
            pref.setSummary(R.string.config_wrap_name_line_summary);
            mySetIcon(pref, a.LIST, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.INSTANCE.getWrapNameLine().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 写真表示サイズ
        {
            final ListPreference pref = new ListPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getPhotoSizePercent().getPrefKey());
            pref.setTitle(R.string.config_photo_size);
            pref.setSummary(R.string.config_photo_size_summary);
            final String[] entries = {getString(R.string.config_photo_size_hide), "20%", "30%", "40%", "50%"};
            // "0" pairs with the hide entry; the other values are percentages.
            final String[] entryValues = {"0", "20", "30", "40", "50"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue(TPConfig.INSTANCE.getPhotoSizePercent().toString());
            mySetIcon(pref, a.PICTURE, ConfigColor.INSTANCE.getAPP());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // フォロー数・フォロワー数をタイムラインに表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getShowFollowCountOnTL().getPrefKey());
            pref.setTitle(R.string.config_show_follow_count_on_timeline);
            pref.setSummary(R.string.config_show_follow_count_on_timeline_summary);
            mySetIcon(pref, a.PROGRESS_2, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.INSTANCE.getShowFollowCountOnTL().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 投稿アプリを表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getShowSourceApp().getPrefKey());
            pref.setTitle(R.string.config_show_source_app);
            pref.setSummary(R.string.config_show_source_app_summary);
            mySetIcon(pref, a.PROGRESS_2, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.INSTANCE.getShowSourceApp().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 画像URLを表示
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getShowImageUrl().getPrefKey());
            pref.setTitle(R.string.config_show_image_url);
            pref.setSummary(R.string.config_show_image_url_summary);
            mySetIcon(pref, a.PICTURE, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.INSTANCE.getShowImageUrl().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 相互マーク
        {
            final CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey(TPConfig.INSTANCE.getShowMutualIcon().getPrefKey());
            pref.setTitle(R.string.config_show_mutual_mark);
            pref.setSummary(R.string.config_show_mutual_mark_summary);
            mySetIcon(pref, c_2.REFRESH, ConfigColor.INSTANCE.getAPP());
            pref.setDefaultValue(TPConfig.INSTANCE.getShowMutualIcon().getDefaultValue());
            root.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }


        // 絵文字サイズ
        {
            final ListPreference pref_emoji_size = new ListPreference(activity);
            pref_emoji_size.setKey(TPConfig.INSTANCE.getEmojiSize().getPrefKey());
            pref_emoji_size.setTitle(R.string.config_emoji_size);
            // Matched by position with R.array.config_emoji_size_entries, which must have the same
            // four items in this order.
            final String[] entry_values_emoji_size = {"Device", "Small", "Medium", "Large"}; // エントリ値はすべて英数字のみ
            pref_emoji_size.setEntries(R.array.config_emoji_size_entries);
            pref_emoji_size.setEntryValues(entry_values_emoji_size);
            pref_emoji_size.setDefaultValue(TPConfig.INSTANCE.getEmojiSize().getDefaultValue());
            // The ObsoleteSdkInt suppression on addPreferenceContents covers this check.
            if (Build.VERSION.SDK_INT >= 14) {
                pref_emoji_size.setIcon(R.drawable.twemoji_1f603);
            }
            root.addPreference(pref_emoji_size);
            // Called after addPreference; this sets the summary from the current value and keeps
            // it updated on each change.
            mySetListPreferenceSummaryAndPreview(pref_emoji_size);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so other fragments of the same activity share the instance that
        // receives updatedTimelineDisplaySettings().
        activityViewModel = ViewModelProviders.of(requireActivity()).get(ConfigActivityViewModel.class);
    }

    /**
     * Returning true lets the preference store the new value, which happens after this callback
     * returns. Reloading right away would read the old value, so the reload is posted 100 ms later
     * on this thread's looper.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MyLog.dd("");

        // 少し待ってから設定を読み込み直して反映する
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postUpdateSetting();
            }
        }, 100);
        return true;
    }
}
