/*
 * Caches the lists last loaded and, per user id, the ids of the lists that user belongs to,
 * updating those arrays as lists change. The membership map expires as a whole five minutes after
 * its first entry, timed by lastMembershipsLoadedTime, where -1 marks the time as unset.
 */
package com.fennoria.core_tw

import androidx.collection.LongSparseArray
import jp.quasatro.util.MyLog
import twitter4j.UserList

class ListInfoForTwitter {
    var lastLoadedList: ArrayList<UserList>? = null

    var userIdForAddList: Long = -1

    // ユーザーIDごとの所属リスト情報
    //   idx -> userId, value -> listIds
    val lastLoadedMembershipsOf: LongSparseArray<LongArray> by lazy { LongSparseArray() }
    private var lastMembershipsLoadedTime = -1L

    /**
     * Does not reset lastMembershipsLoadedTime, so the expiry clock keeps running from the earlier
     * first load.
     */
    fun clearListCache() {
        lastLoadedList = null
        lastLoadedMembershipsOf.clear()
    }

    /**
     * Swaps in every entry with the same id; adds nothing when the id is absent or no list is
     * loaded.
     */
    fun replaceLastLoadedList(userList: UserList) {
        val tmp = lastLoadedList
        if (tmp != null) {
            for (i in 0 until tmp.size) {
                if (tmp[i].id == userList.id) {
                    tmp[i] = userList
                }
            }
        }
    }

    /**
     * 一定時間(5分)経過していたらキャッシュクリアする
     */
    fun clearLastMembershipsLoadedTimeIfExpired() {
        MyLog.dd("time[$lastMembershipsLoadedTime], [${System.currentTimeMillis()}]")
        // 300000 ms is five minutes. While the time is -1 this test is always true, so the empty
        // map is cleared again on each call.
        if (lastMembershipsLoadedTime + 300000 < System.currentTimeMillis()) {
            MyLog.dd(" clear lastLoadedMembershipsOf")
            lastLoadedMembershipsOf.clear()
            lastMembershipsLoadedTime = -1
        }
    }

    fun setLastLoadedMembershipsOf(targetUserId: Long, ownedListIds: LongArray) {
        lastLoadedMembershipsOf.put(targetUserId, ownedListIds)
        // Only the first put after a reset sets the time, so later updates do not extend the five
        // minutes.
        if (lastMembershipsLoadedTime == -1L) {
            // 初回ロード時は取得時刻を保存
            lastMembershipsLoadedTime = System.currentTimeMillis()
        }
    }

    fun addLastLoadedMembershipsOf(targetUserId: Long, targetListId: Long) {
        MyLog.dd("targetUserId[$targetUserId], targetListId[$targetListId]")
        // Example: stored [10, 20] plus 30 gives [10, 20, 30]; adding 20 again returns with no
        // change.
        val tmp = lastLoadedMembershipsOf.get(targetUserId)
        if (tmp == null) {
            MyLog.dd("既存のメンバー情報なし: 新規作成すると他のリストに追加されているという情報がなくなるので回避")
        } else {
            MyLog.dd("既存のメンバー情報に追加する")
            val newIds = LongArray(tmp.size + 1)
            for ((i, id) in tmp.withIndex()) {
                if (id == targetListId) {
                    MyLog.ww("already added")
                    return
                }
                newIds[i] = id
            }
            newIds[tmp.size] = targetListId
            setLastLoadedMembershipsOf(targetUserId, newIds)
        }
    }

    fun removeLastLoadedMembershipsOf(targetUserId: Long, targetListId: Long) {
        val tmp = lastLoadedMembershipsOf.get(targetUserId) ?: return
        // 対象リストが含まれていなければ削除するものはない
        if (targetListId !in tmp) return
        // Example: [10, 20, 30] minus 20 gives [10, 30].
        val newIds = LongArray(tmp.size - 1)
        var newIdIndex = 0
        for (id in tmp) {
            if (id == targetListId) {
                // remove
                MyLog.dd("already added, skip to remove")
            } else {
                newIds[newIdIndex] = id
                newIdIndex++
            }
        }
        setLastLoadedMembershipsOf(targetUserId, newIds)
    }
}
