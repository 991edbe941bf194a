/*
 * Removes the bookmark on one status for one account through the Twitter API v2. startAsync gets
 * an OAuth2 client, refreshing an expired token, and calls deleteBookmark on the IO dispatcher
 * inside the view model's request profiling wrapper. Any exception from these calls reaches the
 * caller.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.v2

class UnbookmarkActionUseCase(
        private val viewModel: PagerFragmentViewModelImpl,
        private val mStatus: Status,
        private val mAccountId: AccountId,
) {
    private val logger = viewModel.logger
    suspend fun startAsync(): Result {
        logger.dd("start")
        withContext(Dispatchers.IO) {
            val twitter = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(mAccountId)
            viewModel.lastTwitterRequestDelegate.withProfile("/twitter/DeleteBookmark", "deleteBookmark") {
                twitter.v2.deleteBookmark(mAccountId.valueAsLong, mStatus.id)
            }
        }
        logger.dd("done, start after logic")
        // Reached only when the delete call returned without throwing.
        return Result(ResultType.Unbookmarked)
    }

    data class Result(val type: ResultType)
    enum class ResultType {
        Unbookmarked,
    }
}
