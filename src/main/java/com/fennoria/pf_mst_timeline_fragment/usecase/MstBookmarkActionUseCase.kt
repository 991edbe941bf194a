/*
 * Bookmarks a Mastodon status for one account and returns the status the server sends back.
 * startAsync runs doAddBookmark on the IO dispatcher inside the fragment's network-loading
 * wrapper, and doAddBookmark saves the response JSON to the fragment's database as MST_STATUS
 * rows. Errors are logged, then rethrown.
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
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstBookmarkActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger

    enum class ResultType {
        Bookmarked,
    }

    data class Result(val type: ResultType, val updatedStatus: Status?)

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            val status = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doAddBookmark(mastodonClient)
                }
            }
            logger.dd("done, start after logic")
            // yield is a cancellation point after the network call, so a cancelled caller stops
            // here and gets no result.
            yield()
            return Result(ResultType.Bookmarked, status)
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

    private suspend fun doAddBookmark(client: MastodonClient): Status? {
        val responseJsonMap = HashMap<String, String>()
        val status = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/AddBookmark", "postBookmark") {
            // For a boost, the bookmark call runs at once, and the JSON captured comes from
            // re-fetching the boost by its own id.
            val request = if (mStatus.isBoost) {
                // ブーストの場合はブックマーク後にブースト側のステータスを取得し直す
                client.statuses.postBookmark(mStatus.boostedStatusOrStatus.id).execute()
                client.statuses.getStatus(mStatus.id)
            } else {
                // For a plain status, the bookmark response itself is captured and returned.
                client.statuses.postBookmark(mStatus.boostedStatusOrStatus.id)
            }
            request.collectJsonToByString(responseJsonMap).execute()
        }
        f.viewModel.saveToDatabaseForReplaceActionWithRowType(responseJsonMap, RowType.MST_STATUS)
        return status
    }
}
