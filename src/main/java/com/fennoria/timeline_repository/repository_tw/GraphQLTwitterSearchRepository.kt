/*
 * Fetches one page of search results for a tab's account, filters it, and merges it into the
 * pane's in-memory list. The merged data is then saved. fetchAsync runs on the IO dispatcher and
 * rewrites the query's paging parameter. It calls the search under a rate-limit profile and can
 * drop repeated retweets. It then removes retweets from no-retweet users, blocked tweets and
 * blocked users' tweets, all in place on one list, before merging. The retweet filter keeps its
 * LRU map across calls, so a retweet hidden once stays hidden on later fetches until its entry is
 * evicted.
 */
package com.fennoria.timeline_repository.repository_tw

import android.util.LruCache
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.SearchDataMerger
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Query
import twitter4j.Status
import twitter4j.fixNextQueryParameter
import twitter4j.graphql

class GraphQLTwitterSearchRepository(
    val logger: MyLogger,
    val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    // FirstRTタイムライン用
    // key: RT元のstatus id, value: 最初に表示したRTのstatus id
    private val mShownRetweetIdToStatusIdMap = LruCache<Long, Long>(1000)// 適当な個数

    // FirstRTタイムライン用
    // RTが含まれていたら最初のRTだけ残してそれ以外のRTは削除する
    private fun removeNonFirstRTs(
        statusList: ArrayList<Status>,
        logger: MyLogger
    ) {
        // The size before removal is kept so the log can report how many tweets were dropped.
        val statusListSize = statusList.size
        statusList.removeAll { tweet ->
            // RTなら判定
            val retweetRemoved = if (tweet.isRetweet) {
                // A retweet without a retweetedStatus is keyed as -1, so all such retweets share
                // one map entry.
                val originalTweetId = tweet.retweetedStatus?.id ?: -1
                val statusId = tweet.id

                // LruCache.get also marks the entry as recently used. Once 1000 other originals
                // push an entry out, the next retweet of that original is treated as new.
                val firstTweetId = mShownRetweetIdToStatusIdMap.get(originalTweetId)
                // Example: original 100 is first seen retweeted as 201, so (100, 201) is stored
                // and 201 is kept. A later 201 is kept too, while a later retweet with id 202 is
                // removed.
                if (firstTweetId == null) {
                    // 新出データ、firstTweetIdを登録＆表示する
                    logger.dd {
                        "FirstRTOnlyMode:まだ表示していないので表示する[${originalTweetId}," +
                            "${statusId}]"
                    }
                    mShownRetweetIdToStatusIdMap.put(originalTweetId, statusId)
                    false
                } else if (firstTweetId == statusId) {
                    // 既出データ、firstTweetIdと同じなので表示する
                    logger.dd {
                        "FirstRTOnlyMode:表示済みだがこのツイートが最初に表示された" +
                            "ツイートなので表示する[${originalTweetId},${statusId}]"
                    }
                    false
                } else {
                    // 既出データ、firstTweetIdと同じでないので非表示とする
                    logger.dd {
                        "FirstRTOnlyMode:表示済みでこのツイートが最初に表示されたツイートではないので" +
                            "非表示にする[${originalTweetId},${statusId}]"
                    }
                    true
                }
            } else {
                // 非RT
                false
            }
            retweetRemoved
        }
        // The count is taken after removeAll, so it covers only tweets hidden by this filter.
        val removed = statusListSize - statusList.size
        logger.dd {
            "tweets[${statusList.size}], removed[${removed}]"
        }
    }

    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        tabAccountId: AccountId,
        query: Query,
        statusList: LinkedList<ListData>,
        showFirstRTOnlyMode: Boolean
    ): MergeResult<Status> {
        return withContext(Dispatchers.IO) {
            logger.dd { "query[${query}]" }

            // The adjusted query is sent to the API, while the unmodified query is what the merger
            // receives below.
            val fixedQuery = query.fixNextQueryParameter()

            val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)
            // The rate-limit profile key is built from the pane type, as "/twitter/" followed by
            // the type.
            val result = lastRequestDelegate.withProfileRateLimit("/twitter/${paneInfo.type}", "search") {
                TPTwitterAPIGate(logger).call("graphql.search") {
                    twitter.graphql.search(fixedQuery)
                }

            }

            // The cast keeps the same list object, so every in-place removal below also changes
            // result.tweets, which is later passed to saveMergedData.
            val statuses = result.tweets as ArrayList<Status>
            logger.dd { "result[${result.tweets.size}], nextQuery[${result.nextQuery}]" }

            // Dump info is gathered before any filtering, so it covers every fetched tweet,
            // including those removed below.
            val dumpInfo = TwitterRepository.gatherStatusDumpInfo(result.tweets)
            logger.dd { "dumpInfo gathered: ${dumpInfo.size}" }

            // FirstRTタイムライン用
            if (paneInfo.type.isFirstRTOnlyModeAvailable() && showFirstRTOnlyMode) {
                // Runs only when the pane type supports the mode and the caller enables it.
                removeNonFirstRTs(statuses, logger)
            }

            // 非RTユーザの除外処理
            val noRetweetsIdsRepository = AppCacheTwitter.getTwNoRetweetsIdsRepository(tabAccountId)
            noRetweetsIdsRepository.removeRetweetsInNoRetweetsIdsTo(statuses, logger)

            // ブロックIDリストにふくまれるツイートを除外
            val blocksTweetIdsRepository = AppCacheTwitter.getTwBlocksTweetIdsRepository(tabAccountId)
            blocksTweetIdsRepository.removeBlockingTweetsTo(statuses, logger)

            val blocksUserRepository = AppCacheTwitter.getTwBlocksUserIdsRepository(tabAccountId)
            blocksUserRepository.removeBlockingUserTweetsTo(statuses, logger)

            val startTimeMergeMillis = System.currentTimeMillis()
            // The merge gets the filtered tweets and the API's nextQuery for paging.
            val mergeResult = SearchDataMerger(logger).merge(statusList, query, statuses, result.nextQuery)
            val endTimeMergeMillis = System.currentTimeMillis()
            // The merge duration in milliseconds is recorded on the delegate.
            lastRequestDelegate.elapsedTimeOfMerge = (endTimeMergeMillis - startTimeMergeMillis)

            // マージ後のデータをDBへ保存する(自動更新モードかどうかで実行方法を切り替える)
            RepositoryUtil.runWhenAutoUpdateModeOrLaunch(
                coroutineScope,
                lastRequestDelegate.autoUpdateMode
            ) {
                // A new TwitterRepository is built for each save, bound to this pane's tab key and
                // account.
                val repo = TwitterRepository(
                    paneInfo.tabKey,
                    tabAccountId,
                    logger,
                    lastRequestDelegate,
                )
                repo.saveMergedData(result.tweets, statusList, dumpInfo, RowType.STATUS)
            }

            logger.dd { "done" }
            // yield gives other coroutines a turn and throws if this one was cancelled, before the
            // merge result is returned.
            yield()
            mergeResult
        }
    }
}
