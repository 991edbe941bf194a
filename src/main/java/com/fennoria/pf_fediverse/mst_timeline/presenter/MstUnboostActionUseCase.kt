/*
 * Undoes a boost of a Mastodon status for one account and reports whether it was undone now or the
 * status was already gone. startAsync shows the pager fragment's network loading state around
 * doUnboost, which runs on the IO dispatcher. A not-found MastodonException becomes
 * AlreadyUnboosted, and every other error is logged and rethrown. doUnboost wraps the request in
 * the last-request delegate's profile, then saves a delete action for the timeline row.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstUnboostActionUseCase(
    private val viewModel: TimelineViewModel,
    val mStatus: Status,
    val mAccountIdWIN: AccountIdWIN
) {
    private val logger = viewModel.logger

    enum class Result {
        Unboosted,
        AlreadyUnboosted
    }

    suspend fun startAsync(): Result {
        return try {
            logger.dd { "start" }
            FragmentCoroutineUtil.networkLoading(viewModel.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    doUnboost(Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger))
                }
            }
            logger.dd { "done, start after logic" }
            // yield() gives the coroutine a point to notice cancellation after the network work,
            // before a result is returned.
            yield()
            Result.Unboosted
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            // A status that no longer exists counts as already unboosted
            if (e.resourceNotFound()) {
                logger.dd { "削除済みなので成功とみなす" }
                Result.AlreadyUnboosted
            } else {
                throw e
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doUnboost(client: MastodonClient): Status? {
        val lastMastodonRequestDelegate = viewModel.pagerFragmentViewModel.lastMastodonRequestDelegate
        val status = lastMastodonRequestDelegate.withProfile("/m/Boost", "postReblog") {
            // The id sent comes from getBoostedStatusOrStatus() on mStatus, while the row saved
            // below uses mStatus.id itself.
            client.statuses.postUnreblog(mStatus.getBoostedStatusOrStatus().id).executeAndGetValue()
        }
        // This runs only if postUnreblog returns without throwing, so a failed request saves
        // nothing.
        viewModel.pagerFragmentViewModel.saveToDatabaseForDeleteAction(mStatus.id, RowType.MST_STATUS)
        return status
    }
}
