/*
 * Removes from a timeline fragment's list every status written by a given user, or retweeting one
 * of that user's statuses. Each removed id is also dropped from mLoadedIdSet. The collected ids
 * are then deleted from the tab repository in a coroutine launched on the main dispatcher.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.Status
import twitter4j.User

class RemoveUserTweetsPresenter(val fragment: TimelineFragment) {
    fun remove(removeTargetUser: User) {
        // 指定ユーザーのツイートを削除
        val deleteStatusIds: MutableSet<Long> = LinkedHashSet()
        var index = 0
        var size = fragment.mStatusList.size
        // A while loop with a manual index is used because removeAt shifts later rows down. After
        // a removal, index-- and size-- make the loop look at the same slot again. Example:
        // removing row 3 moves the old row 4 into slot 3, and index goes 3→2→3.
        while (index < size) {
            val data = fragment.mStatusList[index]
            if (data.type == ListData.Type.STATUS) {
                val list = data.castAs(StatusListData::class.java)
                list.status?.let { status ->

                    fun compare(status: Status?, user: User): Boolean {
                        // False whenever the status or its user is null.
                        return status != null && status.user != null && status.user!!.id == user.id
                    }

                    // RT 元ユーザーが対象のツイートも削除する
                    var isMatched = compare(status, removeTargetUser) ||
                            compare(status.retweetedStatus, removeTargetUser)

                    if (isMatched) {

                        // 削除対象としてID保持
                        deleteStatusIds.add(status.id)

                        // メインリスト上でも削除
                        MyLog.ii("remove at[$index] id=${status.id} [${status.text}]")
                        fragment.mStatusList.removeAt(index)
                        fragment.mLoadedIdSet.remove(status.id)
                        index--
                        size--        // ループ継続条件を再計算してループを続ける
                    }
                }
            }
            index++
        }

        MyLog.ii("削除ツイート: ${deleteStatusIds.size}")

        // DBから物理削除
        if (deleteStatusIds.isNotEmpty()) {
            // The coroutine runs after remove returns, so the final "done" log comes before the
            // database delete.
            fragment.launch(Dispatchers.Main) {
                delay(100)

                fragment.tabRepository.deleteTabRecords(deleteStatusIds)

                MyLog.dd("done")
            }
        }

        MyLog.dd("done")
    }
}
