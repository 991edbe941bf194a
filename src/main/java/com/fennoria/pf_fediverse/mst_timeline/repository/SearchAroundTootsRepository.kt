/*
 * Finds whether a given status belongs to a user's toots tab, and fills that tab's stored timeline
 * around the status. The search first checks the local tab data store and only calls the Mastodon
 * API when the status is not stored. Each fetched page is merged into the tab's existing list
 * items and saved back, so later loads of the tab show it. Call `searchAsync` first, because it
 * sets the pane info that every other step reads; the outcome is then read from `found` and
 * `foundStatusId`.
 */
package com.fennoria.pf_fediverse.mst_timeline.repository

import com.fennoria.db_api.JsonDumpDataByString
import android.content.Context
import com.fennoria.core.PaneInfoImpl
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TabKey
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.timeline_repository.merger.MastodonPagerTootsMerger
import com.fennoria.timeline_repository.repository_fediverse.MastodonRepository
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Status
import mastodon4j.api.entity.util.CalckeyCompatUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList

/**
 * Holds the target status id and user id for a single search, and records the matched id in
 * `foundStatusId` as its result.
 */
class SearchAroundTootsRepository(
    private val context: Context,
    private val logger: MyLogger,
    private val publishProgress: suspend (progress: Int, outOf: Int) -> Unit,
    private val tabAccountIdWIN: AccountIdWIN,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mSearchTargetStatusId: String,
    private val mUserId: String,
    private val lookupFromUserStatusOnly: Boolean,
) : KoinComponent {
    /**
     * Stays null until a search matches. It then holds either the target id itself or, in
     * user-only mode, the id of a boost wrapping the target.
     */
    var foundStatusId: String? = null
    val found: Boolean
        get() = foundStatusId != null

    var mLastStatus: Status? = null
    private lateinit var mPaneInfo: PaneInfoImpl

    /**
     * Resolved lazily through Koin, with this instance's logger passed as the injection parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    private suspend fun _doSearchFromUserTimelineOfRange(
        mastodonClient: MastodonClient,
        range: Range,
        statusesForScreen: ArrayList<Status>,
        mergedItems: LinkedList<ListData>,
        tabKey: TabKey
    ): Pageable<Status> {
        // 指定ユーザーのトゥート一覧を取得する
        val statusesForNewStore = arrayListOf<JsonDumpDataByString>()
        // The raw JSON of each returned status is collected into `statusesForNewStore` while the
        // typed page is built, so both forms can be saved together below.
        val pageable = mastodonClient
            .getAccounts()
            .getStatuses(mUserId, range = range)
            .collectJsonToByString(statusesForNewStore)
            .executeAndGetValue()

        // 保存する
        statusesForScreen.addAll(pageable.part)

        //////////////////////////////////////////////////////////////////////
        // マージを行う
        val merger = MastodonPagerTootsMerger(logger)
        // Merges the new page into the list already loaded from the database. With
        // `replaceIfExists = false`, items that are already present are kept rather than
        // overwritten.
        val mergeResult = merger.merge(
            mergedItems,
            MstPager(range),
            pageable.part,
            mPaneInfo,
            context,
            replaceIfExists = false
        )
        logger.dd { "mergeResult: $mergeResult" }

        //////////////////////////////////////////////////////////////////////
        // 保存する
        val repository = MastodonRepository(
            tabKey,
            tabAccountIdWIN,
            logger,
            pagerFragmentViewModel.lastMastodonRequestDelegate
        )
        // Writes the page's statuses, the whole merged list and the collected JSON, so the stored
        // tab matches `mergedItems` after every page.
        repository.saveMergedData(
            pageable.part,
            mergedItems,
            statusesForNewStore
        )
        return pageable
    }

    /**
     * Succeeds only when the tab already holds a status-type row with the exact target id. Boosts
     * of the target are not matched here.
     */
    private fun doSearchFromDB(tabKey: TabKey): Boolean {
        logger.dd { "tabKey[$tabKey], mSearchTargetStatusId[$mSearchTargetStatusId]" }
        return tabDataStore.hasTabRecord(
            tabAccountIdWIN,
            tabKey,
            mSearchTargetStatusId,
            RowType.MST_STATUS
        )
    }

    private suspend fun doSearchFromUserTimelines(
        mastodonClient: MastodonClient
    ): List<Status>? {
        val statusesForScreen = arrayListOf<Status>()

        //////////////////////////////////////////////////////////////////////
        // タブ情報取得
        publishProgress(4, 1) // 1/4
        val starTime = System.currentTimeMillis()
        val getCount: Int = TPConfig(logger).tweetGetCount
        // The numeric form of the target id is needed for the plus-one and minus-one range bounds
        // below.
        val statusIdLong = CalckeyCompatUtil.toLongOrCalckeyIdOrFakeTimeId(mSearchTargetStatusId, "")

        logger.dd { "userId[$mUserId] searchTargetStatusId[$mSearchTargetStatusId], statusIdLong[$statusIdLong]" }

        //////////////////////////////////////////////////////////////////////
        // DBからの既存データのロード

        val tabKey = mPaneInfo.tabKey!!
        // Creates a tab id when none exists yet, so loading and saving always have a tab to work
        // on.
        val tabId = tabDataStore.getTabIdOrCreate(tabAccountIdWIN, tabKey)
        val loader = TabRecordLoader(logger)
        val loadedTabRecords = loader.loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime(
            "tabId=$tabId, list=${loadedTabRecords.size}, elapsed[{elapsed}ms]",
            starTime
        )

        // X/M共用のListData型に変換する
        val mergedItems = LinkedList<ListData>()
        val savedEntityDescription = HashSet<String>()

        val anyStatusMap = AnyStatusMap()
        val converter = TabRecordToListDataConverterImpl()
        // Fills `mergedItems` with the stored records, so fetched pages are merged into the
        // existing timeline instead of replacing it.
        converter.convert(loadedTabRecords, mergedItems, savedEntityDescription, anyStatusMap)

        // User-only mode fetches just the newest page, with no bounds. The other mode fetches one
        // page on each side of the target status.
        if (lookupFromUserStatusOnly) {
            //////////////////////////////////////////////////////////////////////
            // 先頭TLを取得

            val range = Range(null, null, getCount)
            logger.dd { "先頭TL検索開始: " + range.limit }
            val pageable = _doSearchFromUserTimelineOfRange(
                mastodonClient,
                range,
                statusesForScreen,
                mergedItems,
                tabKey
            )
            logger.dd { "先頭TL: " + pageable.part.size + "件" }

            publishProgress(4, 2) // 2/4

            yield()
        } else {
            //////////////////////////////////////////////////////////////////////
            // 過去TLを取得

            val range = Range(statusIdLong + 1, null, getCount)
            // The first bound is one past the target. For a target id of 1000 it is 1001, so this
            // page reaches back from just above the target.
            val pageable = _doSearchFromUserTimelineOfRange(
                mastodonClient,
                range,
                statusesForScreen,
                mergedItems,
                tabKey
            )
            logger.dd { "過去TL: " + pageable.part.size + "件" }

            publishProgress(4, 3) // 3/4

            // Puts a 300 ms pause between the two consecutive API requests.
            delay(300)

            //////////////////////////////////////////////////////////////////////
            // 未来TLを取得

            val futureRange = Range(null, null, getCount, (statusIdLong - 1).toString())
            // Here the fourth argument is one below the target. For id 1000 it is "999", so this
            // page starts just under the target and runs forward in time.
            val futurePageable = _doSearchFromUserTimelineOfRange(
                mastodonClient,
                futureRange,
                statusesForScreen,
                mergedItems,
                tabKey
            )
            logger.dd { "未来TL: " + futurePageable.part.size + "件" }

            publishProgress(4, 4) // 4/4

            yield()
        }

        //////////////////////////////////////////////////////////////////////
        // 目的のトゥートがあるか検査する
        foundStatusId = if (lookupFromUserStatusOnly) {
            // A boost of the target also counts as a match in this mode, and the id recorded is
            // the boost's own id, not the target's.
            statusesForScreen.find {
                it.id == mSearchTargetStatusId ||
                    it.getBoostedStatusOrStatus().id == mSearchTargetStatusId
            }?.id
        } else {
            // Around-mode matches only a status whose own id equals the target.
            statusesForScreen.find { it.id == mSearchTargetStatusId }?.id
        }

        if (!found) {
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/m/search_around_toots/not_found")
        } else {
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/m/search_around_toots/found")
        }
        // 結果無しの場合 null
        return if (statusesForScreen.isEmpty()) {
            // Null only when no request returned any status. A non-empty result can still mean the
            // target was not found.
            null
        } else {
            statusesForScreen
        }
    }

    suspend fun searchAsync(screenName: ScreenNameWIN): Boolean {
        // The pane type and screen name decide the tab key. The pane info must be set before any
        // other method runs, because they all read it.
        mPaneInfo = PaneInfoImpl(PaneType.MST_USER_TOOTS).apply { param.screenNameWIN = screenName }
        val tabKey = mPaneInfo.tabKey!!

        //////////////////////////////////////////////////////////////////////
        // DBにあるかチェック
        val found = doSearchFromDB(tabKey)
        // On a database hit the id is recorded directly and no network request is made.
        if (found) {
            logger.dd { "@${screenName.toAcct},$mSearchTargetStatusId: found in DB" }
            foundStatusId = mSearchTargetStatusId // 成功
            publishProgress(100, 100) // 4/4
            return true
        } else {
            yield()
        }

        //////////////////////////////////////////////////////////////////////
        // Mastodon検索
        val mastodonClient = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
        val statuses = doSearchFromUserTimelines(mastodonClient)

        yield()

        // Returns false only when the API returned nothing at all. A true result does not by
        // itself mean the target was found; `found` says that.
        statuses ?: return false

        publishProgress(100, 100) // 4/4

        yield()

        return true
    }

}
