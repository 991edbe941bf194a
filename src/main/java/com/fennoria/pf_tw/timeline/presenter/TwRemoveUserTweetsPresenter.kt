/*
 * Removes from a legacy timeline every tweet item posted by a given user or retweeting one of
 * their tweets. Items are dropped first from the in-memory list through the status list operator,
 * then from the tab's stored records. The predicate collects each dropped item's record id, so the
 * database delete covers the same items.
 */
package com.fennoria.pf_tw.timeline.presenter

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.User

class TwRemoveUserTweetsPresenter(
    private val f: LegacyTimelineFragment
) {

    fun remove(user: User) {
        val listDataIds = mutableSetOf<Long>()
        // The lambda returns true for items to drop. Non-tweet items and tweet items without a
        // status are kept.
        f.viewModel.statusListOperator.removeListData {
            if (it.type == ListData.Type.TW_STATUS) {
                val status = it.castAs(StatusListData::class.java).status ?: return@removeListData false
                val statusUser = status.user
                val retweetedUser = status.retweetedStatus?.user
                // For example, another account's retweet of this user's tweet matches through the
                // retweeted status's author and is removed.
                if (
                    statusUser?.id == user.id
                    ||
                    (status.retweetedStatus != null && retweetedUser != null && retweetedUser.id == user.id)
                ) {
                    // 対象ユーザがツイートした or RTされた場合 → 削除
                    MyLog.ii("remove id=${status.id} [${status.text}]")
                    listDataIds.add(it.recordId)
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
        // DBから削除
        MyLog.ii("削除ツイート: ${listDataIds.size}")
        // The async delete is skipped when nothing matched.
        if (listDataIds.isNotEmpty()) {
            f.tabDataStore.deleteTabRecordsAsync(f.viewModel.viewModelScope, *listDataIds.toLongArray())
        }

        MyLog.dd("done")
    }

}
