/*
 * Loads a user-tweets timeline pane from the local database and hands the result to a shared
 * DBLoaderDelegate for display. getTabRecords reads the tab's records, may insert a pinned-tweet
 * record at the top, and parses stored JSON into twitter4j Status objects keyed by data id. It
 * then applies the account's no-retweets and blocks repositories and, depending on the tab's
 * settings, media-only and retweet filters. loadDbAsync and loadAndReplaceAsync both run inside
 * delegate.execute and fetch data through delegate.load. The first either starts an initial fetch
 * or shows the records and then fetches newer data; the second replaces the shown records while
 * keeping the scroll position.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.loader

import com.fennoria.core.AppCache
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.loader.DBLoaderDelegate
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.UserTweetsUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.timeline_repository.repository.UserPinnedTweetRepository
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.TwitterObjectFactory

class UserTweetsDBLoader(private val f: TimelineFragment) {

    val viewModel = f.viewModel
    private val delegate =
        DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)
    private val paneInfo = f.paneInfo
    private val logger = f.logger

    /**
     * The pane parameter's screen name wins over the tab account's screen name; when both are
     * null, no pinned tweet is added.
     */
    private val targetScreenName = f.paneInfo.param.screenName
            ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName

    /**
     * Returns (null, empty map) when there is no tab id. Otherwise it returns the records after
     * all filters, which may be a new filtered list, together with every Status parsed along the
     * way.
     */
    private suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, Status>> {

        val startMills = System.currentTimeMillis()
        val tabId = f.pagerFragmentViewModel.tabIdOrCreate
                ?: return Pair(null, emptyMap())
        delegate.loadUnreadDataId(tabId)
        // Each yield between stages lets other coroutines run and throws if the calling coroutine
        // has been cancelled, so a stale load stops early.
        yield()

        // TabRecordsの取得
        val loader = TabRecordLoader(logger)
        val tabRecords = loader.loadTabRecords(paneInfo, tabId)
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[${tabRecords.size}] elapsed[{elapsed}ms]",
            startMills)
        // 固定ツイート追加前の件数
        val loadedCount = tabRecords.size
        // The first record's updatedAt becomes the pager's last loaded time; an empty result
        // leaves the previous value unchanged.
        tabRecords.let {
            if (loadedCount > 0) {
                f.pagerFragmentViewModel.lastLoadedTime = it[0].updatedAt
            }
        }
        yield()

        // 固定ツイートを追加する
        tabRecords.let { nonNullTabRecords ->
            if (paneInfo.type == PaneType.TW_USER_TWEET) {
                if (TPConfig.showPinnedTweets.value) {
                    // A pinned record is only added when the tab already has stored records, so an
                    // empty tab stays empty and loadDbAsync still starts the initial fetcher.
                    if (loadedCount > 0) {
                        val targetScreenName2 = targetScreenName
                        if (targetScreenName2 != null) {
                            logger.dd("固定ツイートの取得: [$targetScreenName2]")

                            val pinnedTweetRepository = UserPinnedTweetRepository(f.logger)
                            pinnedTweetRepository.getOrFetchPinnedTweet(
                                targetScreenName2,
                                f.tabAccountId
                            )?.let {
                                val pinnedTweetState = it.second
                                // A pinned id of 0 marks a user with no pinned tweet, so nothing
                                // is inserted.
                                if (pinnedTweetState.pinnedTweetId == 0L) {
                                    logger.dd("固定ツイート未設定ユーザーなので追加不要")
                                } else {
                                    logger.dd("固定ツイートが DB にあったので追加する[${pinnedTweetState.pinnedTweetId}]")
                                    // Inserted at index 0 so it shows first; loadedCount was taken
                                    // before this insert and still counts only the stored records.
                                    nonNullTabRecords.add(
                                        0,
                                        makePinnedTweetTabRecord(
                                            pinnedTweetState.pinnedTweetId,
                                            pinnedTweetState.updatedAt
                                        )
                                    )
                                }
                            } ?: run {
                                logger.dd("固定ツイートが DB にも API にもなかった")
                            }
                        }
                    }
                }
            }
        }
        yield()

        val statusMap = HashMap<Long, Status>()
        // Each raw JSON string is parsed into a Status keyed by its data id; a repeated id
        // overwrites the earlier entry.
        delegate.loadRawRecords(tabRecords, loadedCount, RowType.STATUS) { did, jsonObjectString ->
            statusMap.put(did.toLong(), TwitterObjectFactory.createStatus(jsonObjectString))
        }
        yield()
        logger.ddWithElapsedTime(
            " loaded [${paneInfo.tabKey}] tabId=[${tabId}][${tabRecords.size}items] elapsed[{elapsed}ms]",
            startMills
        )

        val accountId = f.tabAccountId
        val twNoRetweetsIdsRepo = AppCache.getTwNoRetweetsIdsRepository(accountId)
        // Both repositories receive the same tabRecords and statusMap, with the no-retweets step
        // running before the blocks step.
        twNoRetweetsIdsRepo.removeRetweetsInNoRetweetsIdsToTabRecords(tabRecords, statusMap, logger)

        val twBlocksTweetIdsRepo = AppCache.getTwBlocksTweetIdsRepository(accountId)
        twBlocksTweetIdsRepo.removeBlockingTweetsTabRecords(tabRecords, statusMap, logger)

        // The media filter runs first and the retweet filter then works on its output, so a tab
        // with both settings keeps only original tweets that have media.
        val tabRecords2 = if (paneInfo.param.isUserTweetMediaTab()) {
            logger.dd("メディアタブなので filter する: size=[${tabRecords.size}], statusMap=${statusMap.size}")
            filterMediaData(tabRecords, statusMap)
        } else {
            tabRecords
        }
        val tabRecords3 = if (paneInfo.param.retweetDisabled) {
            logger.dd("RT非表示タブなので filter する: size=[${tabRecords.size}], statusMap=${statusMap.size}")
            removeRetweets(tabRecords2, statusMap)
        } else {
            tabRecords2
        }
        return Pair(tabRecords3, statusMap)
    }

    /**
     * Keeps only STATUS rows whose displayed status, or the original when it is a retweet, has a
     * media URL according to mediaUrlDispatcher. Non-status rows and rows without a status are
     * dropped. For example, 10 records with 3 media tweets give 3.
     */
    private fun filterMediaData(tabRecords: List<TabRecord>, statusMap: HashMap<Long, Status>): List<TabRecord> {
        preLoadStatusMapIfNeed(statusMap, tabRecords)

        val startMills = System.currentTimeMillis()
        val mediaUrlDispatcher = f.mediaUrlDispatcher
        val ret = tabRecords.filter { tabRecord ->
            if (tabRecord.rowType == RowType.STATUS) {
                val status = statusMap[tabRecord.didAsLong]
                val dispStatus = StatusListData(tabRecord.didAsLong, status).status
                if (dispStatus != null) {
                    mediaUrlDispatcher.hasMediaUrl(dispStatus.getRetweetedStatusOrStatus())
                } else {
                    false
                }
            } else {
                false
            }
        }
        logger.ddWithElapsedTime("result: size=[${tabRecords.size} -> ${ret.size}] [{elapsed}ms]", startMills)
        return ret
    }

    /**
     * Keeps only STATUS rows that have a status and are not retweets; all other rows are dropped.
     */
    private fun removeRetweets(tabRecords: List<TabRecord>, statusMap: HashMap<Long, Status>): List<TabRecord> {
        preLoadStatusMapIfNeed(statusMap, tabRecords)

        val startMills = System.currentTimeMillis()
        val ret = tabRecords.filter { tabRecord ->
            if (tabRecord.rowType == RowType.STATUS) {
                val status = statusMap[tabRecord.didAsLong]
                val dispStatus = StatusListData(tabRecord.didAsLong, status).status
                dispStatus != null && !dispStatus.isRetweet
            } else {
                false
            }
        }
        logger.ddWithElapsedTime("result: size=[${tabRecords.size} -> ${ret.size}] [{elapsed}ms]", startMills)
        return ret
    }

    private fun preLoadStatusMapIfNeed(
        statusMap: HashMap<Long, Status>,
        tabRecords: List<TabRecord>
    ) {
        // Preloads when fewer than half of the records have a parsed status, using integer
        // division. With 40 records, 15 statuses gives 15 < 20 and triggers a preload, while 20
        // does not. With 41 records the threshold is also 20.
        val preLoadRequired = statusMap.size < (tabRecords.size / 2)
        if (preLoadRequired) {
            // 事前読み込み
            val startMills = System.currentTimeMillis()
            delegate.preLoadAllRawRecords(tabRecords, statusMap)
            logger.ddWithElapsedTime(
                "Status事前ロード完了: size=[${tabRecords.size}], statusMap=${statusMap.size} [{elapsed}ms]",
                startMills
            )
        }
    }

    suspend fun loadDbAsync() {
        delegate.execute {
            val mutedKeywordsMap = UserTweetsUtil(f).treatMutedUser()
            // When treatMutedUser returns true, the load ends here with success and no records are
            // read.
            if (mutedKeywordsMap) {
                return@execute true
            }

            val (tabRecords, statusMap) = delegate.load {
                getTabRecords()
            }
            // If the account changed during the load, the results are discarded and execute gets
            // false.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }
            tabRecords.let {
                // A null result (no tab id) and an empty list are treated alike and start the
                // initial fetcher.
                if (it == null || it.isEmpty()) {
                    // DBがからの場合
                    // 初期データ取得
                    delegate.startInitialFetcher()
                    return@execute true
                } else {
                    delegate.reflectToTimeline(it, AnyStatusMap(statusMap))

                    // 前後ツイートの場合は対象ツイート位置にスクロールする
                    val searchTargetStatusId = paneInfo.param.searchTargetStatusIdLong
                    // -1 means this is not a surrounding-tweets search. When the target id is
                    // among the loaded records, it becomes the unread data id before
                    // restoreInitialPosition is called.
                    if (searchTargetStatusId != -1L) {
                        it.find { record -> record.didAsLong == searchTargetStatusId }.let { found ->
                            if (found != null) {
                                logger.dd("found searchTargetStatusId[$searchTargetStatusId]")
                                delegate.mUnreadDataId = DataId(searchTargetStatusId)
                            }
                        }
                    }
                    delegate.restoreInitialPosition()
                    // Search mode skips fetching new data; the normal path fetches only after the
                    // stored records have been shown and the position restored.
                    if (searchTargetStatusId != -1L) {
                        // 前後ツイート検索時は自動リロードしない
                        logger.dd("前後ツイート検索モードなので自動リロードしない(前画面でリロード済)")
                    } else {
                        // DB読み込み完了後に新規データをリロードする
                        delegate.startNewDataFetcher()
                    }
                    f.mRecyclerViewPresenter.requestFocus()
                }
            }
            true
        }
    }

    /**
     * Builds an in-memory record with rid 0 and no data, flagged as pinned and stamped with the
     * pinned state's updatedAt.
     */
    private fun makePinnedTweetTabRecord(pinnedTweetId: Long, updatedAt: Long): TabRecord {
        val record = TabRecord()
        record.rid = 0L // ダミーIDにする
        record.rowType = RowType.STATUS
        record.did = DataId(pinnedTweetId)
        record.data = null
        record.updatedAt = updatedAt
        record.pinnedTweet = true
        return record
    }

    /**
     * Unlike loadDbAsync, this skips the muted-user check and starts no fetcher. An empty result
     * is only logged, and the existing timeline is left as it is.
     */
    suspend fun loadAndReplaceAsync() {
        delegate.execute {
            // TabRecordsの取得
            val (tabRecords, statusMap) = delegate.load {
                getTabRecords()
            }
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }
            if (tabRecords.isNullOrEmpty()) {
                // DBがなにもない → この処理は自動更新からの処理なので本来ここには来ないルート
                logger.ww("DBがないので処理不要(自動更新からのDBロードなので本来はあり得ないルート)")
            } else {
                delegate.reflectToTimelineWithReplaceKeepPosition(tabRecords, AnyStatusMap(statusMap), f)
            }
            true
        }
    }
}
