/*
 * Removes one status from an account's bookmarks through the twitter4j v2 API and returns a fixed
 * result to the caller. startAsync gets a client for the account, then runs the call inside the
 * view model's request-profiling delegate and the API gate.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.AccountId
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.v2
import com.fennoria.core_tw.util.getTwitterOAuth2InstanceWithTokenRefreshIfExpired

class UnbookmarkActionUseCase(
    private val viewModel: PagerFragmentViewModelImpl,
    private val mStatus: twitter4j.Status,
    private val mAccountId: AccountId,
) {
    private val logger: MyLogger = viewModel.logger

    suspend fun startAsync(): Result {
        logger.dd { "start" }

        // The blocking network work is moved to the IO dispatcher, so the caller's suspending
        // thread is not blocked.
        withContext(Dispatchers.IO) {
            val twitterV2 = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(mAccountId)
            viewModel.lastTwitterRequestDelegate.withProfile("/twitter/DeleteBookmark", "deleteBookmark") {
                TPTwitterAPIGate(logger).call("v2.deleteBookmark") {
                    // The account's numeric id names the bookmark owner, and the status id names
                    // the tweet to remove.
                    twitterV2.v2.deleteBookmark(mAccountId.valueAsLong, mStatus.id)
                }
            }
        }

        logger.dd { "done, start after logic" }

        // This is reached only after the IO block has returned, and the type is always
        // Unbookmarked.
        return Result(ResultType.Unbookmarked)
    }

    enum class ResultType {
        Unbookmarked,
    }

    data class Result(
        val type: ResultType,
    )
}
