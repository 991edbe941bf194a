/*
 * Loads a timeline pane's stored rows from the local database and shows them, or starts a network
 * refresh when nothing is stored. loadDbAsync guards against running twice through dbLoadState,
 * waits, then runs getTabRecords on the Default dispatcher. getTabRecords reads the unread marker
 * and the newest rows, and for user-tweet panes puts a virtual pinned-tweet row at the head. It
 * then has the delegate resolve the rows into the shared status and DM maps before any media
 * filtering, because the filter reads those maps. The delegate then draws the rows, restores the
 * scroll position from its unread id and may schedule an auto reload.
 */
package com.fennoria.timeline_fragment_impl.timeline.loader

import android.annotation.SuppressLint
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.domain.TabKeyValues
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.repository.UserPinnedTweetRepository
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import java.util.concurrent.CancellationException
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.DirectMessage
import twitter4j.Status

/**
 * The two maps are filled by delegate.loadRawRecords and later read both by the media filter and
 * by reflectToTimeline, so all three must see the same instances.
 */
class DBLoader(private val f: TimelineFragment) {
    @SuppressLint("UseSparseArrays")
    private val mStatusMap: HashMap<Long, Status> = HashMap()

    @SuppressLint("UseSparseArrays")
    private val mDMMap: HashMap<Long, DirectMessage> = HashMap()
    private val delegate: DBLoaderDelegate = DBLoaderDelegate(f)
    private val mPaneInfo: PaneInfo = f.paneInfo
    private val logger: MyLogger = f.logger

    /**
     * Only STATUS rows whose status resolves from mStatusMap and has a media URL survive; direct
     * messages, other row types and unresolved statuses are dropped. It must run after
     * loadRawRecords has filled mStatusMap.
     */
    private fun filterMediaDataIfMediaTab(src: List<TabRecord>): List<TabRecord> {
        if (!mPaneInfo.param.isUserTweetMediaTab) {
            // メディアタブでない場合はフィルタせず即返す
            return src
        }

        logger.dd("メディアタブなので filter する: size=[${src.size}]")

        val mediaUrlDispatcher = f.mediaUrlDispatcher

        val result = src.filter { tabRecord ->
            if (tabRecord.rowType == RowType.STATUS) {
                // The map lookup is null for a did that loadRawRecords did not put in mStatusMap.
                val statusListData = StatusListData(tabRecord.did, mStatusMap[tabRecord.did]).status
                if (statusListData != null) {
                    // RT の場合は元ツイートがメディアか確認
                    val targetStatus = statusListData.getRetweetedStatusOrStatus()
                    mediaUrlDispatcher.hasMediaUrl(targetStatus)
                } else {
                    false
                }
            } else {
                false
            }
        }
        logger.dd("result: size=[${src.size} -> ${result.size}]")
        return result
    }

    /**
     * Neighbour-tweet search, marked by a searchTargetStatusId other than -1, always reads 300
     * rows. Otherwise the timeline tab uses saveRecordCountForTimeline and every other tab uses
     * saveRecordCountWithoutTimeline.
     */
    private fun getLimit(tabKey: TabKey): Int {
        if (mPaneInfo.param.searchTargetStatusId != -1L) {
            // 前後ツイート検索の場合は固定件数
            return 300
        }

        val tpConfig = if (TabKeyValues.TIMELINE.rawValue == tabKey) {
            TPConfig.saveRecordCountForTimeline
        } else {
            TPConfig.saveRecordCountWithoutTimeline
        }
        return tpConfig.value
    }

    /**
     * Returns null when no tab id can be obtained, which loadDbAsync treats like an empty
     * database. The unread id is stored on the delegate before the rows load, so loadDbAsync can
     * override it later.
     */
    private suspend fun getTabRecords(f: TimelineFragment): List<TabRecord>? {
        val startTime = System.currentTimeMillis()
        val tabKey = mPaneInfo.tabKey

        val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
        if (tabId == null) {
            return null
        }

        run {
            delegate.mUnreadDataId = f.tabRepository.getUnreadDataId(tabId)
            logger.ddWithElapsedTime("loaded unread did [${delegate.mUnreadDataId}][$tabId] elapsed[{elapsed}ms]", startTime)

            yield()
        }

        run {
            val limit = getLimit(tabKey)
            logger.dd("limit[$limit]")
            // The cast to ArrayList is what allows the pinned record to be inserted at index 0
            // below.
            val tabRecordList = f.tabRepository.getTabRecordListOrderByDidDesc(tabId, limit) as ArrayList<TabRecord>
            val size = tabRecordList.size

            // 最終読み込み更新日時
            if (size > 0) {
                // Rows come newest did first, so index 0 carries the latest update time. This runs
                // before the pinned row is inserted, so its updatedAt never feeds lastLoadedTime.
                f.pagerFragmentViewModel.lastLoadedTime = tabRecordList[0].updatedAt
            }

            logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[$size] elapsed[{elapsed}ms]", startTime)
            yield()

            // ユーザーの固定ツイート処理(仮想ツイートレコードとして先頭に挿入する)
            if (mPaneInfo.type == PaneType.USER_TWEET && size > 0) {
                val accountScreenName = f.paneInfo.param.screenName ?: f.pagerFragmentViewModel.getTabAccountScreenName()
                if (accountScreenName != null) {
                    logger.dd("固定ツイートの取得: [$accountScreenName]")
                    val repo = UserPinnedTweetRepository(f.logger)
                    val userPinnedTweet = repo.getOrFetchPinnedTweet(accountScreenName, f.requireContext(), f.tabAccountId)
                    if (userPinnedTweet != null) {
                        // A pinnedTweetId of 0 means the user has no pinned tweet.
                        if (userPinnedTweet.second.pinnedTweetId != 0L) {
                            // pinnedTweet があり、DBに保存済みまたは新規取得できた場合
                            logger.dd("固定ツイートが DB にあったので追加する[${userPinnedTweet.second.pinnedTweetId}]")

                            // 仮想ツイートレコードを作成し、先頭に追加する
                            val pinnedTweetTabRecord = makePinnedTweetTabRecord(
                                userPinnedTweet.second.pinnedTweetId,
                                userPinnedTweet.second.updatedAt
                            )
                            // The virtual row goes at the head whatever its did, which breaks the
                            // did-descending order for that one row.
                            tabRecordList.add(0, pinnedTweetTabRecord)
                        } else {
                            logger.dd("固定ツイート未設定ユーザーなので追加不要")
                        }
                    } else {
                        logger.dd("固定ツイートが DB にも API にもなかった")
                    }
                }
            }

            yield()

            // size was taken before the pinned insertion, so for a pinned user pane it is one less
            // than tabRecordList.size.
            delegate.loadRawRecords(tabRecordList, size, mStatusMap, mDMMap)

            yield()

            logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId][${tabRecordList.size}items] elapsed[{elapsed}ms]", startTime)
            return filterMediaDataIfMediaTab(tabRecordList)
        }
    }

    /**
     * Builds an in-memory row with rid 0 and pinnedTweet set, carrying only the tweet id and time.
     * It lets the pinned tweet be told apart from a regular row with the same did.
     */
    private fun makePinnedTweetTabRecord(did: Long, updatedAt: Long): TabRecord {
        return TabRecord().apply {
            rid = 0 // 仮想レコード設定
            rowType = RowType.STATUS // ステータス設定
            this.did = did // pinnedTweetId
            data = null // null設定
            this.updatedAt = updatedAt // 更新日時
            pinnedTweet = true // フラグ設定
        }
    }

    // DB -> listData反映処理
    suspend fun loadDbAsync() {
        // The flow is: load on a background dispatcher, check for an account switch, then either
        // refresh (no data) or show the data. dbLoadState ends as done, or as not-yet so the load
        // can run again.
        logger.dd("preparing..., job: " + f.jobStatus)
        // setRunning returns false when a load is already in progress, and the state is left
        // untouched.
        if (!f.viewModel.dbLoadState.setRunning()) {
            logger.ww("多重実行防止のため終了")
            return
        }

        try {
            // アカウント切替検出
            val accountChecker = AccountChangeDetector(f.accountProvider)

            run {
                logger.dd("delaying...")
                delay(300)
            }

            // DB読み込み処理
            logger.dd("start")
            val dataAll = FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.Default) {
                    logger.dd("start, dbLoadState[${f.viewModel.dbLoadState}]")
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                    getTabRecords(f)
                }
            }
            // 最終DB読み込み時刻からの経過時間
            val lastLoadedTimeElapsedSec = f.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            if (dataAll != null) {
                logger.dd("elapsed[" + lastLoadedTimeElapsedSec + "sec]")
            }

            // The loaded rows are discarded and the state is reset, so a later call reloads for
            // the new account.
            if (accountChecker.isAccountIdChanged) {
                // DB読み込み中にアカウントIDが変わったので再実行用にステータスを戻す
                logger.dd("再実行用にステータスを戻す dbLoadState[${f.viewModel.dbLoadState}]")
                f.viewModel.dbLoadState.setNotYet()
                return
            }

            // Null means no tab id was available. Either case starts a pull-to-refresh style load.
            if (dataAll == null || dataAll.isEmpty()) {
                // DBにデータなし => 自動ロード
                logger.dd("done : DBがないので自動ロードする")

                delay(100)
                logger.dd("自動ロード開始")
                // スワイプで更新中の表示
                f.swipeRefreshLayoutRefreshing = true
                f.onRefresh()
            } else {
                // 読み込みデータあり
                delegate.reflectToTimeline(dataAll, mStatusMap, mDMMap)

                val searchTargetStatusId = mPaneInfo.param.searchTargetStatusId
                // If the searched tweet is among the loaded and possibly media-filtered rows, it
                // replaces the unread id so that restoreInitialPosition scrolls to it. Otherwise
                // the stored unread id is kept.
                if (searchTargetStatusId != -1L) {
                    // 検索対象ツイートが読み込まれていれば初期位置とする
                    dataAll.firstOrNull { it.did == searchTargetStatusId }?.let { foundTabRecord ->
                        logger.dd("found searchTargetStatusId[$searchTargetStatusId]")
                        delegate.mUnreadDataId = searchTargetStatusId
                    }
                }

                // 初期位置を復元する
                delegate.restoreInitialPosition()

                if (searchTargetStatusId != -1L) {
                    // 前後ツイート検索対応: 自動リロードしない
                    logger.dd("前後ツイート検索モードなので自動リロードしない(前画面でリロード済)")
                } else {
                    // リロードされるのは次のいずれかの場合
                    // ・タイムライン以外のパネルの場合
                    // ・タイムラインパネルの場合、「アプリ起動時に自動更新」設定が有効の場合
                    if (mPaneInfo.type != PaneType.TIMELINE || TPConfig.autoLoadAtStartup.value) {
                        // Launched on its own, so this function reaches setDone without waiting.
                        // After 300 ms only the fragment that is current at that moment reloads.
                        f.coroutineTarget.launch {
                            delay(300)

                            if (f.isCurrentFragment) {
                                logger.dd("オートリロード開始(仮想タブ切替)")
                                f.onActivatedOnViewPagerCompat()
                            } else {
                                logger.dd("カレントタブではないのでオートリロードしない")
                            }
                        }
                    }
                }
                f.mRecyclerViewPresenter.requestFocus()
            }

            // ステータスを戻す
            f.viewModel.dbLoadState.setDone()
            logger.dd("終了")
        } catch (e: CancellationException) {
            logger.ww("cancellation detected")
            // ステータスを戻す
            f.viewModel.dbLoadState.setNotYet()
        }
    }
}
