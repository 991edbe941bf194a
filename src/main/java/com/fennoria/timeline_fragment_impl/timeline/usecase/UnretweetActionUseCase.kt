/*
 * Undoes the current account's retweet of a status and reports how it ended. startAsync runs
 * doUnretweet on Dispatchers.Default inside a network-loading wrapper. doUnretweet calls the API
 * through a profiling delegate, then saves the returned status with the delete-action database
 * save. A not-found error saves the original status instead and ends as AlreadyUnretweeted, not as
 * a failure.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class UnretweetActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    val mAccountId: AccountId
) {
    private val logger = f.logger

    /**
     * Both values mean success; AlreadyUnretweeted is returned only when the server answers
     * not-found.
     */
    enum class Result {
        Unretweeted,
        AlreadyUnretweeted,
    }

    @Throws(TwitterException::class)
    internal fun doUnretweet(twitter: Twitter): Status {

        try {
            // リツイート取り消し
            val unretweetedStatus = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/Unretweet", "unRetweetStatus") {
                // -1 means no retweet id is known for this user, so the original status id is sent
                // instead.
                if (mStatus.currentUserRetweetId != -1L) {
                    logger.dd("unRetweetStatus, current_user_retweet.id[${mStatus.currentUserRetweetId}]")
                    twitter.unRetweetStatus(mStatus.currentUserRetweetId)
                } else {
                    logger.dd("unRetweetStatus, status.id[${mStatus.id}]")
                    twitter.unRetweetStatus(mStatus.id)
                }
            } as Status

            // DB反映
            f.viewModel.saveToDatabaseForDeleteAction(unretweetedStatus)
            return unretweetedStatus
        } catch (e: TwitterException) {
            // The original mStatus is saved so the local copy still drops the retweet; the
            // exception is rethrown either way so startAsync can classify it.
            if (e.resourceNotFound()) {
                // 既に削除済みなので元のステータスをDBに反映する
                f.viewModel.saveToDatabaseForDeleteAction(mStatus)
            }
            throw e
        }
    }

    suspend fun startAsync(): Result {
        logger.dd("start")

        return try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.Default) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doUnretweet(twitter)
                }
            }
            logger.dd("done, start after logic")

            // yield gives cancellation a chance to take effect before a result is returned.
            yield()

            Result.Unretweeted
        } catch (e: TwitterException) {
            logger.w(e)

            yield()

            if (e.resourceNotFound()) {
                // 既に削除済みのStatusならば成功とみなす
                logger.dd("削除済みなので成功とみなす")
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
}
