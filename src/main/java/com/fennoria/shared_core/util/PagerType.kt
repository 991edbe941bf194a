package com.fennoria.shared_core.util

/**
 * Classifies a page by its current timeline section, or Unknown.
 */
enum class PagerType {
    //  1ページ目、または Following セクションがカレントになっているページ
    InitialOrFollowing,

    //  Previous セクション または Gap セクションがカレントになっているページ
    PreviousOrGap,

    // 判定できない
    Unknown,
}
