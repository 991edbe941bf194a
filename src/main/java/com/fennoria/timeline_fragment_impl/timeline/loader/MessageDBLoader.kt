/*
 * Restores a tab's direct-message timeline from the local database. getTabRecords resolves the
 * current tab, loads unread ids, reads up to a configured number of tab records ordered by did
 * descending, and has DBLoaderDelegate fill a map of messages by id. loadDbAsync runs that through
 * the delegate, stops if the account changed, then either starts the initial fetcher or shows the
 * stored records and fetches newer data.
 */
package com.fennoria.timeline_fragment_impl.timeline.loader

import com.fennoria.db_api.model.TabRecord
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import kotlinx.coroutines.yield

import twitter4j.DirectMessage

internal class MessageDBLoader(private val fragment: TimelineFragment) {
    private val delegate = DBLoaderDelegate(fragment)
    private val paneInfo = fragment.paneInfo
    private val logger = fragment.logger

    /**
     * Gives (null, empty map) when no tab id is available; otherwise the records and the filled
     * message map.
     */
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, DirectMessage>> {
        val loadStartTime = System.currentTimeMillis()

        // 現在のタブ情報を取得
        val currentTabId = fragment.pagerFragmentViewModel.tabIdOrCreate
            ?: return Pair(null, mapOf())
        delegate.loadUnreadDataId(currentTabId)

        // Each yield lets other coroutines run and ends the load here if this coroutine was
        // cancelled.
        yield()

        // DB からデータを取得
        val limit = TPConfig.saveRecordCountWithoutTimeline.value.toInt() // ディスクから読み込むレコード数
        logger.dd("limit[$limit]")
        val tabRecords = fragment.tabDataStore.getTabRecordListOrderByDidDesc(currentTabId, limit)
        val tabRecordsSize = tabRecords.size
        // An empty result leaves lastLoadedTime as it was.
        if (tabRecordsSize > 0) {
            // 読み込んだ先頭データの更新日時を設定
            fragment.pagerFragmentViewModel.lastLoadedTime = tabRecords[0].updatedAt
        }
        logger.ddWithElapsedTime("loaded tab records tabId[$currentTabId], count[$tabRecordsSize] elapsed[{elapsed}ms]", loadStartTime)

        yield()

        // DB から取得した did に対応する DM を取得して idDirectMessageMap にセット
        val idDirectMessageMap = HashMap<Long, DirectMessage>()
        delegate.loadRawRecords(tabRecords, tabRecordsSize, null, idDirectMessageMap)

        yield()

        // 経過時間はロード開始時点から計測する
        logger.ddWithElapsedTime(
            " loaded [${paneInfo.tabKey}] tabId=[${currentTabId}][${tabRecords.size}items] elapsed[{elapsed}ms]",
            loadStartTime
        )

        return Pair(tabRecords, idDirectMessageMap)
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            // DBからレコードを取得
            val (tabRecords, idDirectMessageMap) = delegate.load {
                getTabRecords()
            }

            //--------------------------------------------------
            // ここまではアカウントIDは変わっていない前提
            // 　→　ここから先でアカウント切り替えがあるかもしれないので確認する
            //--------------------------------------------------
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            // A missing tab id yields null records, so it also takes the initial-fetch path.
            if (tabRecords.isNullOrEmpty()) {
                // 初回ロード
                delegate.startInitialFetcher()
            } else {
                // データベースから復元
                delegate.reflectToTimeline(tabRecords, mapOf(), idDirectMessageMap)
                // Runs after the records are reflected, so there are items to position against.
                delegate.restoreInitialPosition()

                // 最新データとの差分を取得する
                delegate.startNewDataFetcher()

                // フォーカス制御
                fragment.mRecyclerViewPresenter.requestFocus()
            }

            return@execute true
        }
    }
}
