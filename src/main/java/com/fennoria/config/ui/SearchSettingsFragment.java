package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;
import com.fennoria.domain.TPIcons;
import com.fennoria.shared_core.TPConfig;

import f.c.a.a.c.a;

/**
 * Search settings, added to root in the order of the blocks below.
 */
public final class SearchSettingsFragment extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        {
            //検索「language」設定画面
            //entries=表示値：langCode値=検索時に適応する値：検索素材が対応する言語
            ListPreference pref = new ListPreference(activity);
            pref.d("SearchLang");
            pref.g(R.string.config_search_lang);
            String[] entries = activity.getResources().getStringArray(R.array.config_search_lang_entries);
            // These values must match the resource array config_search_lang_entries one for one,
            // in length and order, since that array supplies the labels. "all" comes first and is
            // the default. "iw" and "in" are Java's legacy codes for Hebrew and Indonesian.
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
            pref.a(entries);
            pref.b(entryValues);
            pref.c("all");
            mySetIcon(pref, a.SEARCH, ConfigColor.INSTANCE.getAPP());
            root.e(pref);
            ConfigFragmentBase.Companion.mySetListPreferenceSummaryAndChangeListener(pref);
        }
        {
            //検索からＲＴ除外
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d("ExcludeRTFromSearch");
            pref.g(R.string.config_exclude_rt);
            pref.f(R.string.config_exclude_rt_summary);
            mySetIcon(
                pref,
                TPIcons.INSTANCE.getRetweet().getIcon(),
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(true);
            root.e(pref);
        }
        {
            //キーワード検索パネルでソフトキーボードを自動表示するかどうか
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d("showSoftKeyboardActivatedPlainSearchTab");
            pref.g(R.string.config_show_soft_keyboard_activated_plain_search_tab);
            pref.f(R.string.config_show_soft_keyboard_activated_plain_search_tab_summary);
            mySetIcon(
                pref,
                a.KEYBOARD,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(true);
            root.e(pref);
        }
        {
            //検索結果に「フォロー数」を表示するか
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Key and default both come from the same TPConfig entry, as in the next block, unlike
            // the literal-key settings above.
            pref.d(TPConfig.INSTANCE.getShowFollowCountOnSearchResult().getPrefKey());
            pref.g(R.string.config_show_follow_count_on_search_result);
            pref.f(R.string.config_show_follow_count_on_search_result_summary);
            mySetIcon(
                pref,
                a.PROGRESS_2,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(TPConfig.INSTANCE.getShowFollowCountOnSearchResult().getDefaultValue());
            root.e(pref);
        }
        {
            //トレンド検索時に新規画面を開くかどうか
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.d(TPConfig.INSTANCE.getOpenNewActivityForTrendSearch().getPrefKey());
            pref.g(R.string.config_open_new_activity_for_trend_search);
            pref.f(R.string.config_open_new_activity_for_trend_search_summary);
            mySetIcon(
                pref,
                a.POPUP,
                ConfigColor.INSTANCE.getAPP()
            );
            pref.c(TPConfig.INSTANCE.getOpenNewActivityForTrendSearch().getDefaultValue());
            root.e(pref);
        }
    }
}
