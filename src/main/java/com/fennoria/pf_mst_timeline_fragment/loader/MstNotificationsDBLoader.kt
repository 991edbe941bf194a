/*
 * Loads a notifications timeline from the local database, shows it, and then starts network
 * fetching. loadDbAsync runs inside the delegate's execute block, which calls getTabRecords to
 * resolve the tab id, read its tab records and parse each raw JSON row into a Notification keyed
 * by its did. An empty result starts the initial fetcher; otherwise the records go to the timeline
 * before the saved position is restored and newer data is fetched.
 */
package com.fennoria.pf_mst_timeline_fragment.loader

import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.loader.DBLoaderDelegate
import com.fennoria.timeline_repository.loader.TabRecordLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Notification
import org.koin.core.component.KoinComponent

class MstNotificationsDBLoader(private val f: TimelineFragment) :
    KoinComponent {
    private val logger: MyLogger = f.logger
    val viewModel: TimelineFragmentViewModelImpl = f.viewModel
    private val delegate = DBLoaderDelegate(
        viewModel = viewModel,
        mainActivityViewModel = f.mainActivityViewModel,
        f
    )
    private val mPaneInfo: PaneInfo = f.paneInfo

    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Notification>?> {
        val startMsec = System.currentTimeMillis()

        // Without a tab id a null record list comes back, which loadDbAsync handles like an empty
        // database.
        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
            ?: return Pair(null, emptyMap())
        delegate.loadUnreadDataId(tabId)

        // load records
        yield()
        // load records of this timeline
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecords.size}] elapsed[{elapsed}ms]", startMsec)
        if (tabRecords.isNotEmpty()) {
            // Only the first record's updatedAt is kept, so the last loaded time depends on the
            // order the loader returns records in.
            f.pagerFragmentViewModel.lastLoadedTime = tabRecords[0].updatedAt
        }
        // get and load all records
        yield()
        val statusMap = HashMap<String, Notification>()
        with(delegate) {
            loadRawRecords(tabRecords, tabRecords.size, RowType.MST_NOTIFICATION) { did: String, json: String ->
                statusMap[did] = MastodonObjectFactory(logger).createNotification(json)
            }
        }
        // Each yield gives the coroutine a point to be cancelled or to let other work run between
        // the heavier load steps.
        yield()

        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]", startMsec)
        return Pair(tabRecords, statusMap)
    }

    suspend fun loadDbAsync() {
        delegate.execute s@ {
            val (tabRecords, statusMap) = delegate.load { getTabRecords() }

            // If the account changed while loading, the block returns false and the loaded records
            // are not shown.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@s false
            }

            if (tabRecords.isNullOrEmpty()) {
                // DB空
                delegate.startInitialFetcher()
            } else {
                // DB読み込み成功、リストへ表示
                delegate.reflectToTimeline(tabRecords, AnyStatusMap(mstNotificationMap = statusMap))

                // 復帰位置
                delegate.restoreInitialPosition()

                // 新着取得に進む
                delegate.startNewDataFetcher()

                // フォーカスをセット
                f.mRecyclerViewPresenter.requestFocus()
            }
            // Reports a completed load back to execute.
            true
        }
    }
}
