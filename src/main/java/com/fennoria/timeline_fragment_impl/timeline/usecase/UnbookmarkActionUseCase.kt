/*
 * Removes one status's bookmark for one account through the v2 API. startAsync runs the request on
 * the IO dispatcher inside the view model's withProfile wrapper and returns a fixed Result; any
 * exception from the call propagates to the caller.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.v2

class UnbookmarkActionUseCase(
    private val viewModel: PagerFragmentViewModelImpl,
    val mStatus: Status,
    val mAccountId: AccountId
) {
    private val logger: MyLogger = viewModel.logger

    data class Result(val type: ResultType)
    enum class ResultType {
        Unliked,
    }

    suspend fun startAsync(): Result {
        logger.dd("start")

        // API呼び出し(非同期処理)
        withContext(Dispatchers.IO) {
            val twitterV2OAuth2WithTokenRefreshIfExpired =
                Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(mAccountId)
            val path = "/twitter/DeleteBookmark"
            val paramDeclare = "deleteBookmark"
            // The path and label are handed to withProfile, and the return value of deleteBookmark
            // is dropped.
            viewModel.lastTwitterRequestDelegate.withProfile(path, paramDeclare) {
                twitterV2OAuth2WithTokenRefreshIfExpired.v2.deleteBookmark(mAccountId.value, mStatus.id)
            }
        }

        // アクション後処理
        logger.dd("done, start after logic")
        // Reached only if the request did not throw.
        return Result(ResultType.Unliked)
    }
}
