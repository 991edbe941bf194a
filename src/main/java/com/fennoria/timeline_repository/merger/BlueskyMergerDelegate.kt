package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_bsky.BsPager
import com.fennoria.shared_core.util.UsedPagerType
import jp.quasatro.util.MyLogger

/**
 * Merges a cursor-paged Bluesky page into statusList in place. Bluesky items carry no ordered
 * ids, so rows are matched by their key and a new item goes right after the item before it in the
 * page (the first one at the requesting pager's place, the top for the latest page, the end for an
 * older page). Rows already in the list are replaced by the fetched ones.
 */
internal class BlueskyMergerDelegate<T>(
    private val logger: MyLogger,
    private val statusList: MutableList<ListData>,
    private val statusType: ListData.Type,
    private val keyOf: (T) -> String,
    private val toListData: (T) -> ListData,
) {
    fun merge(cursor: String?, pager: BsPager, newList: List<T>): MergeResult<T> {
        // The pager row that asked for this page; -1 for the latest page or a pager not in the list.
        val requestPagerIndex = if (pager.cursor == null) -1 else statusList.indexOfFirst { it is BsPagerListData && it.pager == pager }
        val usedPagerType = when {
            pager.cursor == null -> UsedPagerType.InitialOrFollowing
            requestPagerIndex >= 0 && statusList.size > requestPagerIndex + 1 && statusList[requestPagerIndex + 1].type == statusType -> UsedPagerType.Gap
            else -> UsedPagerType.Previous
        }
        logger.dd { "usedPagerType[$usedPagerType], requestPagerIndex[$requestPagerIndex], original[${statusList.size}], new[${newList.size}], cursor[$cursor]" }

        if (requestPagerIndex >= 0) {
            statusList.removeAt(requestPagerIndex)
        }

        // Existing rows with a fetched key are replaced in place (their state may have changed).
        val positions = HashMap<String, Int>()
        statusList.forEachIndexed { index, d ->
            if (d.type == statusType) {
                positions[d.id] = index
            }
        }
        newList.forEach { item ->
            positions[keyOf(item)]?.let { statusList[it] = toListData(item) }
        }

        // Where the next new item goes.
        var insertPos = when (usedPagerType) {
            UsedPagerType.InitialOrFollowing -> 0
            UsedPagerType.Gap -> requestPagerIndex
            UsedPagerType.Previous -> statusList.size
        }
        var firstInsertedIndex = -1
        var lastInsertedIndex = -1
        var insertedCount = 0
        var lastItemIsNew = false
        newList.forEach { item ->
            val key = keyOf(item)
            if (positions.containsKey(key)) {
                // Already listed: the following new items go after it.
                insertPos = statusList.indexOfFirst { it.type == statusType && it.id == key } + 1
                lastItemIsNew = false
            } else {
                statusList.add(insertPos, toListData(item))
                positions[key] = insertPos
                if (firstInsertedIndex == -1 || insertPos < firstInsertedIndex) {
                    firstInsertedIndex = insertPos
                }
                lastInsertedIndex = insertPos
                insertPos++
                insertedCount++
                lastItemIsNew = true
            }
        }

        // The page ended on items not in the list yet, so more may follow below: a pager row for the
        // next cursor (none without a cursor, which is the end).
        if (cursor != null && lastItemIsNew) {
            statusList.add(insertPos, BsPagerListData(BsPager(pager.limit, cursor)))
            lastInsertedIndex = insertPos
        }

        return MergeResult(
            addedStartIndex = firstInsertedIndex.coerceAtLeast(0),
            addedRangeEnd = lastInsertedIndex.coerceAtLeast(0),
            insertedCount = insertedCount,
            usedPagerType = usedPagerType,
            statusList = newList,
        )
    }
}
