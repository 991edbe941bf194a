/*
 * Merges a fetched page of items of type T into a shared, mutable timeline list of ListData, where
 * entries of statusType are items and other entries are pagers or spacers. The caller first maps
 * the PagerType to a UsedPagerType with toUsedPagerType while the requested pager is still in the
 * list, then calls mergeTweets. mergeTweets removes the trailing dummy spacer and the used pager
 * and picks one of three merge strategies. Each strategy overwrites already-present items in
 * place, inserts only unseen ids, may add a new pager through PagerWrapper, and reports the
 * touched range in a MergeResult.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.UsedPagerType
import jp.quasatro.util.MyLogger

/**
 * statusList is owned by the caller and mutated in place by every merge; indices in MergeResult
 * refer to its state after the merge.
 */
class MergerDelegate<T>(
    private val logger: MyLogger,
    private val statusList: MutableList<ListData>,
    private val statusType: ListData.Type,
) {

    /**
     * A pager is a gap only when the entry right after it is an item. Example: [S1, P, S2] at
     * index 1 gives Gap, while [S1, S2, P] or [S1, P, spacer] fail and become Previous.
     */
    private fun isGapRequest(type: PagerType, requestPagerIndex: Int): Boolean {
        return (
            type == PagerType.PreviousOrGap &&
                requestPagerIndex >= 0 &&
                statusList.size > requestPagerIndex + 1 &&
                statusList[requestPagerIndex + 1].type == statusType
            )
    }

    /**
     * Fills the gap where the removed pager was: unseen items go in one after another from
     * requestPagerIndex, leading duplicates are skipped, and the loop stops at the first duplicate
     * after an insert, since that duplicate shows the new items have reached known data.
     */
    private fun mergeForGap(
        requestPagerIndex: Int,
        newList: List<T>,
        pagerWrapper: PagerWrapper<T>,
        usedPagerType: UsedPagerType,
        originalIdSet: Set<Long>
    ): MergeResult<T> {
        // tweetList 置き換え
        replaceWithNewData(newList, pagerWrapper, originalIdSet)

        // newList の先頭から走査して tweetListに挿入する
        var insertPos = requestPagerIndex
        var lastInsertedIndex = -1
        var insertedCount = 0

        // ギャップ判定用
        var lastDuplicatedIndex = -1
        var lastInsertedItemIndexInNewList = -1

        for ((newIndex, newStatus) in newList.withIndex()) {
            val statusId = pagerWrapper.getIdFromStatus(newStatus)
            if (!originalIdSet.contains(statusId)) {
                // このステータスは tweetList に存在しないので挿入する
                statusList.add(insertPos, pagerWrapper.toRealListData(newStatus))
                lastInsertedItemIndexInNewList = newIndex
                insertedCount++
                lastInsertedIndex = insertPos++
            } else {
                // すでにある重複ステータス : ギャップ情報更新
                lastDuplicatedIndex = newIndex
                if (lastInsertedIndex != -1) {
                    // 挿入したステータスがあるのに重複が来たので、もうこれ以上は検索不要
                    break
                }
            }
        }

        if (newList.isNotEmpty()) {
            logger.dd { "GAPページャ生成判定: lastDuplicatedIndex[$lastDuplicatedIndex], lastInsertedItemIndexInNewList[$lastInsertedItemIndexInNewList]" }
            // A new gap pager is needed when no duplicate was met or the last one came before the
            // last insert. Example: new ids [10, 9, 8] with 8 already present inserts 10 and 9,
            // and 2 is not below 1, so no pager. With none present, -1 adds a pager keyed on 8. An
            // all-duplicate page gets no pager.
            if (lastDuplicatedIndex == -1 || lastDuplicatedIndex < lastInsertedItemIndexInNewList) {
                // 新しく挿入されたステータスの直後にギャップページャを挿入する
                if (statusList.size > lastInsertedIndex) {
                    val lastInsertedStatus = statusList[lastInsertedIndex]
                    // makePager may return null, in which case no pager is added and the range
                    // ends on the last inserted item.
                    pagerWrapper.makePager(pagerWrapper.getIdFromStatusListData(lastInsertedStatus))?.let { pagerListData ->
                        lastInsertedIndex++
                        statusList.add(lastInsertedIndex, pagerListData)
                    }
                }
            }
        }

        // With nothing inserted the range is reported from 0; otherwise it starts where the
        // removed pager was, coerced to 0 when there was no pager.
        val addedStartIndex = when {
            lastInsertedIndex == -1 -> 0
            else -> requestPagerIndex.coerceAtLeast(0)
        }
        // addedRangeEnd includes a newly added pager; statusList here is the fetched page, not the
        // merged list.
        return MergeResult(
            addedStartIndex = addedStartIndex,
            addedRangeEnd = lastInsertedIndex.coerceAtLeast(0),
            insertedCount = insertedCount,
            usedPagerType = usedPagerType,
            statusList = newList,
        )

    }

    /**
     * New items go to the top until a duplicate is met; an unseen item after a duplicate goes
     * after the last item with a larger id, so statusList is taken to be in descending id order.
     * Example: list [100, 90, 80] and new [110, 105, 90, 85] give [110, 105, 100, 90, 85, 80],
     * insertedCount 3, lastInsertedIndex 4, no pager.
     */
    private fun mergeForInitialOrFollowing(
        newList: List<T>,
        pagerWrapper: PagerWrapper<T>,
        usedPagerType: UsedPagerType,
        originalIdSet: Set<Long>
    ): MergeResult<T> {

        // 同一IDのステータスに限りオリジナルを置き換える（状態変化を反映するため）
        replaceWithNewData(newList, pagerWrapper, originalIdSet)

        // Stays 0 while new items go on top. It only moves when the first insert follows a duplicate.
        var addedStartIndex = 0
        var insertedCount = 0

        var foundDuplicate = false
        var insertPos = 0
        var lastInsertedIndex = -1
        newList.forEach { newItem ->
            val newId = pagerWrapper.getIdFromStatus(newItem)
            if (!originalIdSet.contains(newId)) {
                // このステータスは tweetList に存在しないので挿入する
                if (foundDuplicate && insertPos == 0) {
                    // 重複が発生してから初めての挿入時
                    // 新しいIDより大きい既存ステータスのうち最後のものの直後に挿入する
                    lastInsertedIndex = statusList.indexOfLast { d ->
                        d.type == statusType && pagerWrapper.getIdFromStatusListData(d) > newId
                    }
                    if (insertedCount == 0) addedStartIndex = lastInsertedIndex + 1
                    // When no item has a larger id, indexOfLast returns -1 and the item goes to
                    // the top at position 0.
                    insertPos = lastInsertedIndex + 1
                }
                statusList.add(insertPos, pagerWrapper.toRealListData(newItem))
                lastInsertedIndex++
                insertedCount++
                insertPos++
            } else {
                // Resetting insertPos to 0 makes the next unseen item search for its own position
                // instead of extending the block above.
                foundDuplicate = true
                insertPos = 0
            }
        }
        // 重複がなかった場合
        if (!foundDuplicate && newList.isNotEmpty()) {
            // 全てのステータスが新しかった場合は、したになにか残っているかもしれないのでギャップページャを追加する
            pagerWrapper.makePager(pagerWrapper.getIdFromStatus(newList.last()))?.let { pagerListData ->
                logger.dd { "重複なしでページャがあるので新しいギャップページャを追加しておく: insertTo[$insertPos]" }
                // The pager goes right after the inserted block, keyed on the last fetched id,
                // marking that older items may still lie between the new ones and the existing
                // ones.
                statusList.add(insertPos, pagerListData)
                lastInsertedIndex++
            }
        }

        return MergeResult(
            addedStartIndex = addedStartIndex,
            addedRangeEnd = lastInsertedIndex.coerceAtLeast(0),
            insertedCount = insertedCount,
            usedPagerType = usedPagerType,
            statusList = newList,
        )
    }

    /**
     * Older items are appended at the end; addedStartIndex reports requestPagerIndex, which is the
     * first appended slot when the removed pager was the last entry.
     */
    private fun mergeForPrevious(
        requestPagerIndex: Int,
        newList: List<T>,
        pagerWrapper: PagerWrapper<T>,
        usedPagerType: UsedPagerType,
        originalIdSet: Set<Long>
    ): MergeResult<T> {
        // tweetList 置き換え
        replaceWithNewData(newList, pagerWrapper, originalIdSet)

        // 過去データ取得の場合は末尾に追加するだけ
        // すでに存在しているものは除外する
        var insertedCount = 0
        var lastInsertedIndex = -1
        newList.forEach { newITem ->
            val newId = pagerWrapper.getIdFromStatus(newITem)
            if (!originalIdSet.contains(newId)) {
                statusList.add(pagerWrapper.toRealListData(newITem))
                lastInsertedIndex = statusList.size - 1
                insertedCount++
            } else {
                logger.dd { "重複スキップ: $newId" }
            }
        }

        // 末尾にあらためて Pager を追加
        if (statusList.isNotEmpty()) {
            if (lastInsertedIndex != -1) {
                // The pager follows the last appended item and is keyed on its id; when nothing
                // new arrived no pager is re-added, so backward paging stops there.
                pagerWrapper.makePager(pagerWrapper.getIdFromStatusListData(statusList.last()))?.let { pagerListData ->
                    logger.dd { "末尾に過去データロード用ページャ追加, ${pagerWrapper.makePagerIdForLog(pagerListData)}" }
                    statusList.add(pagerListData)
                    lastInsertedIndex = statusList.size - 1
                }
            }
        }

        val addedStartIndex = when {
            lastInsertedIndex == -1 -> 0 // データ挿入0のときは、すべてが変更された扱いにしておく
            else -> requestPagerIndex.coerceAtLeast(0)
        }
        return MergeResult(
            addedStartIndex = addedStartIndex,
            addedRangeEnd = lastInsertedIndex.coerceAtLeast(0),
            insertedCount = insertedCount,
            usedPagerType = usedPagerType,
            statusList = newList,
        )
    }

    /**
     * requestPagerIndex is the used pager's position in statusList as passed in, or negative when
     * there is none.
     */
    fun mergeTweets(usedPagerType: UsedPagerType, newList: List<T>, requestPagerIndex: Int, pagerWrapper: PagerWrapper<T>): MergeResult<T> {
        // requestPagerIndex のものを削除する前に取得しておく
        val originalIdSet = statusList.mapNotNull { if (it.type == statusType) pagerWrapper.getIdFromStatusListData(it) else null }.toSet()

        logger.dd { "usedPagerType[$usedPagerType], requestPagerIndex[$requestPagerIndex], original[${statusList.size}][${originalIdSet.size}], new[${newList.size}]" }

        // 末尾のダミースペーサーを除去する
        removeLastDummyPager()

        // Removing the pager shifts later entries up, so requestPagerIndex then names the slot
        // where gap items belong. The spacer removed just before is the last entry, so removing it
        // does not move a pager placed ahead of it.
        if (requestPagerIndex >= 0) {
            // このPagerはこのあとのマージで不要になるので、リストからいったん削除する
            logger.dd { "remove pager at $requestPagerIndex" }
            statusList.removeAt(requestPagerIndex)
        }

        // マージ
        return when (usedPagerType) {
            UsedPagerType.InitialOrFollowing -> {
                // 最初の検索 or 後追い
                mergeForInitialOrFollowing(newList, pagerWrapper, usedPagerType, originalIdSet)
            }
            UsedPagerType.Previous -> {
                // 過去読み込み
                mergeForPrevious(requestPagerIndex, newList, pagerWrapper, usedPagerType, originalIdSet)
            }
            UsedPagerType.Gap -> {
                // ギャップ読み込み
                mergeForGap(requestPagerIndex, newList, pagerWrapper, usedPagerType, originalIdSet)
            }
        }
    }

    private fun removeLastDummyPager() {
        if (statusList.isNotEmpty() && statusList.last().type == ListData.Type.DUMMY_SPACER) {
            logger.dd { "removed last dummy spacer[${statusList.last().id}]" }
            statusList.removeAt(statusList.size - 1)
        }
    }

    /**
     * Must run before mergeTweets, because isGapRequest reads the entry after the pager, which
     * mergeTweets removes.
     */
    fun toUsedPagerType(pagerType: PagerType, requestPagerIndex: Int): UsedPagerType {
        return when (pagerType) {
            PagerType.PreviousOrGap -> {
                if (isGapRequest(pagerType, requestPagerIndex)) {
                    UsedPagerType.Gap
                } else {
                    UsedPagerType.Previous
                }
            }
            PagerType.InitialOrFollowing -> UsedPagerType.InitialOrFollowing
            PagerType.Unknown -> UsedPagerType.InitialOrFollowing  // Unknown は InitialOrFollowing と同じ扱いにしておく
        }
    }

    /**
     * Builds an id-to-position map over the current items and overwrites each matching entry with
     * the fetched version, without moving it. It runs before any insertion so the positions stay
     * valid; for a repeated id the later position wins, and ids without a position are only
     * logged.
     */
    private fun replaceWithNewData(
        newList: List<T>,
        pagerWrapper: PagerWrapper<T>,
        originalIdSet: Set<Long>,
    ) {
        // 同一IDのステータスに限りオリジナルを置き換える（状態変化を反映するため）
        val posMap = HashMap<Long, Int>() // status ID to status index

        statusList.forEachIndexed { index, d ->
            if (d.type == statusType) {
                posMap[pagerWrapper.getIdFromStatusListData(d)] = index
            }
        }
        newList.indices.forEach { newIndex ->
            val newItem = newList[newIndex]
            val statusId = pagerWrapper.getIdFromStatus(newItem)
            if (originalIdSet.contains(statusId)) {
                // 同一ステータスがある場合にのみ入れ替える
                posMap[statusId]?.let { pos ->
                    statusList[pos] = pagerWrapper.toRealListData(newItem) // オリジナルを新しいステータスで置き換え
                } ?: run {
                    logger.ee("not found: $statusId")
                }
            }
        }
    }
}
