/*
 * Adds one checkbox to the message settings screen, stored under ShowNewMessageFromBottom and
 * enabled by default.
 */
package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;

import c.b.a.a.a.Icons;

/**
 * メッセージ設定
 */
public final class ConfigSubFragment_MessageSettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        //////////////////////////////
        // 「メッセージ設定」
        //////////////////////////////
        Preference pref = new CheckBoxPreference(activity);
        pref.setKey("ShowNewMessageFromBottom");
        pref.setTitle(R.string.config_show_new_message_from_bottom);
        pref.setSummary(R.string.config_show_new_message_from_bottom_summary);
        mySetIcon(pref, Icons.MAIL, ConfigColor.INSTANCE.getAPP());
        pref.setDefaultValue(true);
        root.addPreference(pref);
    }
}
