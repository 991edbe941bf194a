/*
 * Runs background cleanup for a pager tab's stored data once `startAsync` is called from a
 * coroutine. `startAsync` waits briefly on the IO dispatcher, then `doAutoDelete` checks two
 * things in order. First, if the tab has an id and a `limitId`, it counts records not yet loaded
 * and, if any exist, launches a delayed deletion of old tab records in the view model's scope.
 * Second, it counts `UserInfo` records and starts their deletion if there are enough of them. Each
 * running phase is marked by name in `Stats.sRunningTaskSet` while it runs.
 */
package com.fennoria.pf_impl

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

class DeletableTabRecordsChecker(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mTabKey: TabKey?,
    private val limitId: String?,
) : KoinComponent {
    /**
     * Reuses the view model's logger, so the stores injected below are built with that same logger
     * through `parametersOf`.
     */
    private val logger = pagerFragmentViewModel.logger

    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }

    private val mainUseCaseProvider: MainUseCaseProvider by inject()

    private fun doAutoDelete() {
        logger.dd("start")
        val startTimeMillis = System.currentTimeMillis()

        // P0: ツイートのAuto Delete
        val tabId = pagerFragmentViewModel.tabIdOrCreate
        // Without a tab id or a `limitId` the unloaded count cannot be queried, so only the
        // `UserInfo` phase runs.
        if (tabId != null && limitId != null) {
            // The order type passed here must match the one used later for deletion, because both
            // the count and the deletion take the same `TabRecordsLimitInfo`.
            val tabRecordOrderType =
                if (pagerFragmentViewModel.paneInfo.isKeepOrder) {
                    TabRecordOrderType.INSERTED_ORDER_BY_TARGET_USER_ID
                } else {
                    TabRecordOrderType.DID_DESC
                }

            // 未ロードデータ件数を取得
            val recordCount: Int = tabDataStore.getTabRecordCount(tabId)
            val notLoadedDataCount = tabDataStore.getNotLoadedRecordCount(tabId, TabRecordsLimitInfo(limitId, tabRecordOrderType))
            logger.ddWithElapsedTime(
                "[TabRecords]: 未ロードデータ件数: $notLoadedDataCount/$recordCount" +
                    " (tabRecordOrderType=$tabRecordOrderType, limitId=$limitId)" +
                    " [$mTabKey]" +
                    " elapsed[{elapsed}ms]",
                startTimeMillis,
            )
            // Deletion is only scheduled here, not awaited, so `doAutoDelete` goes straight on to
            // the `UserInfo` phase.
            if (notLoadedDataCount > 0) {
                // 未ロードデータ: 古い順に指定件数削除
                startDeleteOldTabRecords(tabId, tabRecordOrderType)
            }
        } else {
            logger.ddWithElapsedTime(
                "[TabRecords]: タブ保存未対応なので未ロードデータ件数不明 [$mTabKey] elapsed[{elapsed}ms]",
                startTimeMillis,
            )
        }

        // P1: auto delete old UserInfo records
        val startTimeMillis2 = System.currentTimeMillis()
        // 削除対象が10件を超える場合のみ削除を開始する
        val target = userInfoDataStore.getNotDeletedUserInfoCount(1000)
        logger.dd("P2: UserInfo削除対象: $target")
        // Uses a strict comparison, so a count of 10 is skipped and 11 starts deletion. The same
        // 1000 is passed to both the count and the deletion call.
        if (target > 10) {
            mainUseCaseProvider.startDeleteOldUserInfo(pagerFragmentViewModel.viewModelScope, 1000)
            logger.ddWithElapsedTime(
                "[UserInfo]: UserInfo削除開始: $target [$mTabKey] elapsed[{elapsed}ms]",
                startTimeMillis2,
            )
        } else {
            logger.ddWithElapsedTime(
                "[UserInfo]: 削除対象が少ないのでskip: $target [$mTabKey] elapsed[{elapsed}ms]",
                startTimeMillis2,
            )
        }

        logger.dd("done")
    }

    /**
     * Runs on the IO thread of the coroutine launched by `startDeleteOldTabRecords`. The
     * pinned-tweet cleanup runs after the tab-record deletion.
     */
    private fun doDelete(
        limitId: String,
        tabId: TabId,
        tabRecordOrderType: TabRecordOrderType,
    ) {
        // タブツイートの削除
        // 古いツイートを削除
        logger.dd("delete old tab records start")
        val startTimeMillis = System.currentTimeMillis()
        // Blocks this IO thread until `deleteOldTabRecords` completes, so the elapsed time logged
        // next covers the whole deletion.
        runBlocking {
            databaseRepository.deleteOldTabRecords(
                tabId,
                TabRecordsLimitInfo(limitId, tabRecordOrderType),
            ) { logger.dd(it) }
        }
        var elapsed = System.currentTimeMillis() - startTimeMillis
        logger.dd("delete old tab records done, elapsed[${elapsed}ms]")

        // 保存しているユーザーの固定ツイートのID以外を削除
        logger.dd("delete user pinned tweet records start")
        val startTimeMillis2 = System.currentTimeMillis()
        databaseRepository.deleteOldUserPinnedTweetRecords(null)
        elapsed = System.currentTimeMillis() - startTimeMillis2
        logger.dd("delete user pinned tweet records done, elapsed[${elapsed}ms]")
    }

    /**
     * Returns as soon as the coroutine is launched. The work can therefore outlive `startAsync`,
     * and it is cancelled along with the view model's scope.
     */
    private fun startDeleteOldTabRecords(
        tabId: TabId,
        tabRecordOrderType: TabRecordOrderType,
    ) {
        pagerFragmentViewModel.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Waits 3000 ms before deleting. Cancelling the scope during this wait stops the
                // coroutine before anything is deleted.
                delay(3000)
                // This check on `limitId` lets the compiler treat it as a non-null `String` for
                // `doDelete`.
                if (limitId == null) {
                    logger.ee("no data or invalid id")
                    return@withContext
                }
                logger.dd("last data[$limitId]")

                try {
                    // The `finally` removes the task name even if `doDelete` throws or the
                    // coroutine is cancelled.
                    Stats.sRunningTaskSet.add("DeleteOldTabRecords")
                    doDelete(limitId, tabId, tabRecordOrderType)
                } finally {
                    Stats.sRunningTaskSet.remove("DeleteOldTabRecords")
                }
            }
        }
    }

    /**
     * Must be called from a coroutine. It suspends until the count checks finish, but not until
     * the launched tab-record deletion finishes.
     */
    suspend fun startAsync() {
        try {
            Stats.sRunningTaskSet.add("DeletableTabRecordsChecker")
            withContext(Dispatchers.IO) {
                // Waits 500 ms before doing any database work.
                delay(500)
                doAutoDelete()
            }
        } finally {
            Stats.sRunningTaskSet.remove("DeletableTabRecordsChecker")
        }
    }
}
