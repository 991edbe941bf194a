/*
 * Loads a Bluesky notification tab's stored rows from the local database and hands them to the
 * timeline. loadDbAsync runs getTabRecords through the delegate, which loads unread ids, then tab
 * records, then parses each record's raw JSON into a notification keyed by status id. If the
 * account changed during the load, the result is dropped. An empty result starts the initial
 * fetch; otherwise the rows are shown, the position restored and new-data fetching started.
 */
package com.fennoria.pf_bsky.timeline.loader

import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.lazy_column.loader.LazyColumnDBLoaderDelegate
import com.fennoria.timeline_repository.loader.TabRecordLoader

import java.util.HashMap

import kotlinx.coroutines.yield

import org.koin.core.component.KoinComponent

import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BlueskyNotificationDBLoader(viewModel: BsTimelineFragmentViewModel) : KoinComponent {
    private val logger = viewModel.logger
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel
    private val delegate = LazyColumnDBLoaderDelegate(viewModel, viewModel.mainActivityViewModel)
    private val mPaneInfo: PaneInfo = viewModel.paneInfo

    internal suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, NotificationListNotificationsNotification>> {
        val t = System.currentTimeMillis()

        // Without a tab id nothing is loaded, and the null record list makes loadDbAsync start the
        // initial fetcher.
        val tabId = pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, emptyMap())

        // 未読情報ロード
        delegate.loadUnreadDataId(tabId)
        yield()

        // タブレコードロード
        val tabRecords: List<TabRecord> = TabRecordLoader(logger)
            .loadTabRecords(mPaneInfo, tabId)
            .also {
                logger.ddWithElapsedTime(
                    "loaded tab records tabId[${tabId}], count[${it.size}] elapsed[{elapsed}ms]", t
                )

                // 上端tabIndex取得用の上端データの時間を保持
                if (it.size > 0) {
                    // Only set when at least one record exists, so an empty tab leaves the
                    // previous time unchanged.
                    pagerFragmentViewModel.setLastLoadedTime(it[0].updatedAt)
                }
            }
            .also { yield() }
        // AnyStatusMap生成
        val blueskyNotificationMap = HashMap<String, NotificationListNotificationsNotification>()
        // Passing the full size loads every record; a repeated statusId overwrites the earlier
        // entry in the map.
        delegate.loadRawRecords(
            tabRecords,
            tabRecords.size,
            RowType.BS_NOTIFICATION,
        ) { statusId, jsonStr ->
            val status = BlueskyObjectFactory(logger).createNotification(jsonStr)
            blueskyNotificationMap[statusId] = status
        }
        yield()

        tabRecords.run {
            val key = mPaneInfo.tabKey
            logger.ddWithElapsedTime(
                " loaded [$key] tabId=[$tabId] [${size}items] elapsed[{elapsed}ms]", t
            )
        }
        return Pair(tabRecords, blueskyNotificationMap)
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val (tabRecords, blueskyNotificationMap) = delegate.load(
                func = { getTabRecords() },
            )
            // Returning false skips showing records that belong to the previous account.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }

            // Both a missing tab id (null) and an empty tab lead to the initial fetch.
            if (tabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                delegate.reflectToTimeline(
                    tabRecords,
                    AnyStatusMap(bsNotificationMap = blueskyNotificationMap),
                )
                // The position is restored only after the rows are reflected, and fetching of
                // newer data starts last.
                delegate.restoreInitialPosition(tabRecords)
                delegate.startNewDataFetcher()
            }
            true
        }
    }
}
