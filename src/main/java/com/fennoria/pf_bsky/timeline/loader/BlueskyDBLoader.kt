/*
 * Loads a Bluesky timeline tab from the local database and shows it through
 * LazyColumnDBLoaderDelegate. Both public entry points run inside delegate.execute and read tab
 * records plus parsed feed posts through getTabRecords. Each stops with false if the account
 * changed while loading. loadAndReplaceAsync replaces rows and keeps the scroll position.
 * loadDbAsync starts the initial fetcher on an empty tab; otherwise it shows the rows, marks any
 * search target as unread, restores the position and may start fetching new data.
 */
package com.fennoria.pf_bsky.timeline.loader

import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.lazy_column.loader.LazyColumnDBLoaderDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.loader.TabRecordLoader

import kotlinx.coroutines.yield

import org.koin.core.component.KoinComponent

import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BlueskyDBLoader(
    viewModel: BsTimelineFragmentViewModel,
): KoinComponent {
    private val logger = viewModel.logger
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel
    private val delegate = LazyColumnDBLoaderDelegate(viewModel, viewModel.mainActivityViewModel)
    private val mPaneInfo: PaneInfo = viewModel.paneInfo

    suspend fun loadAndReplaceAsync() {
        delegate.execute {
            val (loadedTabRecords, statusMap) = delegate.load { getTabRecords() }

            // Loading suspends, so the account can switch in the meantime; returning false drops
            // records that belong to the previous account.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            delegate.reflectToTimelineWithReplaceKeepPosition(loadedTabRecords, AnyStatusMap(bsStatusMap = statusMap))

            true
        }
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val (loadedTabRecords, statusMap) = delegate.load { getTabRecords() }

            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            // Null means no tab id was available; both null and empty start the initial fetcher
            // instead of showing rows.
            if (loadedTabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                delegate.reflectToTimeline(loadedTabRecords, AnyStatusMap(bsStatusMap = statusMap))

                // 検索対象ステータスがあれば未読Idとして表示する
                mPaneInfo.param.searchTargetStatusIdString?.let { targetId ->
                    val statusRowRecord = loadedTabRecords.firstOrNull { it.did.did == targetId }
                    // The search target id is compared with each record's did string, and only the
                    // first match is used.
                    if (statusRowRecord != null) {
                        logger.dd { "found searchTargetStatusId[$targetId]" }
                        // ツイートが見つかったので未読位置として設定
                        delegate.mUnreadDataId = DataId(targetId)
                    } else {
                        logger.ww("not found searchTargetStatusId[$targetId]")
                        // ツイートが見つからなかった
                    }
                }

                // 初期処理
                delegate.restoreInitialPosition(loadedTabRecords)

                // 新着取得スタート
                if (mPaneInfo.type == PaneType.BS_HOME_TIMELINE) {
                    if (TPConfig.autoLoadAtStartup.value) {
                        // 自動開始の場合だけ読み込み開始
                        delegate.startNewDataFetcher()
                    }
                } else {
                    // 自動開始のタブ以外の場合は無条件で読み込み開始
                    delegate.startNewDataFetcher()
                }
            }

            true
        }
    }
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, FeedDefsFeedViewPost>> {
        val functionStartedAt = System.currentTimeMillis()

        // Without a tab id nothing is read, and the null record list makes loadDbAsync treat the
        // tab as empty.
        val tabId = pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, mapOf())

        // The unread id is loaded before the records are read; the yield calls between steps let
        // other coroutines run during long reads.
        delegate.loadUnreadDataId(tabId)
        yield()

        // db read
        val loadedTabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        val loadedTabRecordsCount = loadedTabRecords.count()
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[$loadedTabRecordsCount] elapsed[{elapsed}ms]", functionStartedAt)

        // The last loaded time is set from the first record's updatedAt only when at least one
        // record exists; an empty list leaves it unchanged.
        loadedTabRecords.size.takeIf { it > 0 }?.also { index0Position ->
            pagerFragmentViewModel.setLastLoadedTime(loadedTabRecords[0].updatedAt)
        }
        yield()

        // db read raw records
        val statusMap = HashMap<String, FeedDefsFeedViewPost>()
        // Each raw BS_STATUS record string is parsed into a FeedDefsFeedViewPost keyed by status
        // id, so a repeated id keeps the last parse.
        delegate.loadRawRecords(loadedTabRecords, loadedTabRecordsCount, RowType.BS_STATUS) { statusId, recordAsString ->
            statusMap[statusId] = BlueskyObjectFactory(logger).createStatus(recordAsString)
        }
        yield()
        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${loadedTabRecords.size}items] elapsed[{elapsed}ms]", functionStartedAt)
        return Pair(loadedTabRecords, statusMap)
    }

}
