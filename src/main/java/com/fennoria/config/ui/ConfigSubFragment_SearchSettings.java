/*
 * Builds the search settings page. addPreferenceContents creates a language list and four check
 * boxes, each with a stored key, title, icon tinted with the APP color and default, and appends
 * them to root in display order.
 */
package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;

import c.b.a.a.a.IconSetA;

public final class ConfigSubFragment_SearchSettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        ListPreference pref4 = new ListPreference(activity);
        pref4.setKey("SearchLang");
        pref4.setTitle(R.string.config_search_lang);
        String[] entry = activity.getResources().getStringArray(R.array.config_search_lang_entries);
        // These 52 codes are the stored values, with "all" first. The resource array of labels
        // must have the same count and order, because ListPreference pairs labels with these codes
        // by index.
        String[] values = {"all", "en", "ja", "ko", "am", "ar", "bg", "bn", "bo", "chr", "da", "de", "dv", "el", "es", "fa", "fi", "fr", "gu", "iw", "hi", "hu", "hy", "in", "is", "it", "iu", "ka", "km", "kn", "lo", "lt", "ml", "my", "ne", "nl", "no", "or", "pa", "pl", "pt", "ru", "si", "sv", "ta", "te", "th", "tl", "tr", "ur", "vi", "zh"};
        pref4.setEntries(entry);
        pref4.setEntryValues(values);
        // "all" is the first value, so when nothing is stored yet the first label shows as
        // selected.
        pref4.setDefaultValue("all");
        mySetIcon(pref4, IconSetA.SEARCH, ConfigColor.INSTANCE.getAPP());
        root.addPreference(pref4);
        // The helper runs after the list is attached to root; this list gets no fixed summary of
        // its own.
        ConfigFragmentBase.Companion.mySetListPreferenceSummaryAndChangeListener(pref4);
        Preference pref2 = new CheckBoxPreference(activity);
        pref2.setKey("ExcludeRTFromSearch");
        pref2.setTitle(R.string.config_exclude_rt);
        pref2.setSummary(R.string.config_exclude_rt_summary);
        mySetIcon(pref2, IconSetA.RETWEET, ConfigColor.INSTANCE.getAPP());
        pref2.setDefaultValue(true);
        root.addPreference(pref2);
        Preference pref = new CheckBoxPreference(activity);
        // This key starts with a lowercase letter, unlike the others. Keys are case-sensitive, so
        // changing its case would stop it finding the value already stored.
        pref.setKey("showSoftKeyboardActivatedPlainSearchTab");
        pref.setTitle(R.string.config_show_soft_keyboard_activated_plain_search_tab);
        pref.setSummary(R.string.config_show_soft_keyboard_activated_plain_search_tab_summary);
        mySetIcon(pref, IconSetA.KEYBOARD, ConfigColor.INSTANCE.getAPP());
        pref.setDefaultValue(true);
        root.addPreference(pref);
        Preference pref3 = new CheckBoxPreference(activity);
        pref3.setKey("ShowFollowCountOnSearchResult");
        pref3.setTitle(R.string.config_show_follow_count_on_search_result);
        pref3.setSummary(R.string.config_show_follow_count_on_search_result_summary);
        mySetIcon(pref3, IconSetA.PROGRESS_2, ConfigColor.INSTANCE.getAPP());
        pref3.setDefaultValue(false);
        root.addPreference(pref3);
        // Like the other boxes, it stores a boolean under its key and is unchecked by default.
        Preference pref5 = new CheckBoxPreference(activity);
        pref5.setKey("OpenNewActivityForTrendSearch");
        pref5.setTitle(R.string.config_open_new_activity_for_trend_search);
        pref5.setSummary(R.string.config_open_new_activity_for_trend_search_summary);
        mySetIcon(pref5, IconSetA.POPUP, ConfigColor.INSTANCE.getAPP());
        pref5.setDefaultValue(false);
        root.addPreference(pref5);
    }
}
