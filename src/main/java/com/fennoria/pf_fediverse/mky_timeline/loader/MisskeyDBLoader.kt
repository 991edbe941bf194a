/*
 * Loads a Misskey pane's cached rows from the local database and hands them to the shared legacy
 * timeline code through DBLoaderDelegate. Each private loader resolves the tab id, loads the
 * unread data id, reads the tab records, stores the first record's updatedAt as the last loaded
 * time, and parses each record's raw JSON into a map keyed by data id. loadAndReplaceAsync always
 * reads notes and replaces the list while keeping the scroll position. loadDbAsync picks a loader
 * by pane type, then either starts the initial fetcher when there are no rows, or shows the rows,
 * restores the position and starts the new-data fetcher. Both give up and return false when the
 * account id changed during the load.
 */
package com.fennoria.pf_fediverse.mky_timeline.loader

import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.pf_fediverse.mky_timeline.usecase.UserNotesUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.loader.TabRecordLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent

class MisskeyDBLoader(private val f: LegacyTimelineFragment) : KoinComponent {
    private val logger: MyLogger = f.logger
    val viewModel: LegacyTimelineFragmentViewModelImpl = f.viewModel
    /**
     * The delegate is shared by every step below: it holds the unread data id, runs the load and
     * fetchers, and places rows in the timeline.
     */
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    internal val mPaneInfo: PaneInfo = f.paneInfo

    /**
     * Returns a null list and an empty map when no tab id is available. Otherwise it returns the
     * records in loader order, plus notes keyed by data id string.
     */
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Note>> {
        // タブレコードがなければ、テーブルと初期レコードを作成する
        val loadStartTimeMillis = System.currentTimeMillis()
        // A null tab id ends the load early, and the null list sends loadDbAsync to its empty
        // branch, which starts the initial fetcher.
        val tabId = f.pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, emptyMap())
        delegate.loadUnreadDataId(tabId)

        // 指定されたタブIDのタイムラインデータを読み込む
        yield()
        // Each yield() between steps gives other coroutines a turn and lets a cancelled load stop
        // before the next read.
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)

        val tabRecordCount = tabRecords.size
        logger.ddWithElapsedTime(
            "loaded tab records tabId[$tabId], count[$tabRecordCount] elapsed[{elapsed}ms]",
            loadStartTimeMillis
        )

        val loadedRecordCount = tabRecords.size
        if (loadedRecordCount > 0) {
            // Only the first record's updatedAt is stored, and only when the tab has records.
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }

        yield()
        val statusRecords = HashMap<String, Note>()
        // Each raw record is parsed into a Note stored under its data id. If an id repeats, the
        // note parsed last replaces the earlier one.
        delegate.loadRawRecords(tabRecords, loadedRecordCount, RowType.MKY_NOTE) { dataId, json ->
            statusRecords[dataId] = MisskeyObjectFactory(logger).createNote(json)
        }

        yield()
        logger.ddWithElapsedTime(
            " loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecordCount}items] elapsed[{elapsed}ms]",
            loadStartTimeMillis
        )
        return Pair(tabRecords, statusRecords)
    }

    /**
     * Same steps as getTabRecords, but the JSON is parsed as favourites. Rows are still selected
     * with RowType.MKY_NOTE.
     */
    private suspend fun getTabRecordsForFavorite(): Pair<List<TabRecord>?, Map<String, IFavoritesResponse>> {
        // タブレコードがなければ、テーブルと初期レコードを作成する
        val loadStartTimeMillis = System.currentTimeMillis()
        val tabId = f.pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, emptyMap())
        delegate.loadUnreadDataId(tabId)

        // 指定されたタブIDのお気に入りデータを読み込む
        yield()
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)

        val tabRecordCount = tabRecords.size
        logger.ddWithElapsedTime(
            "loaded tab records tabId[$tabId], count[$tabRecordCount] elapsed[{elapsed}ms]",
            loadStartTimeMillis
        )

        val loadedRecordCount = tabRecords.size
        if (loadedRecordCount > 0) {
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }

        yield()
        val apiMisskeyRecords = HashMap<String, IFavoritesResponse>()
        delegate.loadRawRecords(tabRecords, loadedRecordCount, RowType.MKY_NOTE) { dataId, json ->
            apiMisskeyRecords[dataId] = MisskeyObjectFactory(logger).createFavorite(json)
        }

        yield()
        logger.ddWithElapsedTime(
            " loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecordCount}items] elapsed[{elapsed}ms]",
            loadStartTimeMillis
        )
        return Pair(tabRecords, apiMisskeyRecords)
    }

    /**
     * Same steps as getTabRecords, but rows are selected with MKY_USER_REACTION and parsed as user
     * reactions.
     */
    private suspend fun getTabRecordsForUserReaction(): Pair<List<TabRecord>?, Map<String, UsersReactionsResponse>> {
        // タブレコードがなければ、テーブルと初期レコードを作成する
        val loadStartTimeMillis = System.currentTimeMillis()
        val tabId = f.pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, emptyMap())
        delegate.loadUnreadDataId(tabId)

        // 指定されたタブIDのユーザーリアクションデータを読み込む
        yield()
        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)

        val tabRecordCount = tabRecords.size
        logger.ddWithElapsedTime(
            "loaded tab records tabId[$tabId], count[$tabRecordCount] elapsed[{elapsed}ms]",
            loadStartTimeMillis
        )

        val loadedRecordCount = tabRecords.size
        if (loadedRecordCount > 0) {
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }

        yield()
        val apiMisskeyRecords = HashMap<String, UsersReactionsResponse>()
        delegate.loadRawRecords(tabRecords, loadedRecordCount, RowType.MKY_USER_REACTION) { dataId, json ->
            apiMisskeyRecords[dataId] = MisskeyObjectFactory(logger).createUserReaction(json)
        }

        yield()
        logger.ddWithElapsedTime(
            " loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecordCount}items] elapsed[{elapsed}ms]",
            loadStartTimeMillis
        )
        return Pair(tabRecords, apiMisskeyRecords)
    }

    /**
     * Reloads note rows and replaces the visible list while keeping the scroll position. The
     * lambda's true or false is the result given to delegate.execute.
     */
    suspend fun loadAndReplaceAsync() {
        delegate.execute {
            val (tabRecords, statusRecords) = delegate.load {
                getTabRecords()
            }

            // If the account changed during the load, the delegate restores its load state and
            // false is returned before any stale rows are shown.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            delegate.reflectToTimelineWithReplaceKeepPosition(
                tabRecords,
                AnyStatusMap(mkyNoteMap = statusRecords),
                f
            )
            true
        }
    }

    suspend fun loadDbAsync() {
        delegate.execute {

            // For user-notes and pinned-notes panes whose user is muted, the load stops here with
            // true. Nothing is read and no fetcher starts.
            if ((mPaneInfo.type == PaneType.MKY_USER_NOTES || mPaneInfo.type == PaneType.MKY_USER_PINNED_NOTES) &&
                UserNotesUtil(f).treatMutedUser() // ミュートしている場合
            ) {
                return@execute true
            }

            // Assigned inside the load lambda by whichever branch runs, so the map matches the
            // loader that produced tabRecords.
            var anyStatusMap: AnyStatusMap? = null

            val tabRecords = delegate.load {
                // Favourite and emoji-reaction panes need their own parsed types. Every other pane
                // type is read as notes.
                when (mPaneInfo.type) {
                    PaneType.MKY_FAVORITE -> {
                        val (list, map) = getTabRecordsForFavorite()
                        anyStatusMap = AnyStatusMap(mkyFavoriteMap = map)
                        list
                    }
                    PaneType.MKY_EMOJI_REACTIONS -> {
                        val (list, map) = getTabRecordsForUserReaction()
                        anyStatusMap = AnyStatusMap(mkyUserReactionMap = map)
                        list
                    }
                    else -> {
                        val (list, map) = getTabRecords()
                        anyStatusMap = AnyStatusMap(mkyNoteMap = map)
                        list
                    }
                }
            }

            if (delegate.restoreDBLoadStateIfAccountIdChanged()) return@execute false

            // データロード
            if (tabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                // The !! holds because every branch of the when assigns anyStatusMap before the
                // load returns a non-empty list.
                delegate.reflectToTimeline(tabRecords, anyStatusMap!!)
                val searchTargetNoteId = mPaneInfo.param.searchTargetStatusIdString
                logger.dd { "searchTargetNoteId[$searchTargetNoteId]" }
                if (searchTargetNoteId != null) {
                    // Stored data ids hold the numeric form of the Misskey id as a string, so the
                    // search target is converted the same way before it is compared.
                    val noteIdString = MisskeyIdConverter(logger).misskeyIdToLongId(searchTargetNoteId).toString()
                    val found =
                        tabRecords.find { tabRecord -> tabRecord.did.did == noteIdString }
                    if (found != null) {
                        logger.dd { "found searchTargetNoteId[$searchTargetNoteId]" }
                        // The target replaces the unread data id loaded earlier only when it is
                        // among the loaded rows. It is set before restoreInitialPosition runs.
                        delegate.mUnreadDataId = DataId(searchTargetNoteId)
                    }
                }

                delegate.restoreInitialPosition()
                // The home timeline fetches newer data at startup only when autoLoadAtStartup is
                // on. Every other pane type always starts the new-data fetcher.
                if (mPaneInfo.type == PaneType.MKY_HOME_TIMELINE) {
                    if (TPConfig.autoLoadAtStartup.value) {
                        delegate.startNewDataFetcher()
                    }
                } else {
                    delegate.startNewDataFetcher()
                }
                // Focus is requested only after rows are shown and the position is restored.
                f.mRecyclerViewPresenter.requestFocus()
            }
            true
        }
    }
}
