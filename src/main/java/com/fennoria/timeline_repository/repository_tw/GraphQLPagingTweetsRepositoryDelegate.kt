/*
 * Fetches one page of tweets for a pane through a caller-supplied GraphQL fetcher and merges it
 * into the pane's in-memory list, all on the IO dispatcher. A daily fetch-count check runs before
 * the request, and the count is raised after it. The returned tweets lose retweets hidden by the
 * no-retweets setting and blocked tweets, and are merged with the next-page cursor. Saving is
 * handed to RepositoryUtil with the merged tweets, the list and the dump info.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.GraphQLPagingTweetsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.util.LinkedList
import twitter4j.GraphqlTweetsResponse
import twitter4j.Paging
import twitter4j.cursor
import twitter4j.Status
import twitter4j.Twitter

class GraphQLPagingTweetsRepositoryDelegate(
    private val logger: MyLogger,
) {
    /**
     * The fetcher gets the tab account's Twitter instance. The merger's result is returned, and
     * statusList is passed both to the merger and to the save step.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: Paging?,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (twitter: Twitter) -> GraphqlTweetsResponse
    ): MergeResult<Status> = withContext(Dispatchers.IO) {
        val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)
        logger.dd { "start" }
        if (TkConfig.debugMode) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }
        val t1 = System.currentTimeMillis()

        // The check runs before the fetcher so that an exceeded limit throws before any request is
        // sent. The count is raised only after the fetcher returns, so a fetch that throws is not
        // counted.
        RTimelineFetchCountChecker(logger).throwWhenFetchCountExceeded()
        val response = fetcher.invoke(twitter)

        RTimelineFetchCountChecker(logger).countUpOfDay()
        val statuses = response.tweets as ArrayList<Status>
        // nextCursor is null when the response has no nextQuery, and the merger receives it as is.
        val nextCursor = response.nextQuery?.cursor

        logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${statuses.size}], nextCursor[$nextCursor] elapsed[{elapsed}ms]", t1)
        if (TkConfig.debugMode) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        // データ保存用に必要な情報をここで取得しておく
        val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(statuses)

        logger.ddWithElapsedTime("dumpInfo gathered [${paneInfo.tabKey}] elapsed[{elapsed}ms]", t1)

        // リツイートonly無視設定が有効のときは、リツイートだけリストを除去する
        AppCacheTwitter.getTwNoRetweetsIdsRepository(tabAccountId).removeRetweetsInNoRetweetsIdsTo(statuses, logger)



        // ブロック済みのつぶやきを除去する
        AppCacheTwitter.getTwBlocksTweetIdsRepository(tabAccountId).removeBlockingTweetsTo(statuses, logger)

        // merge to ListData
        val t2 = System.currentTimeMillis()

        // The merge runs after both removals, so it receives the filtered list.
        val result = GraphQLPagingTweetsMerger(logger).merge(statusList, paging, statuses, nextCursor)

        val elapsedTimeOfMerge = System.currentTimeMillis() - t2
        lastRequestDelegate.elapsedTimeOfMerge = elapsedTimeOfMerge



        // データ保存
        RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope,  lastRequestDelegate.autoUpdateMode) {
            // The `!!` requires paneInfo.tabKey to be non-null.
            TwitterRepository(paneInfo.tabKey!!, tabAccountId, logger, lastRequestDelegate).saveMergedData(statuses, statusList, dumpInfoList, RowType.STATUS)
        }


        logger.dd { "done" }

        // yield lets other coroutines run, and it throws CancellationException if this job was
        // cancelled before the result is returned.
        yield()
        return@withContext result
    }
}
