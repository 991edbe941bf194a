/*
 * Runs a deferred cleanup of one tab's stored records and of old user info, driven by startAsync
 * on the IO dispatcher. startAsync marks a running task in Stats.sRunningTaskSet, waits 500 ms and
 * runs doAutoDelete. That method counts the records beyond limitId and, if any exist, launches a
 * separate coroutine in the view model's scope. After 3 more seconds, that coroutine deletes the
 * old tab records and then the old pinned-tweet records. Independently, it starts user-info
 * cleanup when more than ten candidates exist.
 */
package com.fennoria.pf_core

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.TabRecordOrderType
import com.fennoria.db_api.TabRecordsLimitInfo
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.domain.Stats
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.main_usecase_api.MainUseCaseProvider
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * limitId marks the boundary record for counting and deleting; when it is null the tab-record
 * check is skipped. mTabKey appears only in log messages.
 */
class DeletableTabRecordsChecker(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mTabKey: TabKey?,
    private val limitId: String?
) : KoinComponent {
    val logger: MyLogger = pagerFragmentViewModel.logger
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }
    private val mainUseCaseProvider: MainUseCaseProvider by inject()

    private fun doAutoDelete() {
        logger.dd { "start" }

        // 保存済みデータ件数チェック
        val startTime = System.currentTimeMillis()
        val tabId = pagerFragmentViewModel.tabIdOrCreate
        if (tabId != null && limitId != null) {
            // Keep-order panes use insertion order per target user id, others use DID_DESC. The
            // same type is passed to deletion, so counting and deleting follow one ordering.
            val tabRecordOrderType = if (pagerFragmentViewModel.paneInfo.isKeepOrder) {
                TabRecordOrderType.INSERTED_ORDER_BY_TARGET_USER_ID
            } else {
                TabRecordOrderType.DID_DESC
            }
            val totalCount = tabDataStore.getTabRecordCount(tabId)
            val missCount = tabDataStore.getNotLoadedRecordCount(tabId, TabRecordsLimitInfo(limitId, tabRecordOrderType))
            logger.ddWithElapsedTime("[TabRecords]: 未ロードデータ件数: $missCount/$totalCount (tabRecordOrderType=$tabRecordOrderType" +
                    ", limitId=${limitId}" +
                    ") [$mTabKey] elapsed[{elapsed}ms]", startTime)
            // Deletion is scheduled only when at least one record lies beyond limitId; for
            // example, 0 of 500 schedules nothing.
            if (missCount > 0) {
                startDeleteOldTabRecords(tabId, tabRecordOrderType)
            }
        } else {
            logger.ddWithElapsedTime("[TabRecords]: タブ保存未対応なので未ロードデータ件数不明 [$mTabKey] elapsed[{elapsed}ms]", startTime)
        }

        // UserInfo のクリーンアップ
        val userInfoStartTime = System.currentTimeMillis()
        // Caps the user-info count query at 1000; the same value, as an Int, is passed to the
        // delete call.
        val limit = 1000L
        val userTotalCount = userInfoDataStore.getNotDeletedUserInfoCount(limit)
        logger.dd { "P2: UserInfo削除対象: $userTotalCount" }
        // Cleanup starts only above ten candidates: 10 skips, 11 starts.
        if (userTotalCount > 10) {
            mainUseCaseProvider.startDeleteOldUserInfo(pagerFragmentViewModel.viewModelScope, limit.toInt())
            logger.ddWithElapsedTime("[UserInfo]: UserInfo削除開始: $userTotalCount [$mTabKey] elapsed[{elapsed}ms]", userInfoStartTime)
        } else {
            logger.ddWithElapsedTime("[UserInfo]: 削除対象が少ないのでskip: $userTotalCount [$mTabKey] elapsed[{elapsed}ms]", userInfoStartTime)
        }
        logger.dd { "done" }
    }

    private fun startDeleteOldTabRecords(
        tabId: TabId,
        tabRecordOrderType: TabRecordOrderType
    ) {
        // launch returns at once, so doAutoDelete goes on to user-info cleanup without waiting.
        // The job belongs to the view model scope and stops if that scope is cancelled, including
        // during the 3-second delay.
        pagerFragmentViewModel.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // 3秒待機
                delay(3000)

                // DB削除
                val lastStatusId = limitId
                // The local copy of limitId lets the compiler treat it as non-null after this
                // check.
                if (lastStatusId == null) {
                    logger.ee("no data or invalid id")
                    return@withContext
                }

                logger.dd { "last data[$lastStatusId]" }

                try {
                    // The finally block removes the marker even if doDelete throws or the
                    // coroutine is cancelled.
                    Stats.sRunningTaskSet.add("DeleteOldTabRecords")
                    doDelete(lastStatusId, tabId, tabRecordOrderType)
                } finally {
                    Stats.sRunningTaskSet.remove("DeleteOldTabRecords")
                }
            }
        }
    }

    private fun doDelete(lastStatusId: String, tabId: TabId, tabRecordOrderType: TabRecordOrderType) {
        logger.dd { "delete old tab records start" }
        val startTime = System.currentTimeMillis()
        // runBlocking holds this IO thread until the suspend deletion ends, so the elapsed time
        // covers it fully and the pinned-record cleanup starts only afterwards.
        runBlocking {
            databaseRepository.deleteOldTabRecords(
                tabId, TabRecordsLimitInfo(lastStatusId, tabRecordOrderType)) { message -> logger.dd { message } }
        }
        val elapsed = System.currentTimeMillis() - startTime
        logger.dd { "delete old tab records done, elapsed[${elapsed}ms]" }

        logger.dd { "delete user pinned tweet records start" }
        val pinnedStartTime = System.currentTimeMillis()
        databaseRepository.deleteOldUserPinnedTweetRecords(null)
        val pinnedElapsed = System.currentTimeMillis() - pinnedStartTime
        logger.dd { "delete user pinned tweet records done, elapsed[${pinnedElapsed}ms]" }
    }

    suspend fun startAsync() {
        try {
            // The marker is added before the dispatcher switch, so it also covers the 500 ms
            // delay.
            Stats.sRunningTaskSet.add("DeletableTabRecordsChecker")
            withContext(Dispatchers.IO) {
                delay(500)
                doAutoDelete()
            }
        } finally {
            Stats.sRunningTaskSet.remove("DeletableTabRecordsChecker")
        }
    }
}
