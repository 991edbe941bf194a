/*
 * Loads a Mastodon notifications tab from the local database and hands it to the timeline.
 * getTabRecords finds the tab id, loads the unread position, reads the tab's records, saves the
 * first record's update time and parses each stored JSON into a notification map. loadDbAsync runs
 * that through the delegate, then either starts the initial fetcher or shows the records, restores
 * the position and fetches newer data.
 */
package com.fennoria.pf_fediverse.mst_timeline.loader

import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.lazy_column.loader.LazyColumnDBLoaderDelegate
import com.fennoria.pf_fediverse.mst_notifications.MstNotificationsFragmentViewModel
import com.fennoria.timeline_repository.loader.TabRecordLoader
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Notification
import org.koin.core.component.KoinComponent

class MstNotificationsDBLoader(
    private val viewModel: MstNotificationsFragmentViewModel
) : KoinComponent {
    private val logger = viewModel.logger
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl =
        viewModel.pagerFragmentViewModel
    private val delegate = LazyColumnDBLoaderDelegate(
        viewModel,
        viewModel.mainActivityViewModel
    )
    private val mPaneInfo = viewModel.pagerFragmentViewModel.paneInfo

    /**
     * With no tab id this returns null records and an empty map, which the caller treats the same
     * as an empty tab.
     */
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Notification>> {
        val startTime = System.currentTimeMillis()
        // タブIDを取得
        val tabId = pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, emptyMap())

        // 未読位置を取得
        delegate.loadUnreadDataId(tabId)
        // Each yield lets other coroutines run, or a cancellation take effect, between the
        // database steps.
        yield()

        // タブ表示内容を取得
        val loader = TabRecordLoader(logger)
        val tabRecords = loader.loadTabRecords(mPaneInfo, tabId)
        val tabRecordsSize = tabRecords.size
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecordsSize}] elapsed[{elapsed}ms]", startTime)

        // 最後に読み込んだ時刻を保存する
        if (tabRecordsSize > 0) {
            // The size check guards the index, since an empty list has no first record to take a
            // time from.
            pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }
        yield()

        // 抽象化したタブデータをMastodonの通知データに戻す
        val notificationMap = HashMap<String, Notification>()
        // The map is keyed by data id, so a repeated id keeps the last notification parsed.
        delegate.loadRawRecords(tabRecords, tabRecordsSize, RowType.MST_NOTIFICATION) { dataId: String, jsonStr: String ->
            val objectFactory = MastodonObjectFactory(logger)
            notificationMap[dataId] = objectFactory.createNotification(jsonStr)
        }

        yield()

        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecordsSize}items] elapsed[{elapsed}ms]", startTime)

        return Pair(tabRecords, notificationMap)
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            // 表示情報をDBから取得
            val (tabRecords, notifications) = delegate.load {
                getTabRecords()
            }

            // Returning false ends the block before anything is shown when the account changed
            // during loading.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }

            // Both a missing tab id (null) and an empty tab start the initial fetcher instead of
            // rendering.
            if (tabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                // タイムラインにデータを反映
                delegate.reflectToTimeline(
                    tabRecords = tabRecords,
                    anyStatusMap = AnyStatusMap(mstNotificationMap = notifications)
                )
                delegate.restoreInitialPosition(tabRecords)
                delegate.startNewDataFetcher()
            }
            true
        }
    }
}
