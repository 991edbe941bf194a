/*
 * Removes the bookmark from one Mastodon status for the given account and reports whether it was
 * removed or was already gone. startAsync runs doRemoveBookmark on the IO dispatcher inside the
 * fragment's network-loading wrapper. A not-found MastodonException becomes AlreadyRemoved, and
 * every other error is logged and rethrown. doRemoveBookmark collects the final response JSON into
 * a map and passes it to the fragment's view model as an MST_STATUS row.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.boostedStatusOrStatus
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.domain.RowType
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstRemoveBookmarkActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    /**
     * Removed comes with the status the server returned, while AlreadyRemoved always has a null
     * updatedStatus.
     */
    enum class ResultType {
        Removed,
        AlreadyRemoved,
    }

    data class Result(
        val type: ResultType,
        val updatedStatus: Status?,
    )

    suspend fun startAsync(): Result {
        try {
            logger.dd("start")
            val updatedStatus: Status = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    @Suppress("BlockingMethodInNonBlockingContext")
                    doRemoveBookmark(client)
                }
            }
            logger.dd("done, start after logic")
            // yield throws if the coroutine was cancelled during the request, so a cancelled
            // caller gets no result.
            yield()
            return Result(ResultType.Removed, updatedStatus)
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            // A status that no longer exists on the server counts as already unbookmarked, not as
            // a failure.
            if (e.resourceNotFound()) {
                return Result(ResultType.AlreadyRemoved, null)
            }
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doRemoveBookmark(client: MastodonClient): Status {
        // Only the last request in the chain goes through collectJsonToByString, so for a boost
        // the map holds the re-fetched boost, not the unbookmark response.
        val jsonMap = HashMap<String, String>()
        val updatedStatus = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/RemoveBookmark", "postUnbookmark"
        ) {
            // For a boost, unbookmark the original and then re-fetch the boost itself
            (if (mStatus.isBoost) {
                // This response is dropped, and only the getStatus call below supplies the
                // returned status.
                client.statuses.postUnbookmark(mStatus.boostedStatusOrStatus.id).execute()
                client.statuses.getStatus(mStatus.id)
            } else {
                client.statuses.postUnbookmark(mStatus.boostedStatusOrStatus.id)
            }).collectJsonToByString(jsonMap).execute()
        }
        // The database is written only after the request succeeded, because any exception above
        // skips this step.
        f.viewModel.saveToDatabaseForReplaceActionWithRowType(
            jsonMap,
            RowType.MST_STATUS
        )
        return updatedStatus
    }
}
