/*
 * Merges one page of Misskey notes into a row list, translating Misskey's string ids to Long ids
 * so MergerDelegate can compare them. merge clears the list for the pinned notes pane and finds
 * the requesting pager row. It builds the id maps from existing note rows and the new page, then
 * runs mergeTweets with a PagerWrapper backed by those maps. The maps must be filled before
 * mergeTweets runs, because looking up an existing row's id throws when it is missing. An empty
 * pinned pane ends with a label row.
 */
package com.fennoria.timeline_repository.merger

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.timeline_repository.R
import jp.quasatro.util.MyLogger
import misskey4j.entity.Note
import java.util.LinkedList

/**
 * Merges a page of notes (newest first) into currentList at the position of the pager that
 * requested it. The pinned notes pane is rebuilt from each page alone.
 */
class MisskeyPagerNotesMerger(private val logger: MyLogger) {

    fun merge(
        currentList: LinkedList<ListData>,
        pager: MkyPager,
        newestFirstList: List<Note>,
        paneInfo: PaneInfo,
        context: Context,
    ): MergeResult<Note> {
        val isPinnedNotes = paneInfo.type == PaneType.MKY_USER_PINNED_NOTES
        if (isPinnedNotes) {
            // Pinned notes are fetched as a whole, so the list is cleared first (and the pager is
            // then never found).
            currentList.clear()
        }

        val mergerDelegate = MergerDelegate<Note>(logger, currentList, ListData.Type.MKY_NOTE)

        // Pager rows are matched by MkyPager equality, and -1 means no match.
        val requestPagerIndex = currentList.indexOfFirst { it is MkyPagerListData && it.pager == pager }
        val usedPagerType = mergerDelegate.toUsedPagerType(pager.getGuessPagerType(), requestPagerIndex)

        val delegate = MisskeyMergerDelegate(logger)
        // The filter limits collection from the list to note rows. The ids of the new page are
        // collected as well.
        delegate.collectIdConversionMaps(currentList, newestFirstList.map { it.id }) {
            it is MkyNoteListData
        }

        val mergeResult = mergerDelegate.mergeTweets(usedPagerType, newestFirstList, requestPagerIndex, object : PagerWrapper<Note> {
            override fun getIdFromStatus(status: Note): Long {
                // If a new note's id is not in the map, it is converted directly.
                return delegate.misskeyIdToLongIdMap[status.id] ?: delegate.misskeyIdConverter.misskeyIdToLongId(status.id)
            }

            override fun getIdFromStatusListData(listData: ListData): Long {
                // For a row whose id was not collected above, error() throws
                // IllegalStateException, which aborts the merge.
                return delegate.misskeyIdToLongIdMap[listData.id] ?: error("id not found: ${listData.id}")
            }

            override fun toRealListData(status: Note): ListData {
                return MkyNoteListData(status).apply {
                    if (isPinnedNotes) {
                        // Each row built for the pinned pane is flagged as pinned.
                        pinnedNote = true
                    }
                }
            }

            override fun makePagerIdForLog(pagerListData: ListData): String {
                return "untilId[${(pagerListData as MkyPagerListData).pager.untilId}]"
            }

            override fun makePager(id: Long): ListData? {
                // The pinned notes pane has no further pages.
                if (isPinnedNotes) {
                    return null
                }
                // makeMkyPager builds the follow-on pager row from the given Long id and the
                // requesting pager.
                return delegate.makeMkyPager(id, pager)
            }
        })

        if (isPinnedNotes && currentList.isEmpty()) {
            // Placeholder row with id -1, added only when the pinned pane holds nothing after the
            // merge.
            currentList.add(SimpleLabelListData(context.getString(R.string.no_pinned_notes), -1L))
        }

        // mergeResult was computed before the placeholder row was added.
        return mergeResult
    }
}
