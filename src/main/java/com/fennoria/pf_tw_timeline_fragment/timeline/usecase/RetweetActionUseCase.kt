/*
 * Retweets one status for one account and turns the outcome into a Result. startAsync runs
 * doRetweet on Dispatchers.Default inside FragmentCoroutineUtil.networkLoading. doRetweet calls
 * retweetStatus through the pager view model's request delegate and passes the returned status to
 * the view model to save. Two known TwitterException cases come back as AlreadyRetweeted or
 * Blocked instead of being thrown.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class RetweetActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountId: AccountId
) {
    private val logger: MyLogger = f.logger
    enum class Result {
        Retweeted, AlreadyRetweeted, Blocked
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.Default) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doRetweet(twitter)
                }
            }
            logger.dd("done, start after logic")
            // Checks for cancellation after the network work; a CancellationException thrown here
            // is caught by the Throwable branch below, logged and rethrown.
            yield()
        } catch (e: TwitterException) {
            logger.w(e)
            // Checks for cancellation again, so a cancelled caller gets an exception rather than a
            // Result.
            yield()
            // 403: already retweeted, 401 with error code 136: blocked by the author
            if (e.statusCode == 403) {
                return Result.AlreadyRetweeted
            } else if (e.statusCode == 401 && e.errorCode == 136) {
                return Result.Blocked
            }
            // Other Twitter errors leave from here and do not pass through the Throwable branch
            // below.
            throw e
        } catch (t: Throwable) {
            logger.ee("catch")
            logger.ee(t)
            throw t
        }
        // Reached only when doRetweet finished without an exception.
        return Result.Retweeted
    }

    private fun doRetweet(twitter: Twitter): Status {
        val updatedStatus = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/Retweet", "retweetStatus") {
            twitter.retweetStatus(mStatus.id)
        }

        // 対象ステータスのデータベース更新
        f.viewModel.saveToDatabaseForReplaceAction(updatedStatus!!)
        return updatedStatus
    }
}
