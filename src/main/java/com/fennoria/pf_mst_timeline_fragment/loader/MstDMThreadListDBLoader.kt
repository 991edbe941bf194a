/*
 * Restores a direct-message conversation list tab from the local database and then starts
 * fetching. loadDbAsync runs getTabRecords inside the delegate, which resolves the tab ID, reads
 * tab records and parses each stored JSON row into a Conversation keyed by data ID. If the account
 * changed during loading the result is dropped; otherwise an empty result starts the initial
 * fetch, while stored rows are shown first.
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
import mastodon4j.api.entity.Conversation
import org.koin.core.component.KoinComponent

class MstDMThreadListDBLoader(private val f: TimelineFragment) : KoinComponent {

    private val logger: MyLogger = f.logger
    val viewModel: TimelineFragmentViewModelImpl = f.viewModel
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    private val mPaneInfo: PaneInfo = f.paneInfo

    /**
     * Returns a null list with an empty map when no tab ID is available, which loadDbAsync treats
     * like an empty tab.
     */
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Conversation>> {
        val t1 = System.currentTimeMillis()
        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
            ?: return Pair(null, emptyMap()) // タブIDがなければ終了

        delegate.loadUnreadDataId(tabId)
        // Each yield is a suspension point between the database steps, so cancellation or other
        // coroutines can act in between.
        yield()

        val tabRecords: List<TabRecord> =
            TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecords.size}] elapsed[{elapsed}ms]", t1)
        val count = tabRecords.size
        // Only the first record's updatedAt is recorded, and only when at least one record exists.
        if (count > 0) {
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }
        yield()

        val rawConversationMap = hashMapOf<String, Conversation>()
        // Only rows of type MST_CONVERSATION are parsed, with each JSON string becoming one map
        // entry under its data ID.
        delegate.loadRawRecords(tabRecords, count, RowType.MST_CONVERSATION) { dataId: String, jsonString: String ->
            rawConversationMap[dataId] = MastodonObjectFactory(logger).createConversation(jsonString)
        }
        yield()

        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]", t1)
        return Pair(tabRecords, rawConversationMap)
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val (tabRecords, rawConversationMap) = delegate.load { getTabRecords() }

            // ユーザが切り替えたのはロードの間だった場合はなにもせず終了
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                // Returning false reports that nothing was applied to the timeline.
                return@execute false
            }

            if (tabRecords.isNullOrEmpty()) {
                // データ0件で終了したらデータ取得開始
                delegate.startInitialFetcher()
            } else {
                // DBから復元した場合

                // 復元処理
                val anyStatusMap = AnyStatusMap(
                    mastodonConversationMap = rawConversationMap
                )
                // Rows are reflected into the timeline before the position is restored and before
                // the new-data fetch starts, so the restore runs against the rows that were just
                // added.
                delegate.reflectToTimeline(tabRecords, anyStatusMap)
                delegate.restoreInitialPosition()
                delegate.startNewDataFetcher()
                f.mRecyclerViewPresenter.requestFocus()
            }

            return@execute true
        }
    }
}
