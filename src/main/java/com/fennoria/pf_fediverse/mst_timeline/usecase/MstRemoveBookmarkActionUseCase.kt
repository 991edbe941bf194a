/*
 * Removes the bookmark from a Mastodon status on the IO dispatcher while the pager view model
 * shows network loading, then saves the refreshed status JSON to the database. startAsync wraps
 * the request and turns a not-found MastodonException into AlreadyRemoved. doRemoveBookmark sends
 * the request under the view model's request delegate and collects the response JSON that it then
 * stores.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstRemoveBookmarkActionUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger = pagerFragmentViewModel.logger

    enum class ResultType {
        Removed,
        AlreadyRemoved,
    }

    /**
     * updatedStatus is the status the server returned after removal, and is null for
     * AlreadyRemoved.
     */
    data class Result(val type: ResultType, val updatedStatus: Status?)

    suspend fun startAsync(): Result {
        return try {
            logger.dd { "start" }
            val result = FragmentCoroutineUtil.networkLoading(pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doRemoveBookmark(mastodonClient)
                }
            }
            logger.dd { "done, start after logic" }
            // yield() throws CancellationException if the caller was cancelled during the request,
            // so a cancelled caller gets no Result.
            yield()
            Result(ResultType.Removed, result)
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            // Any other Mastodon error is logged and rethrown to the caller.
            if (e.resourceNotFound()) { // already-removed bookmark
                Result(ResultType.AlreadyRemoved, null)
            } else {
                throw e
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doRemoveBookmark(client: MastodonClient): Status {
        // Receives the final response JSON through collectJsonToByString, for the database save
        // below.
        val jsonMap = HashMap<String, String>()
        // If the request throws, the exception propagates and the database save is skipped.
        val result =
            pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile<Status>(
                "/m/RemoveBookmark",
                "postUnbookmark"
            ) {
                // For a boost, the unbookmark targets the boosted status, so the boost row is
                // fetched again by its own id to get JSON matching that row.
                if (mStatus.isBoost) {
                    // remove bookmark of the boosted status
                    val unBookmark = client.statuses.postUnbookmark(getBoostedStatusOrStatus(mStatus).id)
                    unBookmark.executeAndGetValue()

                    // get updated status
                    val status = client.statuses.getStatus(mStatus.id)
                    status.collectJsonToByString(jsonMap).executeAndGetValue()
                } else {
                    // remove bookmark => get updated status at once
                    val unbookmark = client.statuses.postUnbookmark(getBoostedStatusOrStatus(mStatus).id)
                    unbookmark.collectJsonToByString(jsonMap).executeAndGetValue()
                }
            }

        // update database
        pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(jsonMap, RowType.MST_STATUS)

        return result
    }
}
