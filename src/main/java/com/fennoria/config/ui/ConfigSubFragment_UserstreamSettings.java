/*
 * Fills the user stream settings screen with five checkboxes and one list, added to the given root
 * in the order they appear on screen. Each preference gets a storage key, a title, an icon drawn
 * through the base class's mySetIcon with one shared color value, and a default. The preference
 * framework applies that default only while the key has no saved value. Other code reads these
 * settings by their keys, so renaming a key leaves any value already saved under the old name
 * unused.
 */
package com.fennoria.config.ui;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.b.a.a.a.ExtraIcons;
import com.b.a.a.a.MainIcons;
import com.fennoria.config.R;

import kotlin.c.b.Intrinsics;

public final class ConfigSubFragment_UserstreamSettings extends ConfigFragmentBase {
    @Override // com.fennoria.config.ui.ConfigFragmentBase
    protected final void addPreferenceContents(Activity activity, PreferenceScreen preferenceScreen) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(preferenceScreen, "root");
        ConfigSubFragment_UserstreamSettings configSubFragment_UserstreamSettings = this;
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
        // Defaults differ per checkbox: this one and the scroll-on-new-status one start unchecked,
        // and the other three start checked.
        checkBoxPreference.setKey("UserStreamAutoStart");
        checkBoxPreference.setTitle(R.string.config_userstream_auto_start);
        checkBoxPreference.setSummary(R.string.config_userstream_auto_start_summary);
        configSubFragment_UserstreamSettings.mySetIcon(checkBoxPreference, MainIcons.HOME, -888040);
        checkBoxPreference.setDefaultValue(false);
        preferenceScreen.addPreference(checkBoxPreference);
        ConfigSubFragment_UserstreamSettings configSubFragment_UserstreamSettings2 = this;
        CheckBoxPreference checkBoxPreference2 = new CheckBoxPreference(activity);
        checkBoxPreference2.setKey("UserStreamAutoSwitchScrolling");
        checkBoxPreference2.setTitle(R.string.config_auto_switch_scrolling);
        checkBoxPreference2.setSummary(R.string.config_auto_switch_scrolling_summary);
        configSubFragment_UserstreamSettings2.mySetIcon(checkBoxPreference2, ExtraIcons.UPLOAD, -888040);
        checkBoxPreference2.setDefaultValue(true);
        preferenceScreen.addPreference(checkBoxPreference2);
        ConfigSubFragment_UserstreamSettings configSubFragment_UserstreamSettings3 = this;
        CheckBoxPreference checkBoxPreference3 = new CheckBoxPreference(activity);
        checkBoxPreference3.setKey("UserStreamAutoScrollOnNewStatus");
        checkBoxPreference3.setTitle(R.string.config_auto_scroll_on_new_status);
        checkBoxPreference3.setSummary(R.string.config_auto_scroll_on_new_status_summary);
        configSubFragment_UserstreamSettings3.mySetIcon(checkBoxPreference3, MainIcons.TRIANGLE_DOWN, -888040);
        checkBoxPreference3.setDefaultValue(false);
        preferenceScreen.addPreference(checkBoxPreference3);
        ConfigSubFragment_UserstreamSettings configSubFragment_UserstreamSettings4 = this;
        CheckBoxPreference checkBoxPreference4 = new CheckBoxPreference(activity);
        checkBoxPreference4.setKey("ShowUserStreamAutoScrollButton");
        checkBoxPreference4.setTitle(R.string.config_show_auto_scroll_button);
        checkBoxPreference4.setSummary(R.string.config_show_auto_scroll_button_summary);
        configSubFragment_UserstreamSettings4.mySetIcon(checkBoxPreference4, MainIcons.TRIANGLE_DOWN, -888040);
        checkBoxPreference4.setDefaultValue(true);
        preferenceScreen.addPreference(checkBoxPreference4);
        ConfigSubFragment_UserstreamSettings configSubFragment_UserstreamSettings5 = this;
        // Unlike the checkboxes, the list gets no summary, only a title and an icon.
        ListPreference listPreference = new ListPreference(activity);
        listPreference.setKey("UserStreamAnimationType");
        listPreference.setTitle(R.string.config_userstream_animation_type);
        // Labels come from the entries resource, while the stored values are these literal
        // strings. Label i saves value i, so the resource array must match this one in order and
        // count.
        String[] entryValues = {"Default", "None"};
        listPreference.setEntries(R.array.config_userstream_animation_type_entries);
        listPreference.setEntryValues((CharSequence[]) entryValues);
        // The default must equal one of the entry values, here the first, so the list has a
        // selection before the user picks one.
        listPreference.setDefaultValue("Default");
        configSubFragment_UserstreamSettings5.mySetIcon(listPreference, MainIcons.DOWN, -888040);
        preferenceScreen.addPreference(listPreference);
        ConfigSubFragment_UserstreamSettings configSubFragment_UserstreamSettings6 = this;
        CheckBoxPreference checkBoxPreference5 = new CheckBoxPreference(activity);
        checkBoxPreference5.setKey("UserStreamKeepScreenOn");
        checkBoxPreference5.setTitle(R.string.config_userstream_keep_screen_on);
        checkBoxPreference5.setSummary(R.string.config_userstream_keep_screen_on_summary);
        configSubFragment_UserstreamSettings6.mySetIcon(checkBoxPreference5, MainIcons.MOBILE, -888040);
        checkBoxPreference5.setDefaultValue(true);
        preferenceScreen.addPreference(checkBoxPreference5);
    }
}
