/*
 * Builds the debug settings page: a single checkbox whose key and default both come from
 * TPConfig's debug-dump entry, with an export icon in the debug function colour.
 */
package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.domain.FuncColor;
import com.fennoria.shared_core.TPConfig;

import fonticon.lib.core.typeface.icons.IconType;

public final class DebugSettingsFragment extends ConfigFragmentBase {

    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        Preference cb = new CheckBoxPreference(activity);
        cb.d(TPConfig.INSTANCE.getEnableDebugDump().getPrefKey());
        // The two English texts are inline literals cast to CharSequence, not R.string ids as on
        // the other pages.
        cb.b((CharSequence) "Dump JSON");
        cb.a((CharSequence) "Dump json data to external storage");
        mySetIcon(cb, IconType.EXPORT, FuncColor.INSTANCE.getTwiccaDebug());
        cb.c(TPConfig.INSTANCE.getEnableDebugDump().getDefaultValue());
        root.e(cb);
    }
}
