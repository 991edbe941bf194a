/*
 * Runs one classic Paging-based timeline fetch on a background dispatcher and returns the merged
 * list. The caller's fetcher makes the actual API call. Dump info is gathered from the raw
 * response before the response is filtered in place: retweets from no-retweets IDs are removed
 * first, then tweets from blocked accounts. The filtered response is merged into statusList, so
 * removed tweets never reach the merge. Saving is launched separately on coroutineScope and is not
 * awaited.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.merger.ClassicPagingTweetsMerger
import com.fennoria.timeline_repository.merger.MergeResult
import df.CoroutineScope
import df.Dispatchers
import df.launch
import df.withContext
import df.yield
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import java.util.LinkedList

class ClassicPagingTweetsRepositoryDelegate(private val logger: MyLogger) {

    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: Paging,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: (Twitter) -> ResponseList<Status>,
    ): MergeResult<Status> {
        // The caller suspends until the whole body finishes and mergeResult is returned.
        return withContext(Dispatchers.b()) {
            val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)
            logger.dd("start")

            if (TkConfig.debugMode.value) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // API呼び出し
            val t = System.currentTimeMillis()
            // The fetcher runs synchronously here. If it throws, the exception leaves withContext,
            // and no merge or save happens.
            val result = fetcher.invoke(twitter)
            // Both elapsed logs use the same start time t, so the second figure includes the API
            // call.
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${result.size}] elapsed[{elapsed}ms]", t)

            if (TkConfig.debugMode.value) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // ステータスダンプ情報収集
            val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(result)
            logger.ddWithElapsedTime("dumpInfo gathered [${paneInfo.tabKey}] elapsed[{elapsed}ms]", t)

            // twNoRetweetsIds が入っているのでリツイートを除去
            AppCache.getTwNoRetweetsIdsRepository(tabAccountId)
                .removeRetweetsInNoRetweetsIdsTo(result, logger)

            // 取得結果からブロック中のツイートを除去
            AppCache.getTwBlocksTweetIdsRepository(tabAccountId)
                .removeBlockingTweetsTo(result, logger)

            // 既存リスト status をマージする
            val mergeResult = ClassicPagingTweetsMerger(logger).merge(
                statusList,
                paging,
                result
            )

            // マージ結果の保存は別コルーチンで行う
            coroutineScope.launch(Dispatchers.a()) {
                // This runs in the launched coroutine, so fetchAsync does not wait for the save. A
                // null tabKey throws here rather than in the returned result.
                TwitterRepository(paneInfo.tabKey!!, tabAccountId, logger).saveMergedData(
                    result,
                    statusList,
                    dumpInfoList
                )
            }

            logger.dd("done")
            yield()
            mergeResult
        }
    }
}
