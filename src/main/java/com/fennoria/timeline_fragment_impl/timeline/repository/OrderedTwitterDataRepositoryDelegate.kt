/*
 * Fetches one page of statuses through a caller-supplied fetcher on the IO dispatcher, merges it
 * into an in-memory list and then persists the result. fetchAsync gets the statuses and next
 * pagination token, gathers dump info, and runs OrderedDataMerger with the old and new tokens. It
 * then runs save on the Main dispatcher and waits for it to finish before returning the merge
 * result.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_api.TabRepository
import com.fennoria.db_api.UserInfoRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import com.fennoria.timeline_fragment_impl.timeline.merger.OrderedDataMerger
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException
import java.util.ArrayList
import java.util.LinkedList

/**
 * Gets its repositories from Koin; the constructor only takes the logger that fetchAsync uses.
 */
class OrderedTwitterDataRepositoryDelegate(internal val logger: MyLogger) : KoinComponent {

    private val userInfoRepository: UserInfoRepository by inject()
    private val rawDataRepository: RawDataRepository by inject()
    private val tabRepository: TabRepository by inject()

    /**
     * Writes tab records and raw statuses first, then user info, so the user-info write always
     * comes after the status write.
     */
    private suspend fun save(tabKey: TabKey,
                             accountId: AccountId,
                             twitterStatusList: List<Status>,
                             currentStatusList: List<ListData>,
                             dumpInfoList: ArrayList<StatusDumpInfo>) {
        // These two pauses make every save take at least 500 ms on top of the database time.
        delay(300)
        // start is reused, so each log line times only its own step.
        var start: Long = System.currentTimeMillis()
        tabRepository.replaceTabRecords(accountId, tabKey, currentStatusList)
        rawDataRepository.saveStatuses(dumpInfoList)
        MyLog.ddWithElapsedTime("saved status data [${tabKey}] elapsed[{elapsed}ms]", start)

        delay(200)
        start = System.currentTimeMillis()
        val inserted = userInfoRepository.saveUserInfoInStatuses(twitterStatusList)
        MyLog.ddWithElapsedTime("saved user info [${tabKey}] inserted=[${inserted}records] elapsed[{elapsed}ms]", start)
    }

    /**
     * A TwitterException from the fetcher or the Twitter instance lookup propagates before
     * anything is merged or saved.
     */
    @Throws(TwitterException::class)
    suspend fun fetchAsync(paneInfo: PaneInfo,
                           previousPaginationToken: String?,
                           tabAccountId: AccountId,
                           fullStatusList: LinkedList<ListData>,
                           fetcher: (Twitter) -> StatusListWithPaginationToken): MergeResult {
        return withContext(Dispatchers.IO) {
            val twitter = CoroutineUtil.getTwitterInstance(tabAccountId)

            logger.dd("start")
            if (TkConfig.debugMode.value) Twitter4JUtil.dumpHttp2Info(twitter)

            val start1 = System.currentTimeMillis()
            val (statusList, paginationToken) = fetcher(twitter)
            logger.ddWithElapsedTime("api call end [${paneInfo.tabKey}][${statusList.size}] elapsed[{elapsed}ms]", start1)

            if (TkConfig.debugMode.value) Twitter4JUtil.dumpHttp2Info(twitter)

            val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(statusList)
            // Elapsed time is still measured from start1, so it includes the API call.
            logger.ddWithElapsedTime("dumpInfo gathered [${paneInfo.tabKey}] elapsed[{elapsed}ms]", start1)


            //region スレッド非同期なデータ処理
            val merger = OrderedDataMerger(logger)
            val mergeResult = merger.merge(fullStatusList, previousPaginationToken, statusList, paginationToken)
            //endregion

            //region メインスレッドでのデータ処理
            val currentStatusList = fullStatusList    // 更新対象はfullStatusList

            // coroutineScope waits for the launched save, so fetchAsync returns only after saving
            // ends, and a failure in save is rethrown here.
            coroutineScope {
                launch(Dispatchers.Main) {
                    //region DBへの保存処理
                    save(paneInfo.tabKey!!, tabAccountId, statusList, currentStatusList, dumpInfoList)
                }
            }
            //endregion

            logger.dd("done")
            // Gives other coroutines a chance to run before the result is returned.
            yield()

            mergeResult

        }
    }
}
