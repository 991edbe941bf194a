/*
 * Finds a target Misskey note in one user's notes: it checks the stored tab records first and, if
 * the note is not there, fetches the user's notes around the target id. searchAsync builds a
 * user-notes pane and stores it in mPaneInfo, which the timeline helpers read afterwards.
 * doSearchFromUserTimelines loads the saved records into one list, then requests an older page and
 * a newer page. Each page is merged into that shared list and saved, so the second merge sees the
 * first one's result. The outcome is read through foundNoteId or found, and progress goes out
 * through publishProgress.
 */
package com.fennoria.pf_fediverse.mky_timeline.repository

import android.content.Context
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.util.setPager
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TabKey
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain_fediverse.createdAtAsDate
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.timeline_repository.merger.MisskeyPagerNotesMerger
import com.fennoria.timeline_repository.repository_fediverse.MisskeyRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyRepositoryUtil
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.api.request.notes.UsersNotesRequest
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class SearchAroundNotesRepository(
    private val context: Context,
    private val logger: MyLogger,
    private val publishProgress: (suspend (pos: Int, max: Int) -> Unit),
    private val tabAccountIdWIN: AccountIdWIN,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mSearchTargetNoteId: String,
    private val mUserId: String,
) : KoinComponent {

    /**
     * Assigned only in searchAsync, so calling the timeline helpers before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPaneInfo: PaneInfoImpl
    /**
     * Koin resolves this lazily on first use and passes logger as the construction parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    // 見つかった場合はその note.id を返す
    var foundNoteId: String? = null
    var mLastNote: Note? = null

    /**
     * Returns true on a DB hit, or when the two API pages returned at least one note between them.
     * The API case returns true even if the target was not among those notes, so callers must
     * check found to know whether it was located.
     */
    suspend fun searchAsync(screenNameWIN: ScreenNameWIN): Boolean {
        val paneInfo = PaneInfoImpl(PaneType.MKY_USER_NOTES).also {
            it.param.screenNameWIN = screenNameWIN
        }
        mPaneInfo = paneInfo

        val tabKey = paneInfo.tabKey!!

        // A DB hit returns before any network request and reports the target's own id as the
        // match.
        if (doSearchFromDB(tabKey)) {
            logger.dd { "@${screenNameWIN.toAcct},$mSearchTargetNoteId: found in DB" }
            foundNoteId = mSearchTargetNoteId
            publishProgress(100, 100)
            return true
        }

        // Lets a cancelled coroutine stop here before the network work starts.
        yield()

        val misskey = Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)

        val statusList = doSearchFromUserTimelines(misskey)
        yield()

        // Null means both fetched pages were empty.
        if (statusList == null) {
            return false
        }

        publishProgress(100, 100)

        yield()
        return true
    }

    /**
     * The stored records are looked up by the string form of the converted long id, not by the raw
     * Misskey id.
     */
    private fun doSearchFromDB(tabKey: TabKey): Boolean {
        logger.dd { "tabKey[$tabKey], mSearchTargetNoteId[$mSearchTargetNoteId]" }

        // tab, accountId, statusId で検索する
        val longId = MisskeyIdConverter(logger).misskeyIdToLongId(mSearchTargetNoteId)
        val statusId = longId.toString()
        return tabDataStore.hasTabRecord(tabAccountIdWIN, tabKey, statusId, RowType.MKY_NOTE)
    }

    private suspend fun doSearchFromUserTimelines(misskey: Misskey): List<Note>? {
        val statuses = ArrayList<Note>()

        // ユーザのタイムラインから検索開始
        publishProgress(3, 1)

        val start = System.currentTimeMillis()

        // The same count is the page limit for both range requests.
        val count = TPConfig(logger).tweetGetCount

        // This is the shared_core converter, not the core_fediverse one used in doSearchFromDB. It
        // derives ids that sit just before or just after the target.
        val merger = com.fennoria.shared_core.MisskeyIdConverter(logger)

        // 過去自分が取得したTLの検索

        logger.dd { "userId[$mUserId] mSearchTargetNoteId[$mSearchTargetNoteId]" }

        val tabKey = mPaneInfo.tabKey!!

        // Creates the tab if it is missing, so its records can be loaded now and the fetched pages
        // saved under the same id.
        val tabId = tabDataStore.getTabIdOrCreate(tabAccountIdWIN, tabKey)
        val loader = TabRecordLoader(logger)
        val tabRecords = loader.loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime("tabId=$tabId, list=${tabRecords.size}, elapsed[{elapsed}ms]", start)

        // Holds the saved timeline as ListData. Both range searches merge into this same list in
        // order.
        val currentList = LinkedList<ListData>()
        val oldestId = HashSet<String>()
        TabRecordToListDataConverterImpl().convert(
            tabRecords = tabRecords,
            statusList = currentList,
            loadedIdSet = oldestId,
            anyStatusMap = AnyStatusMap()
        )

        // The older range pages down from an id derived from the target.
        val nextNoteId = merger.makeNextMisskeyId(mSearchTargetNoteId)
        val nextPager = MkyPager(limit = count.toLong(), sinceId = null, untilId = nextNoteId)
        logger.dd { "過去TL検索開始[$nextPager]" }
        val nextStatuses = _doSearchFromUserTimelineOfRange(misskey, nextPager, statuses, currentList, tabKey)
        logger.dd { "過去TL: ${nextStatuses.size}件" }

        publishProgress(3, 2)
        // Spaces the two API requests 300 ms apart.
        delay(300)

        // The newer range pages up from an id derived from the target.
        val prevNoteId = merger.makePreviousMisskeyId(mSearchTargetNoteId)
        val prevPager = MkyPager(limit = count.toLong(), sinceId = prevNoteId, untilId = null)
        logger.dd { "未来TL検索開始[$prevPager]" }
        val prevStatuses = _doSearchFromUserTimelineOfRange(misskey, prevPager, statuses, currentList, tabKey)
        logger.dd { "未来TL: ${prevStatuses.size}件" }

        publishProgress(3, 3)

        yield()

        // 対象ノート自身、またはそのリノートを探す
        val foundNote = statuses.firstOrNull {
            it.id == mSearchTargetNoteId || it.renoteId == mSearchTargetNoteId
        }
        foundNoteId = foundNote?.id

        if (!found) {
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/mk/search_around_notes/not_found")
        } else {
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/mk/search_around_notes/found")
        }

        // An empty list is turned into null, which makes searchAsync return false.
        if (statuses.isNotEmpty()) {
            return statuses
        }
        return null
    }

    /**
     * Derived on each read, so it covers both a DB hit and a timeline match.
     */
    val found get() = foundNoteId != null

    /**
     * Fetches one page of the user's notes for the given pager and appends them, unsorted, to the
     * caller's statuses. It then merges the newest-first copy into currentList and persists it
     * together with the raw JSON.
     */
    private suspend fun _doSearchFromUserTimelineOfRange(
        misskey: Misskey,
        pager: MkyPager,
        statuses: ArrayList<Note>,
        currentList: LinkedList<ListData>,
        tabKey: TabKey
    ): List<Note> {
        val usersNotes = misskey.notes()
        val paging = UsersNotesRequest.builder().userId(mUserId)
        paging.setPager(pager)

        val response = usersNotes.users(paging.build())
        // The JSON dump is taken from this same response so it can be saved next to the notes.
        val jsonList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)

        val notes = response.get()
        statuses.addAll(notes)

        logger.dd { "sort by createdAtAsDate (desc)" }
        // Notes with no creation date sort as time 0, which puts them last.
        val newestFirstList = notes.sortedByDescending { it.createdAtAsDate?.time ?: 0L }

        // マージしてTabRecord群を追加・更新する
        val merger = MisskeyPagerNotesMerger(logger)
        val mergeResult = merger.merge(
            currentList = currentList,
            pager = pager,
            newestFirstList = newestFirstList,
            paneInfo = mPaneInfo,
            context = context
        )
        // The merge result is only logged; the saved data comes from newestFirstList and
        // currentList.
        logger.dd { "mergeResult: $mergeResult" }

        // A new repository is built for each page, using the pager view model's request delegate.
        val timelineRepository = MisskeyRepository(
            tabKey,
            tabAccountIdWIN,
            logger,
            pagerFragmentViewModel.lastMisskeyRequestDelegate
        )
        timelineRepository.saveMergedNoteData(
            list = newestFirstList,
            allStatusList = currentList,
            jsonDumpList = jsonList
        )

        return newestFirstList
    }
}
