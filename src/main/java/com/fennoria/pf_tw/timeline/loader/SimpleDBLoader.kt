/*
 * Reads a pane's saved timeline rows from the local database, rebuilds each status from its stored
 * JSON, drops retweets and tweets that the tab account's no-retweets and blocks repositories
 * target, and gives the result to DBLoaderDelegate to display. Both public methods run their work
 * inside delegate.execute, load through getTabRecords, and return false without showing anything
 * if restoreDBLoadStateIfAccountIdChanged reports a change. loadAndReplaceAsync only swaps the
 * displayed rows. loadDbAsync also starts fetching, restores the position and takes focus.
 */
package com.fennoria.pf_tw.timeline.loader

import org.koin.core.component.KoinComponent

import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.util.TwitterObjectFactory2
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.loader.TabRecordLoader

import kotlinx.coroutines.yield

import twitter4j.Status

internal class SimpleDBLoader(
    private val f: PagerFragmentImpl,
    val viewModel: LegacyTimelineFragmentViewModelImpl
) : KoinComponent {
    private val logger = f.logger
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    private val mPaneInfo = f.paneInfo

    /**
     * Passes a null or empty record list straight to the replace call, unlike loadDbAsync, and
     * never starts a fetcher or moves focus.
     */
    suspend fun loadAndReplaceAsync() {
        delegate.execute {
            val result = delegate.load { getTabRecords() }
            val (tabRecordsOrNull, noRetweetsStatusMap) = result
            // Checked after the load finishes, so rows read for one account are never applied once
            // the pane's account has changed.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }
            delegate.reflectToTimelineWithReplaceKeepPosition(
                tabRecordsOrNull,
                AnyStatusMap(noRetweetsStatusMap),
                f,
            )
            return@execute true
        }
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val result = delegate.load {
                getTabRecords()
            }
            val (tabRecordsOrNull, noRetweetsStatusMap) = result

            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }

            // データ無しの場合の対応
            if (tabRecordsOrNull.isNullOrEmpty()) {
                // An empty or missing result goes to the initial fetcher instead of reflecting,
                // restoring position or focusing.
                delegate.startInitialFetcher()
                return@execute true
            }

            // 画面に反映
            delegate.reflectToTimeline(tabRecordsOrNull, AnyStatusMap(noRetweetsStatusMap))

            // 初期位置を復元
            delegate.restoreInitialPosition()

            // データ取得
            if (mPaneInfo.type == PaneType.TW_HOME_TIMELINE) {
                // 自動取得
                if (TPConfig.autoLoadAtStartup.value) {
                    // DB表示後の自動ロード開始
                    delegate.startNewDataFetcher()
                }
            } else {
                // 常時ロード
                delegate.startNewDataFetcher()
            }

            // フォーカス処理
            f.mRecyclerViewPresenter.requestFocus()

            return@execute true
        }
    }

    /**
     * Returns null records with an empty map when no tab id is available. Otherwise it returns the
     * loaded records with a map from status id to parsed Status.
     */
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, Status>> {
        val startMilliSeconds = System.currentTimeMillis()

        // DBから読み込む
        // まずtabId確認
        val tabId = f.pagerFragmentViewModel.tabIdOrCreate
        if (tabId == null) {
            return Pair(null, emptyMap())
        }

        // 未読ID取得
        delegate.loadUnreadDataId(tabId)

        // Each yield is a suspension point between database and parsing steps, so a cancelled
        // caller stops here and other coroutines get a turn.
        yield()

        // ステータスデータ取得(DBから復帰)
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime(
            "loaded tab records tabId[$tabId], count[${tabRecords.size}] elapsed[{elapsed}ms]",
            startMilliSeconds
        )

        // 最新レコードの更新日時を最終ロード時刻とする
        val recordCount = tabRecords.size
        if (recordCount > 0) {
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }

        yield()

        val statusMap = HashMap<Long, Status>()

        // The did value is parsed with toLong, so a non-numeric stored id throws
        // NumberFormatException and aborts the load.
        delegate.loadRawRecords(tabRecords, recordCount, RowType.STATUS) { did: String, json: String ->
            statusMap[did.toLong()] = TwitterObjectFactory2.createStatus(json)
        }

        yield()

        val key = mPaneInfo.tabKey
        logger.ddWithElapsedTime(
            " loaded [$key] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]",
            startMilliSeconds
        )

        val tabAccountId = f.tabAccountId
        // リツイート非表示ユーザのリツイートを削除
        val retweetIdsRepository = AppCacheTwitter.getTwNoRetweetsIdsRepository(tabAccountId)
        retweetIdsRepository.removeRetweetsInNoRetweetsIdsToTabRecords(
            tabRecords,
            statusMap,
            logger
        )
        // ブロック中ユーザのツイートを削除
        val blockTweetIdsRepository = AppCacheTwitter.getTwBlocksTweetIdsRepository(tabAccountId)
        // The cast only changes the static type to the nullable-value map that the blocks
        // repository takes. The same map instance is passed, and generics are erased at runtime,
        // so no conversion happens.
        @Suppress("UNCHECKED_CAST")
        blockTweetIdsRepository.removeBlockingTweetsTabRecords(
            tabRecords,
            statusMap as HashMap<Long, Status?>,
            logger
        )
        return Pair(tabRecords, statusMap)
    }
}
