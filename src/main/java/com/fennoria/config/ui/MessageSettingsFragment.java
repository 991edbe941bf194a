package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;
import com.fennoria.shared_core.TPConfig;

import fonticon.lib.core.typeface.icons.IconType;

/**
 * A single message option. Its key and default are both read from the same TPConfig entry, so
 * changing that entry changes both together.
 */
public final class MessageSettingsFragment extends ConfigFragmentBase {

    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {

        {
            Preference cb = new CheckBoxPreference(activity);
            cb.d(TPConfig.INSTANCE.getShowNewMessageFromBottom().getPrefKey());
            cb.g(R.string.config_show_new_message_from_bottom);
            cb.f(R.string.config_show_new_message_from_bottom_summary);
            mySetIcon(cb, IconType.MAIL, ConfigColor.INSTANCE.getAPP());
            cb.c(TPConfig.INSTANCE.getShowNewMessageFromBottom().getDefaultValue());
            root.e(cb);
        }
    }
}
