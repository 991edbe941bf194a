/*
 * Loads a direct-message timeline tab from the local database and hands it to the timeline
 * display. getTabRecords resolves the tab id, refreshes unread tracking, reads up to the
 * configured limit of tab records and parses each stored raw JSON row into a DirectMessage keyed
 * by its did. loadDbAsync runs that inside the delegate's execute and load blocks, then either
 * shows the records and starts fetching newer data, or starts the initial fetch when nothing was
 * stored.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.loader

import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.loader.DBLoaderDelegate
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.yield
import twitter4j.DirectMessage
import twitter4j.TwitterObjectFactory

class MessageDBLoader(private val f: TimelineFragment) {
    private val delegate = DBLoaderDelegate(f.viewModel, f.mainActivityViewModel, f)
    private val mPaneInfo = f.paneInfo
    private val logger = f.logger

    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, DirectMessage>> {
        val start = System.currentTimeMillis()

        // With no tab id, a null record list and an empty map are returned, which loadDbAsync
        // treats like an empty result and starts the initial fetcher.
        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate() ?: run {
            return Pair(
                null,
                mapOf()
            )
        }

        // 未読管理用のdata_idを更新
        delegate.loadUnreadDataId(tabId)

        // 他の処理に実行を譲る
        yield()

        val limit = TPConfig.saveRecordCountWithoutTimeline.value
        logger.dd("limit[$limit]")

        // 表示用のIDリスト(tabRecords)をDBから読む
        val tabRecords = f.tabDataStore.getTabRecordListOrderByDidDesc(
            tabId,
            limit
        )
        val count = tabRecords.size
        // Skipped on an empty list, so the previously stored last-loaded time is kept; otherwise
        // the first record's updatedAt is used.
        if (count > 0) {
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }

        logger.ddWithElapsedTime(
            "loaded tab records tabId[$tabId], count[$count] elapsed[{elapsed}ms]",
            start
        )

        // 他の処理に実行を譲る
        yield()

        // Keys are the did converted to Long, so a repeated did overwrites the earlier message.
        val dmMap = HashMap<Long, DirectMessage>()
        delegate.loadRawRecords(
            tabRecords, count, RowType.DM_EVENT
        ) { did, json ->
            dmMap[did.toLong()] = TwitterObjectFactory.createDirectMessage(json)
        }

        // 他の処理に実行を譲る
        yield()

        logger.ddWithElapsedTime(
            " loaded [${mPaneInfo.tabKey}] tabId=[$tabId][${tabRecords.size}items] elapsed[{elapsed}ms]",
            start
        )
        return Pair(
            tabRecords,
            dmMap
        )
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val (tabRecords, outMentionStatusMap) = delegate.load {
                getTabRecords()
            }
            // If the account changed during the load, the block ends with false and nothing is
            // shown or fetched.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            if (!tabRecords.isNullOrEmpty()) {
                // アダプタへセット
                delegate.reflectToTimeline(
                    tabRecords,
                    AnyStatusMap(
                        directMessages = outMentionStatusMap
                    )
                )

                // 初期表示位置を復元
                delegate.restoreInitialPosition()

                // 新データ取得開始
                delegate.startNewDataFetcher()

                // フォーカス設定
                f.mRecyclerViewPresenter.requestFocus()
            } else {
                // 表示用データが取得できなかった場合
                delegate.startInitialFetcher()
            }
            // Both the shown-records path and the initial-fetch path end with true.
            true
        }
    }
}
