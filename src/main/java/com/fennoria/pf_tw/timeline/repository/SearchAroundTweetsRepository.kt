/*
 * Checks whether a given status id is already in a user's own-tweets tab, and fetches the user's
 * timeline when it is not. searchAsync first asks the tab data store for the id; on a miss it
 * pages through the GraphQL user timeline in up to five requests of 20, filtering each page and
 * checking it for the target. The fetched tweets and the collected dump info are then saved as
 * merged tab data. Callers read the public found and mLastStatus fields after searchAsync returns,
 * and progress is reported through the publishProgress callback throughout.
 */
package com.fennoria.pf_tw.timeline.repository

import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.graphql

import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.RemoteConfigRestrictionUtil
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.JsonDumpDataByLong
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TabKey
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.timeline_repository.repository_tw.TwitterRepository

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import twitter4j.Paging
import twitter4j.cursor
import twitter4j.Status
import twitter4j.Twitter

class SearchAroundTweetsRepository(
    private val logger: MyLogger,
    private val publishProgress: suspend (max: Int, currentProgress: Int) -> Unit,
    private val tabAccountId: AccountId,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mSearchTargetStatusId: Long,
    private val mUserId: Long
) : KoinComponent {
    /**
     * Resolved lazily through Koin, with this repository's logger passed as the injection
     * parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    // 取得ページ数設定
    private val mPageCounts = intArrayOf(20, 20, 20, 20, 20) // 合計100件検索する

    /**
     * doSearchFromDB overwrites this on every search, and the timeline search may later turn it
     * true, so it holds the result of the latest searchAsync.
     */
    var found: Boolean = false
    /**
     * Set only when the timeline search ends without a match and fetched at least one tweet;
     * otherwise it keeps its previous value.
     */
    var mLastStatus: Status? = null
    /**
     * Nominal total of requested tweets (5 × 20 = 100), not how many were actually fetched.
     */
    val searchedCount: Int
        get() {
            return mPageCounts.sum()
        }

    /**
     * The status id is looked up as a string under RowType.STATUS in this account's tab, and the
     * result is also written to found.
     */
    private fun doSearchFromDB(key: TabKey): Boolean {
        val alreadyIn = tabDataStore.hasTabRecord(tabAccountId.withTwitterInstance, key, mSearchTargetStatusId.toString(), RowType.STATUS)
        found = if (alreadyIn) {
            true
        } else {
            false
        }
        return found
    }

    /**
     * The first page's list object becomes the accumulator, so statusList is non-null once a page
     * has been fetched; the list argument is filled as a side effect.
     */
    private suspend fun doSearchFromUserTimelines(twitter: Twitter, list: ArrayList<JsonDumpDataByLong>, key: TabKey): List<Status>? {
        var statusList: ArrayList<Status>? = null // 全ページ分の履歴リスト
        // Null on the first request; later requests use the cursor returned by the previous
        // response.
        var cursor: String? = null
        for (sequence in mPageCounts.indices) {

            // プログレスバー表示上げる
            publishProgress(mPageCounts.size + 1, sequence + 1)

            val startTime = System.currentTimeMillis()
            val paging = Paging().apply {
                count = mPageCounts[sequence]
                this.cursor = cursor
            }

            // Runs before every request and can throw, which ends the whole search.
            RemoteConfigRestrictionUtil.throwIfUserTimelineRestricted(logger, tabAccountId)

            // つぶやき取得
            val currentStatusResponse = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(null, "getUserTimeline") {
                TPTwitterAPIGate(logger).call("graphql.getUserTimeline") {
                    twitter.graphql.getUserTimeline(mUserId, paging)
                }
            }
            // It is kept as an ArrayList because the removal calls below edit it in place and
            // later pages are appended to it.
            val currentStatusList = currentStatusResponse.tweets as ArrayList<Status>
            cursor = currentStatusResponse.nextQuery?.cursor
            logger.ddWithElapsedTime("api call end [$key] request[${paging.count}] size[${currentStatusList.size}] elapsed[{elapsed}ms]", startTime)

            // HTTP/2 curl 表示
            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // 取得後処理実行
            TwitterRepository.gatherStatusDumpInfo(currentStatusList, list)

            // プログレスバー表示上げる
            publishProgress(mPageCounts.size + 1, sequence + 2)

            // Suspension point between the request and filtering, so a cancelled coroutine stops
            // here.
            yield()

            // 不縁付きリツイート削除
            AppCacheTwitter.getTwNoRetweetsIdsRepository(tabAccountId).removeRetweetsInNoRetweetsIdsTo(
                currentStatusList,
                logger
            )

            // ブロックツイート削除
            AppCacheTwitter.getTwBlocksTweetIdsRepository(tabAccountId).removeBlockingTweetsTo(
                currentStatusList,
                logger
            )

            if (statusList != null) {
                statusList.addAll(currentStatusList)
            } else {
                statusList = currentStatusList
            }
            logger.ddWithElapsedTime("dumpInfo gathered [$key] elapsed[{elapsed}ms]", startTime)

            // 見つかったかどうか確認
            for (status in currentStatusList) {
                if (status.id == mSearchTargetStatusId) {
                    found = true
                    break
                }
            }
            if (found) {
                // 見つかった場合

                // Firebase Analytics
                logger.dd { "found" }
                // The event records the 1-based request number, e.g. a match on the third request
                // gives found_at_3_times.
                pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/search_around_tweets/found_at_${sequence + 1}_times")
                break
            } else {
                // 見つからなかった場合
                logger.dd { "not found[$sequence]" }

                // ページにデータなくなったら終了
                if (currentStatusList.size == 0) {
                    // The size is taken after filtering, so a page whose tweets were all removed
                    // also ends the loop.
                    logger.dd { "0件なので終了[" + mPageCounts[sequence] + "]" }
                    break // 取得終了
                }
            }
        }

        // Firebase Analytics
        if (!found) {
            // Always reports the configured 5 requests and 100 tweets, even when an empty page
            // stopped the loop early.
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/search_around_tweets/not_found_in_${mPageCounts.size}_times_${mPageCounts.sum()}")

            // 最後に取得したステータスを記憶
            if (statusList != null && statusList.size >= 1) {
                mLastStatus = statusList[statusList.size - 1]
            }
        }

        return statusList
    }

    /**
     * Returns true on a database hit or whenever the timeline fetch produced a list, even if the
     * target was not found there; callers must check found.
     */
    suspend fun searchAsync(name: ScreenName): Boolean {
        val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)

        // HTTP/2 curl 表示
        if (TkConfig.debugMode) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        // タブデータ作成
        val key = TabKey.makeMytweetTabKey(name)

        // DB に探しに行く場合
        if (doSearchFromDB(key)) {
            // A database hit skips the network entirely and jumps progress straight to 100 of 100.
            logger.dd { "found in DB" }

            // プログレスバー表示上げる
            publishProgress(100, 100)

            return true
        }

        yield()

        // ダイレクトに API で取得する場合
        val list = ArrayList<JsonDumpDataByLong>()
        // list receives the dump info gathered page by page and is passed on to saveMergedData.
        val statusList = doSearchFromUserTimelines(twitter, list, key)

        yield()

        // データ保存
        if (statusList != null) {
            // Progress switches from the 6-step paging scale to a 100 scale to show completion.
            publishProgress(100, 100)

            // データ作成
            val statusDataList = statusList.map { status -> StatusListData(status) }

            // API で取り出したデータを保存する
            TwitterRepository(key, tabAccountId, logger, pagerFragmentViewModel.lastTwitterRequestDelegate).saveMergedData(
                statusList,
                statusDataList,
                list,
                RowType.STATUS
            )

            yield()
            // The data is saved whether or not the target was among the fetched tweets.
            return true
        }

        // Reached only when the timeline search returned null.
        return false
    }
}
