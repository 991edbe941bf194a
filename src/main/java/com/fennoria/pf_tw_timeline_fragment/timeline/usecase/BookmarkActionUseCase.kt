/*
 * Adds a status to the given account's bookmarks through the v2 API. The call uses an OAuth2
 * instance whose token is refreshed first if expired, runs on Dispatchers.Default, and is wrapped
 * by lastTwitterRequestDelegate.withProfile with the path "/twitter/AddBookmark" and the name
 * "addBookmark".
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.v2

class BookmarkActionUseCase(
    private val viewModel: PagerFragmentViewModelImpl,
    private val mStatus: Status,
    private val mAccountId: AccountId,
    ) {
    private val logger = viewModel.logger

    data class Result (
        val type: ResultType
    )
    enum class ResultType {
        Bookmarked
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        withContext(Dispatchers.Default) {
            val twitterOAuth2 = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(mAccountId)
            viewModel.lastTwitterRequestDelegate.withProfile("/twitter/AddBookmark", "addBookmark") {
                twitterOAuth2.v2.addBookmark(mAccountId.valueAsLong, mStatus.id)
            }
        }
        logger.dd("done")
        // ResultType has a single value, so every normal return reports Bookmarked.
        return Result(ResultType.Bookmarked)
    }
}
