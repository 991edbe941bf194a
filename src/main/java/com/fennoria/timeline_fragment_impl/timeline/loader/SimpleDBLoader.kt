/*
 * Loads a timeline pane's stored records from the local database and shows them, either as the
 * first display or as a replacement for the current list. Both public methods run inside the
 * delegate's execute and fetch data by passing getTabRecords to delegate.load. If the delegate
 * reports that the account changed, they return false without showing anything. getTabRecords
 * resolves the tab id, loads unread ids, tab records and their statuses into one map, then filters
 * them by the tab account's no-retweet and block repositories.
 */
package com.fennoria.timeline_fragment_impl.timeline.loader

import com.fennoria.core.AppCache
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.timeline_repository.loader.TabRecordLoader
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import twitter4j.Status

internal class SimpleDBLoader(private val f: TimelineFragment) : KoinComponent {
    private val logger = f.logger
    val viewModel: TimelineFragmentViewModelImpl = f.getViewModel()
    private val delegate = DBLoaderDelegate(f)
    private val mPaneInfo: PaneInfo = f.getPaneInfo()

    /**
     * This is the initial load. With no records it starts the initial fetcher. Otherwise it shows
     * the records with an empty extra map, restores the starting position, may check for new data,
     * and focuses the list.
     */
    suspend fun loadDbAsync() {
        delegate.execute(function = {
            var (records, statusMap) = delegate.load({ getTabRecords() })
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                // アカウントが変わっていたので表示をスキップする
                return@execute false
            }
            if (records.isNullOrEmpty()) {
                // DB にデータがないので初回取得へ
                delegate.startInitialFetcher()
            } else {
                // 表示状態復元
                delegate.reflectToTimeline(records, statusMap, emptyMap())

                // 初期位置を復元
                delegate.restoreInitialPosition()

                // ホームタブ以外、または起動時自動更新が有効なら新着チェックを実施
                if (mPaneInfo.type != PaneType.HOME_TIMELINE || TPConfig.autoLoadAtStartup.value) {
                    // The home timeline skips the new-data check unless auto load at startup is
                    // enabled; every other pane type always runs it.
                    delegate.startNewDataFetcher()
                }
                // 現在のタブにフォーカスを当てる
                f.mRecyclerViewPresenter.requestFocus()
            }
            return@execute true
        })
    }

    /**
     * This reload replaces the shown list while keeping the position. An empty result only logs a
     * warning and still returns true.
     */
    suspend fun loadAndReplaceAsync() {
        delegate.execute(function = {
            val (records, statusMap) = delegate.load({ getTabRecords() })
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                // アカウントが変わっていたので表示をスキップする
                return@execute false
            }
            if (records.isNullOrEmpty()) {
                // DB なし
                logger.ww("DBがないので処理不要(自動更新からのDBロードなので本来はあり得ないルート)")
            } else {
                // 表示を置き換えて位置を維持
                delegate.reflectToTimelineWithReplaceKeepPosition(records, statusMap)
            }
            return@execute true
        })
    }

    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, Status>> {
        val start = System.currentTimeMillis()
        val tabOrNull = f.getPagerFragmentViewModel().getTabIdOrCreate()
        // A null tab id gives null records, which both callers handle through isNullOrEmpty.
        if (tabOrNull == null) {
            return Pair(null, emptyMap())
        }
        val tabId = tabOrNull
        delegate.loadUnreadDataId(tabId)
        // Each yield lets other coroutines run between steps and throws if the coroutine was
        // cancelled.
        yield()

        // ページデータ読み込み
        val tabRecordLoader = TabRecordLoader(logger)
        val tabRecords = tabRecordLoader.loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecords.size}] elapsed[{elapsed}ms]", start)

        // The first record's updatedAt becomes the last loaded time; an empty list leaves it
        // unchanged.
        if (tabRecords.size > 0) {
            f.getPagerFragmentViewModel().setLastLoadedTime(tabRecords[0].updatedAt)
        }
        yield()

        val statusMap = HashMap<Long, Status>()
        // The empty statusMap is passed to loadRawRecords with the full record count and then
        // returned alongside the records.
        delegate.loadRawRecords(tabRecords, tabRecords.size, statusMap, null)
        yield()
        logger.ddWithElapsedTime(" loaded [" + mPaneInfo.tabKey + "] tabId=[" + tabId + "] [" + tabRecords.size + "items] elapsed[{elapsed}ms]", start)
        val accountId = f.getTabAccountId()
        // The no-retweet filter runs before the block filter, each given the same records and
        // statuses for the tab's account.
        AppCache.getNoRetweetsIdsRepository(accountId).removeRetweetsInNoRetweetsIdsToTabRecords(tabRecords, statusMap, logger)
        AppCache.getBlocksTweetIdsRepository(accountId).removeBlockingTweetsTabRecords(tabRecords, statusMap, logger)
        return Pair(tabRecords, statusMap)
    }
}
