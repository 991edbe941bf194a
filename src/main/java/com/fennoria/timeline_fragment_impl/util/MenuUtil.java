/*
 * Adds a colour-label menu item for a given user to an IconAlertDialogBuilder, through the single
 * shared INSTANCE.
 */
package com.fennoria.timeline_fragment_impl.util;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.domain.LabelColor;
import com.fennoria.domain.TPColor;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment_impl.R;

import f.c.a.a.c.a;

import k.v.d.j_2;

import twitter4j.User;

public final class MenuUtil {
    public static final MenuUtil INSTANCE = new MenuUtil();

    public final void addColorLabelItem(IconAlertDialogBuilder iconAlertDialogBuilder, FennoRiaInterface fennoRiaInterface, User user) {
        j_2.b(iconAlertDialogBuilder, "ab");
        j_2.b(user, "user");
        // The action keeps fennoRiaInterface unchecked here; a null value only makes the item do
        // nothing when chosen.
        MenuUtilColorLabelItemAction menuUtil$addColorLabelItem$item$1 = new MenuUtilColorLabelItemAction(fennoRiaInterface, user);
        TPColor userColor = LabelColor.INSTANCE.getUserColor(user.getId());
        // The menu entry is drawn with userColor.or(the default label colour), while
        // setLeftLabelColor gets the user's colour as returned by getUserColor.
        iconAlertDialogBuilder.addMenu(R.string.menu_set_color_label_dots, a.LAYOUT, userColor.or(LabelColor.INSTANCE.getLABEL_COLOR_DEFAULT()), menuUtil$addColorLabelItem$item$1).setLeftLabelColor(userColor);
    }
}
