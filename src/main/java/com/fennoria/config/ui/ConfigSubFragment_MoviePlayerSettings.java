/*
 * Builds the movie player settings with two checkboxes, added in this order: repeat playback,
 * which starts on, and start muted, which starts off.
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
 * 動画プレイヤー
 */
public final class ConfigSubFragment_MoviePlayerSettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        //////////////////////////////
        // 「動画プレイヤー」
        //////////////////////////////
        // リピート
        Preference pref = new CheckBoxPreference(activity);
        pref.setKey("MoviePlayerRepeating");
        pref.setTitle(R.string.config_movie_player_repeating);
        // Only the mute item gets a summary, so the repeat item shows its title alone.
        mySetIcon(pref, Icons.LOOP, ConfigColor.INSTANCE.getAPP());
        pref.setDefaultValue(true);
        root.addPreference(pref);

        // 初期ミュート
        pref = new CheckBoxPreference(activity);
        pref.setKey("MoviePlayerInitialMute");
        pref.setTitle(R.string.config_movie_player_initial_mute);
        pref.setSummary(R.string.config_movie_player_initial_mute_summary);
        mySetIcon(pref, Icons.MUTE, ConfigColor.INSTANCE.getAPP());
        pref.setDefaultValue(false);
        root.addPreference(pref);
    }
}
