/*
 * Builds the search settings screen: one language list and four checkboxes, each in its own block
 * and added to root. The language list pairs a resource array of labels with a hard-coded array of
 * codes, defaults to "all", and uses a "%s" summary to show the chosen label. Two checkboxes use
 * literal keys. The other two take both key and default from TPConfig entries through
 * TPConfig.Companion.
 */
package com.fennoria.config_impl.ui;

import androidx.activity.ComponentActivity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config_impl.ConfigColor;
import com.fennoria.config_impl.R;
import com.fennoria.domain.TPIcons;
import com.fennoria.shared_core.TPConfig;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;

public final class SearchSettingsFragment extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(ComponentActivity activity, PreferenceScreen root) {
        {
            //検索「language」設定画面
            //entries=表示値：langCode値=検索時に適応する値：検索素材が対応する言語
            ListPreference pref = new ListPreference(activity);
            pref.setKey("SearchLang");
            pref.setTitle(R.string.config_search_lang);
            String[] entries = activity.getResources().getStringArray(R.array.config_search_lang_entries);
            // 52 codes, "all" first and "zh" for Chinese last. Hebrew and Indonesian use the older
            // Java Locale codes "iw" and "in", not "he" and "id", so the stored value keeps that
            // form. The resource array config_search_lang_entries must list its labels in this
            // same order and count, or labels will sit beside the wrong codes.
            String[] entryValues = {
                "all", //全言語
                "en", //AMERICA英語
                "ja", //日本語
                "ko", //韓国語
                "am", //アムハラ語
                "ar", //アラビア語
                "bg", //ブルガリア語
                "bn", //ベンガル語
                "bo", //チベット語
                "chr", //チェロキー
                "da", //デンマーク語
                "de", //ドイツ語
                "dv", //ディベヒ語
                "el", //ギリシア語
                "es", //スペイン語
                "fa", //ペルシア語
                "fi", //フィンランド語
                "fr", //FRANCEフランス語
                "gu", //グジャラート語
                "iw", //ヘブライ語
                "hi", //ヒンディー語
                "hu", //ハンガリー語
                "hy", //アルメニア語
                "in", //インドネシア語
                "is", //アイスランド語
                "it", //イタリア語
                "iu", //イヌクティトゥット語
                "ka", //グルジア語
                "km", //クメール語
                "kn", //カンナダ語
                "lo", //ラオス語
                "lt", //リトアニア語
                "ml", //マラヤーラム語
                "my", //ミャンマー語
                "ne", //ネパール語
                "nl", //オランダ語
                "no", //ノルウェー語
                "or", //オリヤー語
                "pa", //パンジャビ語
                "pl", //ポーランド語
                "pt", //ポルトガル語
                "ru", //ロシア語
                "si", //シンハラ語
                "sv", //スウェーデン語
                "ta", //タミール語
                "te", //テルグ語
                "th", //タイ語
                "tl", //タガログ語
                "tr", //トルコ語
                "ur", //ウルドゥー語
                "vi", //ベトナム語
                "zh"
            };
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            // The default "all" is the first value and is not itself an ISO language code.
            pref.setDefaultValue("all");
            setIcon(pref, EntypoIcon.SEARCH, ConfigColor.INSTANCE.getAPP());
            root.addPreference(pref);
            // ListPreference fills "%s" with the label of the selected entry.
            pref.setSummary("%s");
        }
        {
            //検索からＲＴ除外
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ExcludeRTFromSearch");
            pref.setTitle(R.string.config_exclude_rt);
            pref.setSummary(R.string.config_exclude_rt_summary);
            setIcon(
                pref,
                TPIcons.INSTANCE.getRetweet().getIcon(),
                ConfigColor.INSTANCE.getAPP()
            );
            // Checked by default, as is the keyboard box below; only the two TPConfig-backed boxes
            // take their defaults from elsewhere.
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }
        {
            //キーワード検索パネルでソフトキーボードを自動表示するかどうか
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // This key starts in lower case, unlike its neighbours. Stored keys are
            // case-sensitive, so readers must match it exactly.
            pref.setKey("showSoftKeyboardActivatedPlainSearchTab");
            pref.setTitle(R.string.config_show_soft_keyboard_activated_plain_search_tab);
            pref.setSummary(R.string.config_show_soft_keyboard_activated_plain_search_tab_summary);
            setIcon(
                pref,
                EntypoIcon.KEYBOARD,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }
        {
            //検索結果に「フォロー数」を表示するか
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Key and default come from one TPConfig entry, so the stored key and its fallback
            // value stay paired.
            pref.setKey(TPConfig.Companion.getShowFollowCountOnSearchResult().getPrefKey());
            pref.setTitle(R.string.config_show_follow_count_on_search_result);
            pref.setSummary(R.string.config_show_follow_count_on_search_result_summary);
            setIcon(
                pref,
                EntypoIcon.PROGRESS_2,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.setDefaultValue(TPConfig.Companion.getShowFollowCountOnSearchResult().getDefaultValue());
            root.addPreference(pref);
        }
        {
            //トレンド検索時に新規画面を開くかどうか
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Same pattern as the block above: key and default both come from the
            // getOpenNewActivityForTrendSearch entry.
            pref.setKey(TPConfig.Companion.getOpenNewActivityForTrendSearch().getPrefKey());
            pref.setTitle(R.string.config_open_new_activity_for_trend_search);
            pref.setSummary(R.string.config_open_new_activity_for_trend_search_summary);
            setIcon(
                pref,
                EntypoIcon.POPUP,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.setDefaultValue(TPConfig.Companion.getOpenNewActivityForTrendSearch().getDefaultValue());
            root.addPreference(pref);
        }
    }
}
