/*
 * Checks whether a timeline tab's stored records and cached user info have grown enough to prune,
 * and starts the pruning. startAsync is the entry point: it marks a running task in Stats, waits
 * 500 ms on the IO dispatcher, then runs doAutoDelete. doAutoDelete counts the tab's records
 * beyond the last shown item and, if there are any, launches startDeleteOldTabRecords in the pager
 * view model's scope, which waits three more seconds and calls doDelete. It also starts a
 * user-info deletion when enough entries qualify. The fragment supplies the view models and logger
 * that every step shares.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.domain.Stats
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class DeletableTabRecordsChecker(
    private val f: TimelineFragment,
    private val mTabKey: TabKey,
) : KoinComponent {
    /**
     * The stores are resolved lazily from Koin with the shared logger as parameter, and are first
     * touched only inside methods, after construction has set logger.
     */
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }
    private val mainUseCaseProvider: MainUseCaseProvider by inject()
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    internal val logger: MyLogger = pagerFragmentViewModel.logger
    internal val viewModel: TimelineFragmentViewModelImpl = f.viewModel

    private fun doAutoDelete() {
        logger.dd("start")

        // 未ロードデータの件数をみて古いタブ内容の消去使う判断
        run {
            val elapsed = System.currentTimeMillis()
            val logMessage: String
            val tabId = pagerFragmentViewModel.tabIdOrCreate
            // A null tab id skips the count entirely, and only a log line is written.
            if (tabId != null) {
                val lastItemDataId = viewModel.getLastItemDataId()
                    val notLoadedCount = tabDataStore.getNotLoadedRecordCount(tabId, lastItemDataId)
                    // Even one record beyond the last shown id starts deletion, which runs
                    // asynchronously, so this block returns at once.
                    if (notLoadedCount > 0) {
                        // 未ロードデータあり
                        // 古いデータの削除を開始する
                        startDeleteOldTabRecords(tabId)
                    }
                    logMessage = "[UserRecords]: 未ロードデータ件数: " +
                            "$notLoadedCount (last id=$lastItemDataId) [$mTabKey] elapsed[{elapsed}ms]"
            } else {
                logMessage =
                    "[UserRecords]: タブ保存未対応なので未ロードデータ件数不明 [$mTabKey] elapsed[{elapsed}ms]"
            }
            logger.ddWithElapsedTime(logMessage, elapsed)
        }

        // 古いユーザ情報が多ければストレージから削除する
        run {
            val elapsed = System.currentTimeMillis()
            val logMessage: String
            // The count is requested with 1000, the same value later passed to
            // startDeleteOldUserInfo. Deletion starts only above ten, so a count of 10 is skipped
            // and 11 starts it.
            val notDeletedCount = userInfoDataStore.getNotDeletedUserInfoCount(1000)
            logger.dd("P2: UserInfo削除対象: $notDeletedCount")
            if (notDeletedCount > 10) {
                mainUseCaseProvider.startDeleteOldUserInfo(
                    pagerFragmentViewModel.viewModelScope,
                    1000,
                )
                logMessage =
                    "[UserInfo]: UserInfo削除開始: $notDeletedCount [$mTabKey] elapsed[{elapsed}ms]"
            } else {
                logMessage =
                    "[UserInfo]: UserInfo削除が少ないのでskip: $notDeletedCount [$mTabKey] elapsed[{elapsed}ms]"
            }
            logger.ddWithElapsedTime(logMessage, elapsed)
        }

        logger.dd("done")
    }

    /**
     * Runs synchronously on the caller's thread; startDeleteOldTabRecords calls it on the IO
     * dispatcher. It removes the tab's records older than lastItemDataId first, then pinned tweet
     * records, timing each step separately.
     */
    internal fun doDelete(lastItemDataId: Long, tabId: TabId) {
        logger.dd("delete old tab records start")
        val elapsed = System.currentTimeMillis()
        // lastItemDataId を基準に古いデータを削除
        databaseRepository.deleteOldTabRecords(tabId, lastItemDataId)
        logger.dd("delete old tab records done, elapsed[${System.currentTimeMillis() - elapsed}ms]")
        // 古い固定ツイートのレコードを削除する
        logger.dd("delete user pinned tweet records start")
        val elapsedForPin = System.currentTimeMillis()
        databaseRepository.deleteOldUserPinnedTweetRecords(null)
        logger.dd("delete user pinned tweet records done, elapsed[${System.currentTimeMillis() - elapsedForPin}ms]")
    }

    private fun startDeleteOldTabRecords(tabId: TabId) {
        pagerFragmentViewModel.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                delay(3000)
                // The last item id is read again after the wait rather than reusing the one
                // counted in doAutoDelete, so deletion follows what the timeline shows now.
                val lastItemDataId = viewModel.getLastItemDataId()
                // -1 is treated as no data, and deletion is abandoned for this run.
                if (lastItemDataId == -1L) {
                    logger.ee("no data or invalid id")
                    return@withContext
                } else {
                    logger.dd("last data[$lastItemDataId]")
                }
                // The finally block removes the task name even when doDelete throws or the
                // coroutine is cancelled, so the set keeps no stale entry.
                try {
                    Stats.sRunningTaskSet.add("DeleteOldTabRecords")
                    doDelete(lastItemDataId, tabId)
                } finally {
                    Stats.sRunningTaskSet.remove("DeleteOldTabRecords")
                }
            }
        }
    }

    @Suppress("unused")
    suspend fun startAsync() {
        val tag = "DeletableTabRecordsChecker"
        try {
            Stats.sRunningTaskSet.add(tag)
            withContext(Dispatchers.IO) {

                // 少し待つ（起動直後に重い処理にならないようにする）
                delay(500)

                doAutoDelete()
            }
        } finally {
            Stats.sRunningTaskSet.remove(tag)
        }
    }
}
