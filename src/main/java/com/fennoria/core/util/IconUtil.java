/*
 * Builds IconItem entries (a label, a drawable or drawable resource id, and optionally a click
 * listener and a second icon) and the IconicDrawable font-icon drawables they show. Each
 * createIconItem overload gets its label either from a string resource through the Context or from
 * a given CharSequence. It then passes on either a raw resource id or a drawable made by
 * createIconicFontDrawable. The drawable overloads chain down to the four-argument form, filling
 * in 32 dp and IconColor.ICON_DEFAULT_COLOR when they are left out. No state is kept between
 * calls.
 */
package com.fennoria.core.util;

import android.content.Context;

import com.iconic.font.drawable.icon.Icon;
import com.iconic.font.drawable.IconicDrawable;
import com.fennoria.domain.IconColor;

import jp.quasatro.util.StringResources;

public class IconUtil {
    /**
     * resId goes to IconItem unchanged; the Context is used only to resolve the label text.
     */
    public static IconItem createIconItem(Context context, int resourceConst, int resId) {
        return new IconItem(context.getString(resourceConst), resId);
    }

    public static IconItem createIconItem(Context context, int resourceConst, Icon icon) {
        return new IconItem(context.getString(resourceConst), createIconicFontDrawable(context, icon));
    }

    /**
     * Overloads that take a color still fix the size at 32 dp, the same as the default path, so
     * only the tint differs from the plain Icon variant.
     */
    public static IconItem createIconItem(Context context, int resourceConst, Icon icon, int color) {
        return new IconItem(context.getString(resourceConst), createIconicFontDrawable(context, icon, 32, color));
    }

    public static IconItem createIconItem(Context context, int resourceConst, Icon icon, int color, IconItem.OnIconItemClickListener onIconItemClickListener) {
        return new IconItem(context.getString(resourceConst), createIconicFontDrawable(context, icon, 32, color), onIconItemClickListener);
    }

    /**
     * icon2 is handed to IconItem as an Icon and is not turned into a drawable here.
     */
    public static IconItem createIconItem(Context context, int resourceConst, Icon icon, int color, IconItem.OnIconItemClickListener onIconItemClickListener, Icon icon2) {
        return new IconItem(context.getString(resourceConst), createIconicFontDrawable(context, icon, 32, color), onIconItemClickListener, icon2);
    }

    /**
     * The pin icon gets the default 32 dp size and the default color, since no color is passed.
     */
    public static IconItem createIconItem(Context context, int resourceConst, Icon pinIcon, IconItem.OnIconItemClickListener onIconItemClickListener) {
        return new IconItem(context.getString(resourceConst), createIconicFontDrawable(context, pinIcon), onIconItemClickListener);
    }

    public static IconItem createIconItem(Context context, CharSequence charSequence, Icon icon) {
        return new IconItem(charSequence, createIconicFontDrawable(context, icon));
    }

    public static IconItem createIconItem(Context context, CharSequence charSequence, Icon icon, int color) {
        return new IconItem(charSequence, createIconicFontDrawable(context, icon, 32, color));
    }

    public static IconItem createIconItem(Context context, CharSequence charSequence, Icon icon, int color, IconItem.OnIconItemClickListener onIconItemClickListener) {
        return new IconItem(charSequence, createIconicFontDrawable(context, icon, 32, color), onIconItemClickListener);
    }

    public static IconItem createIconItem(Context context, CharSequence charSequence, Icon icon, int color, IconItem.OnIconItemClickListener onIconItemClickListener, Icon icon2) {
        return new IconItem(charSequence, createIconicFontDrawable(context, icon, 32, color), onIconItemClickListener, icon2);
    }

    public static IconItem createIconItem(Context context, CharSequence charSequence, Icon pinIcon, IconItem.OnIconItemClickListener onIconItemClickListener) {
        return new IconItem(charSequence, createIconicFontDrawable(context, pinIcon), onIconItemClickListener);
    }

    /**
     * This is the only overload that needs no Context, because both the label and resId are used
     * as given.
     */
    public static IconItem createIconItem(CharSequence charSequence, int resId) {
        return new IconItem(charSequence, resId);
    }

    public static IconicDrawable createIconicFontDrawable(Context context, Icon icon) {
        return createIconicFontDrawable(context, icon, 32);
    }

    /**
     * Fills in IconColor.ICON_DEFAULT_COLOR so that callers which give only a size still get a
     * consistent tint.
     */
    public static IconicDrawable createIconicFontDrawable(Context context, Icon icon, int iconSizeDp) {
        return createIconicFontDrawable(context, icon, iconSizeDp, IconColor.ICON_DEFAULT_COLOR);
    }

    public static IconicDrawable createIconicFontDrawable(Context context, Icon icon, int iconSizeDp, int color) {
        IconicDrawable drawable = new IconicDrawable(context);
        drawable.setIcon(icon);
        drawable.setColor(color);
        // size and iconSize both get the same value converted from iconSizeDp, so changing the dp
        // argument resizes the drawable and the glyph together.
        drawable.size = StringResources.getPixels(context, iconSizeDp);
        drawable.iconSize = StringResources.getPixels(context, iconSizeDp);
        // Padding is always 4 converted the same way, whatever iconSizeDp is, so it takes up a
        // larger share of small icons.
        drawable.setPaddingPx(StringResources.getPixels(context,  4));
        return drawable;
    }
}
