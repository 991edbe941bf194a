/*
 * Stores the scroll-position setting as Int codes 1 to 4; fromInt maps unknown codes to Bottom.
 */
package com.fennoria.domain

enum class ScrollPosType(val rawValue: Int) {
    // 1.スクロール位置を保持：先頭、2.スクロール位置を保持：末尾、3.表示毎に確認、4.保持
    Top(1),
    Bottom(2),
    ConfirmEachTime(3),
    Keep(4),
    ;

    /**
     * Codes the target lacks become Bottom: ConfirmEachTime turns into Bottom here, and Keep turns
     * into Bottom in toForGap.
     */
    val toForNew get() = ScrollPosTypeForNewFetch.fromInt(rawValue)
    val toForGap get() = ScrollPosTypeForGapFetch.fromInt(rawValue)

    companion object {
        fun fromInt(value: Int) = entries.firstOrNull { it.rawValue == value } ?: Bottom
    }
}
