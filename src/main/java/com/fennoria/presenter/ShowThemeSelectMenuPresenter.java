/*
 * Shows a theme picker with one row per entry in C.PREF_THEME_ENTRIES, each row tinted with that
 * theme's action bar color. On selection it stores the theme name under "Theme" and restarts the
 * activity. Rows follow the entry array's order, so the tapped index is also the entry index.
 */
package com.fennoria.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.b.a.a.a.a_2;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.C;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.domain.ThemeColor;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.DialogHelper;

public class ShowThemeSelectMenuPresenter {
    /**
     * テーマ選択ダイアログをポップアップ
     */
    public static void showThemeSelectMenu(final FennoRia activity) {
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle(R.string.theme);
        final List<IconItem> items = new ArrayList<>();
        SharedPreferences pref = PrefUtil.getSharedPreferences(activity);
        // With no saved value, the current theme is taken as "Light".
        String currentTheme = pref.getString("Theme", "Light");
        for (String theme : C.PREF_THEME_ENTRIES) {
            String rightLabel = null;
            a_2 icon = a_2.STOP;
            if (theme.equals(currentTheme)) {
                rightLabel = " [CURRENT]";
                icon = a_2.CHECK;
            }
            final int themeCode = ThemeColor.themeStringToThemeCode(theme);
            int defaultActionBarColor = ThemeColor.getActionBarColorForTheme(themeCode);
            // A color saved under "actionBarColor" plus the theme code overrides the theme's
            // built-in default.
            final int actionBarColor = ThemeColor.getColorFromSettings(pref, "actionBarColor" + themeCode, defaultActionBarColor);
            String left = theme + (rightLabel != null ? rightLabel : "");
            IconItem iconItem = IconUtil.createIconItem(activity, left, icon, actionBarColor);
            int color = actionBarColor;
            // A color of exactly Color.BLACK, 0xFF000000, is given to the label as 0xFF000001;
            // every other color passes through unchanged.
            if (color == Color.BLACK) {
                color++;
            }
            iconItem.setLeftLabelColor(color);
            items.add(iconItem);
        }
        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, items), new DialogInterface.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            public final void onClick(DialogInterface dialog, int which) {
                // Both checks cover the same range, since items holds one row per theme entry.
                if (which >= 0 && which < items.size()) {
                    if (which >= 0 && which < C.PREF_THEME_ENTRIES.length) {
                        // テーマを保存する（コミットは同期型で行う）
                        SharedPreferences.Editor editor = PrefUtil.getSharedPreferences((Context) activity).edit();
                        editor.putString("Theme", C.PREF_THEME_ENTRIES[which]);
                        // commit writes synchronously, so the new theme is stored before the
                        // restart begins.
                        editor.commit();

                        // 再起動
                        activity.doRestartFennoRiaActivity();
                    }
                }
            }
        });
        builder.create().show();
    }
}
