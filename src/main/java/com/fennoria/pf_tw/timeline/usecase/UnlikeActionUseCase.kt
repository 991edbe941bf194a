/*
 * Removes a like from one tweet for one account and reports whether it was removed now or was
 * already gone. startAsync runs doUnlike on the IO dispatcher inside a network-loading wrapper,
 * then yields before building the result. doUnlike refuses to run in the research edition or in
 * official-app mode, calls destroyFavorite, and saves the returned status to the database. A 404
 * counts as already unliked: doUnlike saves the original status and rethrows, and startAsync turns
 * it into AlreadyUnliked.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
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

class UnlikeActionUseCase(
    private val f: TwTimelineFragment,
    val mStatus: Status,
    val mAccountId: AccountId
) {
    enum class ResultType {
        Unliked,
        AlreadyUnliked,
    }

    /**
     * updatedStatus is null only for AlreadyUnliked, because a 404 returns no fresh status.
     */
    data class Result(val type: ResultType, val updatedStatus: Status?)

    private val logger = f.logger

    // ふぁぼ取り消し(非同期)
    suspend fun startAsync(): Result {
        return try {
            // I/O スレッドで非同期実行
            logger.dd { "start" }
            val status = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doUnlike(twitter)
                }
            }

            // 完了後処理はメインスレッドで
            logger.dd { "done, start after logic" }
            yield() // 他のコルーチンに一旦譲る
            Result(ResultType.Unliked, status)
        } catch (e: TwitterException) {
            logger.w(e)
            yield() // 他のコルーチンに一旦譲る
            if (e.resourceNotFound()) {
                // 404エラー…このエラーが返ってくるときは、すでにふぁぼ取消されている
                // => 404エラーにもかかわらずお気に入り取消済みにして表示を更新する
                Result(ResultType.AlreadyUnliked, null)
            } else {
                // Any other Twitter error is logged and passed on to the caller.
                throw e
            }
        } catch (e: Throwable) {
            // Only non-Twitter throwables reach here, such as the IllegalStateException from
            // doUnlike, because the rethrow in the block above skips this sibling catch.
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    // ふぁぼ取り消しJOB
    internal suspend fun doUnlike(twitter: Twitter): Status {
        return try {
            // ついぺんリサーチ、または公式アプリでのツイート操作設定時は実行できない
            if (f.mainActivityViewModel.editionType.isついぺんリサーチ() ||
                    TPConfig.useOfficialAppForTweetOperation.value) {
                // Thrown before the request, so nothing is sent or saved.
                throw IllegalStateException("ついぺんリサーチでは実行できません")
            }

            // ふぁぼ取り消しを発行
            val status = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/RemoveFavorite", "destroyFavorite") {
                TPTwitterAPIGate(logger).call("v1.destroyFavorite") {
                    twitter.getV1().destroyFavorite(mStatus.id)
                }
            }

            // 更新指定(ＤＢ置き換え＆通知)
            val timelineFragmentViewModel = f.twitterFragmentViewModel
            // Saves the status the server returned, so stored and shown copies reflect the unliked
            // state.
            timelineFragmentViewModel.saveToDatabaseForReplaceAction(status!!, f.viewModel)

            // 終了
            status
        } catch (e: TwitterException) {
            // 404エラーの場合は、すでにふぁぼ取消しされているはず => 元のステータスでDB更新・通知する
            if (e.resourceNotFound()) {
                // With no new status from a 404, the original status is saved so the display still
                // refreshes before the error goes up.
                f.twitterFragmentViewModel.saveToDatabaseForReplaceAction(mStatus, f.viewModel)
            }
            throw e
        }
    }
}
