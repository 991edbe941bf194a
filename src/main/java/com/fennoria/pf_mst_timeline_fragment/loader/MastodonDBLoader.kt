/*
 * Loads a Mastodon timeline tab's cached records from the local database and shows them in a
 * TimelineFragment's list. getTabRecords reads the tab's records, stores the newest update time
 * and turns each stored JSON row into a Status keyed by its data id string. Both public loaders
 * run that read through delegate.execute and delegate.load. Each then calls
 * restoreDBLoadStateIfAccountIdChanged before touching the list, so a result made invalid by an
 * account change is dropped. loadAndReplaceAsync swaps the list in while keeping the scroll
 * position, and loadDbAsync does the first fill and starts fetchers.
 */
package com.fennoria.pf_mst_timeline_fragment.loader

import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.pf_mst_timeline_fragment.usecase.UserTootsUtil
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.loader.DBLoaderDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.loader.TabRecordLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent

class MastodonDBLoader(private val f: TimelineFragment) : KoinComponent {
    private val logger: MyLogger = f.logger
    val viewModel: TimelineFragmentViewModelImpl = f.viewModel
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    private val mPaneInfo = f.paneInfo

    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<String, Status>> {
        val startMsec = System.currentTimeMillis()
        // With no tab id, this returns a null list and an empty map, which both callers handle as
        // an empty result.
        val tabId = f.pagerFragmentViewModel.tabIdOrCreate ?: return Pair(null, emptyMap())

        // The tab's unread data id is loaded into the delegate before the records are read.
        delegate.loadUnreadDataId(tabId)

        // Each yield gives other coroutines a turn between steps and lets a cancelled load stop
        // there.
        yield()

        val tabRecordList = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecordList.size}] elapsed[{elapsed}ms]", startMsec)

        val size = tabRecordList.size
        // An empty list leaves lastLoadedTime unchanged.
        if (size > 0) {
            // 取得できた一番新しい時刻を記憶しておく
            f.pagerFragmentViewModel.lastLoadedTime = tabRecordList[0].updatedAt
        }

        yield()


        // データ変換
        val statusMap = HashMap<String, Status>()
        val rowType = RowType.MST_STATUS
        // A new factory parses each record's JSON into a Status stored under its data id. If an id
        // repeats, the last parsed Status wins.
        delegate.loadRawRecords(tabRecordList, size, rowType) { did, json ->
            statusMap[did] =  MastodonObjectFactory(logger).createStatus(json)
        }

        yield()

        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId] [${tabRecordList.size}items] elapsed[{elapsed}ms]", startMsec)
        return Pair(tabRecordList, statusMap)
    }

    // DBからデータを取得して置き換える処理(上部未読を閉じる操作など)
    suspend fun loadAndReplaceAsync() {
        delegate.execute {
            val (tabRecordList, statusListMap) = delegate.load {
                getTabRecords()
            }

            // 取得結果が自動更新などのAccountId変更で無効な場合、処理を中断
            val needTreatCanceledLater = delegate.restoreDBLoadStateIfAccountIdChanged()
            // Returning false tells execute that this load did not finish. The delegate has
            // already restored its load state.
            if (needTreatCanceledLater) return@execute false

            // 更新相当の処理を実行
            if (tabRecordList.isNullOrEmpty()) {
                // An empty result only logs a warning, and the list stays as it is.
                logger.ww("DBがないので処理不要(自動更新からのDBロードなので本来はあり得ないルート)")
            } else {
                delegate.reflectToTimelineWithReplaceKeepPosition(tabRecordList, AnyStatusMap(mastodonStatusListMap = statusListMap), f)
            }

            return@execute true
        }
    }

    /**
     * DBアクセスして初回データをListAdapterにセット
     */
    suspend fun loadDbAsync() {
        delegate.execute {
            // ミュートユーザー tootsの場合はここでミュート判定処理に飛ばす
            if (mPaneInfo.type == PaneType.MST_USER_TOOTS || mPaneInfo.type == PaneType.MST_USER_PINNED_TOOTS) {
                if (UserTootsUtil(f).treatMutedUser()) {
                    // ミュートユーザーの処理をしたので終わり
                    return@execute true
                }
            }

            val (tabRecordList, statusListMap) = delegate.load {
                getTabRecords()
            }

            // 取得結果が自動更新などのAccountId変更で無効な場合、処理を中断
            val needTreatCanceledLater = delegate.restoreDBLoadStateIfAccountIdChanged()
            if (needTreatCanceledLater) return@execute false

            if (tabRecordList.isNullOrEmpty()) {
                // When nothing is cached, the initial fetcher runs instead of reflecting rows.
                delegate.startInitialFetcher()
            } else {
                // リストに反映
                delegate.reflectToTimeline(tabRecordList, AnyStatusMap(mastodonStatusListMap = statusListMap))

                // searchTargetStatusIdが見つかればそれを未読マークとしてセットする
                val searchTargetStatusIdString = mPaneInfo.param.searchTargetStatusIdString
                if (searchTargetStatusIdString != null) {
                    // The search target replaces the unread id only when a loaded record has the
                    // same id string. Otherwise the id from loadUnreadDataId stays.
                    val foundRecord = tabRecordList.firstOrNull {
                        it.did.did == searchTargetStatusIdString
                    }
                    if (foundRecord != null) {
                        logger.dd("found searchTargetStatusId[$searchTargetStatusIdString]")
                        delegate.mUnreadDataId = DataId(searchTargetStatusIdString)
                    }
                }

                // This runs after the unread id may have been replaced, so the restored position
                // can use it.
                delegate.restoreInitialPosition()

                // 標準では最新取得開始（ホームのみoption）
                if (mPaneInfo.type != PaneType.MST_HOME_TIMELINE ||
                    TPConfig.autoLoadAtStartup.value
                ) {
                    // 最新取得
                    delegate.startNewDataFetcher()
                }

                // フォーカスをセット
                f.mRecyclerViewPresenter.requestFocus()
            }

            return@execute true
        }
    }
}
