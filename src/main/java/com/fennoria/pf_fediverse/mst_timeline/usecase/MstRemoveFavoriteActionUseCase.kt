/*
 * Removes the favourite from one Mastodon status for the given account and returns the refreshed
 * status. startAsync builds the client on the IO dispatcher inside a network-loading wrapper, then
 * doRemoveFavorite sends the request through a profiling delegate, captures the response JSON,
 * saves it as a status row and returns the parsed status. Failures are logged and rethrown.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstRemoveFavoriteActionUseCase(
    private val viewModel: TimelineViewModel,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger = viewModel.logger

    enum class ResultType {
        Removed,
        AlreadyRemoved,
    }

    data class Result(val type: ResultType, val updatedStatus: Status?)

    private suspend fun doRemoveFavorite(client: MastodonClient): Status {
        /**
         * Filled by collectJsonToByString with the raw JSON of the status that will be saved, so
         * the database row matches the returned status.
         */
        val map = HashMap<String, String>()
        val updatedStatus = viewModel.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/RemoveFavorite",
            "postUnfavourite"
        ) {
            if (mStatus.isBoost) {
                // For a boost, unfavourite the original and then reload the boost itself
                client.statuses.postUnfavourite(mStatus.getBoostedStatusOrStatus().id).executeAndGetValue()
                // Only this reloaded boost's JSON goes into the map; the unfavourite response
                // itself is discarded.
                client.statuses.getStatus(mStatus.id).collectJsonToByString(map).executeAndGetValue()
            } else {
                client.statuses.postUnfavourite(mStatus.getBoostedStatusOrStatus().id)
                    .collectJsonToByString(map)
                    .executeAndGetValue()
            }
        }
        /**
         * Runs only after the request succeeds; if it throws, nothing is written.
         */
        viewModel.pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(
            map,
            RowType.MST_STATUS,
        )
        return updatedStatus
    }

    // 非同期処理
    // ※基本すべてのthrowをキャッチ
    suspend fun startAsync(): Result {
        logger.dd { "start" }
        return try {
            val statusAfterRemoveFavorite = FragmentCoroutineUtil.networkLoading(viewModel.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doRemoveFavorite(client)
                }
            }
            logger.dd { "done, start after logic" }
            // yield throws if the coroutine was cancelled meanwhile, so no result is returned to a
            // cancelled caller.
            yield()
            Result(ResultType.Removed, statusAfterRemoveFavorite)
        } catch (e: MastodonException) {
            logger.w(e)
            // If cancelled here, the cancellation exception replaces the MastodonException being
            // rethrown.
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }
}
