/*
 * Runs one token-paged tweet fetch on the IO dispatcher. The caller's fetcher receives the tab
 * account's Twitter instance and returns statuses and the next token. Those statuses are then
 * filtered through the account's NoRetweetsIds and BlocksIds repositories and merged into the
 * shown list by TokenPagingTweetsMerger. The merge duration is recorded on lastRequestDelegate,
 * and a DB save of the merged data is handed to RepositoryUtil.runWhenAutoUpdateModeOrLaunch.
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
import com.fennoria.timeline_repository.merger.TokenPagingTweetsMerger
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.PaginationToken
import twitter4j.Status
import twitter4j.Twitter
import java.util.LinkedList

class TokenPagingTweetsRepositoryDelegate(private val logger: MyLogger) {

    /**
     * Only fetcher knows which API call is made. The old paginationToken and the new one are both
     * passed to the merger together with statusList.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paginationToken: PaginationToken?,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        lastRequestDelegate: LastRequestDelegate,
        fetcher: suspend (Twitter) -> Pair<List<Status>, PaginationToken?>
    ): MergeResult<Status> {
        val ret = withContext(Dispatchers.IO) {
            val twitter = Twitter4JUtil.getTwitterInstance(tabAccountId)
            logger.dd { "start" }

            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // Both elapsed logs measure from this point, so the dump log reports time since the
            // API call began, not the gathering time alone.
            val startTime = System.currentTimeMillis()
            val pair = fetcher(twitter)
            // A separate ArrayList is made because the two filter steps below take this list and
            // remove entries from it.
            val statuses = ArrayList(pair.first)
            val newPaginationToken = pair.second

            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${statuses.size}] elapsed[{elapsed}ms]", startTime)

            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // 1.ダンプ情報の作成
            val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(statuses)
            logger.ddWithElapsedTime("dumpInfo gathered [${paneInfo.tabKey}] elapsed[{elapsed}ms]", startTime)

            // 2.NoRetweetsIds の適用
            val twNoRetweetsIdsRepository = AppCacheTwitter.getTwNoRetweetsIdsRepository(tabAccountId)
            // Filtering runs before the merge, so removed tweets reach neither statusList nor the
            // saved data.
            twNoRetweetsIdsRepository.removeRetweetsInNoRetweetsIdsTo(statuses, logger)

            // 3.BlocksIds の適用
            val twBlocksTweetIdsRepository = AppCacheTwitter.getTwBlocksTweetIdsRepository(tabAccountId)
            twBlocksTweetIdsRepository.removeBlockingTweetsTo(statuses, logger)

            val mergeStartTime = System.currentTimeMillis()

            val mergeResult = TokenPagingTweetsMerger(logger)
                    .merge(statusList, paginationToken, statuses, newPaginationToken)

            // Only the merge itself is timed here, not the API call or the filtering.
            lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - mergeStartTime

            // DB保存(status & dump)
            val autoUpdateMode = lastRequestDelegate.autoUpdateMode
            RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, autoUpdateMode) {
                // tabKey must be non-null when this block runs, or the !! throws.
                val newRepository = TwitterRepository(paneInfo.tabKey!!, tabAccountId, logger, lastRequestDelegate)
                // マージ処理をした新しいリストのDB保存を行う
                newRepository.saveMergedData(statuses, statusList, dumpInfoList, RowType.STATUS)
            }

            logger.dd { "done" }
            // Yielding lets other coroutines run, and if the job was cancelled, withContext throws
            // instead of returning the result.
            yield()
            return@withContext mergeResult
        }
        return ret
    }
}
