/*
 * Removes the favourite mark from a Mastodon status and returns the refreshed status. startAsync
 * runs doRemoveFavorite inside the fragment's network-loading wrapper, on the context given by
 * d1_2.a(). It then wraps the result in a Result of type Removed. doRemoveFavorite sends the
 * unfavourite request, collects the response JSON into a map and writes that map to the database
 * as MST_STATUS rows.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.boostedStatusOrStatus
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import df.d1_2
import df.g3_2
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstRemoveFavoriteActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    val mAccountIdWIN: AccountIdWIN,
) {
    enum class ResultType {
        Removed,
        AlreadyRemoved,
    }

    data class Result(
        val type: ResultType,
        val updatedStatus: Status?,
    )

    val logger: MyLogger = f.logger

    suspend fun startAsync(): Result {
        try {
            logger.dd("start")

            // === ここから別スレッド処理 ===
            val updatedStatus = FragmentCoroutineUtil.networkLoading(f) {
                withContext(d1_2.a()) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doRemoveFavorite(client)
                }
            }
            logger.dd("done, start after logic")
            g3_2.a()

            // === ここから メインスレッド処理 ===
            return Result(ResultType.Removed, updatedStatus)

        } catch (e: MastodonException) {
            logger.w(e)
            g3_2.a()
            // A MastodonException is logged as a warning and rethrown, and any other throwable is
            // logged as an error and rethrown, so the caller decides how to report each failure.
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doRemoveFavorite(client: MastodonClient): Status {
        // === JSON保存 ===
        val jsonMap = HashMap<String, String>()
        val updatedStatus = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/RemoveFavorite", "postUnfavourite"
        ) {
            // For a boost, the unfavourite targets the original status, and then the boost itself
            // is fetched again by its own id. This way the returned status and the saved JSON
            // describe the boost row the timeline shows.
            val request = if (mStatus.isBoost) {
                client.statuses.postUnfavourite(mStatus.boostedStatusOrStatus.id).execute()
                client.statuses.getStatus(mStatus.id)
            } else {
                client.statuses.postUnfavourite(mStatus.boostedStatusOrStatus.id)
            }
            // Executing the request fills jsonMap, so it must finish before the map is saved
            // below.
            request.collectJsonToByString(jsonMap).execute()
        }

        // DBにも反映
        f.viewModel.saveToDatabaseForReplaceActionWithRowType(jsonMap, RowType.MST_STATUS)

        return updatedStatus
    }
}
