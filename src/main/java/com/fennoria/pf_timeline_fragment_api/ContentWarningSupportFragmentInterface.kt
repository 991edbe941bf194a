/*
 * Toggles an id's membership in a set the implementing class supplies, which records the statuses
 * whose spoiler text is opened; calling flipSpoilerStatus twice on one id restores the original
 * state.
 */
package com.fennoria.pf_timeline_fragment_api

import jp.quasatro.util.MyLog

interface ContentWarningSupportFragmentInterface {

    val mSpoilerTextOpenedStatusIds: HashSet<String/* tweet */>

    fun flipSpoilerStatus(id: String) {
        if (mSpoilerTextOpenedStatusIds.contains(id)) {
            // 既に開いていれば閉じる
            mSpoilerTextOpenedStatusIds.remove(id)
            MyLog.dd("CW on [$id]")
        } else {
            // 閉じていれば開く
            mSpoilerTextOpenedStatusIds.add(id)
            MyLog.dd("CW off [$id]")
        }
    }
}
