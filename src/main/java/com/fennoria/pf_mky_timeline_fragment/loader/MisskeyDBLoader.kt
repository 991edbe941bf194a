/*
 * Loads a timeline pane's cached tab records from the local DB, rebuilds Misskey objects from each
 * stored JSON row keyed by data id, and hands both to DBLoaderDelegate to show in the fragment's
 * timeline. The three private getters run the same steps: get or create the tab id, load the
 * unread data id, read the records, store the first record's updatedAt as the last loaded time,
 * then parse the rows. They differ only in the row type they request and the factory method that
 * parses each row. The two public entry points run inside delegate.execute, drop the loaded data
 * if the account changed while loading, and otherwise reflect it. The yield calls between steps
 * give a cancelled coroutine a chance to stop before the next DB step.
 */
package com.fennoria.pf_mky_timeline_fragment.loader

import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.pf_mky_timeline_fragment.usecase.UserNotesUtil
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.loader.DBLoaderDelegate
import com.fennoria.shared_core.MisskeyIdConverter
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.loader.TabRecordLoader

import java.util.HashMap

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.yield

import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note

import org.koin.core.component.KoinComponent

class MisskeyDBLoader(private val f: TimelineFragment): KoinComponent {
    private val logger: MyLogger = f.logger
    val viewModel: TimelineFragmentViewModelImpl = f.viewModel
    /**
     * Shares this fragment's view model, the main activity view model and the fragment itself, so
     * unread id, load state and fetchers all live in the delegate.
     */
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    private val mPaneInfo: PaneInfo = f.paneInfo

    // タブレコード取得
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Note>> {
        val start = System.currentTimeMillis()

        // A null tab id comes back as a null record list, and callers treat it like an empty one:
        // loadAndReplaceAsync reflects nothing and loadDbAsync starts the initial fetcher.
        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
                ?: return Pair(null, emptyMap()) // 続きが必要だけどタブ生成失敗してる場合には null を返して呼び出し元で判断させる

        delegate.loadUnreadDataId(tabId)

        // キャンセルを考慮
        yield()

        // tabId を使って TabRecord を取得する
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        val recordCount = tabRecords.size
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[$recordCount] elapsed[{elapsed}ms]", start)

        if (recordCount > 0) {
            val newestRecord = tabRecords[0]
            // Only the first record is read here, so the value stored as last loaded time depends
            // on the order TabRecordLoader returns.
            f.pagerFragmentViewModel.setLastLoadedTime(newestRecord.updatedAt)
        }

        // キャンセルを考慮
        yield()

        // JSON からノートを復元する
        val rawRecords = HashMap<String, Note>()
        // Rows go into a HashMap keyed by data id, so a duplicate id keeps the note parsed last; a
        // new MisskeyObjectFactory is made for each row.
        delegate.loadRawRecords(tabRecords, recordCount, RowType.MKY_NOTE) { did, row ->
            rawRecords[did] = MisskeyObjectFactory(logger).createNote(row)
        }

        // キャンセルを考慮
        yield()

        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]", start)
        return Pair(tabRecords, rawRecords)
    }

    // タブレコード取得
    private suspend fun getTabRecordsForFavorite(): Pair<List<TabRecord>?, Map<String, IFavoritesResponse>> {
        val start = System.currentTimeMillis()

        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
                ?: return Pair(null, emptyMap()) // 続きが必要だけどタブ生成失敗してる場合には null を返して呼び出し元で判断させる

        delegate.loadUnreadDataId(tabId)

        // キャンセルを考慮
        yield()

        // tabId を使って TabRecord を取得する
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        val recordCount = tabRecords.size
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[$recordCount] elapsed[{elapsed}ms]", start)

        if (recordCount > 0) {
            val newestRecord = tabRecords[0]
            f.pagerFragmentViewModel.setLastLoadedTime(newestRecord.updatedAt)
        }

        // キャンセルを考慮
        yield()

        // JSON からお気に入りを復元する
        val rawRecords = HashMap<String, IFavoritesResponse>()
        // Same flow as getTabRecords, but each row is parsed with createFavorite into an
        // IFavoritesResponse.
        delegate.loadRawRecords(tabRecords, recordCount, RowType.MKY_NOTE) { did, row ->
            rawRecords[did] = MisskeyObjectFactory(logger).createFavorite(row)
        }

        // キャンセルを考慮
        yield()

        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]", start)
        return Pair(tabRecords, rawRecords)
    }

    // タブレコード取得
    private suspend fun getTabRecordsForUserReaction(): Pair<List<TabRecord>?, Map<String, UsersReactionsResponse>> {
        val start = System.currentTimeMillis()

        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
                ?: return Pair(null, emptyMap()) // 続きが必要だけどタブ生成失敗してる場合には null を返して呼び出し元で判断させる

        delegate.loadUnreadDataId(tabId)

        // キャンセルを考慮
        yield()

        // tabId を使って TabRecord を取得する
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        val recordCount = tabRecords.size
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[$recordCount] elapsed[{elapsed}ms]", start)

        if (recordCount > 0) {
            val newestRecord = tabRecords[0]
            f.pagerFragmentViewModel.setLastLoadedTime(newestRecord.updatedAt)
        }

        // キャンセルを考慮
        yield()

        // JSON からユーザーのリアクションを復元する
        val rawRecords = HashMap<String, UsersReactionsResponse>()
        // Rows are requested as MKY_USER_REACTION and parsed with createUserReaction.
        delegate.loadRawRecords(tabRecords, recordCount, RowType.MKY_USER_REACTION) { did, row ->
            rawRecords[did] = MisskeyObjectFactory(logger).createUserReaction(row)
        }

        // キャンセルを考慮
        yield()

        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecords.size}items] elapsed[{elapsed}ms]", start)
        return Pair(tabRecords, rawRecords)
    }

    /**
     * Reloads the current tab from the DB and replaces the timeline contents while keeping the
     * scroll position; the note map is passed as rawRecordMap.
     */
    suspend fun loadAndReplaceAsync() {
        delegate.execute {
            // 非同期でDBから読み込んでTimelineへ反映
            val (tabRecords, rawRecords) = delegate.load { getTabRecords() }

            // Checked after the load and before any timeline change, so records read for the
            // previous account are never shown; false is returned to execute in that case.
            val accountIdChanged = delegate.restoreDBLoadStateIfAccountIdChanged()
            if (accountIdChanged) {
                // アカウントが切り替わったので取得データはスキップ
                return@execute false
            }

            if (tabRecords.isNullOrEmpty()) {
                logger.ww("DBがないので処理不要(自動更新からのDBロードなので本来はあり得ないルート)")
            } else {
                delegate.reflectToTimelineWithReplaceKeepPosition(tabRecords, AnyStatusMap(rawRecordMap =  rawRecords), f)
            }

            return@execute true
        }
    }

    // DBから読み込んでタイムラインへ表示
    suspend fun loadDbAsync() {
        delegate.execute {
            // パターンが読み込み不要な場合には処理しない
            val treated = if (mPaneInfo.type == PaneType.MKY_USER_NOTES ||
                mPaneInfo.type == PaneType.MKY_USER_PINNED_NOTES) {
                UserNotesUtil(f).treatMutedUser()
            } else {
                false
            }
            if (treated) {
                return@execute true
            }

            // 非同期でDBから読み込んでTimelineへ反映
            var anyStatusMap: AnyStatusMap? = null
            // The getter is chosen by pane type: favorites and emoji reactions use their own
            // parsers, every other type uses plain notes; anyStatusMap is filled inside this
            // lambda.
            val tabRecords = delegate.load {
                when (mPaneInfo.type) {
                    PaneType.MKY_FAVORITE -> {
                        val (tabRecords, rawRecords) = getTabRecordsForFavorite()
                        anyStatusMap = AnyStatusMap(rawFavoriteMap = rawRecords)
                        tabRecords
                    }
                    PaneType.MKY_EMOJI_REACTIONS -> {
                        val (tabRecords, rawRecords) = getTabRecordsForUserReaction()
                        anyStatusMap = AnyStatusMap(rawUserReactionMap = rawRecords)
                        tabRecords
                    }
                    else -> {
                        val (tabRecords, rawRecords) = getTabRecords()
                        anyStatusMap = AnyStatusMap(rawRecordMap = rawRecords)
                        tabRecords
                    }
                }
            }

            val accountIdChanged = delegate.restoreDBLoadStateIfAccountIdChanged()
            if (accountIdChanged) {
                // アカウントが切り替わったので取得データはスキップ
                return@execute false
            }

            // Empty or null records both mean nothing to restore, so the initial fetcher is
            // started instead.
            if (tabRecords.isNullOrEmpty()) {
                // DBが空なので初期取得
                delegate.startInitialFetcher()
            } else {
                // DBから復元
                delegate.reflectToTimeline(tabRecords, anyStatusMap!!)

                // マークされたノートが読み込まれているか確認
                val searchTargetNoteId  = mPaneInfo.param.searchTargetStatusIdString
                logger.dd("searchTargetNoteId[$searchTargetNoteId]")
                if (searchTargetNoteId != null) {
                    // Records store ids in long form, so the Misskey id string is converted before
                    // comparison, while mUnreadDataId still gets the original string.
                    val misskeyId = MisskeyIdConverter(logger).misskeyIdToLongId(searchTargetNoteId).toString()
                    val dataId = tabRecords.find { it.did.did == misskeyId }
                    if (dataId != null) {
                        // 読み込まれている場合のみターゲットIDを反映
                        logger.dd("found searchTargetNoteId[$searchTargetNoteId]")
                        delegate.mUnreadDataId = DataId(searchTargetNoteId)
                    }
                }

                // 前回の位置に戻す
                delegate.restoreInitialPosition()

                // 新着取得
                // HomeTL:オートロードありの場合に取得
                // それ以外:常に取得
                if (mPaneInfo.type != PaneType.MKY_HOME_TIMELINE || TPConfig.autoLoadAtStartup.value) {
                    delegate.startNewDataFetcher()
                }

                // Focus is requested last, after records are shown and the position restored.
                f.mRecyclerViewPresenter.requestFocus()
            }
            return@execute true
        }
    }
}
