/*
 * Looks for one target status, first in the user's stored tab and then by paging backwards through
 * that user's timeline with growing page sizes. searchAsync runs the steps in order:
 * doSearchFromDB checks the tab store, and on a miss doSearchFromUserTimelines fetches pages
 * through the view model's rate-limit wrapper, filters each page and collects dump info. The
 * gathered statuses are then saved under the user's my-tweet tab key. Progress goes out through
 * publishProgress, while found and mLastStatus keep the outcome for the caller to read.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.repository

import com.fennoria.core.AppCache
import com.fennoria.db_api.JsonDumpDataByLong
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TabKey
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.util.RemoteConfigRestrictionUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.repository.TwitterRepository

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.yield

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter

class SearchAroundTweetsRepository(
    private val logger: MyLogger,
    private val publishProgress: suspend (max: Int, progress: Int) -> Unit,
    private val tabAccountId: AccountId,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mSearchTargetStatusId: Long,
    private val mUserId : Long
) : KoinComponent {
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    /**
     * Page sizes requested in this order, so one search asks for at most 20+50+100+130 = 300
     * statuses.
     */
    private val mPageCounts = intArrayOf(20, 50, 100, 130)
    /**
     * Set by either the DB check or the timeline scan, and never reset, so a reused instance keeps
     * an earlier true.
     */
    var found = false
    /**
     * Set only when the timeline scan misses, to the last and therefore oldest status collected.
     */
    var mLastStatus: Status? = null

    @Suppress("SameParameterValue", "LoopWhichDoesNotLoop")
    private suspend fun doSearchFromUserTimelines(twitter: Twitter, dumpInfoList: ArrayList<JsonDumpDataByLong>, tabKey: TabKey): ResponseList<Status>? {
        var list: ResponseList<Status>? = null
        // A value of -1 leaves maxId unset, so the first page is the newest statuses.
        var maxId = -1L
        for ((pageIndex, pageCount) in mPageCounts.iterator().withIndex()) {
            // The maximum is 5 (four pages plus one), so page 0 moves progress from 1 to 2, page 1
            // from 2 to 3, and so on.
            publishProgress(mPageCounts.size + 1, pageIndex + 1)

            val start = System.currentTimeMillis()
            val paging = Paging()
            paging.count = pageCount
            if (maxId > 0L) {
                paging.maxId = maxId
            }

            // Throws when the timeline is restricted, which ends the whole search before any
            // request is sent.
            RemoteConfigRestrictionUtil.throwIfUserTimelineRestricted(logger, tabAccountId)
            val l =
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    preRateLimitWait = null,
                    methodName = "getUserTimeline",
                ) {
                    // APIコール
                    twitter.getUserTimeline(
                        mUserId,
                        paging
                    )
                }
            logger.ddWithElapsedTime("api call end [$tabKey][${l.size}] elapsed[{elapsed}ms]", start)

            if (TkConfig.debugMode.value) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // Dump info is taken from the raw page, before the retweet and block filters remove
            // anything.
            TwitterRepository.gatherStatusDumpInfo(l, dumpInfoList)

            publishProgress(mPageCounts.size + 1, pageIndex + 2)
            yield()

            // RT非表示
            AppCache.getTwNoRetweetsIdsRepository(tabAccountId).removeRetweetsInNoRetweetsIdsTo(l, logger)

            // ブロック
            AppCache.getTwBlocksTweetIdsRepository(tabAccountId).removeBlockingTweetsTo(l, logger)

            // Later pages are appended to the first page's list, so the result is ordered newest
            // to oldest.
            if (list != null) {
                list.addAll(l)
            } else {
                list = l
            }

            logger.ddWithElapsedTime("dumpInfo gathered [$tabKey] elapsed[{elapsed}ms]", start)

            // 検索対象があったらそこまででいい
            for (status in l) {
                if (status.id == mSearchTargetStatusId) {
                    found = true
                    break
                }
            }

            if (found) {
                logger.dd("found")
                pagerFragmentViewModel.firebaseAnalyticsSelectItem(
                    "/twitter/search_around_tweets/found_at_" + (pageIndex+1) + "_times"
                )
                // Leaves any remaining page sizes unused, e.g. a hit on the second page never
                // requests 100 or 130.
                break
            }

            logger.dd("not found[$pageIndex]")

            // 取得件数が有効であれば次のページを取得
            val size = l.size
            // A page shorter than requested means the timeline has no more statuses, so the search
            // stops. Otherwise the next request starts just below the oldest id of this page.
            if (size != 0 && size >= mPageCounts[pageIndex]) {
                // sizeが最低1あることが保証される
                maxId = l[size - 1].id - 1
            } else {
                // Example: if the first request for 20 returns 12, the loop stops here and maxId
                // is never used.
                logger.dd("件数が少ないので終了[$size][${mPageCounts[pageIndex]}]")
                break
            }
        }

        if (!found) {
            // The path always names all 4 sizes and 300, even when a short page stopped the loop
            // early.
            pagerFragmentViewModel.firebaseAnalyticsSelectItem(
                "/twitter/search_around_tweets/not_found_in_" + mPageCounts.size + "_times_" + mPageCounts.sum()
            )
            if (list != null && list.size >= 1) {
                mLastStatus = list[list.size - 1]
            }
        }

        return list
    }

    /**
     * 非同期検索
     */
    suspend fun searchAsync(name: ScreenName): Boolean {

        // Twitterインスタンス取得
        val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)
        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        val tabKey = TabKey.makeMytweetTabKey(name)

        // DBを検索
        val foundInDB = doSearchFromDB(tabKey)
        // A DB hit skips the network entirely and jumps progress to 100.
        if (foundInDB) {
            logger.dd("found in DB")
            publishProgress(100, 100)
            return true
        }

        yield()

        // 過去ログを遡って検索
        val dumpInfoList = ArrayList<JsonDumpDataByLong>()
        val statuses = doSearchFromUserTimelines(twitter, dumpInfoList, tabKey)

        yield()

        // The timeline scan always sets list on its first page unless a call throws, so this
        // branch is rarely taken.
        if (statuses == null) {
            return false
        }

        publishProgress(100, 100)
        TwitterRepository(tabKey, tabAccountId, logger).saveNoDelay(statuses, dumpInfoList)

        yield()

        // True here means pages were fetched and saved, not that the target was found; callers
        // must read found.
        return true
    }

    private fun doSearchFromDB(tabKey: TabKey): Boolean {
        // Stores the result in found, so later reads of found agree with this return value.
        found = tabDataStore.hasTabRecord(
            tabAccountId.getWithTwitterInstance(),
            tabKey, mSearchTargetStatusId
        )
        return found
    }

    fun getSearchedCount(): Int {
        // Always 300, no matter how many pages this search actually fetched.
        return mPageCounts.sum()
    }
}
