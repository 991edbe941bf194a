/*
 * Subset of ScrollPosType without ConfirmEachTime, using the same codes. Code 3 and other unknown
 * values convert to Bottom.
 */
package com.fennoria.domain

enum class ScrollPosTypeForNewFetch(val rawValue: Int) {
    Top(ScrollPosType.Top.rawValue),
    Bottom(ScrollPosType.Bottom.rawValue),
    Keep(ScrollPosType.Keep.rawValue),
    ;

    val toScrollPosType get() = ScrollPosType.fromInt(rawValue)

    companion object {
        fun fromInt(value: Int) = entries.firstOrNull { it.rawValue == value } ?: Bottom
    }
}
