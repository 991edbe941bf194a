/*
 * Finds one status of one user, first in the local tab store and then on the server. searchAsync
 * builds the pane info for the user's toots tab, which the other methods need, so it must be
 * called first. If the tab store already holds the target status, the search stops there.
 * Otherwise the stored tab records are loaded into a list, pages around the target ID are fetched,
 * merged into that list and saved. The found flag then says whether the target was seen.
 */
package com.fennoria.pf_mst_timeline_fragment.repository

import android.content.Context
import com.fennoria.core.PaneInfoImpl
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TabKey
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.timeline_repository.merger.MastodonPagerTootsMerger
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.repository.MastodonRepository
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
 * publishProgress receives (progress, maxProgress), mUserId is the account whose statuses are
 * fetched, and mSearchTargetStatusId is the status being looked for.
 */
class SearchAroundTootsRepository(
    private val context: Context,
    private val logger: MyLogger,
    private val publishProgress: suspend (progress: Int, maxProgress: Int) -> Unit,
    private val tabAccountIdWIN: AccountIdWIN,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mSearchTargetStatusId: String,
    private val mUserId: String,
) : KoinComponent {

    var mLastStatus: Status? = null
    /**
     * Set by the DB lookup and set again after the server fetch, so it reflects the last step that
     * ran.
     */
    var found = false

    /**
     * Resolved lazily through Koin, with the logger passed as a parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    /**
     * Fetches one page for range, appends it to userTweets, merges it into listData and saves it.
     * The merge sees the whole existing list, so repeated calls build one timeline.
     */
    private suspend fun _doSearchFromUserTimelineOfRange(
        mastodonClient: MastodonClient,
        range: Range,
        userTweets: ArrayList<Status>,
        listData: LinkedList<ListData>,
        tabKey: TabKey
    ): Pageable<Status> {
        // Filled with the raw JSON strings of the response, which are saved alongside the parsed
        // statuses.
        val jsonArray = ArrayList<String>()
        val pageable = mastodonClient.accounts.getStatuses(mUserId, range = range).collectJsonToByString(jsonArray).execute()
        userTweets.addAll(pageable.part)

        // merge
        val mergeResult: MergeResult = MastodonPagerTootsMerger(logger).merge(
            listData, MstPager(range), pageable.part,
            mPaneInfo,
            context
        )
        logger.dd("mergeResult: $mergeResult")

        // store toots
        val tabDataRepository = MastodonRepository(tabKey, tabAccountIdWIN, logger)
        tabDataRepository.saveMergedData(pageable.part, listData, jsonArray)
        return pageable
    }

    /**
     * Returns null when no status was fetched at all, even though the target may still have been
     * absent from a non-empty result.
     */
    private suspend fun doSearchFromUserTimelines(mastodonClient: MastodonClient): List<Status>? {
        val userStatuses = ArrayList<Status>()
        // The first argument is always 4 here, and the second counts the steps from 1 to 4.
        publishProgress(4, 1)

        val startTime = System.currentTimeMillis()
        val pageCount = TPConfig(logger).tweetGetCount
        // The numeric form of the target ID is needed for the range arithmetic below.
        val statusIdLong = CalckeyCompatUtil.toLongOrCalckeyIdOrFakeTimeId(mSearchTargetStatusId, "")
        logger.dd("userId[$mUserId] searchTargetStatusId[$mSearchTargetStatusId], statusIdLong[$statusIdLong]")
        // Not null once searchAsync has set mPaneInfo; the !! throws otherwise.
        val tabKey = mPaneInfo.tabKey!!

        // DBの内容を listData に読み込む
        val tabId = tabDataStore.getTabIdOrCreate(tabAccountIdWIN, tabKey)
        val tabRecordList = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime("tabId=$tabId, list=${tabRecordList.size}, elapsed[{elapsed}ms]", startTime)

        val listData = LinkedList<ListData>()
        val idSet = HashSet<String>()
        // Turns the stored records into listData, which the merger treats as the existing
        // timeline.
        TabRecordToListDataConverterImpl().convert(
            tabRecordList, listData, idSet,
            AnyStatusMap()
        )

        // 先頭(最新)方向の取得は無効
        val searchFromTop = false
        // Because searchFromTop is false, this block is skipped and the else branch below always
        // runs.
        if (searchFromTop) {
            val topPageable = _doSearchFromUserTimelineOfRange(mastodonClient, Range(null, null, pageCount), userStatuses, listData, tabKey)
            logger.dd("先頭TL: " + topPageable.part.size + "件")
            publishProgress(4, 2)
            delay(300)
        }

        val index = userStatuses.indexOfFirst { it.id == mSearchTargetStatusId }
        if (searchFromTop && index != -1) {
            logger.dd("先頭N件に含まれていた($index)")
        } else {
            // 過去方向の取得
            var range: Range = Range(statusIdLong + 1, null, pageCount)
            var pageable = _doSearchFromUserTimelineOfRange(mastodonClient, range, userStatuses, listData, tabKey)
            logger.dd("過去TL: " + pageable.part.size + "件")
            publishProgress(4, 3)
            // Spaces out consecutive requests to the server.
            delay(300)

            // 未来方向の取得
            range = Range(null, null, pageCount, (statusIdLong - 1).toString())
            pageable = _doSearchFromUserTimelineOfRange(mastodonClient, range, userStatuses, listData, tabKey)
            logger.dd("未来TL: " + pageable.part.size + "件")
            publishProgress(4, 4)
            yield()
        }

        // Only the fetched statuses are checked, not the merged list.
        found = userStatuses.any { it.id == mSearchTargetStatusId }
        val analyticsPath = if (found.not()) {
            "/m/search_around_toots/not_found"
        } else {
            "/m/search_around_toots/found"
        }
        pagerFragmentViewModel.firebaseAnalyticsSelectItem(analyticsPath)

        return if (userStatuses.isEmpty()) null else userStatuses
    }

    /**
     * Accessing it before searchAsync throws UninitializedPropertyAccessException.
     */
    private lateinit var mPaneInfo: PaneInfoImpl

    /**
     * Returns true when the DB had the target or when the server returned any statuses; the caller
     * must read found to know whether the target itself was found.
     */
    suspend fun searchAsync(screenNameWIN: ScreenNameWIN): Boolean {
        mPaneInfo = PaneInfoImpl(PaneType.MST_USER_TOOTS).apply {
            this.param.screenNameWIN = screenNameWIN
        }
        val tabKey = mPaneInfo.tabKey!!

        // DB検索
        val foundInDB = doSearchFromDB(tabKey)
        if (foundInDB) {
            logger.dd("@${screenNameWIN.toAcct},$mSearchTargetStatusId: found in DB")
            publishProgress(100, 100)
            return true
        }
        yield()

        // その人のTL を取得して検索
        val mastodonClient: MastodonClient = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
        val userTweets = doSearchFromUserTimelines(mastodonClient)
        yield()
        // On this path, progress is never raised to 100.
        if (userTweets == null) {
            return false
        }
        publishProgress(100, 100)
        yield()

        return true
    }

    /**
     * Checks for a stored MST_STATUS row with the target ID in this tab, and updates found with
     * the result.
     */
    private fun doSearchFromDB(tabKey: TabKey): Boolean {
        logger.dd("tabKey[$tabKey], mSearchTargetStatusId[$mSearchTargetStatusId]")
        found = tabDataStore.hasTabRecord(tabAccountIdWIN, tabKey, mSearchTargetStatusId, RowType.MST_STATUS)
        return found
    }
}
