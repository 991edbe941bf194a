/*
 * Remembers the ids of items whose body text was expanded with the show-more button, in a HashSet
 * that the implementing fragment supplies.
 */
package com.fennoria.pf_api

import java.util.HashSet
import jp.quasatro.util.MyLog

/**
 * [もっと見る]ボタンサポート
 */
interface ShowMoreBodyTextSupportFragmentInterface {

    fun isShowMoreBodyText(id: String): Boolean {
        return mShowMoreTextStatusIds.contains(id)
    }

    fun onShowMoreBodyText(id: String) {
        // Re-adding an id is harmless because the set ignores duplicates.
        mShowMoreTextStatusIds.add(id)
        MyLog.dd("ShowMoreText on [$id]")
    }

    val mShowMoreTextStatusIds: HashSet<String>
}
