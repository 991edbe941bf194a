/*
 * Finds one Misskey note among a user's notes and loads the notes around it into the stored data
 * of that user's notes tab. searchAsync first builds mPaneInfo, which every other method reads,
 * then looks for the target note's record in the tab's DB rows. Only when that lookup fails does
 * it fetch one page older and one page newer than the target from the server, merge each page into
 * the tab's ListData and save it back. Progress goes out through publishProgress, and found
 * records whether the target was seen by whichever path ran last.
 */
package com.fennoria.pf_mky_timeline_fragment.repository

import android.content.Context
import com.fennoria.core.PaneInfoImpl
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TabKey
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.MisskeyIdConverter
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.shared_core.util.setPager
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.timeline_repository.merger.MisskeyPagerNotesMerger
import com.fennoria.timeline_repository.repository_fediverse.MisskeyRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyRepositoryUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.api.request.notes.UsersNotesRequest
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList

/**
 * ノートの前後を検索
 */
class SearchAroundNotesRepository(
    private val context: Context,
    private val logger: MyLogger,
    private val publishProgress: suspend (progress: Int, max: Int) -> Unit,
    private val tabAccountIdWIN: AccountIdWIN,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mSearchTargetNoteId: String,
    private val mUserId: String,
) : KoinComponent {
    /**
     * Resolved lazily through Koin, with this repository's logger passed as the injection
     * parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    var mLastNote: Note? = null

    /**
     * Fetches one page of the user's notes bounded by pager and appends the page unsorted to
     * mergedNoteList. It then merges a newest-first copy into listData and persists that copy
     * together with the page's raw JSON dump. Notes without a creation date sort as 0, so they end
     * up last. It reads mPaneInfo, so it must run after searchAsync has set that field.
     */
    private suspend fun _doSearchFromUserTimelineOfRange(
        mky: Misskey,
        pager: MkyPager,
        mergedNoteList: ArrayList<Note>,
        listData: LinkedList<ListData>,
        tabKey: TabKey,
    ): List<Note> {
        val builder = UsersNotesRequest.builder().userId(mUserId)
        builder.setPager(pager)
        val response = mky.notes().users(builder.build())
        val jsonList = MisskeyRepositoryUtil.convertToJsonDumpList(response.json)
        val userNoteList = response.get()

        // userNoteList を mergedNoteList にコピー
        mergedNoteList.addAll(userNoteList)

        // 日付順（新しい順）にソートする
        logger.dd("sort by createdAtAsDate (desc)")
        val list = userNoteList.sortedByDescending { it.getCreatedAtAsDate()?.time ?: 0L }

        // ListData に取得したノートをマージ
        val mergeResult = MisskeyPagerNotesMerger(logger).merge(listData, pager, list, mPaneInfo, context)
        logger.dd("mergeResult: $mergeResult")

        // tabData にも保存する
        MisskeyRepository(tabKey, tabAccountIdWIN, logger).saveMergedNoteData(
            list,
            listData,
            jsonList
        )

        return list
    }

    /**
     * Assigned only at the start of searchAsync; any method reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPaneInfo: PaneInfoImpl

    /**
     * Reports progress as steps 1 to 3 of 3. Before fetching, it reads the tab's stored rows into
     * listData so that the server pages are merged with what the tab already holds. It returns
     * null only when both fetched pages are empty.
     */
    private suspend fun doSearchFromUserTimelines(mky: Misskey): List<Note>? {
        val mergedNoteList = ArrayList<Note>()

        // ノート取得
        publishProgress(3, 1)

        // DB からタブのレコードを読み出し、tab用ListDataに読み込む
        val start = System.currentTimeMillis()
        // 1回に取得する件数
        val count = TPConfig(logger).getTweetGetCount()
        // 検索対象ノートの next-id を計算
        val misskeyIdConverter = MisskeyIdConverter(logger)
        // tabId を確定(作成)
        logger.dd("userId[$mUserId] mSearchTargetNoteId[$mSearchTargetNoteId]")
        val tabKey = mPaneInfo.tabKey!!
        // Creates the tab record if it does not exist yet, so the loads and saves below always
        // have a tab id.
        val tabId = tabDataStore.getTabIdOrCreate(tabAccountIdWIN, tabKey)
        // DBから行データ(カラム JSON) 全件を読み出す
        val rows = TabRecordLoader(logger).loadTabRecords(mPaneInfo, tabId)
        logger.ddWithElapsedTime("tabId=$tabId, list=${rows.size}, elapsed[{elapsed}ms]", start)
        // 行データ全件を変換して追加する
        val listData: LinkedList<ListData> = LinkedList()
        val mergedIdSet: HashSet<String> = HashSet()
        // Fills listData and mergedIdSet from the stored rows; the status map is new and empty.
        TabRecordToListDataConverterImpl().convert(
            rows,
            listData,
            mergedIdSet,
            AnyStatusMap())

        // 過去TL
        run {
            // The older page is bounded through nextId and the newer page through offsetId, and
            // both bounds are derived from the target id by the converter.
            val nextId = misskeyIdConverter.makeNextMisskeyId(mSearchTargetNoteId)
            val pager = MkyPager(count, offsetId = null, nextId = nextId)
            val pastTimeline = _doSearchFromUserTimelineOfRange(mky, pager, mergedNoteList, listData, tabKey)
            logger.dd("過去TL: ${pastTimeline.size}件")
        }

        // 進捗
        publishProgress(3, 2)

        // 待機
        delay(300)

        // 未来TL
        run {
            val sinceId = misskeyIdConverter.makePreviousMisskeyId(mSearchTargetNoteId)
            val pager = MkyPager(count, offsetId = sinceId, nextId = null)
            val futureTimeline = _doSearchFromUserTimelineOfRange(mky, pager, mergedNoteList, listData, tabKey)
            logger.dd("未来TL: ${futureTimeline.size}件")
        }

        // 進捗
        publishProgress(3, 3)

        yield()

        // Firebase Analytics
        val key = if (mergedNoteList.none { it.id == mSearchTargetNoteId }) {
            // The target can be missing even when notes were fetched; found is then false, but the
            // method still returns the list.
            found = false
            "/mk/search_around_notes/not_found"
        } else {
            found = true
            "/mk/search_around_notes/found"
        }
        pagerFragmentViewModel.firebaseAnalyticsSelectItem(key)

        // ノートが取得できていればOKとする
        return if (mergedNoteList.isNotEmpty()) {
            mergedNoteList
        } else {
            null
        }
    }

    /**
     * ノートの前後から探す
     */
    suspend fun searchAsync(sn: ScreenNameWIN): Boolean {
        // ユーザーノートのペインを生成(tabKey 算出に必要)
        mPaneInfo = PaneInfoImpl(PaneType.MKY_USER_NOTES).apply {
            param.screenNameWIN = sn
        }
        // The tab key comes from the pane type plus the screen name, so it matches the key the
        // server path later saves under.
        val tabKey = mPaneInfo.tabKey!!

        // DB 内のノートをチェックし、欠けていれば過去もしくは未来をロードする
        if (doSearchFromDB(tabKey)) {
            // On a DB hit the server is never contacted, and progress jumps straight to complete.
            logger.dd("@${sn.toAcct},${mSearchTargetNoteId}: found in DB")
            publishProgress(100, 100)
            return true
        }

        yield()

        val mky = Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)

        // DB になければ前後のノートをサーバーから検索する
        val mergedNoteList = doSearchFromUserTimelines(mky)

        yield()

        // This path is taken only when both server pages were empty. A non-null list still yields
        // true, even if found is false.
        if (mergedNoteList == null) {
            return false
        }

        publishProgress(100, 100)

        yield()

        return true
    }

    /**
     * Set by doSearchFromDB and overwritten by doSearchFromUserTimelines when the server path
     * runs, so callers read it after searchAsync returns.
     */
    var found: Boolean = false

    /**
     * DB内を検索
     */
    private fun doSearchFromDB(tabKey: TabKey): Boolean {
        logger.dd("tabKey[$tabKey], mSearchTargetNoteId[$mSearchTargetNoteId]")
        val misskeyIdConverter = MisskeyIdConverter(logger)
        // Rows are looked up by the long form of the Misskey id, so the target id is converted
        // before the record check.
        val longId = misskeyIdConverter.misskeyIdToLongId(mSearchTargetNoteId)
        found = tabDataStore.hasTabRecord(tabAccountIdWIN, tabKey, longId.toString(), RowType.MKY_NOTE)
        return found
    }
}
