/*
 * Favourites a Mastodon status for one account and returns the server's updated copy. startAsync
 * runs the request on the IO dispatcher inside the pager fragment's network-loading helper.
 * doAddFavorite favourites the boosted status when given a boost, otherwise the status itself. The
 * raw JSON of the returned status is then saved, replacing the stored row. Errors are logged and
 * rethrown.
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
import java.util.HashMap

class MstAddFavoriteActionUseCase(
    private val viewModel: TimelineViewModel,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN
) {
    private val logger = viewModel.logger

    enum class ResultType {
        Favorited,
        AlreadyFavorited
    }

    data class Result(
        val type: ResultType,
        val updatedStatus: Status?
    )

    /**
     * On success the result type is always Favorited; any exception reaches the caller after
     * logging.
     */
    suspend fun startAsync(): Result {
        try {
            logger.dd { "start" }
            val updatedStatus = FragmentCoroutineUtil
                .networkLoading(viewModel.pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) {
                        val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                        doAddFavorite(client)
                    }
                }
            logger.dd { "done, start after logic" }
            // yield throws here if the coroutine was cancelled during the request, so a cancelled
            // caller gets no result.
            yield()
            return Result(
                type = ResultType.Favorited,
                updatedStatus = updatedStatus
            )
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

    private suspend fun doAddFavorite(client: MastodonClient): Status {
        // Only the final request writes its JSON into this map, so the saved row matches the
        // status that is returned.
        val map = HashMap<String, String>()
        return viewModel.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/AddFavorite", "postFavourite"
        ) {
            if (mStatus.isBoost) {
                // ブーストなので、ブースト先に対してふぁぼする
                val statusBoosted = mStatus.getBoostedStatusOrStatus()
                // Its result is discarded because the caller's row is the boost, which is
                // refetched next to reflect the new favourite.
                client.statuses.postFavourite(statusBoosted.id).executeAndGetValue()
                // ブーストへの更新後情報を取得する
                client.statuses.getStatus(mStatus.id).collectJsonToByString(map).executeAndGetValue()
            } else {
                // 通常ツイートなので、そのツイートに対してふぁぼする
                client.statuses.postFavourite(mStatus.getBoostedStatusOrStatus().id).collectJsonToByString(map).executeAndGetValue()
            }
        }.apply {
            // apply runs after the request block finishes, so the map is already filled when it is
            // saved.
            viewModel.pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(map, RowType.MST_STATUS)
        }
    }
}
