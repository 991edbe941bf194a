/*
 * Likes a status on behalf of the given account and returns whether it was liked or was already
 * liked. startAsync runs doLike on the IO dispatcher inside FragmentCoroutineUtil.networkLoading,
 * and doLike calls v1 createFavorite and saves the returned status to the database. A
 * TwitterException with status 403 becomes AlreadyLiked. Every other failure is logged and
 * rethrown.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class LikeActionUseCase(
    private val f: TwTimelineFragment,
    private val mStatus: Status,
    private val mAccountId: AccountId
) {
    private val logger = f.logger

    enum class ResultType {
        Liked,
        AlreadyLiked
    }

    data class Result(
        val type: ResultType,
        val updatedStatus: Status?
    )

    private suspend fun doLike(twitter: Twitter): Status {
        /**
         * The like is refused when either the edition check or
         * TPConfig.useOfficialAppForTweetOperation is true. The IllegalStateException reaches
         * startAsync's Throwable branch and is rethrown.
         */
        if (f.mainActivityViewModel.getEditionType().isついぺんリサーチ()
            || TPConfig.useOfficialAppForTweetOperation.value
        ) {
            throw IllegalStateException("ついぺんリサーチでは実行できません")
        }

        /**
         * The API call is recorded under this profile path and name. The block's value is the
         * status returned by createFavorite.
         */
        val status = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/AddFavorite", "createFavorite") {
            val status = TPTwitterAPIGate(logger).call("v1.createFavorite") {
                twitter.v1.createFavorite(mStatus.id)
            }
            status
        }

        // 成功したらDBにも保存
        val twitterFragmentViewModel = f.twitterFragmentViewModel
        /**
         * The stored copy is replaced with the status the API returned, not with mStatus.
         */
        twitterFragmentViewModel.saveToDatabaseForReplaceAction(status!!, f.viewModel)

        return status
    }

    suspend fun startAsync(): Result {
        try {
            logger.dd { "start" }
            // The status saved by doLike is what ends up in Result.updatedStatus.
            val updatedStatus = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doLike(twitter)
                }
            }
            logger.dd { "done, start after logic" }
            // yield lets a cancelled coroutine stop here instead of returning a result.
            yield()
            return Result(ResultType.Liked, updatedStatus)
        } catch (e: TwitterException) {
            logger.w(e)
            yield()
            // A 403 is taken to mean the status was already liked, so no updated status is
            // returned. Any other code is rethrown after the warning.
            return if (e.statusCode == 403) {
                Result(ResultType.AlreadyLiked, null)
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
