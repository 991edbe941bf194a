/*
 * Adds one checkbox to the debug screen, stored under EnableDebugDump and off by default. It uses
 * a fixed English title and summary instead of string resources, and its icon color comes from
 * FuncColor instead of the app color.
 */
package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.fennoria.domain.FuncColor;

import c.b.a.a.a.Icons;

public final class ConfigSubFragment_DebugSettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        //////////////////////////////
        // (デバッグ)
        //////////////////////////////
        // ダンプ出力
        CheckBoxPreference cb = new CheckBoxPreference(activity);
        cb.setKey("EnableDebugDump");
        cb.setTitle("Dump JSON");
        cb.setSummary("Dump json data to external storage");
        mySetIcon(cb, Icons.EXPORT, FuncColor.INSTANCE.getTwiccaDebug());
        cb.setDefaultValue(false);
        root.addPreference(cb);
    }
}
