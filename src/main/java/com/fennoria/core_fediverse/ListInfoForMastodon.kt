/*
 * Caches Mastodon list data in memory: the last loaded lists, and, for each user ID, the IDs of
 * the lists that user belongs to. Membership arrays are never edited in place. Add and remove
 * build a new array and store it through setLastLoadedMembershipsOf, which also starts the
 * five-minute expiry clock on the first store after a reset.
 * clearLastMembershipsLoadedTimeIfExpired drops the whole membership map once that window has
 * passed. clearListCache drops both caches without touching the clock.
 */
package com.fennoria.core_fediverse

import jp.quasatro.util.MyLog
import mastodon4j.api.entity.MstList

class ListInfoForMastodon {
    var lastLoadedList: java.util.ArrayList<MstList>? = null

    var userIdForAddList: String = ""

    // キーはmastodon用のユーザID
    val lastLoadedMembershipsOf: HashMap<String, LongArray> by lazy {
        HashMap<String, LongArray>()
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
        // 5 * 60 * 1000 is 300000 ms. The clock starts at the first store after a reset, not the
        // latest one, so a first store at t=0 and another at t=250000 are both cleared by any
        // check after t=300000. While the time is -1 the condition always holds, and the map is
        // simply cleared again.
        if (lastMembershipsLoadedTime + 5 * 60 * 1000 < System.currentTimeMillis()) {
            MyLog.dd(" clear lastLoadedMembershipsOf")
            lastLoadedMembershipsOf.clear()
            lastMembershipsLoadedTime = -1L
        }
    }

    // lastLoadedMembershipsOf に ownedListIds を追加する
    fun setLastLoadedMembershipsOf(targetUserId: String, ownedListIds: LongArray) {
        lastLoadedMembershipsOf[targetUserId] = ownedListIds

        // Only the first store after a reset sets the time, so later stores do not push the expiry
        // back.
        if (lastMembershipsLoadedTime == -1L) {
            lastMembershipsLoadedTime = System.currentTimeMillis()
        }
    }

    // 所属リストのキャッシュに新しくリスト情報を追加する
    fun addLastLoadedMembershipsOf(targetUserId: String, targetListId: Long) {
        MyLog.dd("targetUserId[$targetUserId], targetListId[$targetListId]")

        val ownedListIds = lastLoadedMembershipsOf[targetUserId]
        // Without a cached entry the user's other memberships are unknown. A new one-element array
        // would claim the target list is the only one, so the add is skipped instead.
        if (ownedListIds == null) {
            // 既存のメンバー情報なしなので、新規作成すると他のリストに追加されているという情報がなくなるので回避
            MyLog.dd("既存のメンバー情報なし: 新規作成すると他のリストに追加されていると" +
                    "いう情報がなくなるので回避")
            return
        }

        MyLog.dd("既存のメンバー情報に追加する")
        // 事前にリストに登録されている場合
        // 新しいリスト一覧情報(ownedListIds)を作成
        val newOwnedListIds = LongArray(ownedListIds.size + 1)
        for (i in ownedListIds.indices) {
            val listId = ownedListIds[i]
            if (listId == targetListId) {
                // すでに登録済み相当なので無視
                MyLog.ww("already added")
                return
            }
            newOwnedListIds[i] = listId
        }
        newOwnedListIds[newOwnedListIds.size - 1] = targetListId

        // 作り直したリスト一覧情報を保存
        setLastLoadedMembershipsOf(targetUserId, newOwnedListIds)
    }

    // 所属リストのキャッシュからリスト情報を削除する
    fun removeLastLoadedMembershipsOf(targetUserId: String, targetListId: Long) {
        val ownedListIds = lastLoadedMembershipsOf[targetUserId] ?: return

        // 削除対象リストがキャッシュにない場合は何もしない
        if (!ownedListIds.contains(targetListId)) {
            return
        }

        // 事前にリストに登録されている場合
        // 新しいリスト一覧情報(ownedListIds)を作成
        val newOwnedListIds = LongArray(ownedListIds.size - 1)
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
     * Replaces every element that has the same id, in place; nothing happens when no lists are
     * cached or none matches.
     */
    fun replaceLastLoadedList(userList: MstList) {
        lastLoadedList?.let { list ->
            for (i in list.indices) {
                if (list[i].id == userList.id) {
                    list[i] = userList
                }
            }
        }
    }
}
