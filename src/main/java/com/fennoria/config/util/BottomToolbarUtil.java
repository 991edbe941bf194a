/*
 * Maps the bottom toolbar's seven buttons to their view IDs, saved colors and function codes, and
 * turns a function code into an icon and an accessibility label. The four array getters line up by
 * index, so element i of the layouts, buttons, colors and functions all describe the same button.
 * getIconByFunction and setButtonImageDescription share the function code table 1 to 12. A caller
 * reads a button's function and color by index and passes them with that button to
 * setButtonImageDescription.
 */
package com.fennoria.config.util;

import android.content.Context;
import android.widget.ImageButton;

import com.b.a.a.a.ActionIcons;
import com.b.a.a.a.ExtraIcons;
import com.b.a.a.a.IconType;
import com.b.a.a.a.MainIcons;
import com.fennoria.config.R;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.BottomToolbar;

import kotlin.c.b.Intrinsics;

public final class BottomToolbarUtil {
    /**
     * Single shared instance; the constructor is private, so all calls go through INSTANCE.
     */
    public static final BottomToolbarUtil INSTANCE = new BottomToolbarUtil();
    /**
     * The getters return this array directly, so every caller shares the same instance.
     */
    private static final int[] buttonLayouts = {R.id.button1layout, R.id.button2layout, R.id.button3layout, R.id.button4layout, R.id.button5layout, R.id.button6layout, R.id.button7layout};
    private static final int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7};

    private BottomToolbarUtil() {
    }

    public final int[] getButtonLayouts() {
        return buttonLayouts;
    }

    public final int[] getButtons() {
        return buttons;
    }

    /**
     * Checks codes 1 to 12 in order; any other value, such as 0 or 13, falls back to the home
     * icon, the same one code 3 uses.
     */
    public final IconType getIconByFunction(int function) {
        if (function == 1) {
            return MainIcons.PENCIL;
        }
        if (function == 2) {
            return MainIcons.SEARCH;
        }
        if (function == 3) {
            return MainIcons.HOME;
        }
        if (function == 4) {
            return ExtraIcons.AT;
        }
        if (function == 5) {
            return ActionIcons.REFRESH;
        }
        if (function == 6) {
            return ActionIcons.CHECK_EMPTY;
        }
        if (function == 7) {
            return MainIcons.NUMBERED_LIST;
        }
        if (function == 8) {
            return MainIcons.UP;
        }
        if (function == 9) {
            return MainIcons.DOWN;
        }
        if (function == 10) {
            return MainIcons.PICTURE;
        }
        if (function == 11) {
            return MainIcons.LINE_GRAPH;
        }
        if (function != 12) {
            return MainIcons.HOME;
        }
        return MainIcons.MAIL;
    }

    /**
     * Builds a fresh seven-slot array on each call from BottomToolbar's static fields, so it
     * reflects their values at call time, and changing the result does not touch those fields.
     */
    public final int[] getColors() {
        int[] colors = new int[7];
        colors[0] = BottomToolbar.colorButton1;
        colors[1] = BottomToolbar.colorButton2;
        colors[2] = BottomToolbar.colorButton3;
        colors[3] = BottomToolbar.colorButton4;
        colors[4] = BottomToolbar.colorButton5;
        colors[5] = BottomToolbar.colorButton6;
        colors[6] = BottomToolbar.colorButton7;
        return colors;
    }

    /**
     * Same pattern as getColors: a new array per call, read from the current static function
     * fields, with index i for button i.
     */
    public final int[] getFunctionButtons() {
        int[] functionButtons = new int[7];
        functionButtons[0] = BottomToolbar.functionButton1;
        functionButtons[1] = BottomToolbar.functionButton2;
        functionButtons[2] = BottomToolbar.functionButton3;
        functionButtons[3] = BottomToolbar.functionButton4;
        functionButtons[4] = BottomToolbar.functionButton5;
        functionButtons[5] = BottomToolbar.functionButton6;
        functionButtons[6] = BottomToolbar.functionButton7;
        return functionButtons;
    }

    public final void setButtonImageDescription(Context context, int function, ImageButton imageButton, int color) {
        Intrinsics.checkParameterIsNotNull(imageButton, "button");
        // The icon is drawn first, at size 32 in the given color, for every code, including
        // unknown codes that get the home icon. For example, code 4 draws ExtraIcons.AT and then
        // sets the reply_button string as the description.
        imageButton.setImageDrawable(IconUtil.createIconicFontDrawable(context, getIconByFunction(function), 32, color));
        // Codes outside 1 to 12 match no branch below, so the button keeps whatever content
        // description it already had.
        if (function == 1) {
            // The null check runs only inside a matched branch, so for codes 1 to 12 a null
            // context stops the method here, after the icon call has already run.
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.menu_new));
        } else if (function == 2) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.menu_search));
        } else if (function == 3) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.menu_home));
        } else if (function == 4) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.reply_button));
        } else if (function == 5) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.menu_refresh));
        } else if (function == 6) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.menu_hidden_button));
        } else if (function == 7) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.pane_name_lists));
        } else if (function == 8) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.menu_scroll_to_top));
        } else if (function == 9) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.menu_scroll_to_bottom));
        } else if (function == 10) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.menu_show_image_only));
        } else if (function == 11) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.pane_name_trend));
        } else if (function == 12) {
            if (context == null) {
                Intrinsics.throwNpe();
            }
            imageButton.setContentDescription(context.getString(R.string.pane_name_dm));
        }
    }
}
