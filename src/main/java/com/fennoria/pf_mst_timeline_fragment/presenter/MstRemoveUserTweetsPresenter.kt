/*
 * Removes from the timeline list every Mastodon status row whose author, or whose boosted status's
 * author, matches a given account. It then deletes the matching rows from the tab's stored records
 * in the background.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import mastodon4j.api.entity.Account

class MstRemoveUserTweetsPresenter(
    private val fragment: TimelineFragment,
) {
    fun remove(user: Account) {
        // 指定ユーザと一致するものを画面から削除する
        // 同時にDBからも消す
        val recordIds = linkedSetOf<Long>()
        fragment.viewModel.statusListOperator.removeListData { listData ->
            if (listData.type == ListData.Type.MST_STATUS) {
                val data = listData.castAs(MstStatusListData::class.java)
                // Rows of this type without a status are kept, as are all rows of other types.
                val status = data.status ?: return@removeListData false

                if (status.account?.id == user.id ||
                    status.getBoostedStatusOrStatus().account?.id == user.id
                ) {
                    // 一致
                    MyLog.ii("remove id=${status.id} [${status.content}]")
                    recordIds.add(listData.recordId)
                    return@removeListData true
                }
            }
            false
        }

        // DBからも消す
        MyLog.ii("削除ツイート: " + recordIds.size)
        // Skips the database call when nothing matched.
        if (recordIds.isNotEmpty()) {
            fragment.tabDataStore.deleteTabRecordsAsync(fragment.viewModel.viewModelScope, *recordIds.toLongArray())
        }
        MyLog.dd("done")
    }
}
