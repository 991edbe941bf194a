/*
 * Fills the confirmation settings page with three checkbox preferences, each created against the
 * given activity and passed to root in the order written, with ConfigColor's app colour on its
 * icon. Two of them take both key and default from a TPConfig entry; the third uses inline
 * literals.
 */
package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;
import com.fennoria.domain.TPIcons;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.shared_core.util.FavLikeSelector;

import fonticon.lib.core.typeface.icons.IconType;

public final class ConfirmSettingsFragment extends ConfigFragmentBase {

    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        {
            // RT時確認ダイアログオン
            Preference cb = new CheckBoxPreference(activity);
            // Key and default come from the same TPConfig entry, so the stored key and its
            // fallback value stay paired.
            cb.d(TPConfig.INSTANCE.getShowRtConfirmDialog().getPrefKey());
            cb.g(R.string.config_show_rt_confirm_dialog_title);
            mySetIcon(cb, TPIcons.INSTANCE.getViewRetweet().getIcon(), ConfigColor.INSTANCE.getAPP());
            cb.c(TPConfig.INSTANCE.getShowRtConfirmDialog().getDefaultValue());
            root.e(cb);
        }

        {
            // Fav時確認ダイアログオン
            Preference cb = new CheckBoxPreference(activity);
            cb.d(TPConfig.INSTANCE.getShowFavoriteConfirmDialog().getPrefKey());
            // The title id goes through FavLikeSelector.favOrLike first, unlike the other two
            // titles, which are passed as plain resource ids.
            cb.g(FavLikeSelector.INSTANCE.favOrLike(R.string.menu_create_favorite_favorite));
            mySetIcon(cb, IconType.HEART, ConfigColor.INSTANCE.getAPP());
            cb.c(TPConfig.INSTANCE.getShowFavoriteConfirmDialog().getDefaultValue());
            root.e(cb);
        }

        {
            // 画像保存時確認ダイアログオン
            Preference cb = new CheckBoxPreference(activity);
            // The key string and the default of true are inline here rather than read from
            // TPConfig, so any code reading this key must be kept in step by hand.
            cb.d("ShowImageSaveConfirmDialog");
            cb.g(R.string.config_show_image_save_confirm_dialog_title);
            mySetIcon(cb, IconType.DOWNLOAD, ConfigColor.INSTANCE.getAPP());
            cb.c(Boolean.valueOf(true));
            root.e(cb);
        }
    }
}
