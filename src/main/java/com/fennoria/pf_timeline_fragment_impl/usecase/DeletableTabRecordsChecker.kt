/*
 * Runs a background clean-up pass for one timeline tab. After a half-second pause on the IO
 * dispatcher, it counts stored tab records not yet loaded past the view model's last item and, if
 * there are any, schedules deletion of old tab records. It then counts undeleted UserInfo rows and
 * starts their deletion only when there are more than ten. Both deletions are launched in the
 * pager view model's scope, so they run after doAutoDelete returns and are tied to that scope.
 * Task names stay in Stats.sRunningTaskSet while work runs, and finally blocks remove them on
 * failure or cancellation.
 */
package com.fennoria.pf_timeline_fragment_impl.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.domain.Stats
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class DeletableTabRecordsChecker(private val viewModel: TimelineFragmentViewModelImpl, private val mTabKey: TabKey?) : KoinComponent {
    /**
     * `by inject` resolves lazily, so `logger`, declared further down, is already set by the time
     * the first access passes it as a parameter.
     */
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }

    private val mainUseCaseProvider: MainUseCaseProvider by inject()

    /**
     * Read once at construction; the logger and the coroutine scope used below both come from this
     * instance.
     */
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel
    internal val logger = pagerFragmentViewModel.logger

    suspend fun startAsync() {
        try {
            // Added before the delay, so the task counts as running during the wait; the finally
            // block removes it even if the delay is cancelled.
            Stats.sRunningTaskSet.add("DeletableTabRecordsChecker")
            withContext(Dispatchers.IO) {
                delay(500)
                doAutoDelete()
            }
        } finally {
            Stats.sRunningTaskSet.remove("DeletableTabRecordsChecker")
        }
    }

    private fun doAutoDelete() {
        logger.dd("start")
        val start = System.currentTimeMillis()

        // 未読データ件数チェック
        val tabId = pagerFragmentViewModel.getTabIdOrCreate()
        // A null tab id skips only the tab-record step; the UserInfo step below still runs.
        if (tabId != null) {
            val lastIdInCache = viewModel.getLastItemLongDataId()
            val notLoadedRecordCount = tabDataStore.getNotLoadedRecordCount(tabId, lastIdInCache)
            // A count of 0 means nothing lies beyond the cache, so no deletion is scheduled.
            if (notLoadedRecordCount > 0) {
                startDeleteOldTabRecords(tabId)
            }
            logger.ddWithElapsedTime("[TabRecords]: 未ロードデータ件数: $notLoadedRecordCount (last id=$lastIdInCache)" +
                    " [$mTabKey] elapsed[{elapsed}ms]", start)
        } else {
            logger.ddWithElapsedTime("[TabRecords]: タブ保存未対応なので未ロードデータ件数不明" +
                    " [$mTabKey] elapsed[{elapsed}ms]", start)
        }

        // UserInfoテーブルの削除
        val startUserInfo = System.currentTimeMillis()
        // The same limit goes to both the count and the deletion, so they judge rows by one
        // threshold.
        val minLimit = 1000L
        val notDeletedUserInfoCount = userInfoDataStore.getNotDeletedUserInfoCount(minLimit)
        logger.dd("P2: UserInfo削除対象: $notDeletedUserInfoCount")
        // With a count of 10 the deletion is skipped; with 11 it starts.
        if (notDeletedUserInfoCount > 10) {
            // 削除対象が10件より大きい場合は非同期で削除スレッドを起動
            mainUseCaseProvider.startDeleteOldUserInfo(pagerFragmentViewModel.viewModelScope, minLimit)
            logger.ddWithElapsedTime("[UserInfo]: UserInfo削除開始: $notDeletedUserInfoCount" +
                    " [$mTabKey] elapsed[{elapsed}ms]", startUserInfo)
        } else {
            logger.ddWithElapsedTime("[UserInfo]: UserInfo削除が少ないのでskip: $notDeletedUserInfoCount" +
                    " [$mTabKey] elapsed[{elapsed}ms]", startUserInfo)
        }

        logger.dd("done")
    }

    // 3秒待ってから古いタブレコードの削除を起動する
    private fun startDeleteOldTabRecords(tabId: TabId) {
        // Not awaited, so doAutoDelete logs "done" before this deletion has begun.
        pagerFragmentViewModel.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                delay(3 * 1000L)

                // 登録済みの一番大きいIDを取得
                val lastDataId = viewModel.getLastItemLongDataId()
                if (lastDataId == null) {
                    logger.ee("no data or invalid id")
                    return@withContext
                }
                logger.dd("last data[$lastDataId]")
                try {
                    Stats.sRunningTaskSet.add("DeleteOldTabRecords")
                    doDelete(lastDataId, tabId)
                } finally {
                    Stats.sRunningTaskSet.remove("DeleteOldTabRecords")
                }
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread; if the first deletion throws, the second is never
     * reached.
     */
    internal fun doDelete(lastDataId: String, tabId: TabId) {
        // 削除対象の古いデータの削除
        logger.dd("delete old tab records start")
        run {
            val start = System.currentTimeMillis()
            databaseRepository.deleteOldTabRecords(tabId, lastDataId)
            val elapsed = System.currentTimeMillis() - start
            logger.dd("delete old tab records done, elapsed[${elapsed}ms]")
        }

        // ユーザーのピン留めツイートレコードの削除
        logger.dd("delete user pinned tweet records start")
        run {
            val start = System.currentTimeMillis()
            val deletePinnedDateBefore = null
            databaseRepository.deleteOldUserPinnedTweetRecords(deletePinnedDateBefore)
            val elapsed = System.currentTimeMillis() - start
            logger.dd("delete user pinned tweet records done, elapsed[${elapsed}ms]")
        }
    }
}
