/*
 * Undoes one account's retweet through Twitter4J on the IO dispatcher while the fragment shows
 * network loading, then marks the removed status row as deleted through the fragment's view model.
 * startAsync wraps doUnretweet and treats a resource-not-found error as already undone, returning
 * AlreadyUnretweeted. Any other failure is logged and rethrown.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Twitter
import twitter4j.TwitterException

internal class UnretweetActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: twitter4j.Status,
    val mAccountId: AccountId
) {
    private val logger = f.logger

    enum class Result {
        Unretweeted,
        AlreadyUnretweeted,
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val twitterInstance = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doUnretweet(twitterInstance)
                }
            }
            logger.dd("done, start after logic")
            // yield throws if the coroutine was cancelled during the request, so no result is
            // returned to a cancelled caller.
            yield()
            return Result.Unretweeted
        } catch (e: TwitterException) {
            logger.w(e)
            yield()
            // Only resource-not-found counts as success; doUnretweet has already recorded the
            // deletion for that case.
            if (!e.resourceNotFound()) {
                throw e
            }
            logger.dd("削除済みなので成功とみなす")
            return Result.AlreadyUnretweeted
        } catch (t: Throwable) {
            logger.ee("catch")
            logger.ee(t)
            throw t
        }
    }

    private fun doUnretweet(twitter: Twitter): twitter4j.Status {
        try {
            val status = this@UnretweetActionUseCase.f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/Unretweet", "unRetweetStatus") {
                // Twitter4J reports -1 when the account's own retweet id is unknown, so the status
                // id itself is used instead.
                if (mStatus.currentUserRetweetId != -1L) {
                    logger.dd("unRetweetStatus, current_user_retweet.id[" + mStatus.currentUserRetweetId + "]")
                    twitter.unRetweetStatus(mStatus.currentUserRetweetId)
                } else {
                    logger.dd("unRetweetStatus, status.id[" + mStatus.id + "]")
                    twitter.unRetweetStatus(mStatus.id)
                }
            }

            // Records the id of the status the API returned, which can differ from mStatus.id.
            f.viewModel.saveToDatabaseForDeleteAction(
                status.id.toString(), RowType.STATUS
            )
            return status
        } catch (e: TwitterException) {
            // 既に削除済(Status or Retweet)の場合
            if (e.resourceNotFound()) {
                // No response exists here, so mStatus.id is recorded instead.
                f.viewModel.saveToDatabaseForDeleteAction(
                    mStatus.id.toString(), RowType.STATUS
                )
            }
            throw e
        }
    }
}
