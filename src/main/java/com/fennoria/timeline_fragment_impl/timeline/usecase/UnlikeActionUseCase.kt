/*
 * Removes a like from one status for one account and keeps the local database in step with the
 * outcome. startAsync runs doUnlike on the IO dispatcher under the fragment's network-loading
 * wrapper. doUnlike wraps the destroyFavorite request in withProfile and saves the returned
 * status; on a not-found error it saves the original status and then rethrows. startAsync maps a
 * not-found error to AlreadyUnliked with no status, and logs and rethrows every other failure.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class UnlikeActionUseCase(
    f: TimelineFragment,
    val mStatus: Status,
    val mAccountId: AccountId
) {
    private val f: TimelineFragment = f
    private val logger: MyLogger = f.logger

    data class Result(val type: ResultType, val updatedStatus: Status?)
    enum class ResultType {
        Unliked,
        AlreadyUnliked,
    }

    private fun doUnlike(twitter: Twitter): Status {
        try {
            val result = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/RemoveFavorite", "destroyFavorite") {
                twitter.destroyFavorite(
                    mStatus.id)
            }
            f.viewModel
                .saveToDatabaseForReplaceAction(result)
            return result
        } catch (e: TwitterException) {
            // A not-found reply means the like is already gone, so the original status is written
            // to replace the stored row. The exception is still rethrown so that startAsync can
            // classify it.
            if (e.resourceNotFound()) {
                // already unfavorited -> update database flag status
                f.viewModel
                    .saveToDatabaseForReplaceAction(mStatus)
            }
            throw e
        }
    }

    suspend fun startAsync(): Result {
        logger.dd("start")

        try {
            // API呼び出し(非同期処理)
            val updatedStatus = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doUnlike(twitter)
                }
            }

            // アクション後処理
            logger.dd("done, start after logic")

            // yield lets a cancelled coroutine stop here before the result is returned.
            yield()
            return Result(ResultType.Unliked, updatedStatus)
        } catch (e: TwitterException) {

            logger.w(e)

            yield()

            if (e.resourceNotFound()) {
                return Result(ResultType.AlreadyUnliked, null)
            }
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e // throw the cause
        }
    }
}
