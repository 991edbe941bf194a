/*
 * Retweets one status for one account on the IO dispatcher while the fragment shows its
 * network-loading state, then saves the returned status to the database in replace mode.
 * startAsync maps the outcome to a Result and rethrows any other failure. doRetweet wraps the API
 * call in the view model's request profiling and the API gate.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.domain.AccountId
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class RetweetActionUseCase(
    private val f: TwTimelineFragment,
    private val mStatus: twitter4j.Status,
    private val mAccountId: AccountId,
) {
    private val logger: MyLogger = f.logger

    /**
     * Outcomes a caller can handle; every other error is thrown from startAsync.
     */
    enum class Result {
        Retweeted, AlreadyRetweeted, Blocked
    }

    suspend fun startAsync(): Result {
        logger.dd { "start" }

        try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    doRetweet(Twitter4JUtil.getTwitterInstance(mAccountId))
                }
            }

            // RT成功
            logger.dd { "done, start after logic" }
            // yield throws if the coroutine was cancelled, so no result is returned after
            // cancellation.
            yield()

            return Result.Retweeted
        } catch (e: twitter4j.TwitterException) {
            logger.w(e)
            yield()
            // Any 403 counts as already retweeted, whatever its error code; a 401 without error
            // code 136 is rethrown.
            return if (e.statusCode == 403) {
                // already retweeted
                Result.AlreadyRetweeted
            } else if (
                e.statusCode == 401 &&
                e.errorCode == 136
            ) {
                // blocked
                Result.Blocked
            } else {
                // 何か別の理由
                throw e
            }
        } catch (th: Throwable) {
            // Catches failures other than TwitterException, including cancellation raised by
            // yield, then logs and rethrows them.
            logger.ee("catch")
            logger.ee(th)
            throw th
        }
    }

    private suspend fun doRetweet(twitter: twitter4j.Twitter): twitter4j.Status {
        val lastTwitterRequestDelegate = f.pagerFragmentViewModel.lastTwitterRequestDelegate
        val status = lastTwitterRequestDelegate.withProfile(
            "/twitter/Retweet",
            "retweetStatus"
        ) {
            TPTwitterAPIGate(logger).call(
                "v1.retweetStatus"
            ) {
                twitter.getV1().retweetStatus(mStatus.id)
            }
        }

        // 新しいツイートとして、上書きモードで保存
        val viewModel = f.twitterFragmentViewModel
        // If the profiled call yields null, the non-null assertion throws, and startAsync logs and
        // rethrows it.
        viewModel.saveToDatabaseForReplaceAction(status!!, f.viewModel)

        return status
    }
}
