/*
 * Fetches one Mastodon status for a tab account, writes its raw JSON to the database as an
 * MST_STATUS row, and swaps the matching item in the timeline list for the fresh copy.
 * reloadStatusAsync does the fetch, save and in-place replacement and then redraws only that row;
 * startReloadStatusAfterDelaying runs the same work one second later inside lifecycleScope.
 * Nothing in the list changes when the fetch yields null or when no MST_STATUS item has that id.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.util.MstCoroutineRunner
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status

class MstFragmentReloadTootPresenter(
    private val logger: MyLogger,
    private val lifecycleScope: CoroutineScope,
    private val viewModel: TimelineViewModel
) {

    /**
     * Lazy, so viewModel.pagerFragmentViewModel is read on first use rather than during
     * construction.
     */
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl by lazy {
        viewModel.pagerFragmentViewModel
    }

    /**
     * Takes the logger and coroutine scope from the view model, so delayed reloads run in
     * viewModel.coroutineScope.
     */
    constructor(viewModel: TimelineViewModel) : this(viewModel.logger, viewModel.coroutineScope, viewModel)

    suspend fun reloadStatusAsync(statusId: String, tabAccountIdWIN: AccountIdWIN): Boolean {
        val status = MstCoroutineRunner(logger).runWithMastodonInstance(tabAccountIdWIN, false) { mastodon ->
            val jsonMap = HashMap<String, String>()
            val status = mastodon.statuses.getStatus(statusId).collectJsonToByString(jsonMap).executeAndGetValue()
            pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(jsonMap, RowType.MST_STATUS)
            status
        }
        if (status != null) {
            logger.dd {
                // For a boost, the logged favourite count is the boosted status's count, not the
                // wrapper's.
                val boosted = status.getBoostedStatusOrStatus()
                "result : $statusId fav[${boosted.favouritesCount}]"
            }
            // Both type and id must match, because rows of other types could share the same id
            // string; only the first match is replaced.
            val indexToReplace = viewModel.indexOfFirst {
                it.type == ListData.Type.MST_STATUS && it.id == statusId
            }
            if (indexToReplace != -1) {
                logger.dd { "found replace target: $indexToReplace" }
                // The lambda keeps the existing item's DataId and wraps the newly fetched status.
                viewModel.replaceItemAt(indexToReplace) {
                    MstStatusListData(DataId(it.id), status)
                }
                // Animation is paused, only the replaced index is redrawn, and then emoji
                // animation is restarted.
                viewModel.stopAnimationSomeSeconds()
                viewModel.notifyListDataChangedWithComplementaryRendering(arrayListOf(indexToReplace))
                viewModel.startEmojiAnimation()
                return true
            }
        }
        // False covers both a null fetch result and a status that is no longer in the list.
        return false
    }

    /**
     * 1秒だけ待ってからstatusを再取得して、あれば置き換え
     *
     * @param statusId 取得対象のstatus-id
     */
    fun startReloadStatusAfterDelaying(statusId: String, tabAccountIdWIN: AccountIdWIN) {
        // The launched Job is not kept and the Boolean result is dropped, so callers get no
        // completion signal.
        lifecycleScope.launch {
            logger.dd { "start" }
            delay(1000)
            logger.dd { "waken" }
            reloadStatusAsync(statusId, tabAccountIdWIN)
        }
    }
}
