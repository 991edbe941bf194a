/*
 * Unlikes one status for one account and returns the updated status. startAsync runs doUnlike on
 * the IO dispatcher inside the fragment's network-loading wrapper. doUnlike refuses to run in the
 * research edition or when tweet operations go through the official app. Otherwise it calls
 * destroyFavorite through request profiling and saves the returned status to the database. A
 * not-found error is reported as already unliked instead of failing.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class UnlikeActionUseCase(
        private val f: TimelineFragment,
        private val mStatus: Status,
        private val mAccountId: AccountId,
) {
    private val logger = f.logger
    suspend fun doUnlike(twitter: Twitter): Status? {
        try {
            if (f.mainActivityViewModel.editionType.isついぺんリサーチ() ||
                    TPConfig.useOfficialAppForTweetOperation.value) {
                // Thrown before any network call; it is not a TwitterException, so startAsync's
                // Throwable branch logs it and rethrows it.
                throw IllegalStateException("ついぺんリサーチでは実行できません")
            }
            val status = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/RemoveFavorite", "destroyFavorite") {
                twitter.destroyFavorite(mStatus.id)
            }
            f.viewModel.saveToDatabaseForReplaceAction(status)
            return status
        }catch (e: TwitterException) {
            // When the favorite is already gone, the original status is still saved so the local
            // copy is replaced; the error is then rethrown for startAsync to classify.
            if (e.resourceNotFound()) {
                f.viewModel.saveToDatabaseForReplaceAction(mStatus)
            }
            throw e
        }
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        return try {
            val status = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doUnlike(twitter)
                }
            }
            logger.dd("done, start after logic")
            // Lets a cancelled coroutine stop here before a result is built.
            yield()
            Result(ResultType.Unliked, status)
        }catch (e: TwitterException) {
            logger.w(e)
            yield()
            // Only not-found becomes AlreadyUnliked with a null status; every other Twitter error
            // is rethrown.
            if (e.resourceNotFound()) {
                Result(ResultType.AlreadyUnliked,null)
            }else {
                throw e
            }
        }catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    data class Result(val type: ResultType, val updatedStatus: Status?)
    enum class ResultType {
        Unliked,
        AlreadyUnliked
    }
}
