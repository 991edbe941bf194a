/*
 * Loads a user's tweet tab from the local database and hands the rows to a delegate for display.
 * getTabRecords reads the unread id and the tab records, may put a pinned tweet at the head,
 * parses the stored statuses into one shared id-to-Status map, drops no-retweet and blocked
 * entries, then applies the optional media and retweet filters in that order. Both filters reuse
 * the same map and first fill it in full when fewer than half the rows have a status. loadDbAsync
 * and loadAndReplaceAsync run getTabRecords inside delegate.execute and stop early when the
 * delegate reports an account change.
 */
package com.fennoria.pf_tw.timeline.loader

import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.mediaurldispatcher.hasMediaUrl
import com.fennoria.core_tw.util.TwitterObjectFactory2
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.pf_tw.timeline.usecase.UserTweetsUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.timeline_repository.repository_tw.UserPinnedTweetRepository
import kotlinx.coroutines.yield
import twitter4j.Status

class UserTweetsDBLoader(private val f: LegacyTimelineFragment) {
    val viewModel = f.viewModel
    private val delegate = DBLoaderDelegate(viewModel, f.mainActivityViewModel, f)

    private val mPaneInfo = f.paneInfo
    private val logger = f.logger

    /**
     * The pane parameter wins over the tab account's screen name. The value is read once, at
     * construction, and when it is null the pinned-tweet step is skipped.
     */
    private val targetScreenName = f.paneInfo.param.screenName ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName

    /**
     * Keeps only STATUS rows whose status has a media URL, in their original order; a row with no
     * entry in statusMap counts as having no media.
     */
    private fun filterMediaData(tabRecords: List<TabRecord>, statusMap: HashMap<Long, Status>): List<TabRecord> {
        preLoadStatusMapIfNeed(statusMap, tabRecords)

        val start = System.currentTimeMillis()
        val mediaUrlDispatcher = f.mediaUrlDispatcher
        val filteredList = ArrayList<TabRecord>()
        tabRecords.forEach { tabRecord ->
            val hasMedia =
                if (tabRecord.rowType == RowType.STATUS) {
                    val item = statusMap[tabRecord.didAsLong]
                    val data = StatusListData(tabRecord.didAsLong, item)
                    // For a retweet the media check runs on the retweeted original, so a retweet
                    // of a photo tweet is kept.
                    data.status?.let { mediaUrlDispatcher.hasMediaUrl(it.getRetweetedStatusOrStatus()) } ?: false
                } else {
                    false
                }

            if (hasMedia) {
                filteredList.add(tabRecord)
            }
        }
        logger.ddWithElapsedTime("result: size=[${tabRecords.size} -> ${filteredList.size}] [{elapsed}ms]", start)

        return filteredList
    }

    /**
     * Returns a null list and an empty map when no tab id can be had. Otherwise it returns the
     * filtered rows together with every parsed status, including statuses of rows the filters
     * removed.
     */
    suspend fun getTabRecords(): Pair<List<TabRecord>?, Map<Long, Status>> {
        val start = System.currentTimeMillis()

        val tabId = f.pagerFragmentViewModel.tabIdOrCreate ?: return null to mapOf()

        // 未読ldid
        delegate.loadUnreadDataId(tabId)

        // Each yield gives other coroutines a turn and lets a cancellation take effect between the
        // database steps.
        yield()

        // load tab-records

        val tabRecords = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)

        // size is the database row count taken before any pinned record is inserted, so both the
        // pinned check and loadRawRecords below use that count.
        val size = tabRecords.size
        logger.ddWithElapsedTime("loaded tab records tabId[$tabId], count[$size] elapsed[{elapsed}ms]", start)

        // 最後にロードした時刻を保存
        if (tabRecords.size > 0) {
            // Index 0 here is still the first database row, because the pinned record has not been
            // inserted yet.
            f.pagerFragmentViewModel.setLastLoadedTime(tabRecords[0].updatedAt)
        }

        yield()

        if (mPaneInfo.type == PaneType.TW_USER_TWEET) {
            // (fix-twitter) ユーザーツイートのときは固定ツイートも表示する
            if (TPConfig.showPinnedTweets.value && size > 0 && targetScreenName != null) {
                logger.dd { "固定ツイートの取得: [$targetScreenName]" }
                val repository = UserPinnedTweetRepository(f.logger)
                val pair = repository.getOrFetchPinnedTweet(targetScreenName, f.tabAccountId)
                if (pair != null) {
                    // ロード済みの pinnedTweetId をタイムライン表示用TabRecord追加
                    val userPinnedTweet = pair.second
                    // An id of 0 is treated as no pinned tweet, so no row is added.
                    if (userPinnedTweet.pinnedTweetId == 0L) {
                        logger.dd { "固定ツイート未設定ユーザーなので追加不要" }
                    } else {
                        logger.dd { "固定ツイートが DB にあったので追加する[${userPinnedTweet.pinnedTweetId}]" }
                        // Inserting at 0 puts the pinned tweet above every database row; the
                        // tabRecords list is changed in place.
                        tabRecords.add(
                            0,
                            makePinnedTweetTabRecord(userPinnedTweet.pinnedTweetId, userPinnedTweet.updatedAt),
                        )
                    }
                } else {
                    logger.dd { "固定ツイートが DB にも API にもなかった" }
                }
            }
        }
        yield()

        // data関連のロード
        val statusMap = HashMap<Long, Status>()
        // Each stored STATUS row is parsed into a Status and keyed by its data id as a Long.
        delegate.loadRawRecords(tabRecords, size, RowType.STATUS) { did, data ->
            statusMap[did.toLong()] = TwitterObjectFactory2.createStatus(data)
        }
        yield()
        logger.ddWithElapsedTime(" loaded [${mPaneInfo.tabKey}] tabId=[$tabId][${tabRecords.size}items] elapsed[{elapsed}ms]", start)

        // Both exclusion steps below receive the same tabRecords list and statusMap, and the
        // second one gets the map through an unchecked cast to nullable values.
        val accountId = f.tabAccountId

        // (fix-twitter) No-RTユーザーのリツイート除外
        AppCacheTwitter.getTwNoRetweetsIdsRepository(accountId).removeRetweetsInNoRetweetsIdsToTabRecords(tabRecords, statusMap, logger)

        // (fix-twitter) ブロックしたユーザーの除外
        AppCacheTwitter.getTwBlocksTweetIdsRepository(accountId).removeBlockingTweetsTabRecords(tabRecords, @Suppress("UNCHECKED_CAST") (statusMap as HashMap<Long, Status?>), logger)

        // filter media data
        var retFilteredList: List<TabRecord> = tabRecords

        if (mPaneInfo.param.isUserTweetMediaTab) {
            logger.dd { "メディアタブなので filter する: size=[${tabRecords.size}], statusMap=${statusMap.size}" }

            val filteredData = filterMediaData(tabRecords, statusMap)
            retFilteredList = filteredData
        }

        // RT非表示
        if (mPaneInfo.param.retweetDisabled) {
            logger.dd { "RT非表示タブなので filter する: size=[${tabRecords.size}], statusMap=${statusMap.size}" }

            // Runs on the media-filtered list when both flags are set, so the two filters combine.
            val filteredData = removeRetweets(retFilteredList, statusMap)
            retFilteredList = filteredData
        }

        return retFilteredList to statusMap
    }

    /**
     * Builds an in-memory row with no rid or payload; only the data id, timestamp and pinned flag
     * are set.
     */
    private fun makePinnedTweetTabRecord(pinnedTweetId: Long, updatedAt: Long): TabRecord =
        TabRecord().also {
            it.rid = 0 // 不要
            it.rowType = RowType.STATUS
            it.did = DataId(pinnedTweetId)
            it.data = null // 不要
            it.updatedAt = updatedAt
            it.pinnedTweet = true
        }

    private fun preLoadAllRawRecords(tabRecords: List<TabRecord>, statusMap: HashMap<Long, Status>) {
        // Loads raw records from index 0 through the whole list, so statuses skipped by the first
        // load are parsed too.
        delegate.loadRawRecordsAfterIndex(tabRecords, 0, tabRecords.size, RowType.STATUS) { did, data ->
            statusMap[did.toLong()] = TwitterObjectFactory2.createStatus(data)
        }
    }

    private fun preLoadStatusMapIfNeed(
        statusMap: HashMap<Long, Status>,
        tabRecords: List<TabRecord>,
    ) {
        // Integer division: 10 rows with 4 statuses gives 4 < 5 and preloads, while 5 statuses
        // skips it; with 9 rows the threshold is 4.
        if (statusMap.size < tabRecords.size / 2) {
            val start = System.currentTimeMillis()
            preLoadAllRawRecords(tabRecords, statusMap)
            logger.ddWithElapsedTime("Status事前ロード完了: size=[${tabRecords.size}], statusMap=${statusMap.size} [{elapsed}ms]", start)
        }
    }

    /**
     * Keeps STATUS rows whose status is present and not a retweet; non-STATUS rows and rows with
     * no parsed status are dropped too.
     */
    private fun removeRetweets(tabRecords: List<TabRecord>, statusMap: HashMap<Long, Status>): List<TabRecord> {
        preLoadStatusMapIfNeed(statusMap, tabRecords)

        val start = System.currentTimeMillis()
        val filteredList = ArrayList<TabRecord>()
        tabRecords.forEach { tabRecord ->
            if (tabRecord.rowType != RowType.STATUS) {
                return@forEach
            }
            val item = statusMap[tabRecord.didAsLong]
            val data = StatusListData(tabRecord.didAsLong, item)
            val status = data.status
            if (status != null && !status.isRetweet) {
                filteredList.add(tabRecord)
            }
        }
        logger.ddWithElapsedTime("result: size=[${tabRecords.size} -> ${filteredList.size}] [{elapsed}ms]", start)

        return filteredList
    }

    /**
     * DBからロードしてロード直前の状態を復元する
     */
    suspend fun loadAndReplaceAsync() {
        // The block returns false on the account-change path and true after the list has been
        // replaced.
        delegate.execute {
            val (tabRecords, rawRecordsMap) = delegate.load { getTabRecords() }

            // Checked after loading, so rows loaded for a previous account are never shown.
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }

            // ロードした全件で置き換えし、ロード前の位置を復元する
            delegate.reflectToTimelineWithReplaceKeepPosition(tabRecords, AnyStatusMap(rawRecordsMap), f)
            return@execute true
        }
    }

    /**
     * DBからロードして表示する
     */
    suspend fun loadDbAsync() {
        delegate.execute {
            // When treatMutedUser returns true, nothing is loaded or shown, yet the block still
            // returns true.
            if (UserTweetsUtil(f).treatMutedUser()) return@execute true

            val (tabRecords, rawRecordsMap) = delegate.load { getTabRecords() }
            if (delegate.restoreDBLoadStateIfAccountIdChanged()) {
                return@execute false
            }

            // 一度だけ反映
            if (tabRecords.isNullOrEmpty()) {
                delegate.startInitialFetcher()
            } else {
                delegate.reflectToTimeline(tabRecords, AnyStatusMap(rawRecordsMap))

                // 前後ツイートからの特定statusId検索か？
                val foundLdidOrNull = mPaneInfo.param.searchTargetStatusIdLong
                // -1 means no target. A matching row sets mUnreadDataId before
                // restoreInitialPosition runs; a target not in the list leaves it unchanged.
                if (foundLdidOrNull != -1L) {
                    val foundTabRecord = tabRecords.find { it.didAsLong == foundLdidOrNull }
                    if (foundTabRecord != null) {
                        logger.dd { "found searchTargetStatusId[$foundLdidOrNull]" }
                        delegate.mUnreadDataId = DataId(foundLdidOrNull)
                    }
                }

                // スクロール位置復元
                delegate.restoreInitialPosition()

                // データ取得
                if (foundLdidOrNull != -1L) {
                    // In search mode the new-data fetch is skipped even when the target row was
                    // not found.
                    logger.dd { "前後ツイート検索モードなので自動リロードしない(前画面でリロード済)" }
                } else {
                    delegate.startNewDataFetcher()
                }
                f.mRecyclerViewPresenter.requestFocus()
            }
            return@execute true
        }
    }
}
