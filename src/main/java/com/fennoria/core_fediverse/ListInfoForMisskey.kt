/*
 * Caches Misskey list data in memory: the last loaded lists, and, keyed by Misskey user ID, the
 * string IDs of the lists each user belongs to. Add and remove never edit a membership array in
 * place. They build a replacement and store it through setLastLoadedMembershipsOf, which starts a
 * five-minute expiry clock on the first store after a reset.
 * clearLastMembershipsLoadedTimeIfExpired empties the membership map once that window has passed.
 * clearListCache empties both caches but leaves the clock as it is.
 */
package com.fennoria.core_fediverse

import jp.quasatro.util.MyLog

class ListInfoForMisskey {
    var lastLoadedList: java.util.ArrayList<misskey4j.entity.List>? = null

    var userIdForAddList: String = ""

    // キーはmisskey用のユーザID
    val lastLoadedMembershipsOf: HashMap<String, Array<String>> by lazy {
        HashMap<String, Array<String>>()
    }

    // lastLoadedMembershipsOfを読み込んだ時刻（ミリ秒）
    private var lastMembershipsLoadedTime: Long = -1L

    // 所属しているリスト一覧情報のキャッシュをクリアする
    fun clearListCache() {
        lastLoadedList = null
        lastLoadedMembershipsOf.clear()
    }

    // キャッシュ期限が切れていればクリアする
    fun clearLastMembershipsLoadedTimeIfExpired() {
        MyLog.dd("time[$lastMembershipsLoadedTime], [${System.currentTimeMillis()}]")
        // 5 * 60 * 1000 is 300000 ms, counted from the first store after a reset. For example,
        // entries stored at t=0 and t=250000 are both dropped by a check after t=300000. At -1 the
        // condition always holds and the map is cleared again.
        if (lastMembershipsLoadedTime + 5 * 60 * 1000 < System.currentTimeMillis()) {
            MyLog.dd(" clear lastLoadedMembershipsOf")
            lastLoadedMembershipsOf.clear()
            lastMembershipsLoadedTime = -1L
        }
    }

    // lastLoadedMembershipsOf に ownedListIds を追加する
    fun setLastLoadedMembershipsOf(targetUserId: String, ownedListIds: Array<String>) {
        lastLoadedMembershipsOf[targetUserId] = ownedListIds

        // Later stores leave the time alone, so adding or removing memberships never extends the
        // expiry.
        if (lastMembershipsLoadedTime == -1L) {
            lastMembershipsLoadedTime = System.currentTimeMillis()
        }
    }

    // 所属リストのキャッシュに新しくリスト情報を追加する
    fun addLastLoadedMembershipsOf(targetUserId: String, targetListId: String) {
        MyLog.dd("targetUserId[$targetUserId], targetListId[$targetListId]")

        val ownedListIds = lastLoadedMembershipsOf[targetUserId]
        // With no cached entry, the user's existing memberships are unknown. Creating ["target"]
        // would hide the other lists, so nothing is stored.
        if (ownedListIds == null) {
            // 既存のメンバー情報なしなので、新規作成すると他のリストに追加されているという情報がなくなるので回避
            MyLog.dd("既存のメンバー情報なし: 新規作成すると他のリストに追加されていると" +
                    "いう情報がなくなるので回避")
            return
        }

        MyLog.dd("既存のメンバー情報に追加する")
        // 事前にリストに登録されている場合
        // 新しいリスト一覧情報(ownedListIds)を作成
        val newOwnedListIds = Array(ownedListIds.size + 1) { "" }
        for (i in ownedListIds.indices) {
            val listId = ownedListIds[i]
            if (listId == targetListId) {
                // すでに登録済み相当なので無視
                MyLog.ww("already added")
                return
            }
            newOwnedListIds[i] = ownedListIds[i]
        }
        newOwnedListIds[newOwnedListIds.size - 1] = targetListId

        // 作り直したリスト一覧情報を保存
        setLastLoadedMembershipsOf(targetUserId, newOwnedListIds)
    }

    // 所属リストのキャッシュからリスト情報を削除する
    fun removeLastLoadedMembershipsOf(targetUserId: String, targetListId: String) {
        val ownedListIds = lastLoadedMembershipsOf[targetUserId] ?: return

        // 削除対象リストがキャッシュにない場合は何もしない
        if (!ownedListIds.contains(targetListId)) {
            return
        }

        // 事前にリストに登録されている場合
        // 新しいリスト一覧情報(ownedListIds)を作成
        val newOwnedListIds = Array(ownedListIds.size - 1) { "" }
        var index = 0
        for (listId in ownedListIds) {
            if (listId == targetListId) {
                // 削除対象リストなので無視
                MyLog.dd("already added, skip to remove")
                continue
            }
            newOwnedListIds[index] = listId
            index++
        }

        // 作り直したリスト一覧情報を保存
        setLastLoadedMembershipsOf(targetUserId, newOwnedListIds)
    }

    /**
     * Replaces, in place, each cached list whose id equals the updated one; it does nothing if no
     * lists are cached or none match.
     */
    fun replaceLastLoadedList(userList: misskey4j.entity.List) {
        lastLoadedList?.let { list ->
            for (i in list.indices) {
                if (list[i].id == userList.id) {
                    list[i] = userList
                }
            }
        }
    }
}
