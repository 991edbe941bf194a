/*
 * ThemeColor keeps the app's active colour palette in static fields that every caller shares, and
 * exposes them through instance accessors on INSTANCE. load turns a theme code into a cached Theme
 * holding the bar, tab and background colours and a light/dark flag. It then writes fixed
 * per-theme defaults for the text and secondary background colours. Next it overrides each value
 * from the default SharedPreferences under a key ending in the theme code. Last it rebuilds the
 * CSS form of the URL colour. Codes with no Theme fall back to Theme_Light, so lookups for any int
 * code still yield a Theme.
 */
package com.fennoria.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.quasatro.util.MyLog;

/**
 * Every field the accessors touch is static, so a ThemeColor made with the implicit constructor
 * reads and writes the same state as INSTANCE.
 */
public final class ThemeColor {
    /**
     * Must stay declared before urlColorCss, because static initialisers run in order and
     * urlColorCss calls color2text through INSTANCE; below it, INSTANCE would still be null and
     * class init would throw NullPointerException.
     */
    public static final ThemeColor INSTANCE = new ThemeColor();

    /**
     * Theme codes serve as switch cases, themeMap keys and the suffix of every per-theme
     * preference key, so changing a value orphans colours already saved under the old suffix.
     */
    public static final int Theme_Light = android.R.style.Theme_Light;
    public static final int Theme_Black = android.R.style.Theme_Black;
    public static final int Theme_Paris = 100;
    public static final int Theme_ModernGreen = 110;
    public static final int Theme_Char = 120;
    public static final int Theme_Sakura = 200;

    /**
     * Only setTheme writes this; load takes its theme code as an argument and neither reads nor
     * updates it.
     */
    public static int theme = Theme_Light;
    /**
     * Filled lazily by prepareTheme, one Theme per code that constructed successfully; codes that
     * fail are never stored.
     */
    public static final SparseArray<Theme> themeMap = new SparseArray<>();

    // Color
    public static TPColor titleTextColor = new TPColor(Color.BLACK);
    public static TPColor dateTextColor = new TPColor(Color.GRAY);
    public static TPColor readTextColor = new TPColor(Color.GRAY);
    public static TPColor bodyTextColor = new TPColor(Color.BLACK);

    public static TPColor mentionTextColor = TPColor.Companion.getCOLOR_GREEN();
    public static TPColor mytweetTextColor = TPColor.Companion.getCOLOR_GREEN();

    /**
     * These three background colours are replaced by load; bgColor comes from the Theme, the other
     * two from loadDefaultThemeColors, then all may be overridden from preferences.
     */
    @NonNull
    public static TPColor bgColor = new TPColor(Color.rgb(10, 12, 13));
    @NonNull
    public static TPColor bgMentionColor = new TPColor(Color.rgb(10, 12, 13));
    @NonNull
    public static TPColor bgRtColor = new TPColor(Color.rgb(10, 12, 13));

    /**
     * Shared as-is by the Paris and Black themes, so both start with the same background object.
     */
    @NonNull
    public static final TPColor DEFAULT_BG_COLOR_FOR_BLACK = new TPColor(0xff303030);
    public static final TPColor DEFAULT_BG_COLOR_FOR_WHITE = new TPColor(0xfffcfcfc);

    /**
     * No method here reassigns this, so it stays the same under every theme.
     */
    @NonNull
    public static final TPColor BG_COLOR_FOR_SELECTION = new TPColor(0xff83d1ed);

    /**
     * load sets this from the theme's light flag alone; no preference key overrides it.
     */
    public static TPColor listDividerColor = new TPColor(0xffcccccc);

    public static TPColor urlColor = new TPColor(Color.rgb(36, 119, 179));
    /**
     * Computed once at class init from the initial urlColor; setUrlColor does not refresh it, so
     * it only follows urlColor again when load runs or setUrlColorCss is called.
     */
    public static String urlColorCss = INSTANCE.color2text(urlColor);

    /**
     * load always reassigns this from preferences and defaults to true when no value is stored, so
     * the false here holds only before the first load.
     */
    public static boolean customBg = false;    //!< カスタム背景を使う

    /**
     * Status, action bar and tab colours start as one shared blue and are replaced by load from
     * the Theme and then preferences.
     */
    @NonNull
    public static TPColor statusBarColor = new TPColor(0xff33b5e5);
    @NonNull
    public static TPColor actionBarColor = new TPColor(0xff33b5e5);
    @NonNull
    public static TPColor tabColor = new TPColor(0xff33b5e5);

    /**
     * Set by load to a dark or light companion colour depending on Theme.isLightTheme.
     */
    @NonNull
    public static TPColor mySelectDialogItemRightIconColor = TPColor.Companion.getCOLOR_BLACK_20();

    @NonNull
    public static TPColor writeViewPreviewDialogTextColor = TPColor.Companion.getCOLOR_BLACK_20();

    /**
     * load sets this from the per-theme default and then from an int preference; the initial
     * GRAD_DIFF_DEFAULT applies only before that.
     */
    public static int bgGradDiffLevel = TPColor.GRAD_DIFF_DEFAULT;

    /**
     * Each accessor pair reads or assigns a static field directly, so a change made through one
     * caller is seen by all others; nothing derived is recomputed.
     */
    public final TPColor getTitleTextColor() {
        return titleTextColor;
    }

    public final void setTitleTextColor(@NonNull TPColor titleTextColor) {
        ThemeColor.titleTextColor = titleTextColor;
    }

    public final TPColor getDateTextColor() {
        return dateTextColor;
    }

    public final void setDateTextColor(@NonNull TPColor dateTextColor) {
        ThemeColor.dateTextColor = dateTextColor;
    }

    public final TPColor getReadTextColor() {
        return readTextColor;
    }

    public final void setReadTextColor(@NonNull TPColor readTextColor) {
        ThemeColor.readTextColor = readTextColor;
    }

    public final TPColor getBodyTextColor() {
        return bodyTextColor;
    }

    public final void setBodyTextColor(@NonNull TPColor bodyTextColor) {
        ThemeColor.bodyTextColor = bodyTextColor;
    }

    public final TPColor getMentionTextColor() {
        return mentionTextColor;
    }

    public final void setMentionTextColor(@NonNull TPColor mentionTextColor) {
        ThemeColor.mentionTextColor = mentionTextColor;
    }

    public final TPColor getMytweetTextColor() {
        return mytweetTextColor;
    }

    public final void setMytweetTextColor(@NonNull TPColor mytweetTextColor) {
        ThemeColor.mytweetTextColor = mytweetTextColor;
    }

    public final TPColor getBgColor() {
        return bgColor;
    }

    public final void setBgColor(@NonNull TPColor bgColor) {
        ThemeColor.bgColor = bgColor;
    }

    public final TPColor getBgMentionColor() {
        return bgMentionColor;
    }

    public final void setBgMentionColor(@NonNull TPColor bgMentionColor) {
        ThemeColor.bgMentionColor = bgMentionColor;
    }

    public final TPColor getBgRtColor() {
        return bgRtColor;
    }

    public final void setBgRtColor(@NonNull TPColor bgRtColor) {
        ThemeColor.bgRtColor = bgRtColor;
    }

    public final TPColor getDEFAULT_BG_COLOR_FOR_BLACK() {
        return DEFAULT_BG_COLOR_FOR_BLACK;
    }

    public final TPColor getDEFAULT_BG_COLOR_FOR_WHITE() {
        return DEFAULT_BG_COLOR_FOR_WHITE;
    }

    public final TPColor getBG_COLOR_FOR_SELECTION() {
        return BG_COLOR_FOR_SELECTION;
    }

    public final TPColor getListDividerColor() {
        return listDividerColor;
    }

    public final void setListDividerColor(@NonNull TPColor listDividerColor) {
        ThemeColor.listDividerColor = listDividerColor;
    }

    public final TPColor getUrlColor() {
        return urlColor;
    }

    /**
     * Leaves urlColorCss as it was; callers that need the CSS form must update it separately.
     */
    public final void setUrlColor(@NonNull TPColor urlColor) {
        ThemeColor.urlColor = urlColor;
    }

    public final String getUrlColorCss() {
        return urlColorCss;
    }

    public final void setUrlColorCss(@NonNull String urlColorCss) {
        ThemeColor.urlColorCss = urlColorCss;
    }

    public final boolean getCustomBg() {
        return customBg;
    }

    /**
     * The next load overwrites this with the stored preference or true.
     */
    public final void setCustomBg(boolean customBg) {
        ThemeColor.customBg = customBg;
    }

    public final TPColor getStatusBarColor() {
        return statusBarColor;
    }

    public final void setStatusBarColor(@NonNull TPColor statusBarColor) {
        ThemeColor.statusBarColor = statusBarColor;
    }

    public final TPColor getActionBarColor() {
        return actionBarColor;
    }

    public final void setActionBarColor(@NonNull TPColor actionBarColor) {
        ThemeColor.actionBarColor = actionBarColor;
    }

    public final TPColor getTabColor() {
        return tabColor;
    }

    public final void setTabColor(@NonNull TPColor tabColor) {
        ThemeColor.tabColor = tabColor;
    }

    public final int getTheme() {
        return theme;
    }

    /**
     * Stores the code only; nothing else changes until load is called with a code.
     */
    public final void setTheme(int theme) {
        ThemeColor.theme = theme;
    }

    public final TPColor getMySelectDialogItemRightIconColor() {
        return mySelectDialogItemRightIconColor;
    }

    public final void setMySelectDialogItemRightIconColor(@NonNull TPColor mySelectDialogItemRightIconColor) {
        ThemeColor.mySelectDialogItemRightIconColor = mySelectDialogItemRightIconColor;
    }

    public final TPColor getWriteViewPreviewDialogTextColor() {
        return writeViewPreviewDialogTextColor;
    }

    public final void setWriteViewPreviewDialogTextColor(@NonNull TPColor writeViewPreviewDialogTextColor) {
        ThemeColor.writeViewPreviewDialogTextColor = writeViewPreviewDialogTextColor;
    }

    public final int getBgGradDiffLevel() {
        return bgGradDiffLevel;
    }

    /**
     * load overwrites this value with its theme default or the stored preference.
     */
    public final void setBgGradDiffLevel(int bgGradDiffLevel) {
        ThemeColor.bgGradDiffLevel = bgGradDiffLevel;
    }

    /**
     * Produces lowercase "#rrggbb" text, dropping alpha; e.g. 0xff2477b3 masks to 0x2477b3, splits
     * into 0x24, 0x77, 0xb3 and formats as "#2477b3".
     */
    public final String color2text(@NonNull TPColor color) {
        // #RRGGBB
        int value = color.getValue() & 0x00ffffff;

        return String.format("#%02x%02x%02x",
                        (value & 0x00ff0000) >> 16,
                        (value & 0x0000ff00) >> 8,
                        (value & 0x000000ff));
    }

    /**
     * Immutable bundle of the four bar and background colours plus the light flag for one theme
     * code; prepareTheme caches one per code.
     */
    public static final class Theme {
        @NonNull
        public final TPColor bgColor;
        @NonNull
        public final TPColor tabColor;
        @NonNull
        public final TPColor actionBarColor;
        @NonNull
        public final TPColor statusBarColor;
        /**
         * load uses this flag to choose the divider, dialog icon and preview text colours.
         */
        public final boolean isLightTheme;

        /**
         * Every case assigns all five final fields; an unknown code throws instead of building a
         * partial Theme.
         */
        public Theme(int themeCode) {
            switch (themeCode) {
                case ThemeColor.Theme_Paris:

                    isLightTheme = false;
                    this.bgColor = DEFAULT_BG_COLOR_FOR_BLACK;
                    this.tabColor = new TPColor(0xff1f446a);
                    this.actionBarColor = new TPColor(0xff1f446a);
                    this.statusBarColor = new TPColor(0xff1f446a);

                    break;

                case ThemeColor.Theme_ModernGreen:
                    isLightTheme = false;
                    this.bgColor = new TPColor(0xff263838);
                    this.tabColor = new TPColor(0xff1c908b);
                    this.actionBarColor = new TPColor(0xff1c908b);
                    this.statusBarColor = new TPColor(0xff1c908b);

                    break;

                case ThemeColor.Theme_Char:
                    isLightTheme = false;
                    this.bgColor = new TPColor(0xff202020);
                    this.tabColor = new TPColor(0xff771818);
                    // Char is the only dark theme whose tab colour differs from its action and
                    // status bar colour.
                    this.actionBarColor = new TPColor(0xffff4444);
                    this.statusBarColor = new TPColor(0xffff4444);

                    break;

                case ThemeColor.Theme_Sakura:
                    isLightTheme = true;
                    this.bgColor = new TPColor(0xfffff0f7);
                    this.tabColor = new TPColor(0xffe5a0bc);
                    this.actionBarColor = new TPColor(0xffffd4d9);
                    this.statusBarColor = new TPColor(0xffffd4d9);

                    break;

                // Matches Theme_Black because that constant is this same platform style id.
                case android.R.style.Theme_Black:
                    isLightTheme = false;
                    this.bgColor = DEFAULT_BG_COLOR_FOR_BLACK;
                    this.tabColor = new TPColor(0xff33b5e5);
                    this.actionBarColor = new TPColor(0xff333333);
                    this.statusBarColor = new TPColor(0xff333333);

                    break;

                case android.R.style.Theme_Light:
                    isLightTheme = true;
                    this.bgColor = DEFAULT_BG_COLOR_FOR_WHITE;
                    this.tabColor = new TPColor(0xff33b5e5);
                    this.actionBarColor = new TPColor(0xffe6e6e6);
                    // The status bar keeps a dark grey here although the action bar is light.
                    this.statusBarColor = new TPColor(0xff333333);

                    break;

                // createTheme catches this and returns null so prepareTheme can fall back.
                default:
                    throw new IllegalArgumentException();
            }
        }

        @NonNull
        public final TPColor getBgColor() {
            return bgColor;
        }

        @NonNull
        public final TPColor getTabColor() {
            return tabColor;
        }

        @NonNull
        public final TPColor getActionBarColor() {
            return actionBarColor;
        }

        @NonNull
        public final TPColor getStatusBarColor() {
            return statusBarColor;
        }

        public final boolean isLightTheme() {
            return isLightTheme;
        }
    }

    /**
     * Converts the constructor's IllegalArgumentException into null, so callers test for null
     * instead of catching.
     */
    @Nullable
    private Theme createTheme(int themeCode) {
        try {
            return new Theme(themeCode);
        } catch (IllegalArgumentException e) {
            // unknown theme code
        }
        return null;
    }

    /**
     * Looks up the cache, builds and caches on a miss, and falls back to Theme_Light when
     * construction fails. The recursion ends after one step because Theme_Light always constructs;
     * e.g. code 999 misses the cache, createTheme returns null, and the call returns the cached or
     * newly built Light theme. Because 999 is never stored, every later call repeats the failed
     * construction.
     */
    @NonNull
    private Theme prepareTheme(int themeCode) {
        Theme theme = themeMap.get(themeCode);
        if (theme != null) {
            return theme;
        }
        theme = createTheme(themeCode);
        if (theme != null) {
            themeMap.put(themeCode, theme);
            return theme;
        }
        return prepareTheme(ThemeColor.Theme_Light);
    }

    /**
     * Unknown codes report true because they resolve to the Light theme.
     */
    public final boolean isLightTheme(int themeCode) {
        Theme theme = prepareTheme(themeCode);
        return theme.isLightTheme();
    }

    /**
     * Matching is exact and case-sensitive, so "black", "Light" or any other text yields
     * Theme_Light; a null argument makes the string switch throw NullPointerException.
     */
    public final int themeStringToThemeCode(@NonNull String theme_) {
        int result;
        switch (theme_) {
            case "Black":
                result = ThemeColor.Theme_Black;
                break;

            case "Paris":
                result = ThemeColor.Theme_Paris;
                break;

            case "Green":
                result = ThemeColor.Theme_ModernGreen;
                break;

            case "Char":
                result = ThemeColor.Theme_Char;
                break;

            case "Sakura":
                result = ThemeColor.Theme_Sakura;
                break;

            default:
                result = ThemeColor.Theme_Light;
                break;
        }
        return result;
    }

    /**
     * Like the other per-theme lookups, an unknown code returns the Light theme's colour rather
     * than failing.
     */
    public final TPColor getActionBarColorForTheme(int themeCode) {
        Theme theme = prepareTheme(themeCode);
        return theme.getActionBarColor();
    }

    public final TPColor getBackgroundColorForTheme(int themeCode) {
        Theme theme = prepareTheme(themeCode);
        return theme.getBgColor();
    }

    /**
     * Writes the gradient level, mention and retweet backgrounds, five text colours and the URL
     * colour; it never touches bgColor, the bars or urlColorCss. Unlike prepareTheme, unknown
     * codes land in the default branch, which shares Light's values.
     */
    private void loadDefaultThemeColors(int themeCode) {
        switch (themeCode) {
            case ThemeColor.Theme_Paris:
                ThemeColor.bgGradDiffLevel = TPColor.GRAD_DIFF_DEEP1;
                ThemeColor.bgMentionColor = new TPColor(0xff343440);
                ThemeColor.bgRtColor = new TPColor(0xff343440);
                ThemeColor.titleTextColor = new TPColor(0xffdecfa6);
                ThemeColor.dateTextColor = new TPColor(0xff14a589);
                ThemeColor.bodyTextColor = new TPColor(0xffdecfa6);
                ThemeColor.mentionTextColor = new TPColor(0xfff94b06);
                ThemeColor.mytweetTextColor = new TPColor(0xfff94b06);
                ThemeColor.readTextColor = new TPColor(0xffbaae8c);

                // The Paris URL colour equals its date text colour value, though as a separate
                // object.
                TPColor defaultUrlColor = new TPColor(0xff14a589);
                ThemeColor.urlColor = defaultUrlColor;

                break;

            case ThemeColor.Theme_ModernGreen:
                ThemeColor.bgGradDiffLevel = TPColor.GRAD_DIFF_DEEP1;
                ThemeColor.bgMentionColor = new TPColor(0xff263838);
                ThemeColor.bgRtColor = new TPColor(0xff263838);
                ThemeColor.titleTextColor = new TPColor(0xff177975);
                ThemeColor.dateTextColor = new TPColor(0xffb9b9b9);
                ThemeColor.bodyTextColor = new TPColor(0xffdfdfdf);
                ThemeColor.mentionTextColor = new TPColor(0xff7bb026);
                ThemeColor.mytweetTextColor = new TPColor(0xff7bb026);
                ThemeColor.readTextColor = new TPColor(0xffe3e3e3);

                ThemeColor.urlColor = new TPColor(0xff419190);

                break;

            case ThemeColor.Theme_Char:
                ThemeColor.bgGradDiffLevel = TPColor.GRAD_DIFF_DEEP1;
                ThemeColor.bgMentionColor = new TPColor(0xff202020);
                ThemeColor.bgRtColor = new TPColor(0xff202020);
                ThemeColor.titleTextColor = new TPColor(0xffa0a0a0);
                ThemeColor.dateTextColor = new TPColor(0xffa0a0a0);
                ThemeColor.bodyTextColor = new TPColor(0xffffffff);
                ThemeColor.mentionTextColor = new TPColor(0xffff4444);
                ThemeColor.mytweetTextColor = new TPColor(0xffff4444);
                ThemeColor.readTextColor = new TPColor(0xffa0a0a0);

                ThemeColor.urlColor = new TPColor(0xfff2aab2);

                break;

            case ThemeColor.Theme_Sakura:
                ThemeColor.bgGradDiffLevel = TPColor.GRAD_DIFF_NONE;
                ThemeColor.bgMentionColor = new TPColor(0xfffff8f8);
                ThemeColor.bgRtColor = new TPColor(0xfff0f0ff);
                ThemeColor.titleTextColor = new TPColor(0xff66665e);
                ThemeColor.dateTextColor = new TPColor(0xff9ca274);
                ThemeColor.bodyTextColor = new TPColor(0xff944855);
                ThemeColor.mentionTextColor = new TPColor(0xfff27318);
                ThemeColor.mytweetTextColor = new TPColor(0xfff27318);
                ThemeColor.readTextColor = new TPColor(0xff9ca274);

                ThemeColor.urlColor = new TPColor(0xff2477b3);

                break;

            case android.R.style.Theme_Black:
                ThemeColor.bgGradDiffLevel = TPColor.GRAD_DIFF_NONE;
                ThemeColor.bgMentionColor = new TPColor(0xff343440);
                ThemeColor.bgRtColor = new TPColor(0xff343440);
                ThemeColor.titleTextColor = new TPColor(0xffffffff);
                ThemeColor.dateTextColor = new TPColor(0xffa0a0a0);
                ThemeColor.bodyTextColor = new TPColor(0xffffffff);
                ThemeColor.mentionTextColor = new TPColor(0xff9bc88c);
                ThemeColor.mytweetTextColor = new TPColor(0xff9bc88c);
                ThemeColor.readTextColor = new TPColor(0xffb0b0b0);

                ThemeColor.urlColor = new TPColor(0xff4187aa);

                break;

            case android.R.style.Theme_Light:
            default:
                ThemeColor.bgGradDiffLevel = TPColor.GRAD_DIFF_NONE;
                ThemeColor.bgMentionColor = new TPColor(0xfff8f0f0);
                ThemeColor.bgRtColor = new TPColor(0xfff0f0ff);
                ThemeColor.titleTextColor = new TPColor(0xff000000);
                ThemeColor.dateTextColor = new TPColor(0xff888888);
                ThemeColor.bodyTextColor = new TPColor(0xff000000);
                // Light reuses the companion's shared green object rather than creating a new one.
                ThemeColor.mentionTextColor = TPColor.Companion.getCOLOR_GREEN();
                ThemeColor.mytweetTextColor = TPColor.Companion.getCOLOR_GREEN();
                ThemeColor.readTextColor = new TPColor(Color.rgb(80, 80, 80));

                ThemeColor.urlColor = new TPColor(0xff2477b3);

                break;
        }
    }

    /**
     * Parses the stored string with Color.parseColor, e.g. "#ff0000" gives 0xffff0000. A missing
     * key returns defaultColor silently. Text that parseColor rejects (IllegalArgumentException)
     * or a non-String value under the key (ClassCastException from getString) is logged and also
     * returns defaultColor.
     */
    @NonNull
    public final TPColor getColorFromSettings(@NonNull SharedPreferences pref, @NonNull String key, @NonNull TPColor defaultColor) {
        try {
            String color_text = pref.getString(key, null);
            if (color_text != null) {
                int color = Color.parseColor(color_text);
                return new TPColor(color);
            }
        } catch (IllegalArgumentException e) {
            MyLog.e(e);
        } catch (ClassCastException e) {
            MyLog.e(e);
        }
        return defaultColor;
    }

    /**
     * Order matters: the Theme and built-in defaults must be written before preferences are read,
     * because each preference read falls back to the field's current value, and urlColorCss must
     * be rebuilt after urlColor is final.
     */
    public final void load(@NonNull Context context, int themeCode) {
        // Unknown codes resolve to the Light Theme here, but the preference keys below still use
        // the code as given.
        Theme theme = prepareTheme(themeCode);
        bgColor = theme.getBgColor();
        tabColor = theme.getTabColor();
        statusBarColor = theme.getStatusBarColor();
        actionBarColor = theme.getActionBarColor();

        // Runs after the Theme copies so the preference reads below see theme defaults, not values
        // left from the previously loaded theme.
        loadDefaultThemeColors(themeCode);

        // Divider and icon colours depend only on the light flag; e.g. Sakura is light and gets
        // the 204 grey divider, Char is dark and gets the 51 grey one.
        if (theme.isLightTheme()) {
            ThemeColor.listDividerColor = new TPColor(Color.rgb(204, 204, 204));
            mySelectDialogItemRightIconColor = TPColor.Companion.getCOLOR_BLACK_30();
        } else {
            ThemeColor.listDividerColor = new TPColor(Color.rgb(51, 51, 51));
            mySelectDialogItemRightIconColor = TPColor.Companion.getCOLOR_WHITE_E0();
        }

        writeViewPreviewDialogTextColor = theme.isLightTheme() ?
                TPColor.Companion.getCOLOR_BLACK_20() :
                TPColor.Companion.getCOLOR_WHITE_FF();

        // All per-theme overrides come from the default preference file for this context.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // テーマ毎の設定値
        ThemeColor.bgGradDiffLevel = pref.getInt("bgGradDiffLevel" + themeCode, ThemeColor.bgGradDiffLevel);

        // Each colour keeps its theme default unless a valid colour string is stored under its
        // suffixed key.
        ThemeColor.titleTextColor = getColorFromSettings(pref, "titleTextColor" + themeCode, ThemeColor.titleTextColor);
        ThemeColor.dateTextColor = getColorFromSettings(pref, "dateTextColor" + themeCode, ThemeColor.dateTextColor);
        ThemeColor.bodyTextColor = getColorFromSettings(pref, "bodyTextColor" + themeCode, ThemeColor.bodyTextColor);
        ThemeColor.mentionTextColor = getColorFromSettings(pref, "mentionTextColor" + themeCode, ThemeColor.mentionTextColor);
        ThemeColor.mytweetTextColor = getColorFromSettings(pref, "mytweetTextColor" + themeCode, ThemeColor.mytweetTextColor);

        ThemeColor.readTextColor = getColorFromSettings(pref, "readTextColor" + themeCode, ThemeColor.readTextColor);
        ThemeColor.urlColor = getColorFromSettings(pref, "urlColor" + themeCode, ThemeColor.urlColor);

        // A stored bgColor replaces the Theme's background, so getBackgroundColorForTheme and
        // bgColor can differ after load.
        ThemeColor.bgColor = getColorFromSettings(pref, "bgColor" + themeCode, ThemeColor.bgColor);
        ThemeColor.bgMentionColor = getColorFromSettings(pref, "bgMentionColor" + themeCode, ThemeColor.bgMentionColor);
        ThemeColor.bgRtColor = getColorFromSettings(pref, "bgRtColor" + themeCode, ThemeColor.bgRtColor);

        // Bar and tab colours get the same preference override as the text colours, on top of the
        // Theme values.
        ThemeColor.tabColor = getColorFromSettings(pref, "tabColor" + themeCode, ThemeColor.tabColor);
        ThemeColor.actionBarColor = getColorFromSettings(pref, "actionBarColor" + themeCode, ThemeColor.actionBarColor);
        ThemeColor.statusBarColor = getColorFromSettings(pref, "statusBarColor" + themeCode, ThemeColor.statusBarColor);

        // Defaults to true, so customBg is on for any theme that never stored this key.
        ThemeColor.customBg = pref.getBoolean("customBg" + themeCode, true);

        // URLカラーのCSS変換
        urlColorCss = color2text(urlColor);
    }

}
