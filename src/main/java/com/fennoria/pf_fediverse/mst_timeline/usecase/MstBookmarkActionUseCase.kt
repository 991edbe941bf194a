/*
 * Bookmarks one Mastodon status for one account and returns the status as the server reports it
 * afterwards. startAsync runs doAddBookmark on the IO dispatcher inside networkLoading, then wraps
 * the returned status in a Bookmarked result. doAddBookmark gathers the response JSON into a map
 * and saves it to the database once the request finishes.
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
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstBookmarkActionUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = pagerFragmentViewModel.logger

    enum class ResultType {
        Bookmarked,
    }

    data class Result(val type: ResultType, val updatedStatus: Status?)

    private suspend fun doAddBookmark(client: MastodonClient): Status {
        val json = hashMapOf<String, String>()
        /**
         * The json map is filled by collectJsonToByString during the request. The apply block runs
         * only after withProfile returns, so the save sees the populated map and is skipped if the
         * request throws.
         */
        return pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/AddBookmark", "postBookmark") {
            // ブーストされた元のステータスに対してブックマークを行う
            val updatedStatus: Status
            // For a boost, the bookmark goes to the inner status. The boost itself is then fetched
            // again by its own id, so the saved JSON and the result are the boost with its updated
            // inner status.
            if (mStatus.isBoost()) {
                // ブースト
                // A) ブックマーク実行
                client.statuses.postBookmark(mStatus.getBoostedStatusOrStatus().id).executeAndGetValue()
                // B) ステータスを再取得
                updatedStatus = client.statuses.getStatus(mStatus.id).collectJsonToByString(json).executeAndGetValue()
            } else {
                // 一般ステータス
                updatedStatus = client.statuses.postBookmark(mStatus.getBoostedStatusOrStatus().id).collectJsonToByString(json).executeAndGetValue()
            }
            updatedStatus
        }.apply {
            pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(json, RowType.MST_STATUS)
        }
    }

    /**
     * 時間のかかる処理は非同期化する
     */
    suspend fun startAsync(): Result {
        try {
            logger.dd { "start" }

            val result = FragmentCoroutineUtil.networkLoading(pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    this@MstBookmarkActionUseCase.doAddBookmark(client)
                }
            }

            logger.dd { "done, start after logic" }

            // Checks for cancellation before the result is handed back.
            yield()

            return Result(ResultType.Bookmarked, result)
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
