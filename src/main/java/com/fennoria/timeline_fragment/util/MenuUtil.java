/*
 * Adds a "set color label" entry for a user to an icon dialog. The entry shows the user's label
 * color, and tapping it opens the color label setting dialog.
 */
package com.fennoria.timeline_fragment.util;

import c.b.a.a.a.IconLayouts;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.domain.LabelColor;
import com.fennoria.domain.TPColor;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment.R;

import i.UnitValue;
import i.f.a.Function0;
import i.f.b.NullChecks;

import twitter4j.User;

public final class MenuUtil {

    public static final MenuUtil INSTANCE = new MenuUtil();

    public final void addColorLabelItem(
            IconAlertDialogBuilder ab,
            final FennoRiaInterface tpi,
            final User user) {

        // user must be non-null. When the stored color is LABEL_COLOR_NONE, the menu icon shows
        // the default color instead. setLeftLabelColor still receives the raw stored color.
        TPColor tpColor = LabelColor.INSTANCE.getUserColor(user.getId());
        ab.addMenu(
                R.string.menu_set_color_label_dots,
                IconLayouts.LAYOUT,
                NullChecks.areEqual(tpColor, LabelColor.INSTANCE.getLABEL_COLOR_NONE())
                        ? LabelColor.INSTANCE.getLABEL_COLOR_DEFAULT()
                        : tpColor,
                (new Function0<UnitValue>() {
                    @Override
                    public UnitValue invoke() {
                        // With a null tpi, tapping does nothing. UnitValue is returned either way
                        // because Function0 requires a result.
                        if (tpi != null) {
                            FennoRiaInterface fennoRiaInterface = tpi;
                            fennoRiaInterface.getMainUseCaseProvider()
                                    .showColorLabelSettingDialog(tpi, user);
                        }
                        return UnitValue.INSTANCE;
                    }
                })).setLeftLabelColor(tpColor);
    }
}
