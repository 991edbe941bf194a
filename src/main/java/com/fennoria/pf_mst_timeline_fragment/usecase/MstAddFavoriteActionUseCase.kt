/*
 * Favorites a Mastodon status for one account and returns the status the server sends back.
 * startAsync runs doAddFavorite on the IO dispatcher inside the fragment's network-loading
 * wrapper. doAddFavorite sends the requests and collects the response JSON into a map, which the
 * view model then saves as MST_STATUS rows. Any failure is logged and rethrown to the caller.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstAddFavoriteActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN,
) {
    val logger = f.logger

    data class Result(
        val type: ResultType,
        val updatedStatus: Status?,
    )

    enum class ResultType {
        Favorited,  // Favorite完了
        AlreadyFavorited,  // 処理はせず何もしない
    }

    private suspend fun doAddFavorite(client: MastodonClient): Status {
        // Filled by collectJsonToByString while the final request executes, then handed to the
        // view model once that request returns.
        val sourceInfoMap = HashMap<String, String>()
        val newStatus = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/AddFavorite", "postFavourite") {
            // For a boost, favorite the boosted status and then reload the boost itself
            val request: MastodonRequest<Status> = if (mStatus.isBoost) {
                // Executed at once and its result discarded, so that getStatus then reloads the
                // boost itself and the caller gets the boost rather than the inner status.
                client.statuses.postFavourite(mStatus.boostedStatusOrStatus.id).execute()
                client.statuses.getStatus(mStatus.id)
            } else {
                // Built but not executed here; the shared execute below runs it so its JSON is
                // collected.
                client.statuses.postFavourite(mStatus.boostedStatusOrStatus.id)
            }
            request.collectJsonToByString(sourceInfoMap).execute()
        }
        // Reached only after execute returns, so a failed request saves nothing.
        f.viewModel.saveToDatabaseForReplaceActionWithRowType(sourceInfoMap, RowType.MST_STATUS)
        return newStatus
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            return FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doAddFavorite(client)
                }
            }.let { updatedStatus ->
                logger.dd("done, start after logic")
                // yield throws CancellationException if the coroutine was cancelled during the
                // request, so no Result is built for a cancelled caller.
                yield()
                Result(ResultType.Favorited, updatedStatus)
            }
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }
}
