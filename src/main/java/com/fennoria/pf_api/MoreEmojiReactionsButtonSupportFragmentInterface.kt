/*
 * Tracks, by id, which items show all of their emoji reactions, storing the ids in a HashSet that
 * the implementing fragment supplies.
 */
package com.fennoria.pf_api

import java.util.HashSet
import jp.quasatro.util.MyLog

/**
 * MoreEmojiReactionsButtonSupport
 */
interface MoreEmojiReactionsButtonSupportFragmentInterface {
    fun isShowAllReactions(id: String): Boolean {
        return mShowAllReactionsStatusIds.contains(id)
    }

    /**
     * Adding an id that is already present leaves the set unchanged.
     */
    fun showAllReactions(id: String) {
        MyLog.dd("show all reactions [$id]")
        mShowAllReactionsStatusIds.add(id)
    }

    val mShowAllReactionsStatusIds: HashSet<String>
}
