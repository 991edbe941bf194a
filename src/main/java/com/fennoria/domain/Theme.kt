/*
 * Holds a mutable set of display colors keyed by a theme id, plus derived system text and tint
 * colors that switch on whether that id is a light theme. Callers set the id, directly or from a
 * theme name, and then read the computed getters, which are re-evaluated on every access. One
 * theme instance is shared app-wide through the companion object.
 */
package com.fennoria.domain

import android.graphics.Color

/**
 * As a data class whose colors are all constructor parameters, equals, hashCode and copy cover
 * every color and the id.
 */
data class Theme(
    var id: ThemeId = ThemeId.Light,

    var titleTextColor: TPColor = TPColor(Color.BLACK),
    var dateTextColor: TPColor = TPColor(Color.GRAY),
    var readTextColor: TPColor = TPColor(Color.GRAY),
    var bodyTextColor: TPColor = TPColor(Color.BLACK),
    var mentionTextColor: TPColor = TPColor.COLOR_GREEN,
    var mytweetTextColor: TPColor = TPColor.COLOR_GREEN,
    var customBg: Boolean = true,
    var bgColor: TPColor = TPColor.rgb(0x0A0C0D),
    var bgMentionColor: TPColor = TPColor.rgb(0x0A0C0D),
    var bgRtColor: TPColor = TPColor.rgb(0x0A0C0D),
    var bgMyMessageColor: TPColor = TPColor.rgb(0xF0F0FF),
    var bgOtherMessageColor: TPColor = TPColor.rgb(0xF8F0F0),
    var cwButtonBgColor: TPColor = TPColor.rgb(0xFFE164),
    var moreButtonBgColor: TPColor = TPColor.rgb(0x8F9193),
    var codeTextColor: TPColor = TPColor.COLOR_WHITE_C0,
    var codeBgColor: TPColor = TPColor.COLOR_BLACK_20,
    var listDividerColor: TPColor = TPColor.rgb(0xCCCCCC),
    var urlColor: TPColor = TPColor(Color.rgb(36, 119, 179)),
    var statusBarColor: TPColor = TPColor.rgb(0x33B5E5),
    var actionBarColor: TPColor = TPColor.rgb(0x33B5E5),
    var tabColor: TPColor = TPColor.rgb(0x33B5E5),
    var mySelectDialogItemRightIconColor: TPColor = TPColor.COLOR_BLACK_20,
    var bgGradDiffLevel: Int = -16,
) {

    /**
     * Derived from id on each read, so changing id through setIdByThemeName immediately flips
     * every system color getter below.
     */
    val isLightTheme: Boolean
        get() = id.isLightTheme

    fun setIdByThemeName(themeName: ThemeName) {
        id = ThemeId.fromThemeName(themeName)
    }

    val systemTextColor: TPColor
        get() {
            return when (isLightTheme) {
                true -> TPColor.TEXT_COLOR_LIGHT
                else -> TPColor.TEXT_COLOR_DARK
            }
        }

    /**
     * Differs from systemTextColor only for dark themes, which get the mild dark text color
     * instead.
     */
    val systemTextColorMild: TPColor
        get() {
            return when (isLightTheme) {
                true -> TPColor.TEXT_COLOR_LIGHT
                else -> TPColor.TEXT_COLOR_DARK_MILD
            }
        }

    /**
     * Returns the opposite pair to systemTextColor, for text drawn on an inverted background.
     */
    val systemTextColorInverted: TPColor
        get() {
            return when (isLightTheme) {
                true -> TPColor.TEXT_COLOR_DARK
                else -> TPColor.TEXT_COLOR_LIGHT
            }
        }

    val systemTintColor: TPColor
        get() {
            return when (isLightTheme) {
                true -> TPColor.COLOR_BLACK_00
                else -> TPColor.COLOR_WHITE_FF
            }
        }

    companion object {
        val BG_COLOR_FOR_SELECTION = TPColor.rgb(0x83D1ED)

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException, so it
         * must be set before any code reads it.
         */
        lateinit var currentTheme: Theme
    }
}
