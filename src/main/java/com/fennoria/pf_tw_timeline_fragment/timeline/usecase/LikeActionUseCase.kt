/*
 * Likes one status for one account and reports whether the like was new or already present.
 * startAsync runs doLike on Dispatchers.Default inside the fragment's network loading; doLike
 * sends createFavorite through the request profiler and saves the returned status to the database
 * before returning it. A TwitterException with status 403 becomes AlreadyLiked, and every other
 * failure is logged and rethrown.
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

class LikeActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountId: AccountId,
) {
    private val logger = f.logger

    /**
     * updatedStatus holds the server's returned status for Liked and is null for AlreadyLiked.
     */
    data class Result(val type: ResultType, val updatedStatus: Status?)

    enum class ResultType {
        Liked,
        AlreadyLiked,
    }

    private suspend fun doLike(twitter: Twitter): twitter4j.Status {
        // Throws before any network call; startAsync logs and rethrows it, since it is not a
        // TwitterException.
        if (f.mainActivityViewModel.editionType.isついぺんリサーチ || TPConfig.useOfficialAppForTweetOperation.value) {
            throw IllegalStateException("ついぺんリサーチでは実行できません")
        }
        val status = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/AddFavorite", "createFavorite") {
            twitter.createFavorite(mStatus.id)
        }

        // 更新済ステータスでDB保存する
        f.viewModel.saveToDatabaseForReplaceAction(status!!)

        return status
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            val status: twitter4j.Status = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.Default) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doLike(twitter)
                }
            }
            logger.dd("done, start after logic")

            // Gives cancellation a chance to take effect before success is reported.
            yield()

            return Result(ResultType.Liked, status)
        } catch (e: TwitterException) {
            logger.w(e)
            yield()
            // Only code 403 maps to AlreadyLiked; any other code propagates.
            if (e.statusCode == 403) {
                return Result(ResultType.AlreadyLiked, null)
            } else {
                throw e
            }
        } catch (t: Throwable) {
            logger.ee("catch")
            logger.ee(t)
            throw t
        }
    }
}
