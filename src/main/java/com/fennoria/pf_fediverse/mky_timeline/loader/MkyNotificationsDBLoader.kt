/*
 * Restores stored Misskey notifications for the fragment's tab from the database, or starts a
 * network fetch when none are stored. getTabRecords resolves the tab id, loads unread ids, then
 * tab records, and parses each raw JSON row into a Notification keyed by id. loadDbAsync runs that
 * inside DBLoaderDelegate and either reflects the records into the timeline or starts the initial
 * fetcher. yield() between steps lets other coroutines run and checks for cancellation.
 */
package com.fennoria.pf_fediverse.mky_timeline.loader

import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.timeline_repository.loader.TabRecordLoader
import kotlinx.coroutines.yield
import misskey4j.entity.Notification
import org.koin.core.component.KoinComponent

class MkyNotificationsDBLoader(private val f: LegacyTimelineFragment) : KoinComponent {
    private val logger = f.logger
    val viewModel: LegacyTimelineFragmentViewModelImpl = f.viewModel
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)

    private val mPaneInfo = f.paneInfo
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Notification>> {

        val startAt = System.currentTimeMillis()

        // Without a tab id it returns null records and an empty map, which loadDbAsync treats like
        // an empty tab.
        val tabId =
            f.pagerFragmentViewModel.tabIdOrCreate
                ?: return Pair(null, mapOf())

        delegate.loadUnreadDataId(tabId)
        yield()

        val tabRecords = TabRecordLoader(logger)
            .loadTabRecords(mPaneInfo, tabId)

        // 時刻記録
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecords.size}] elapsed[{elapsed}ms]", startAt)
        val count = tabRecords.size
        // The first record's updatedAt becomes the last loaded time, and the guard avoids indexing
        // an empty list.
        if (count > 0) {
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }
        yield()

        val statusIdMap = HashMap<String, Notification>()
        // Each raw row's id and JSON are parsed into the map, and a repeated id keeps the last
        // parsed notification.
        delegate.loadRawRecords(tabRecords, count, RowType.MKY_NOTIFICATION) { did, json -> statusIdMap[did] = MisskeyObjectFactory(logger).createNotification(json) }
        yield()

        val tabKey = mPaneInfo.tabKey
        logger.ddWithElapsedTime(" loaded [$tabKey] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]", startAt)
        return Pair(tabRecords, statusIdMap)
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val (tabRecords, statusIdMap) = delegate.load { getTabRecords() }
            // If the account id changed during the load, the delegate restores its load state and
            // the block returns false without showing anything.
            if (delegate.restoreDBLoadStateIfAccountIdChanged())
                return@execute false

            if (tabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                delegate.reflectToTimeline(tabRecords, AnyStatusMap(mkyNotificationMap = statusIdMap))
                delegate.restoreInitialPosition()
                delegate.startNewDataFetcher()
                f.mRecyclerViewPresenter.requestFocus()
            }
            return@execute true
        }
    }
}
