/*
 * Caches the last loaded lists and, for each numeric user id, the ids of the lists that user
 * belongs to, kept as primitive LongArrays in a LongSparseArray. Add and remove each build a new
 * array and route it through setLastLoadedMembershipsOf. That method records when the first entry
 * was stored after a reset. clearLastMembershipsLoadedTimeIfExpired wipes all membership entries
 * five minutes after that point.
 */
package com.fennoria.core

import androidx.collection.LongSparseArray
import jp.quasatro.util.MyLog
import twitter4j.UserList

class ListInfoForTwitter {

    /**
     * 最後にロードしたリスト一覧
     */
    var lastLoadedList: ArrayList<UserList>? = null
    /**
     * -1 stands for no user chosen.
     */
    var userIdForAddList:Long = -1 // リストに追加する対象ユーザ
    val lastLoadedMembershipsOf: LongSparseArray<LongArray> by lazy { LongSparseArray() } // 最後にロードした、あるユーザが所属するリスト一覧
    /**
     * -1 means no membership stored since the last reset.
     */
    private var lastMembershipsLoadedTime: Long = -1L // 最後にロードした、あるユーザが所属するリスト一覧の時刻

    fun addLastLoadedMembershipsOf(targetUserId: Long, targetListId: Long) {
        MyLog.dd("targetUserId[$targetUserId], targetListId[$targetListId]")
        val targetUserIds = lastLoadedMembershipsOf.get(targetUserId)
        // A user with no cached entry is left alone, because a new entry holding only this list
        // would drop the user's other memberships.
        if(targetUserIds == null) {
            // 既存のメンバー情報がない場合はなにもしない
            MyLog.dd("既存のメンバー情報なし: 新規作成すると他のリストに追加されているという情報がなくなるので回避")
            return
        }

        // 既存のメンバー情報に追加する
        MyLog.dd("既存のメンバー情報に追加する")
        // New slots start at 0, and the loop below overwrites all but the last. Example: [10, 20]
        // plus 30 gives [10, 20, 30].
        val newUserIds = LongArray(targetUserIds.size + 1)
        // 2-1. 親ユーザリストIDsのコピー
        for (c in targetUserIds.indices) {
            if(targetUserIds[c] == targetListId) {
                // 既に追加されている場合はなにもしない
                MyLog.ww("already added")
                // A duplicate id leaves the stored array unchanged and skips the store.
                return
            }
            newUserIds[c] = targetUserIds[c]
        }
        // 2-2. 新しいIDを追加
        newUserIds[newUserIds.size - 1] = targetListId

        setLastLoadedMembershipsOf(targetUserId, newUserIds)
    }

    fun clearLastMembershipsLoadedTimeIfExpired() {
        MyLog.dd("time["+ lastMembershipsLoadedTime+"], ["+ System.currentTimeMillis()+"]")
        // Expires 300000 ms after the first store; with the stamp at -1 the condition always
        // holds, and clearing an empty cache changes nothing.
        if(lastMembershipsLoadedTime + 5 * 60 * 1000 < System.currentTimeMillis()) {
            // 期限切れ、入れ直し
            MyLog.dd(" clear lastLoadedMembershipsOf")
            lastLoadedMembershipsOf.clear()
            lastMembershipsLoadedTime = -1L
        }
    }

    fun clearListCache() {
        lastLoadedList = null
        lastLoadedMembershipsOf.clear()
    }

    fun removeLastLoadedMembershipsOf(targetUserId: Long, targetListId: Long) {
        val targetUserIds = lastLoadedMembershipsOf.get(targetUserId) ?: return
        // 対象リストが含まれていなければ縮めた配列に収まらないので何もしない
        if (targetListId !in targetUserIds) return
        // Example: removing 20 from [10, 20, 30] gives [10, 30]; the check above guarantees there
        // is room.
        val newUserIds = LongArray(targetUserIds.size - 1)
        var pos = 0
        for (tid in targetUserIds) {
            if (tid == targetListId) {
                // skip
                MyLog.dd("already added, skip to remove")
            } else {
                newUserIds[pos++] = tid
            }
        }

        setLastLoadedMembershipsOf(targetUserId, newUserIds)
    }

    fun replaceLastLoadedList(userList: UserList) {
        lastLoadedList?.let { lastLoadedList->
            for (c in lastLoadedList.indices) {
                if (lastLoadedList[c].id == userList.id) {
                    // Matching is by list id, and each matching slot is overwritten in place.
                    lastLoadedList[c] = userList
                }
            }
        }
    }

    fun setLastLoadedMembershipsOf(targetUserId: Long, ownedListIds: LongArray) {
        lastLoadedMembershipsOf.put(targetUserId, ownedListIds)

        // Later stores keep the first timestamp, so frequent edits still expire five minutes after
        // the first one.
        if(lastMembershipsLoadedTime == -1L) {
            lastMembershipsLoadedTime = System.currentTimeMillis()
        }
    }

}
