/*
 * Restores a Mastodon timeline pane from the local database and passes the result to a shared
 * loader delegate. Both public entry points run inside delegate.execute and read tab records plus
 * their parsed statuses through getTabRecords. Both also return false if the account changed
 * during the read. loadDbAsync is the first load: with nothing stored it starts an initial fetch;
 * otherwise it shows the stored rows, sets the unread and scroll position and may fetch newer
 * data. loadAndReplaceAsync only swaps the shown rows while keeping the current position.
 */
package com.fennoria.pf_fediverse.mst_timeline.loader

import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.pf_fediverse.mst_timeline.usecase.UserTootsUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.loader.TabRecordLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent

class MastodonDBLoader(private val timelineFragment: LegacyTimelineFragment) : KoinComponent {

    private val logger: MyLogger = timelineFragment.logger

    val viewModel: LegacyTimelineFragmentViewModelImpl = timelineFragment.viewModel
    private val delegate = DBLoaderDelegate(viewModel, timelineFragment.mainActivityViewModel, timelineFragment)

    private val mPaneInfo: PaneInfo = timelineFragment.paneInfo

    //--------------------------------------------------------
    // load from DB
    //--------------------------------------------------------

    suspend fun loadDbAsync() {
        delegate.execute {

            // mute
            if (mPaneInfo.type == PaneType.MST_USER_TOOTS
                || mPaneInfo.type == PaneType.MST_USER_PINNED_TOOTS) {
                // For user and pinned-toot panes, a muted user ends the block before any records
                // are read, returning true just as a normal run does at the end.
                if (UserTootsUtil(timelineFragment).treatMutedUser()){
                    return@execute true
                }
            }

            val (tabRecords: List<TabRecord>?, rawMap ) = delegate.load {
                getTabRecords()
            }
            // This check comes after the read, so records loaded for a previous account are never
            // shown; the block returns false instead.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }

            // Both a null list (no tab id) and an empty one lead to the initial fetcher.
            if (tabRecords.isNullOrEmpty()) {
                // 初回読み込み開始
                delegate.startInitialFetcher()
            } else {
                // ローカルDBからタブ表示復元

                //--------------------------------------------------------
                // タブ表示
                //--------------------------------------------------------
                delegate.reflectToTimeline(
                        tabRecords,
                        AnyStatusMap(
                                mstStatusMap = rawMap
                        )
                )

                // 開いた時点の未読IDを作成
                val searchTargetStatusIdWithAt = mPaneInfo.param.searchTargetStatusIdString
                if (searchTargetStatusIdWithAt != null) {
                    // サーチ位置指定時
                    val dataId = tabRecords.find { it.did.did == searchTargetStatusIdWithAt}
                    if (dataId != null) {
                        // このDB内にサーチで指定されたIDが含まれているとき

                        logger.dd { "found searchTargetStatusId[$searchTargetStatusIdWithAt]" }
                        delegate.mUnreadDataId = DataId(searchTargetStatusIdWithAt)
                    }
                }

                // 前回までに開いていたステータス位置復元
                delegate.restoreInitialPosition()

                // 自動で新しいデータを差分読み込み開始
                if (mPaneInfo.type == PaneType.MST_HOME_TIMELINE) {
                    // ホームの場合は自動取得のフラグしだい
                    if (TPConfig.autoLoadAtStartup.value) {
                        delegate.startNewDataFetcher()
                    }
                } else {
                    // 他のタブの場合は常に取得
                    delegate.startNewDataFetcher()
                }

                timelineFragment.mRecyclerViewPresenter.requestFocus()
            }
            true
        }
    }

    /**
     * Same read and account check as loadDbAsync, but with no mute handling, no initial fetch and
     * no position restore.
     */
    suspend fun loadAndReplaceAsync() {
        delegate.execute {

            val (list, rawMap) = delegate.load {
                getTabRecords()
            }

            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }

            //--------------------------------------------------------
            // タブ表示更新
            //--------------------------------------------------------
            delegate.reflectToTimelineWithReplaceKeepPosition(
                list,
                AnyStatusMap(
                    mstStatusMap = rawMap
                ),
                timelineFragment
            )
            true
        }
    }

    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Status>> {
        val t1 = System.currentTimeMillis()

        // Without a tab id nothing is read, and the null first element sends loadDbAsync to the
        // initial fetcher.
        val tabId = timelineFragment.pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, emptyMap())

        // 未読ID取得
        delegate.loadUnreadDataId(tabId)
        yield() // プログレスのキャンセルイベントを拾うために一度譲る

        val localTabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)

        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${localTabRecords.size}] elapsed[{elapsed}ms]", t1)

        // 最終取得日時を保存
        if (localTabRecords.size > 0) {
            // Only the first record's updatedAt is saved, so the loader's ordering decides which
            // time is stored; an empty result leaves the previous value.
            timelineFragment.pagerFragmentViewModel.setLastLoadedTime(localTabRecords[0].updatedAt)
        }

        yield() // プログレスのキャンセルイベントを拾うために一度譲る

        //---------------------------------------------------------------------
        // タイムライン復元
        //---------------------------------------------------------------------
        val rawMap = HashMap<String, Status>()
        // The JSON of each record is parsed into a Status and stored under its data id string;
        // callers wrap this map as mstStatusMap.
        delegate.loadRawRecords(
            localTabRecords, localTabRecords.size, RowType.MST_STATUS) { did, json ->
                    val s = MastodonObjectFactory(logger).createStatus(json)
                    rawMap[did] = s
                }
        yield() // プログレスのキャンセルイベントを拾うために一度譲る
        // The elapsed time here is measured from t1, so it covers the whole method, including the
        // unread-id load and parsing.
        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${localTabRecords.size}items] elapsed[{elapsed}ms]", t1)

        return Pair(localTabRecords, rawMap)
    }

}
