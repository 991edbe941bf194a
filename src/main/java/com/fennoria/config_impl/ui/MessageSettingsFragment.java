/*
 * Adds the single message setting: a checkbox whose key and default come from the same
 * TPConfig.Companion entry, with a mail icon in ConfigColor's app colour.
 */
package com.fennoria.config_impl.ui;

import androidx.activity.ComponentActivity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config_impl.ConfigColor;
import com.fennoria.config_impl.R;
import com.fennoria.shared_core.TPConfig;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;

public final class MessageSettingsFragment extends ConfigFragmentBase {

    @Override
    public void addPreferenceContents(ComponentActivity activity, PreferenceScreen root) {

        {
            Preference cb = new CheckBoxPreference(activity);
            cb.setKey(TPConfig.Companion.getShowNewMessageFromBottom().getPrefKey());
            cb.setTitle(R.string.config_show_new_message_from_bottom);
            cb.setSummary(R.string.config_show_new_message_from_bottom_summary);
            setIcon(cb, EntypoIcon.MAIL, ConfigColor.INSTANCE.getAPP());
            // In androidx.preference, this default only applies when the key has no stored value
            // yet, so changing it does not affect users who already have one saved.
            cb.setDefaultValue(TPConfig.Companion.getShowNewMessageFromBottom().getDefaultValue());
            root.addPreference(cb);
        }
    }
}
