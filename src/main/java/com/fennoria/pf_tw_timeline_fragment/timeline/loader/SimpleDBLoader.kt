/*
 * Loads a timeline tab's stored records and their parsed statuses from the local database and
 * passes them to DBLoaderDelegate for display. Both public methods run inside delegate.execute and
 * read data through getTabRecords. They then return false early if the delegate reports that the
 * account id has changed. getTabRecords resolves the tab id and reads the tab records. It parses
 * the raw JSON into Status objects keyed by id, then filters out no-retweet and blocked entries,
 * yielding between stages.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.loader

import com.fennoria.core.AppCache
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.loader.DBLoaderDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.loader.TabRecordLoader
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import twitter4j.Status
import twitter4j.TwitterObjectFactory

internal class SimpleDBLoader(
    private val f: PagerFragmentImpl,
    val viewModel: TimelineFragmentViewModelImpl,
) : KoinComponent {
    private val logger = f.logger
    private val delegate =
        DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    private val mPaneInfo = f.paneInfo

    /** DBから読み込み、位置を維持したままタイムラインを置き換える */
    suspend fun loadAndReplaceAsync() {
        delegate.execute {
            val tabRecordsAndRawRecords = delegate.load { getTabRecords() }

            // This check runs after the load, so the results are never shown if the delegate
            // reports an account change. Returning false ends the block without touching the
            // timeline.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            val tabRecords = tabRecordsAndRawRecords.first
            val rawRecords = tabRecordsAndRawRecords.second
            // A null or empty result only logs a warning here. Unlike loadDbAsync, no initial
            // fetch is started.
            if (tabRecords.isNullOrEmpty()) {
                logger.ww("DBがないので処理不要(自動更新からのDBロードなので本来はあり得ないルート)")
            } else {
                delegate.reflectToTimelineWithReplaceKeepPosition(
                    tabRecords,
                    AnyStatusMap(rawRecords),
                    f
                )
            }
            true
        }
    }

    /**
     * タブのDBからの読み込み
     */
    suspend fun loadDbAsync() {
        delegate.execute {
            val tabRecordsAndRawRecords = delegate.load { getTabRecords() }

            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            val tabRecords = tabRecordsAndRawRecords.first
            val rawRecords = tabRecordsAndRawRecords.second
            if (tabRecords.isNullOrEmpty()) {
                // DBがない場合→初回読み込みの必要あり
                delegate.startInitialFetcher()
            } else {
                // DBがあった場合
                delegate.reflectToTimeline(tabRecords, AnyStatusMap(rawRecords))
                // 位置復元
                delegate.restoreInitialPosition()

                // Every pane type except the home timeline fetches new data here. The home
                // timeline fetches only when autoLoadAtStartup is enabled.
                if (mPaneInfo.type != PaneType.TW_HOME_TIMELINE || TPConfig.autoLoadAtStartup.value) {
                    // 新しいデータの取得を開始
                    delegate.startNewDataFetcher()
                }

                f.mRecyclerViewPresenter.requestFocus()
            }

            true
        }
    }

    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, Status>> {
        // DBから読み込み
        val start = System.currentTimeMillis()
        val id = f.pagerFragmentViewModel.tabIdOrCreate
        // When there is no tab id, this returns null records and an empty map. Callers handle this
        // like an empty database, so loadDbAsync starts the initial fetcher.
        if (id == null) {
            return Pair(null, emptyMap())
        }

        delegate.loadUnreadDataId(id)

        // 他のコルーチンに実行を譲る
        yield()

        // Status取得
        val tabRecordLoader = TabRecordLoader(logger)
        val tabRecords = tabRecordLoader.loadTabRecords(mPaneInfo, id)
        logger.ddWithElapsedTime("loaded tab records tabId[$id], count[${tabRecords.size}] elapsed[{elapsed}ms]", start)
        val count = tabRecords.size
        if (count > 0) {
            // The first record's updatedAt becomes the last loaded time. The count check prevents
            // an index error on an empty list.
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }

        yield()

        // raw map取得
        val statusMap = HashMap<Long, Status>()
        // Each raw STATUS row's JSON is parsed and stored under its id converted to Long. A
        // repeated id overwrites the earlier entry.
        delegate.loadRawRecords(tabRecords, count, RowType.STATUS) { did, json ->
            statusMap[did.toLong()] = TwitterObjectFactory.createStatus(json)
        }

        yield()

        logger.ddWithElapsedTime(" loaded [" + mPaneInfo.tabKey + "] tabId=[" + id + "] [" + tabRecords.size + "items] elapsed[{elapsed}ms]", start)

        // RT非表示ユーザーのRTとブロック対象のツイートを除去
        val accountId = f.tabAccountId
        // Both repositories are looked up by the tab's account id. They run in this order on the
        // same records and status map before these are returned.
        AppCache.getTwNoRetweetsIdsRepository(accountId)
            .removeRetweetsInNoRetweetsIdsToTabRecords(tabRecords, statusMap, logger)
        AppCache.getTwBlocksTweetIdsRepository(accountId)
            .removeBlockingTweetsTabRecords(tabRecords, statusMap, logger)

        return Pair(
            tabRecords,
            statusMap
        )
    }
}
