/*
 * Fetches one page of tweets through a caller-supplied fetcher, then filters it, merges it into an
 * existing list and saves it. fetchAsync switches to the context from d1_2.b() and calls the
 * fetcher with the tab account's Twitter instance. It gathers dump info before the page is
 * filtered, then drops no-retweet and blocked tweets from its copy of the page. It passes the old
 * list, both tokens and the filtered page to TokenPagingTweetsMerger. The database save is
 * launched in the caller's scope, so the merge result is returned without waiting for the save.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.TokenPagingTweetsMerger
import df.d1_2
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.PaginationToken
import twitter4j.Status
import twitter4j.Twitter
import java.util.LinkedList

/**
 * Holds no state beside the logger, so one instance can serve any number of calls.
 */
class TokenPagingTweetsRepositoryDelegate(private val logger: MyLogger) {

    // PagingToken ベース
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paginationToken: PaginationToken?,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: (twitter: Twitter) -> Pair<List<twitter4j.Status>, PaginationToken?>
    ): MergeResult<twitter4j.Status> {
        return withContext(d1_2.b()) {

            val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)
            logger.dd("start")

            if (TkConfig.debugMode.value) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            val apiCallStart = System.currentTimeMillis()
            // The fetcher chooses the endpoint and the token to use, and it returns the page
            // together with the token for the next page, which may be null.
            val (list, nextPaginationToken) = fetcher(twitter)
            // Copies the page into a new mutable list, which the filters and the save below
            // receive instead of the fetcher's list.
            val result = ArrayList(list)
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${result.size}] elapsed[{elapsed}ms]", apiCallStart)

            if (TkConfig.debugMode.value) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // 各ツイートのダンプ情報を取得(この後、非リツイート・ブロック除外等でツイートを削除する可能性があるので早めに取得しておく)
            val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(result)
            logger.ddWithElapsedTime("dumpInfo gathered [${paneInfo.tabKey}] elapsed[{elapsed}ms]", apiCallStart)

            //------------------------------------------------------------------------------
            // 非リツイート・ブロック対象のツイートを除外
            //------------------------------------------------------------------------------
            AppCache.getTwNoRetweetsIdsRepository(tabAccountId).removeRetweetsInNoRetweetsIdsTo(result, logger)

            // Both filters receive the same list, so the blocking filter only sees what the
            // no-retweet filter left.
            AppCache.getTwBlocksTweetIdsRepository(tabAccountId).removeBlockingTweetsTo(result, logger)

            //------------------------------------------------------------------------------
            // マージ処理
            //------------------------------------------------------------------------------
            val merger = TokenPagingTweetsMerger(logger)
            // Merging gets the token this page was requested with and the token returned for the
            // next page.
            val mergeResult = merger.merge(statusList, paginationToken, result, nextPaginationToken)

            //------------------------------------------------------------------------------
            // 応答をDBに保存
            //------------------------------------------------------------------------------
            coroutineScope.launch(d1_2.a()) {
                // This runs in the launched coroutine, so if tabKey is null the `!!` throws there
                // and not in the caller.
                TwitterRepository(paneInfo.tabKey!!, tabAccountId, logger).saveMergedData(result, statusList, dumpInfoList)
            }
            logger.dd("done")

            // 他のコルーチンに実行を譲る
            yield()
            // Returned only after yield(), which lets other coroutines on the dispatcher run
            // first.
            mergeResult
        }
    }

}
