/*
 * Runs a search query for one pane on Dispatchers.Default, filters the returned tweets and merges
 * them into the pane's existing list. fetchAsync fixes the query and sends it through the
 * rate-limit delegate. It then drops later repeats of a retweet when first-RT-only mode is on, and
 * after that applies the account's cached no-retweets, blocked-tweet and blocked-user filters, in
 * that order. SearchDataMerger combines the remaining tweets with statusList and the result's next
 * query, while the unfiltered tweets are saved in a separate coroutine.
 * mShownRetweetIdToStatusIdMap is kept across calls, so which retweet counts as first depends on
 * every earlier fetch of this instance.
 */
package com.fennoria.timeline_repository.repository

import androidx.collection.LruCache
import com.fennoria.core.AppCache
import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.SearchDataMerger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import jp.quasatro.util.MyLogger
import twitter4j.Query
import twitter4j.Status
import twitter4j.fixNextQueryParameter
import java.util.LinkedList

class SearchRepository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastTwitterRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Keyed by the original tweet id, holding the id of the retweet first let through; at most
     * 1000 entries, so once an original is evicted its next retweet is treated as first again.
     */
    private val mShownRetweetIdToStatusIdMap = LruCache<Long, Long>(1000) // 表示済みリツイート元idとそのリツイートのstatus id

    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        tabAccountId: AccountId,
        query: Query,
        statusList: LinkedList<ListData>,
        showFirstRTOnlyMode: Boolean
    ): MergeResult<Status> {
        return withContext(Dispatchers.Default) {// collection off thread処理
            logger.dd("query[$query]")
            val fixedQuery = fixNextQueryParameter(query)

            val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)

            // A null result from the rate-limited call is logged and ends the fetch with
            // IllegalArgumentException, so neither the merge nor the save happens.
            val result = lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/" + paneInfo.type,
                "search"
            ) {
                twitter.search(fixedQuery)
            }
                ?: throw IllegalArgumentException("query result is null").also {
                    logger.ii("result is null")
                }

            logger.dd("result[" + result.tweets.size + "]")

            val statusList2 = result.tweets

            // Dump info is taken from the unfiltered tweets, matching what the background save
            // writes.
            val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(statusList2)
            logger.dd("dumpInfo gathered elapsed")

            // The filters below remove from this copy, so result.tweets stays whole for the save.
            val filteredTweets = ArrayList(result.tweets)

            // First-RT-only runs before the cache filters, so a retweet recorded here as first can
            // still be dropped by a block filter and yet keep its map entry.
            if (paneInfo.type.isFirstRTOnlyModeAvailable() && showFirstRTOnlyMode) {
                // 1回目のRTのみ表示モードが有効な場合
                removeNonFirstRTs(filteredTweets, logger)
            }

            // キャッシュのリツイート非表示リストの処理
            val noRetweetsIdsRepository = AppCache.getTwNoRetweetsIdsRepository(tabAccountId)
            noRetweetsIdsRepository.removeRetweetsInNoRetweetsIdsTo(filteredTweets, logger)

            // キャッシュのツイートブロックリストの処理
            val blockedTweetsRepository = AppCache.getTwBlocksTweetIdsRepository(tabAccountId)
            blockedTweetsRepository.removeBlockingTweetsTo(filteredTweets, logger)

            // キャッシュの非表示ユーザーIDリストの処理
            val twBlocksUserIdsRepository = AppCache.getTwBlocksUserIdsRepository(tabAccountId)
            twBlocksUserIdsRepository.removeBlockingUserTweetsTo(filteredTweets, logger)

            val mergeResult = SearchDataMerger(logger).merge(
                statusList,
                query,
                filteredTweets,
                result.nextQuery()
            )

            // ステータスを保存(fire and forget)
            coroutineScope.launch(Dispatchers.Default) {
                // Runs in a coroutine launched on the injected scope and never joined, so
                // mergeResult is returned without waiting for this save.
                val rawDataRepository =
                    TwitterRepository(paneInfo.tabKey, tabAccountId, logger)
                rawDataRepository.saveMergedData(result.tweets, statusList, dumpInfoList)
            }

            logger.dd("done")
            yield()
            mergeResult
        }
    }

    /**
     * 1回目のRTのみ表示モードの処理
     */
    private fun removeNonFirstRTs(
        tweets: ArrayList<Status>,
        logger: MyLogger
    ) {
        // 全部のツイートをループして、RTは1回目のもののみを表示し、他の非表示にする
        val size = tweets.size
        tweets.removeAll { status ->
            if (status.isRetweet) {
                // リツイートの場合
                val retweetedId = status.retweetedStatus?.id ?: -1L // リツイート元のid
                val statusId = status.id // リツイートのid
                val shownStatusId = mShownRetweetIdToStatusIdMap.get(retweetedId) // このリツイートが最初に表示されたときのstatus id
                // Example: retweets 10 and 11 of tweet 5; 10 arrives first, is stored as 5→10 and
                // kept; 11 then finds 10 and is removed; a later refetch of 10 matches and stays.
                if (shownStatusId == null) {
                    logger.dd("FirstRTOnlyMode:まだ表示していないので表示する[" + retweetedId + "," + statusId + "]")
                    mShownRetweetIdToStatusIdMap.put(retweetedId, statusId)// 最初に表示されたstatus idを記録して表示する
                    false// 表示する
                } else if (shownStatusId == statusId) {
                    logger.dd("FirstRTOnlyMode:表示済みだがこのツイートが最初に表示されたツイートなので表示する[" + retweetedId + "," + statusId + "]")
                    false// 最初のツイートなので表示する
                } else {
                    logger.dd("FirstRTOnlyMode:表示済みでこのツイートが最初に表示されたツイートではないので非表示にする[" + retweetedId + "," + statusId + "]")
                    true// 非表示
                }
            } else {
                // リツイート以外は常に表示
                false
            }
        }
        val removedSize = size - tweets.size// 除外した件数を取得
        logger.dd("tweets[" + tweets.size + "], removed[" + removedSize + "]")
    }
}
