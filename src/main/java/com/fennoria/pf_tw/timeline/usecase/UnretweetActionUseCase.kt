/*
 * Undoes the current user's retweet of a timeline status on an IO thread, then asks the view model
 * to delete that status row locally. startAsync runs doUnretweet inside the view model's
 * network-loading wrapper and maps the outcome to a Result. A not-found API error counts as
 * already undone: doUnretweet deletes the row by the original id and rethrows, and startAsync
 * turns that into AlreadyUnretweeted.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class UnretweetActionUseCase(
    private val f: LegacyTimelineFragment,
    private val mStatus: Status,
    private val mAccountId: AccountId
) {
    private val logger = f.logger

    /**
     * Returns Unretweeted on success; a TwitterException with resourceNotFound() becomes
     * AlreadyUnretweeted, while any other exception is logged and rethrown.
     */
    suspend fun startAsync(): Result {
        logger.dd { "start" }
        return try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    doUnretweet(Twitter4JUtil.getTwitterInstance(mAccountId))
                }
            }
            logger.dd { "done, start after logic" }
            // yield() throws if the coroutine was cancelled while the request ran, so a cancelled
            // caller gets no result.
            yield()
            Result.Unretweeted
        } catch (e: TwitterException) {
            logger.w(e)
            yield()
            if (e.resourceNotFound()) {
                // 削除済みの場合
                logger.dd { "削除済みなので成功とみなす" }
                Result.AlreadyUnretweeted
            } else {
                throw e
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    enum class Result {
        Unretweeted,
        AlreadyUnretweeted,
    }

    private suspend fun doUnretweet(twitter: Twitter): Status {
        return try {
            // リツイート解除
            val unRetweetedStatus = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/Unretweet",
                "unRetweetStatus"
            ) {
                // A value of -1 means the user's own retweet id is unknown, so the original status
                // id is sent instead.
                if (mStatus.currentUserRetweetId != -1L) {
                    logger.dd { "unRetweetStatus, current_user_retweet.id[${mStatus.currentUserRetweetId}]" }
                    TPTwitterAPIGate(logger).call("v1.unRetweetStatus") { twitter.v1.unRetweetStatus(mStatus.currentUserRetweetId) }
                } else {
                    logger.dd { "unRetweetStatus, status.id[${mStatus.id}]" }
                    TPTwitterAPIGate(logger).call("v1.unRetweetStatus") { twitter.v1.unRetweetStatus(mStatus.id) }
                }
            }

            // ステータスをローカルDBからも削除する
            val deletedIdStr = unRetweetedStatus.id.toString()
            // The id comes from the status the API returned, not from mStatus.
            f.pagerFragmentViewModel.saveToDatabaseForDeleteAction(deletedIdStr, RowType.STATUS)
            unRetweetedStatus
        } catch (e: TwitterException) {
            // ローカルに保持済みのツイートを裏で削除済みのケース
            if (e.resourceNotFound()) {
                // ステータスはすでに削除済みなのでローカルDBから消す
                val deletedIdStr = mStatus.id.toString()
                f.pagerFragmentViewModel.saveToDatabaseForDeleteAction(deletedIdStr, RowType.STATUS)
            }

            // ローカルDBから消したあとに例外を投げる
            throw e
        }
    }
}
