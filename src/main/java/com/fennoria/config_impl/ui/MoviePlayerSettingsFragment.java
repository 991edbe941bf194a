/*
 * Puts two movie-player checkboxes on root: "MoviePlayerRepeating", checked by default, and
 * "MoviePlayerInitialMute", unchecked by default. Both use literal keys, so code that reads them
 * must use the same strings.
 */
package com.fennoria.config_impl.ui;

import androidx.activity.ComponentActivity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config_impl.ConfigColor;
import com.fennoria.config_impl.R;
import com.fennoria.domain.TPIcons;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;

public final class MoviePlayerSettingsFragment extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(ComponentActivity activity, PreferenceScreen root) {

        //動画の再生用設定
        CheckBoxPreference pref = new CheckBoxPreference(activity);
        pref.setKey("MoviePlayerRepeating");
        // Only the mute box below is given a summary string; this one shows just its title.
        pref.setTitle(R.string.config_movie_player_repeating);
        setIcon(
            pref,
            EntypoIcon.LOOP,
            ConfigColor.INSTANCE.getAPP()
        );
        pref.setDefaultValue(true);
        root.addPreference(pref);

        //動画の再生用設定 - ミュートON/OFF
        CheckBoxPreference prefMute = new CheckBoxPreference(activity);
        prefMute.setKey("MoviePlayerInitialMute");
        prefMute.setTitle(R.string.config_movie_player_initial_mute);
        prefMute.setSummary(R.string.config_movie_player_initial_mute_summary);
        setIcon(
            prefMute,
            TPIcons.INSTANCE.getMute().getIcon(),
            ConfigColor.INSTANCE.getAPP()
        );
        prefMute.setDefaultValue(false);
        root.addPreference(prefMute);

    }
}
