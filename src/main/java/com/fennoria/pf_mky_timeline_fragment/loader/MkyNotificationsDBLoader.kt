/*
 * Loads a Misskey notification tab's stored rows from the local database and shows them in the
 * timeline. getTabRecords finds the tab id, loads unread ids, reads the tab records, and parses
 * each raw JSON row into a Notification keyed by its id. loadDbAsync runs that through the
 * delegate, stops if the account changed, then either starts the initial fetch or fills the
 * timeline.
 */
package com.fennoria.pf_mky_timeline_fragment.loader

import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.loader.DBLoaderDelegate
import com.fennoria.timeline_repository.loader.TabRecordLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import misskey4j.entity.Notification
import org.koin.core.component.KoinComponent

class MkyNotificationsDBLoader(private val f: TimelineFragment) : KoinComponent {
    private val logger: MyLogger = f.logger
    val viewModel: TimelineFragmentViewModelImpl = f.viewModel
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)

    private val mPaneInfo: PaneInfo = f.paneInfo

    // DB からデータロード
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Notification>> {
        val startTimeMs = System.currentTimeMillis()
        // A null tab id returns null records, which loadDbAsync treats like an empty tab and so
        // starts the initial fetcher.
        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
        if (tabId == null) {
            return Pair(null, emptyMap())
        }
        delegate.loadUnreadDataId(tabId)

        // Suspends briefly between steps so other coroutines can run during a long load.
        yield()

        // TabRecord 読み出し
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime(
            "loaded tab records tabId[$tabId]," +
                " count[${tabRecords.size}] elapsed[{elapsed}ms]",
            startTimeMs
        )
        if (tabRecords.isNotEmpty()) {
            // Only the first record's updatedAt is used as the last loaded time, and only when any
            // record exists.
            f.pagerFragmentViewModel.lastLoadedTime = tabRecords[0].updatedAt
        }

        yield()

        // Raw データ読み出し
        val mkyItemMap = HashMap<String, Notification>()
        // Passing the full size asks for raw rows for every record; a repeated id overwrites the
        // earlier entry.
        delegate.loadRawRecords(tabRecords, tabRecords.size, RowType.MKY_NOTIFICATION) { did, json ->
            mkyItemMap[did] = MisskeyObjectFactory(logger).createNotification(json)
        }
        yield()

        logger.ddWithElapsedTime(
            " loaded [${mPaneInfo.tabKey}]" +
                " tabId=[$tabId]" +
                " [${tabRecords.size}items]" +
                " elapsed[{elapsed}ms]",
            startTimeMs
        )

        return Pair(tabRecords, mkyItemMap)
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val (tabRecords, mkyItemMap) = delegate.load { getTabRecords() }

            // When the account changed mid-load, the block gives false and nothing reaches the UI.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            // DB-UI反映
            if (tabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                delegate.reflectToTimeline(tabRecords, AnyStatusMap(mkyNotificationMap = mkyItemMap))
                delegate.restoreInitialPosition()
                // This runs only after stored rows are shown and the position is restored.
                delegate.startNewDataFetcher()
                f.mRecyclerViewPresenter.requestFocus()
            }
            true
        }
    }
}
