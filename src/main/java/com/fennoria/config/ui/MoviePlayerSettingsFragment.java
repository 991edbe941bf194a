package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;
import com.fennoria.domain.TPIcons;

import f.c.a.a.c.a;

/**
 * Two checkbox settings for the movie player, added to root in this order. Each uses a literal key
 * string, so a renamed key starts from its default again.
 */
public final class MoviePlayerSettingsFragment extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {

        //動画の再生用設定
        CheckBoxPreference pref = new CheckBoxPreference(activity);
        pref.d("MoviePlayerRepeating");
        pref.g(R.string.config_movie_player_repeating);
        mySetIcon(
            pref,
            a.LOOP,
            ConfigColor.INSTANCE.getAPP()
        );
        pref.c(true);
        root.e(pref);

        //動画の再生用設定 - ミュートON/OFF
        CheckBoxPreference prefMute = new CheckBoxPreference(activity);
        // Only this setting has a summary line, shown beneath its title.
        prefMute.d("MoviePlayerInitialMute");
        prefMute.g(R.string.config_movie_player_initial_mute);
        prefMute.f(R.string.config_movie_player_initial_mute_summary);
        mySetIcon(
            prefMute,
            TPIcons.INSTANCE.getMute().getIcon(),
            ConfigColor.INSTANCE.getAPP()
        );
        prefMute.c(false);
        root.e(prefMute);

    }
}
