/*
 * Builds the confirmation dialog settings screen from three checkboxes, for reposting, favoriting
 * and image saving. Each one starts enabled and is stored under its key. The items appear in the
 * order they are added to the root, and all three icons use the app color.
 */
package com.fennoria.config.ui;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.fennoria.config.ConfigColor;
import com.fennoria.config.R;
import com.fennoria.core.util.FavLikeSelector;

import c.b.a.a.a.Icons;

/**
 * 確認ダイアログ設定
 */
public final class ConfigSubFragment_ConfirmSettings extends ConfigFragmentBase{
    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen root) {
        //////////////////////////////
        // 「確認ダイアログ」
        //////////////////////////////
        // ShowRtConfirmDialog
        CheckBoxPreference cb = new CheckBoxPreference(activity);
        cb.setKey("ShowRtConfirmDialog");
        cb.setTitle(R.string.config_show_rt_confirm_dialog_title);
        mySetIcon(cb, Icons.RETWEET, ConfigColor.INSTANCE.getAPP());
        // A default applies only while its key has no stored value, so changing it here does not
        // affect users who already saved a choice.
        cb.setDefaultValue(true);
        root.addPreference(cb);

        // ShowFavoriteConfirmDialog
        cb = new CheckBoxPreference(activity);
        cb.setKey("ShowFavoriteConfirmDialog");
        // The title comes from FavLikeSelector instead of a fixed resource, so its wording follows
        // what that selector returns for this string.
        cb.setTitle(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite));
        mySetIcon(cb, Icons.HEART, ConfigColor.INSTANCE.getAPP());
        cb.setDefaultValue(true);
        root.addPreference(cb);

        // ShowImageSaveConfirmDialog
        cb = new CheckBoxPreference(activity);
        cb.setKey("ShowImageSaveConfirmDialog");
        cb.setTitle(R.string.config_show_image_save_confirm_dialog_title);
        mySetIcon(cb, Icons.DOWNLOAD, ConfigColor.INSTANCE.getAPP());
        cb.setDefaultValue(true);
        root.addPreference(cb);
    }
}
