/*
 * Removes every Mastodon timeline entry whose status was posted by a given account or boosts one
 * of its posts. Matching entries are deleted through viewModel.deleteStatusOf, and their record
 * ids are collected. A single asynchronous tab-store delete then removes those records in the view
 * model's coroutine scope.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import jp.quasatro.util.MyLog
import mastodon4j.api.entity.Account

class MstRemoveUserTweetsPresenter(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel
) {

    fun remove(user: Account) {
        val removeTabRecords = mutableSetOf<Long>()
        viewModel.deleteStatusOf {
            if (it.type == ListData.Type.MST_STATUS) {
                // Entries with a null status are kept, as are all non-MST_STATUS entries.
                val status = it.castAs(MstStatusListData::class.java).status ?: return@deleteStatusOf false
                // This matches on either the outer status's author or, for a boost, the boosted
                // post's author.
                if (status.account?.id == user.id || status.getBoostedStatusOrStatus().account?.id == user.id) {
                    MyLog.ii("remove id=${status.id} [${status.content}]")
                    removeTabRecords.add(it.recordId)
                    return@deleteStatusOf true
                }
            }
            false
        }
        MyLog.ii("削除ツイート: " + removeTabRecords.size)
        // The async delete is skipped when nothing matched.
        if (removeTabRecords.isNotEmpty()) {
            viewModel.pagerFragmentViewModel.tabDataStore.deleteTabRecordsAsync(
                viewModel.coroutineScope,
                *removeTabRecords.toLongArray()
            )
        }
        MyLog.dd("done")
    }
}
