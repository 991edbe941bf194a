/*
 * Loads a user's tweet timeline for a pane and, when allowed, that user's pinned tweet, then
 * merges both into the pane's existing list. fetchAsync runs on the IO dispatcher and starts
 * fetchTimeline and, if isEnablePinnedTweet allows it, fetchPinnedTweetForUserTweet as parallel
 * async tasks. It awaits both and hands the results to UserTweetsMerger. fetchTimeline calls the
 * user timeline API under the view model's profile rate limit, gathers dump info, runs the
 * no-retweet and blocked-tweet exclusions, and keeps only media-bearing tweets on a media tab.
 * Saving is launched in the view model's scope and is not awaited before the result is returned.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope
import com.fennoria.core.AppCache
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import com.fennoria.timeline_fragment_impl.timeline.merger.UserTweetsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Paging
import twitter4j.Twitter
import twitter4j.TwitterException
import java.util.ArrayList
import java.util.LinkedList

// ユーザーツイート画面のデータ取得リポジトリ
class UserTweetsRepository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl
) : KoinComponent {

    /**
     * Resolved lazily through Koin with this repository's logger as its parameter; only the
     * media-tab filter uses it.
     */
    private val mediaUrlDispatcher: MediaUrlDispatcher by inject { parametersOf(logger) }

    private suspend fun fetchPinnedTweetForUserTweet(
        info: PaneInfo,
        accountId: AccountId
    ): twitter4j.Status? {
        // A pane without a screen name falls back to the tab account's screen name; if that is
        // also null, no lookup is made and null is returned.
        var screenName = info.param.screenName
        if (screenName == null) {
            val tabAccountId = pagerFragmentViewModel.tabAccountScreenName ?: return null
            screenName = tabAccountId
        }
        logger.dd("固定ツイートの取得: [$screenName]")
        val result = UserPinnedTweetRepository(logger)
            .getOrFetchPinnedTweet(screenName, accountId) // キャッシュを考慮して取得する
        return if (result != null) {
            // Only the first element of the pair from getOrFetchPinnedTweet is returned as the
            // pinned status.
            result.first
        } else {
            logger.ww("固定ツイート取得失敗")
            null
        }
    }

    // ユーザーツイートを取得する(タイムライン部分のみ。固定ツイートも取得する場合は別メソッド参照)
    @Throws(TwitterException::class)
    private suspend fun fetchTimeline(
        twitter: Twitter,
        paging: Paging,
        info: PaneInfo,
        accountId: AccountId
    ): Pair<List<twitter4j.Status>, ArrayList<StatusDumpInfo>> {
        // 通信開始
        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }
        // Shared start time for both elapsed-time logs below, so the second log covers the API
        // call plus dump gathering.
        val start = System.currentTimeMillis()

        val screenName = info.param.screenName
        val statusList = pagerFragmentViewModel.requestWithProfileRateLimit(
            "/twitter/USER_TWEET",
            "getUserTimeline"
        ) {
            // The screen name takes priority; without one, the account id's value is passed as the
            // user id.
            if (screenName != null) {
                // 第1パラメータがスクリーンネーム
                twitter.getUserTimeline(screenName, paging)
            } else {
                // 第1パラメータがユーザーID
                twitter.getUserTimeline(accountId.value, paging)
            }
        }

        logger.ddWithElapsedTime(
            "api call end [${info.tabKey}][${statusList.size}] elapsed[{elapsed}ms]",
            start
        )

        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        //---------------------
        // GET完了
        //---------------------
        val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(statusList)
        // Dump info is gathered from the list as the API returned it, before the no-retweet and
        // block exclusions below run.
        logger.ddWithElapsedTime("dumpInfo gathered [${info.tabKey}] elapsed[{elapsed}ms]", start)

        // 除外済みとするID情報をもとにステータス除外
        AppCache.getNoRetweetsIdsRepository(accountId)
            .removeRetweetsInNoRetweetsIds(statusList, logger)

        // ブロックTweetIDs除外
        AppCache.getBlocksTweetIdsRepository(accountId)
            .removeBlockingTweets(statusList, logger)

        // Suspension point before filtering that also checks for cancellation of the caller's
        // coroutine.
        yield()

        val statusListFiltered = filterMediaDataIfMediaTab(statusList, info)
        return Pair(statusListFiltered, dumpInfoList)
    }


    private fun filterMediaDataIfMediaTab(
        statusList: List<twitter4j.Status>,
        info: PaneInfo
    ): List<twitter4j.Status> {
        // Non-media tabs get the same list instance back unfiltered.
        if (!info.param.isUserTweetMediaTab) {
            return statusList
        }

        logger.dd("メディアタブなので filter する: size=[${statusList.size}]")

        val result = ArrayList<twitter4j.Status>()
        for (status in statusList) {
            // The media check looks at the original tweet when the status is a retweet, but the
            // outer status is what gets kept, so a retweet of a photo tweet stays in the list as
            // the retweet.
            val rtOrStatus = status.getRetweetedStatusOrStatus()
            if (mediaUrlDispatcher.hasMediaUrl(rtOrStatus)) {
                result.add(status)
            }
        }

        // Logs the input size against the kept size, e.g. 20 -> 7.
        logger.dd("result: size=[${statusList.size} -> ${result.size}]")
        return result
    }

    // 「固定ツイートを取得するか」を返す
    private fun isEnablePinnedTweet(paging: Paging, info: PaneInfo): Boolean {
        if (!TPConfig.showPinnedTweets.value) {
            logger.dd("固定ツイート表示しないので取得しない")
            return false
        }
        if (info.type == PaneType.USER_TWEET) {
            // A maxId of -1 is treated as an initial or upward load, which fetches the pinned
            // tweet; any other value, e.g. 12345, is a downward page and skips it.
            if (paging.maxId == -1L) {
                logger.dd("「初期ロード」または「上側のデータ取得」なので固定ツイートを取得する")
                return true
            } else {
                logger.dd("「下側のデータ取得」なので固定ツイート取得除外")
                return false
            }
        } else {
            logger.dd("固定ツイート対象外")
            return false
        }
    }

    // 「ユーザーツイートを取得する(＋状態に応じて固定ツイートも取得する)」
    @Throws(TwitterException::class)
    suspend fun fetchAsync(
        info: PaneInfo,
        paging: Paging,
        accountId: AccountId,
        statusList: LinkedList<ListData>
    ): Pair<MergeResult, twitter4j.Status?> {
        // The whole fetch, merge and launch of the save run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val apiClient = Twitter4JUtil.getTwitterInstance(accountId)

            // タイムラインと固定ツイートを並列に取得する
            val statusListDeferred = async {
                logger.dd("timeline fetch start")
                fetchTimeline(apiClient, paging, info, accountId).apply {
                    logger.dd("timeline fetch done")
                }
            }
            // When pinned tweets are disabled no task is started, and the null deferred makes the
            // awaited pinned tweet null.
            val pinnedStatusDeferred =
                if (isEnablePinnedTweet(paging, info)) {
                    async {
                        logger.dd("pinned-tweet fetch start")
                        fetchPinnedTweetForUserTweet(info, accountId).apply {
                            logger.dd("pinned-tweet fetch done: [${this?.id}]")
                        }
                    }
                } else {
                    null
                }
            // Both tasks are children of this scope, so a TwitterException from the timeline task
            // fails the whole call and cancels the pinned-tweet task.
            val (timelineResult, pinnedTweet) = Pair(statusListDeferred.await(), pinnedStatusDeferred?.await())
            val (timeline, dumpInfoList) = timelineResult

            logger.dd("fetch done")

            val userTweetsMerger = UserTweetsMerger(logger)
            // Merges the filtered timeline and the optional pinned tweet into the pane's current
            // list, with paging deciding where new data belongs.
            val mergeResult = userTweetsMerger.merge(statusList, paging, timeline, pinnedTweet)

            // 取得結果をまとめて保存する
            pagerFragmentViewModel.viewModelScope.launch(Dispatchers.Default) {
                // Runs on the Default dispatcher in the view model's scope, so saving continues
                // after this call returns and its failure does not reach the caller.
                TwitterRepository(info.tabKey!!, accountId, logger)
                    .saveMergedData(timeline, statusList, dumpInfoList)
            }

            logger.dd("done")
            // Gives other coroutines a turn and checks for cancellation before the result is
            // returned.
            yield()
            Pair(mergeResult, pinnedTweet)
        }
    }
}
