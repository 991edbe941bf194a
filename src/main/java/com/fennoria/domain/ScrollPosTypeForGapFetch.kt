/*
 * Subset of ScrollPosType without Keep, sharing its codes so that conversion in both directions
 * goes through rawValue. Code 4 and other unknown codes give Bottom.
 */
package com.fennoria.domain

enum class ScrollPosTypeForGapFetch(val rawValue: Int) {
    Top(ScrollPosType.Top.rawValue),
    Bottom(ScrollPosType.Bottom.rawValue),
    ConfirmEachTime(ScrollPosType.ConfirmEachTime.rawValue),
    ;

    val toScrollPosType get() = ScrollPosType.fromInt(rawValue)

    companion object {
        fun fromInt(value: Int) = entries.firstOrNull { it.rawValue == value } ?: Bottom
    }
}
