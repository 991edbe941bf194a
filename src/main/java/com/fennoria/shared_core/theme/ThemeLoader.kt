/*
 * Fills a Theme with built-in values chosen by its ThemeId and then applies stored settings over
 * them. load runs three steps in order: the built-in values, then the legacy per-key preferences
 * while ThemeMigrationManager reports no migration, then ThemePreference. Each later source can
 * overwrite what an earlier one set, and loadDefault stops after the first step. The table of
 * built-in values sits in the companion, so it can be called without an instance.
 */
package com.fennoria.shared_core.theme

import android.graphics.Color

import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId

import jp.quasatro.util.MyLogger

class ThemeLoader {
    /**
     * All three steps write into the same object, so the order matters: if the built-in step ran
     * last, it would overwrite the stored settings with defaults.
     */
    fun load(theme: Theme) {
        // Built-in colors for this theme id
        loadDefaultThemeColors(themeId = theme.id, theme = theme)

        // Until the migration is done, the legacy per-key preferences still apply
        if (!ThemeMigrationManager().isMigrated()) {
            // During ThemeMigrationManager.migrateIfNeeded the flag is still false, so each theme
            // loaded there picks up its legacy keys before it is converted into a URL.
            LegacyThemeLoader.loadLegacyPreferenceTheme(theme)
        }

        // Saved theme design
        ThemePreference(MyLogger("")).load(theme)
    }

    /**
     * Gives only the built-in values for theme.id and ignores every stored setting. Fields the
     * table does not assign, such as codeTextColor and codeBgColor, keep whatever the theme held
     * before.
     */
    fun loadDefault(theme: Theme) {
        loadDefaultThemeColors(themeId = theme.id, theme = theme)
    }

    companion object {
        /**
         * Assigns the built-in values for themeId onto theme. It sets neither theme.id nor
         * codeTextColor or codeBgColor, so those keep their earlier values. The two colors set
         * before the when depend on theme.isLightTheme, not on the themeId argument, so both
         * callers here pass theme.id to keep the two in agreement.
         */
        fun loadDefaultThemeColors(themeId: ThemeId, theme: Theme) {
            // Set before the when because no branch assigns listDividerColor or
            // mySelectDialogItemRightIconColor; these two follow only the light or dark split, not
            // the specific theme.
            theme.listDividerColor = if (theme.isLightTheme) TPColor.rgb(0xcccccc) else TPColor.rgb(0x333333)
            theme.mySelectDialogItemRightIconColor =
                if (theme.isLightTheme) TPColor.COLOR_BLACK_30 else TPColor.COLOR_WHITE_A0
            // Every branch assigns the same fields: bgGradDiffLevel, four message backgrounds, two
            // button backgrounds, seven text colors, customBg, bgColor and three bar colors.
            // customBg is always true. bgGradDiffLevel is 256 in Light, Dark, Sakura,
            // ResearchGreen, CoralPink, CafeLatte, Mammoth and Tai, and -16 in Paris, Green and
            // Char.
            when (themeId) {
                // Light mixes TPColor.rgb hex values with platform constants. For example,
                // Color.rgb(80, 80, 80) packs three channels of 80 (0x50) into the opaque ARGB int
                // 0xFF505050 before TPColor wraps it. bgRtColor and bgMyMessageColor share one
                // value, and bgMentionColor equals bgOtherMessageColor.
                ThemeId.Light -> {
                    theme.bgGradDiffLevel = 256

                    theme.bgMentionColor = TPColor.rgb(0xf8f0f0)
                    theme.bgRtColor = TPColor.rgb(0xf0f0ff)
                    theme.bgMyMessageColor = TPColor.rgb(0xf0f0ff)
                    theme.bgOtherMessageColor = TPColor.rgb(0xf8f0f0)

                    theme.cwButtonBgColor = TPColor.rgb(0xffe164)
                    theme.moreButtonBgColor = TPColor.rgb(0x8f9193)

                    theme.titleTextColor = TPColor(Color.BLACK)
                    theme.dateTextColor = TPColor(Color.GRAY)
                    theme.bodyTextColor = TPColor(Color.BLACK)
                    theme.mentionTextColor = TPColor.COLOR_GREEN
                    theme.mytweetTextColor = TPColor.COLOR_GREEN
                    theme.readTextColor = TPColor(Color.rgb(80, 80, 80))
                    theme.urlColor = TPColor(Color.rgb(36, 119, 179))

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0xfcfcfc)
                    theme.tabColor = TPColor.rgb(0x33b5e5)
                    theme.actionBarColor = TPColor.rgb(0xe6e6e6)
                    theme.statusBarColor = TPColor.rgb(0x333333)
                }

                // Dark uses one value for both bgMentionColor and bgRtColor, and one for both
                // actionBarColor and statusBarColor. Its text colors are built from Color.rgb
                // channels; for example, mentionTextColor and mytweetTextColor both use
                // Color.rgb(155, 200, 140).
                ThemeId.Dark -> {
                    theme.bgGradDiffLevel = 256

                    theme.bgMentionColor = TPColor.rgb(0x343440)
                    theme.bgRtColor = TPColor.rgb(0x343440)
                    theme.bgMyMessageColor = TPColor.rgb(0x1a237e)
                    theme.bgOtherMessageColor = TPColor.rgb(0x263238)

                    theme.cwButtonBgColor = TPColor.rgb(0xceb95f)
                    theme.moreButtonBgColor = TPColor.rgb(0x646869)

                    theme.titleTextColor = TPColor(Color.WHITE)
                    theme.dateTextColor = TPColor(Color.rgb(160, 160, 160))
                    theme.bodyTextColor = TPColor(Color.WHITE)
                    theme.mentionTextColor = TPColor(Color.rgb(155, 200, 140))
                    theme.mytweetTextColor = TPColor(Color.rgb(155, 200, 140))
                    theme.readTextColor = TPColor(Color.rgb(176, 176, 176))
                    theme.urlColor = TPColor(Color.rgb(65, 135, 170))

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0x303030)
                    theme.tabColor = TPColor.rgb(0x33b5e5)
                    theme.actionBarColor = TPColor.rgb(0x333333)
                    theme.statusBarColor = TPColor.rgb(0x333333)
                }

                // Paris copies Dark's four message backgrounds and two button backgrounds exactly
                // but uses bgGradDiffLevel -16. tabColor, actionBarColor and statusBarColor share
                // one value, and dateTextColor and urlColor share another.
                ThemeId.Paris -> {
                    theme.bgGradDiffLevel = -16

                    theme.bgMentionColor = TPColor.rgb(0x343440)
                    theme.bgRtColor = TPColor.rgb(0x343440)
                    theme.bgMyMessageColor = TPColor.rgb(0x1a237e)
                    theme.bgOtherMessageColor = TPColor.rgb(0x263238)

                    theme.cwButtonBgColor = TPColor.rgb(0xceb95f)
                    theme.moreButtonBgColor = TPColor.rgb(0x646869)

                    theme.titleTextColor = TPColor.rgb(0xdecfa6)
                    theme.dateTextColor = TPColor.rgb(0x14a589)
                    theme.bodyTextColor = TPColor.rgb(0xdecfa6)
                    theme.mentionTextColor = TPColor.rgb(0xf94b06)
                    theme.mytweetTextColor = TPColor.rgb(0xf94b06)
                    theme.readTextColor = TPColor.rgb(0xbaae8c)
                    theme.urlColor = TPColor.rgb(0x14a589)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0x303030)
                    theme.tabColor = TPColor.rgb(0x1f446a)
                    theme.actionBarColor = TPColor.rgb(0x1f446a)
                    theme.statusBarColor = TPColor.rgb(0x1f446a)
                }

                // Green keeps Dark's bgMyMessageColor, bgOtherMessageColor and both button
                // backgrounds. bgMentionColor, bgRtColor and bgColor all take the same value, and
                // tabColor, actionBarColor and statusBarColor share another.
                ThemeId.Green -> {
                    theme.bgGradDiffLevel = -16

                    theme.bgMentionColor = TPColor.rgb(0x263838)
                    theme.bgRtColor = TPColor.rgb(0x263838)
                    theme.bgMyMessageColor = TPColor.rgb(0x1a237e)
                    theme.bgOtherMessageColor = TPColor.rgb(0x263238)

                    theme.cwButtonBgColor = TPColor.rgb(0xceb95f)
                    theme.moreButtonBgColor = TPColor.rgb(0x646869)

                    theme.titleTextColor = TPColor.rgb(0x177975)
                    theme.dateTextColor = TPColor.rgb(0xb9b9b9)
                    theme.bodyTextColor = TPColor.rgb(0xdfdfdf)
                    theme.mentionTextColor = TPColor.rgb(0x7bb026)
                    theme.mytweetTextColor = TPColor.rgb(0x7bb026)
                    theme.readTextColor = TPColor.rgb(0xe3e3e3)
                    theme.urlColor = TPColor.rgb(0x419190)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0x263838)
                    theme.tabColor = TPColor.rgb(0x1c908b)
                    theme.actionBarColor = TPColor.rgb(0x1c908b)
                    theme.statusBarColor = TPColor.rgb(0x1c908b)
                }

                // Sakura takes Light's button backgrounds, bgRtColor, bgMyMessageColor and
                // bgOtherMessageColor but has its own bgMentionColor. dateTextColor and
                // readTextColor share a value, as do actionBarColor and statusBarColor.
                ThemeId.Sakura -> {
                    theme.bgGradDiffLevel = 256

                    theme.bgMentionColor = TPColor.rgb(0xfff8f8)
                    theme.bgRtColor = TPColor.rgb(0xf0f0ff)
                    theme.bgMyMessageColor = TPColor.rgb(0xf0f0ff)
                    theme.bgOtherMessageColor = TPColor.rgb(0xf8f0f0)

                    theme.cwButtonBgColor = TPColor.rgb(0xffe164)
                    theme.moreButtonBgColor = TPColor.rgb(0x8f9193)

                    theme.titleTextColor = TPColor.rgb(0x66665e)
                    theme.dateTextColor = TPColor.rgb(0x9ca274)
                    theme.bodyTextColor = TPColor.rgb(0x944855)
                    theme.mentionTextColor = TPColor.rgb(0xf27318)
                    theme.mytweetTextColor = TPColor.rgb(0xf27318)
                    theme.readTextColor = TPColor.rgb(0x9ca274)
                    theme.urlColor = TPColor.rgb(0x2477b3)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0xfff0f7)
                    theme.tabColor = TPColor.rgb(0xe5a0bc)
                    theme.actionBarColor = TPColor.rgb(0xffd4d9)
                    theme.statusBarColor = TPColor.rgb(0xffd4d9)
                }

                // Char gives bgMentionColor, bgRtColor and bgColor one value. titleTextColor,
                // dateTextColor and readTextColor share a second value, and mentionTextColor,
                // mytweetTextColor, actionBarColor and statusBarColor share a third, while
                // tabColor has its own.
                ThemeId.Char -> {
                    theme.bgGradDiffLevel = -16

                    theme.bgMentionColor = TPColor.rgb(0x202020)
                    theme.bgRtColor = TPColor.rgb(0x202020)
                    theme.bgMyMessageColor = TPColor.rgb(0x1a237e)
                    theme.bgOtherMessageColor = TPColor.rgb(0x263238)

                    theme.cwButtonBgColor = TPColor.rgb(0xceb95f)
                    theme.moreButtonBgColor = TPColor.rgb(0x646869)

                    theme.titleTextColor = TPColor.rgb(0xa0a0a0)
                    theme.dateTextColor = TPColor.rgb(0xa0a0a0)
                    theme.bodyTextColor = TPColor.rgb(0xffffff)
                    theme.mentionTextColor = TPColor.rgb(0xff4444)
                    theme.mytweetTextColor = TPColor.rgb(0xff4444)
                    theme.readTextColor = TPColor.rgb(0xa0a0a0)
                    theme.urlColor = TPColor.rgb(0xf2aab2)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0x202020)
                    theme.tabColor = TPColor.rgb(0x771818)
                    theme.actionBarColor = TPColor.rgb(0xff4444)
                    theme.statusBarColor = TPColor.rgb(0xff4444)
                }

                // ResearchGreen, CoralPink and CafeLatte use identical text colors:
                // titleTextColor, bodyTextColor and readTextColor share one value,
                // mentionTextColor and mytweetTextColor share another, and dateTextColor and
                // urlColor are the same in all three. statusBarColor also matches Light here.
                ThemeId.ResearchGreen -> {
                    theme.bgGradDiffLevel = 256

                    theme.bgMentionColor = TPColor.rgb(0xe4f1e3)
                    theme.bgRtColor = TPColor.rgb(0xe0e0e0)
                    theme.bgMyMessageColor = TPColor.rgb(0xf0f0ff)
                    theme.bgOtherMessageColor = TPColor.rgb(0xf8f0f0)

                    theme.cwButtonBgColor = TPColor.rgb(0xffe164)
                    theme.moreButtonBgColor = TPColor.rgb(0x8f9193)

                    theme.titleTextColor = TPColor.rgb(0x000000)
                    theme.dateTextColor = TPColor.rgb(0x5b5b5b)
                    theme.bodyTextColor = TPColor.rgb(0x000000)
                    theme.mentionTextColor = TPColor.rgb(0x009944)
                    theme.mytweetTextColor = TPColor.rgb(0x009944)
                    theme.readTextColor = TPColor.rgb(0x000000)
                    theme.urlColor = TPColor.rgb(0x1478ff)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0xfcfcfc)
                    theme.tabColor = TPColor.rgb(0x4da166)
                    theme.actionBarColor = TPColor.rgb(0x83c095)
                    theme.statusBarColor = TPColor.rgb(0x333333)
                }

                // CoralPink differs from ResearchGreen only in bgMentionColor, tabColor and
                // actionBarColor; every other value matches.
                ThemeId.CoralPink -> {
                    theme.bgGradDiffLevel = 256

                    theme.bgMentionColor = TPColor.rgb(0xf8f0f0)
                    theme.bgRtColor = TPColor.rgb(0xe0e0e0)
                    theme.bgMyMessageColor = TPColor.rgb(0xf0f0ff)
                    theme.bgOtherMessageColor = TPColor.rgb(0xf8f0f0)

                    theme.cwButtonBgColor = TPColor.rgb(0xffe164)
                    theme.moreButtonBgColor = TPColor.rgb(0x8f9193)

                    theme.titleTextColor = TPColor.rgb(0x000000)
                    theme.dateTextColor = TPColor.rgb(0x5b5b5b)
                    theme.bodyTextColor = TPColor.rgb(0x000000)
                    theme.mentionTextColor = TPColor.rgb(0x009944)
                    theme.mytweetTextColor = TPColor.rgb(0x009944)
                    theme.readTextColor = TPColor.rgb(0x000000)
                    theme.urlColor = TPColor.rgb(0x1478ff)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0xfcfcfc)
                    theme.tabColor = TPColor.rgb(0xff9595)
                    theme.actionBarColor = TPColor.rgb(0xffb2b2)
                    theme.statusBarColor = TPColor.rgb(0x333333)
                }

                // CafeLatte matches CoralPink in every field except tabColor and actionBarColor.
                ThemeId.CafeLatte -> {
                    theme.bgGradDiffLevel = 256

                    theme.bgMentionColor = TPColor.rgb(0xf8f0f0)
                    theme.bgRtColor = TPColor.rgb(0xe0e0e0)
                    theme.bgMyMessageColor = TPColor.rgb(0xf0f0ff)
                    theme.bgOtherMessageColor = TPColor.rgb(0xf8f0f0)

                    theme.cwButtonBgColor = TPColor.rgb(0xffe164)
                    theme.moreButtonBgColor = TPColor.rgb(0x8f9193)

                    theme.titleTextColor = TPColor.rgb(0x000000)
                    theme.dateTextColor = TPColor.rgb(0x5b5b5b)
                    theme.bodyTextColor = TPColor.rgb(0x000000)
                    theme.mentionTextColor = TPColor.rgb(0x009944)
                    theme.mytweetTextColor = TPColor.rgb(0x009944)
                    theme.readTextColor = TPColor.rgb(0x000000)
                    theme.urlColor = TPColor.rgb(0x1478ff)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0xfcfcfc)
                    theme.tabColor = TPColor.rgb(0xa4816e)
                    theme.actionBarColor = TPColor.rgb(0xd0b1a2)
                    theme.statusBarColor = TPColor.rgb(0x333333)
                }

                // Mammoth matches CafeLatte except in dateTextColor, bgColor, tabColor and
                // actionBarColor.
                ThemeId.Mammoth -> {
                    theme.bgGradDiffLevel = 256

                    theme.bgMentionColor = TPColor.rgb(0xf8f0f0)
                    theme.bgRtColor = TPColor.rgb(0xe0e0e0)
                    theme.bgMyMessageColor = TPColor.rgb(0xf0f0ff)
                    theme.bgOtherMessageColor = TPColor.rgb(0xf8f0f0)

                    theme.cwButtonBgColor = TPColor.rgb(0xffe164)
                    theme.moreButtonBgColor = TPColor.rgb(0x8f9193)

                    theme.titleTextColor = TPColor.rgb(0x000000)
                    theme.dateTextColor = TPColor.rgb(0x585858)
                    theme.bodyTextColor = TPColor.rgb(0x000000)
                    theme.mentionTextColor = TPColor.rgb(0x009944)
                    theme.mytweetTextColor = TPColor.rgb(0x009944)
                    theme.readTextColor = TPColor.rgb(0x000000)
                    theme.urlColor = TPColor.rgb(0x1478ff)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0xe9dddf)
                    theme.tabColor = TPColor.rgb(0x655454)
                    theme.actionBarColor = TPColor.rgb(0xb5a0a0)
                    theme.statusBarColor = TPColor.rgb(0x333333)
                }

                // Tai matches Mammoth in every field except bgColor, so a change meant for both
                // themes has to be made in both branches.
                ThemeId.Tai -> {
                    theme.bgGradDiffLevel = 256

                    theme.bgMentionColor = TPColor.rgb(0xf8f0f0)
                    theme.bgRtColor = TPColor.rgb(0xe0e0e0)
                    theme.bgMyMessageColor = TPColor.rgb(0xf0f0ff)
                    theme.bgOtherMessageColor = TPColor.rgb(0xf8f0f0)

                    theme.cwButtonBgColor = TPColor.rgb(0xffe164)
                    theme.moreButtonBgColor = TPColor.rgb(0x8f9193)

                    theme.titleTextColor = TPColor.rgb(0x000000)
                    theme.dateTextColor = TPColor.rgb(0x585858)
                    theme.bodyTextColor = TPColor.rgb(0x000000)
                    theme.mentionTextColor = TPColor.rgb(0x009944)
                    theme.mytweetTextColor = TPColor.rgb(0x009944)
                    theme.readTextColor = TPColor.rgb(0x000000)
                    theme.urlColor = TPColor.rgb(0x1478ff)

                    theme.customBg = true
                    theme.bgColor = TPColor.rgb(0xf0f0f0)
                    theme.tabColor = TPColor.rgb(0x655454)
                    theme.actionBarColor = TPColor.rgb(0xb5a0a0)
                    theme.statusBarColor = TPColor.rgb(0x333333)
                }
            }
        }
    }
}
