/*
 * Loads a direct-message conversation tab from the local database and shows it in the timeline
 * before any server request. getTabRecords resolves the tab id, reads its records, saves the first
 * record's update time, and parses each conversation row's raw JSON into a map keyed by data id.
 * loadDbAsync runs that through the delegate and stops early if the account changed meanwhile.
 * Otherwise it starts an initial fetch for an empty tab, or shows the stored rows, restores the
 * position and fetches newer data.
 */
package com.fennoria.pf_fediverse.mst_timeline.loader

import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.timeline_repository.loader.TabRecordLoader
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Conversation
import org.koin.core.component.KoinComponent

class MstDMThreadListDBLoader(private val f: LegacyTimelineFragment) : KoinComponent {
    private val logger = f.logger

    val viewModel = f.viewModel
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    private val mPaneInfo = f.paneInfo

    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Conversation>> {
        val startMills = System.currentTimeMillis()
        // Without a tab id the result is null records, which loadDbAsync treats like an empty tab.
        val tabId = f.pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, emptyMap())
        delegate.loadUnreadDataId(tabId)
        // Each yield lets other coroutines run between the database steps.
        yield()

        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)

        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecords.size}] elapsed[{elapsed}ms]", startMills)

        val tabRecordsSize = tabRecords.size
        if (tabRecordsSize > 0) {
            // Guarded by the size check, so index 0 exists.
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }
        yield()

        val conversationMap = HashMap<String, Conversation>()
        delegate.loadRawRecords(tabRecords, tabRecordsSize, RowType.MST_CONVERSATION) { dataId, rawJson ->
            val conversation = MastodonObjectFactory(
                logger = logger
            ).createConversation(rawJson)
            // A repeated dataId overwrites the earlier conversation in the map.
            conversationMap[dataId] = conversation
        }
        yield()

        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]", startMills)

        return Pair(tabRecords, conversationMap)
    }

    /*
        DBから読み込む
     */
    suspend fun loadDbAsync() {
        delegate.execute {
            val (tabRecords, conversationMap) = delegate.load {
                getTabRecords()
            }

            // Returning false discards the loaded rows, because they belong to the previous
            // account.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }

            // サーバ問い合わせに先立ち、DBデータをアダプターに追加する
            if (tabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                delegate.reflectToTimeline(tabRecords, AnyStatusMap(mstConversationMap = conversationMap))
                delegate.restoreInitialPosition()
                delegate.startNewDataFetcher()
                f.mRecyclerViewPresenter.requestFocus()
            }
            true
        }
    }
}
