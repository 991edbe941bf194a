/*
 * Keeps an in-memory cache of the last loaded lists and, for each user id, the ids of the lists
 * that user belongs to. The membership arrays are never edited in place: add and remove build a
 * new array and store it through setLastLoadedMembershipsOf. That method stamps the time of the
 * first store after a reset. clearLastMembershipsLoadedTimeIfExpired then drops every membership
 * entry once five minutes have passed since that stamp.
 */
package com.fennoria.core

import jp.quasatro.util.MyLog

class ListInfoForMisskey {

    /**
     * 最後にロードしたリスト一覧
     */
    var lastLoadedList: ArrayList<misskey4j.entity.List>? = null
    var userIdForAddList:String = "" // リストに追加する対象ユーザ
    /**
     * Maps a user id to the ids of lists that user is a member of; each change replaces the whole
     * array.
     */
    val lastLoadedMembershipsOf: HashMap<String, Array<String>> by lazy { HashMap() } // 最後にロードした、あるユーザが所属するリスト一覧
    /**
     * -1 means nothing has been stored since the last reset.
     */
    private var lastMembershipsLoadedTime: Long = -1L // 最後にロードした、あるユーザが所属するリスト一覧の時刻

    fun addLastLoadedMembershipsOf(targetUserId: String, targetListId: String) {
        MyLog.dd("targetUserId["+targetUserId+"], targetListId["+targetListId+"]")
        val targetUserIds = lastLoadedMembershipsOf[targetUserId]
        // Only extends an entry that is already known, since a fresh one-element array would hide
        // the user's other lists.
        if(targetUserIds == null) {
            // 既存のメンバー情報がない場合はなにもしない
            MyLog.dd("既存のメンバー情報なし: 新規作成すると他のリストに追加されているという情報がなくなるので回避")
            return
        }

        // 既存のメンバー情報に追加する
        MyLog.dd("既存のメンバー情報に追加する")
        // Example: [a, b] plus c gives [a, b, c]; the copy fills the first slots and the new id
        // goes into the last one.
        val newUserIds = Array(targetUserIds.size + 1) { "" }
        // 2-1. 親ユーザリストIDsのコピー
        for (c in targetUserIds.indices) {
            if(targetUserIds[c] == targetListId) {
                // 既に追加されている場合はなにもしない
                MyLog.ww("already added")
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
        // Expires 300000 ms (five minutes) after the first store, not the latest one; while the
        // stamp is -1 the test is always true, so an empty cache is simply cleared again.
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

    fun removeLastLoadedMembershipsOf(targetUserId: String, targetListId: String) {
        val targetUserIds = lastLoadedMembershipsOf[targetUserId] ?: return
        // 対象リストが含まれていなければ縮めた配列に収まらないので何もしない
        if (targetListId !in targetUserIds) return
        // Example: removing b from [a, b, c] gives [a, c]; the membership check above ensures that
        // one slot is freed.
        val newUserIds = Array(targetUserIds.size - 1) { "" }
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

    fun replaceLastLoadedList(userList: misskey4j.entity.List) {

        lastLoadedList?.let { lastLoadedList->
            for (c in lastLoadedList.indices) {
                // Every entry with a matching id is replaced in its place, so the list order is
                // kept.
                if (lastLoadedList[c].id == userList.id) {
                    lastLoadedList[c] = userList
                }
            }
        }
    }

    fun setLastLoadedMembershipsOf(targetUserId: String, ownedListIds: Array<String>) {
        lastLoadedMembershipsOf[targetUserId] = ownedListIds

        // Only the first store after a reset sets the time, so later adds and removes do not
        // extend the five-minute window.
        if(lastMembershipsLoadedTime == -1L) {
            lastMembershipsLoadedTime = System.currentTimeMillis()
        }
    }

}
