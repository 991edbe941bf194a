/*
 * Records, in a set the implementing class supplies, the ids whose full reaction list was
 * requested; this interface only adds ids and offers no way to remove one.
 */
package com.fennoria.pf_timeline_fragment_api

import jp.quasatro.util.MyLog

interface MoreEmojiReactionsButtonSupportFragmentInterface {

    val mShowAllReactionsStatusIds: HashSet<String /* tweet */>

    fun isShowAllReactions(id: String): Boolean {
        return mShowAllReactionsStatusIds.contains(id)
    }

    fun showAllReactions(id: String) {
        MyLog.dd("show all reactions [$id]")
        mShowAllReactionsStatusIds.add(id)
    }
}
