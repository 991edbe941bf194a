/*
 * Caches the lists last loaded and, for each user id, the ids of the lists that user belongs to.
 * Each membership edit copies the id array into a new array and stores it back through
 * setLastLoadedMembershipsOf, which starts the expiry clock if it is not already running.
 * clearLastMembershipsLoadedTimeIfExpired drops all memberships once five minutes have passed
 * since that first store.
 */
package com.fennoria.core

import jp.quasatro.util.MyLog
import mastodon4j.api.entity.MstList

class ListInfoForMastodon {
    var lastLoadedList: ArrayList<MstList>? = null
    val lastLoadedMembershipsOf: HashMap<String, LongArray> by lazy {
        HashMap()
    }
    /**
     * -1 means no memberships have been stored since the last expiry reset.
     */
    private var lastMembershipsLoadedTime: Long = -1L
    var userIdForAddList: String = ""

    fun setLastLoadedMembershipsOf(targetUserId: String, ownedListIds: LongArray) {
        lastLoadedMembershipsOf[targetUserId] = ownedListIds
        // Only the first store after a reset sets the time, so expiry counts from the oldest
        // entry, not the newest.
        if (lastMembershipsLoadedTime == -1L) {
            lastMembershipsLoadedTime = System.currentTimeMillis()
        }
    }

    /**
     * Replaces, in place, every loaded list whose id matches, and does nothing when no lists are
     * loaded.
     */
    fun replaceLastLoadedList(userList: MstList) {
        if (lastLoadedList != null) {
            for (i in lastLoadedList!!.indices) {
                if (lastLoadedList!![i].id == userList.id) {
                    lastLoadedList!![i] = userList
                }
            }
        }
    }

    fun addLastLoadedMembershipsOf(targetUserId: String, targetListId: Long) {
        MyLog.dd("targetUserId[$targetUserId], targetListId[$targetListId]")
        val listIds = lastLoadedMembershipsOf[targetUserId]
        if (listIds == null) {
            MyLog.dd("既存のメンバー情報なし: 新規作成すると他のリストに追加されているという情報がなくなるので回避")
        } else {
            MyLog.dd("既存のメンバー情報に追加する")
            // Copies the ids into an array one slot longer and appends the target. For example,
            // [3, 7] plus 9 gives [3, 7, 9], while adding 7 returns early and leaves the array
            // unchanged.
            val newListIds = LongArray(listIds.size + 1)
            var i = 0
            for (it in listIds) {
                if (it == targetListId) {
                    MyLog.ww("already added")
                    return
                } else {
                    newListIds[i] = it
                    i++
                }
            }
            newListIds[newListIds.size - 1] = targetListId
            setLastLoadedMembershipsOf(targetUserId, newListIds)
        }
    }

    fun clearLastMembershipsLoadedTimeIfExpired() {
        MyLog.dd("time[$lastMembershipsLoadedTime], [${System.currentTimeMillis()}]")
        // While the time is -1, this test is true for any current clock value, so an empty cache
        // is simply cleared again.
        if (lastMembershipsLoadedTime + 300000 < System.currentTimeMillis()) {
            // 最後のキャッシュから5分経過しているのでクリア
            MyLog.dd(" clear lastLoadedMembershipsOf")
            lastLoadedMembershipsOf.clear()
            lastMembershipsLoadedTime = -1L
        }
    }

    /**
     * Keeps lastMembershipsLoadedTime, so memberships stored afterwards still expire relative to
     * the earlier time.
     */
    fun clearListCache() {
        lastLoadedList = null
        lastLoadedMembershipsOf.clear()
    }

    fun removeLastLoadedMembershipsOf(targetUserId: String, targetListId: Long) {
        val listIds = lastLoadedMembershipsOf[targetUserId] ?: return
        // Checking that the target is present makes the one-shorter array fit exactly. For
        // example, [3, 7, 9] minus 7 gives [3, 9].
        if (targetListId !in listIds) return
        val newListIds = LongArray(listIds.size - 1)
        var i = 0
        for (it in listIds) {
            if (it == targetListId) {
                MyLog.dd("already added, skip to remove")
            } else {
                newListIds[i] = it
                i++
            }
        }
        setLastLoadedMembershipsOf(targetUserId, newListIds)
    }

}
