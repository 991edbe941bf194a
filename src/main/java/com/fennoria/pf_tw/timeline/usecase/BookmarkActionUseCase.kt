/*
 * Bookmarks one status for one account through the Twitter v2 API. startAsync switches to the IO
 * dispatcher and gets an OAuth2 Twitter client for the account. It then runs addBookmark with the
 * account's numeric id and the status id, inside the view model's lastTwitterRequestDelegate
 * profile block and a TPTwitterAPIGate call. It returns a Result whose type is Bookmarked, the
 * only ResultType value.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.AccountId
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.v2
import com.fennoria.core_tw.util.getTwitterOAuth2InstanceWithTokenRefreshIfExpired

class BookmarkActionUseCase(
    private val viewModel: PagerFragmentViewModelImpl,
    private val mStatus: Status,
    private val mAccountId: AccountId,
) {
    data class Result(
        val type: ResultType,
    )

    private val logger = viewModel.logger

    suspend fun startAsync(): Result {
        logger.dd { "start" }

        withContext(Dispatchers.IO) {
            // 対象データ決定
            val twitter = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(mAccountId)

            viewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/AddBookmark",
                "addBookmark"
            ) {
                // ブックマーク追加実行
                val gate = TPTwitterAPIGate(logger)
                gate.call("v2.addBookmark") {
                    twitter.v2
                        .addBookmark(mAccountId.valueAsLong, mStatus.id)
                }
            }
        }

        logger.dd { "done" }
        // This runs only after withContext returns, so reaching it means the bookmark block
        // finished without throwing.
        return Result(
            type = ResultType.Bookmarked
        )
    }

    enum class ResultType {
        Bookmarked,
    }
}
