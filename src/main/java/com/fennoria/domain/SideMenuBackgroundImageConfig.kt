/*
 * Side menu background image setting stored as an Int. toString returns that code, e.g. "-1" for
 * INVISIBLE.
 */
package com.fennoria.domain

@Suppress("EnumEntryName")
enum class SideMenuBackgroundImageConfig(val rawValue: Int) {
    SHOW_BACKGROUND_OF_PROFILE(0),
    SHOW_BELOW_PROFILE(1),
    INVISIBLE(-1),
    ;

    override fun toString(): String {
        return rawValue.toString()
    }

    companion object {
        /**
         * Unknown codes throw IllegalStateException instead of falling back to a default.
         */
        fun fromInt(value: Int) = SideMenuBackgroundImageConfig.entries.firstOrNull { it.rawValue == value }
            ?: throw IllegalStateException("invalid data $value")
    }
}
