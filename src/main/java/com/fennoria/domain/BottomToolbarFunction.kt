/*
 * What a bottom toolbar button does. rawValue is the number stored for each button
 * ("ToolbarFunctionButtonN"); 6 is the hidden button.
 */
package com.fennoria.domain

enum class BottomToolbarFunction(val rawValue: Int) {
    NEW_TWEET(1),
    SEARCH(2),
    HOME(3),
    REPLY(4),
    RELOAD(5),
    NONE(6),
    LISTS(7),
    SCROLL_TO_TOP(8),
    SCROLL_TO_BOTTOM(9),
    IMAGE_ONLY(10),
    TREND(11),
    MESSAGE(12),
    JUMP_TO_TAB1(13),
    JUMP_TO_TAB2(14),
    JUMP_TO_TAB3(15),
    NOTIFICATION(16),
    ;

    companion object {
        /**
         * Unknown numbers give null.
         */
        fun fromInt(rawValue: Int): BottomToolbarFunction? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
