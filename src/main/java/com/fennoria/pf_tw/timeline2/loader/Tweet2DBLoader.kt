/*
 * Loads a tab's stored records and their tweet JSON from the database and shows them, or starts
 * the first network fetch when nothing is stored. loadDbAsync runs getTabRecords through
 * DBLoaderDelegate, then either reflects the records into the timeline and restores position and
 * focus, or calls startInitialFetcher.
 */
package com.fennoria.pf_tw.timeline2.loader

import com.fennoria.core_tw.listdata.loadTweetWrapFromJson
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.TweetWrap
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.timeline_repository.loader.TabRecordLoader
import org.koin.core.component.KoinComponent

class Tweet2DBLoader(
    private val f: PagerFragmentImpl,
    val viewModel: LegacyTimelineFragmentViewModelImpl
) : KoinComponent {
    private val logger = f.logger

    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    private val mPaneInfo = f.paneInfo

    internal suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, TweetWrap>> {
        // DB読み込み
        val elapsedFrom = System.currentTimeMillis()
        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
            ?: return Pair(null, mapOf())
        delegate.loadUnreadDataId(tabId)
        // Each yield lets other coroutines run between the DB steps and ends the load early if the
        // coroutine was cancelled.
        kotlinx.coroutines.yield()

        // TabRecordのロード(1)
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecords.size}] elapsed[{elapsed}ms]", elapsedFrom)
        if (tabRecords.size > 0) {
            // Only the first record's updatedAt is used, and an empty result leaves the last
            // loaded time unchanged.
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }

        kotlinx.coroutines.yield()

        // TabRecordsに対応するJSONのロード(2)
        val dids = tabRecords.map { it.didAsLong }.toList()
        val tweetMap = loadTweetWrapFromJson(delegate.rawDataRepository, logger, dids)

        kotlinx.coroutines.yield()
        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]", elapsedFrom)

        return Pair(tabRecords, tweetMap)
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val (tabRecords, tweetMap) = delegate.load { getTabRecords() }
            // Checked after loading, so records read for a previous account are dropped and the
            // block returns false.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false
            if (tabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                val anyStatusMap = AnyStatusMap(twTweetWrapMap = tweetMap)
                delegate.reflectToTimeline(tabRecords, anyStatusMap)
                delegate.restoreInitialPosition()
                f.mRecyclerViewPresenter.requestFocus()
            }
            true
        }
    }
}
