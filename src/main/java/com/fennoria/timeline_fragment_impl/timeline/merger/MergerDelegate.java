/*
 * Holds the merge logic shared by the paging mergers: it edits a timeline list in place, inserting
 * fetched tweets not already present and, where more may remain, a pager row built by the caller's
 * PagerWrapper. A caller builds it on the unchanged list, calls toUsedPagerType with the index of
 * the requested pager row, then mergeTweets with the same index. mergeTweets drops a trailing
 * spacer and the requested pager row, then adds at the top, appends at the end, or fills a gap
 * where the pager was.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger;

import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.shared_core.util.PagerType;
import com.fennoria.shared_core.util.UsedPagerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.quasatro.util.MyLogger;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import twitter4j.Status;

public final class MergerDelegate {
    private final MyLogger logger;
    private final LinkedList<ListData> statusList;
    /**
     * Ids of the tweet rows present at construction; it is not updated as rows are inserted, so it
     * only catches tweets that were in the list before the merge.
     */
    private final Set<Long> originalSet;

    public MergerDelegate(MyLogger logger, LinkedList<ListData> statusList) {
        Intrinsics.checkNotNullParameter(logger, "logger");
        Intrinsics.checkNotNullParameter(statusList, "statusList");
        this.logger = logger;
        this.statusList = statusList;
        Collection destination = new ArrayList();
        for (ListData listData : this.statusList) {
            Long id = listData.getType() == ListData.Type.STATUS ? listData.getId() : null;
            if (id != null) {
                destination.add(id);
            }
        }
        this.originalSet = CollectionsKt.toHashSet(destination);
    }

    public final Set<Long> getOriginalSet() {
        return this.originalSet;
    }

    public final MergeResult mergeTweets(UsedPagerType usedPagerType, List<? extends Status> newList, int requestPagerIndex, PagerWrapper pagerWrapper) {
        Intrinsics.checkNotNullParameter(usedPagerType, "usedPagerType");
        Intrinsics.checkNotNullParameter(newList, "newList");
        Intrinsics.checkNotNullParameter(pagerWrapper, "pagerWrapper");
        this.logger.dd("usedPagerType[" + usedPagerType + "], requestPagerIndex[" + requestPagerIndex + "], original[" + this.statusList.size() + "][" + this.originalSet.size() + "], new[" + newList.size() + "]");
        // The trailing spacer goes first; removing the last row does not shift any lower index.
        removeLastDummyPager();
        // After this removal requestPagerIndex points at the row that followed the pager, which is
        // where a gap fill inserts.
        if (requestPagerIndex >= 0) {
            this.statusList.remove(requestPagerIndex);
        }
        switch (usedPagerType) {
            case InitialOrFollowing:
                return mergeForInitialOrFollowing(newList, pagerWrapper, usedPagerType);
            case Previous:
                return mergeForPrevious(requestPagerIndex, newList, pagerWrapper, usedPagerType);
            case Gap:
                return mergeForGap(requestPagerIndex, newList, pagerWrapper, usedPagerType);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Appends unique tweets at the end and, if any were added, a pager keyed on the last row's id;
     * addedCount ends as the index of the last row written. Example: five tweets then the pager;
     * the pager is removed, three new tweets go to 5 to 7, the pager to 8, and the result is (5,
     * 8).
     */
    private final MergeResult mergeForPrevious(int requestPagerIndex, List<? extends Status> newList, PagerWrapper pagerWrapper, UsedPagerType usedPagerType) {
        int addedCount = -1;
        for (Status status : newList) {
            if (!this.originalSet.contains(status.getId())) {
                this.statusList.add(new StatusListData(status));
                addedCount = this.statusList.size() - 1;
            } else {
                this.logger.dd("重複スキップ: " + status.getId());
            }
        }
        if ((!this.statusList.isEmpty()) && addedCount != -1) {
            ListData pagerListData = pagerWrapper.makePager(CollectionsKt.last(this.statusList).getId());
            if (pagerListData != null) {
                this.logger.dd("末尾に過去データロード用ページャ追加, " + pagerWrapper.makePagerIdForLog(pagerListData));
                this.statusList.add(pagerListData);
                addedCount = this.statusList.size() - 1;
            }
        }
        // With nothing added both positions are 0; a -1 index from a pager that was not found is
        // clamped to 0.
        return new MergeResult(addedCount == -1 ? 0 : RangesKt.coerceAtLeast(requestPagerIndex, 0), RangesKt.coerceAtLeast(addedCount, 0), usedPagerType, newList.size());
    }

    /**
     * Inserts unique tweets in order where the pager was, moving the insertion point forward.
     * Duplicates before the first insert are skipped; the first duplicate after an insert ends the
     * loop.
     */
    private final MergeResult mergeForGap(int requestPagerIndex, List<? extends Status> newList, PagerWrapper pagerWrapper, UsedPagerType usedPagerType) {
        int gapPagerListDataIndex = requestPagerIndex;
        int lastInsertedItemIndexInNewList = -1;
        int insertedIndex = -1;
        int lastDuplicatedIndex = -1;
        int index = 0;
        int size = newList.size();
        while (true) {
            if (index >= size) {
                break;
            }
            Status status = newList.get(index);
            if (!this.originalSet.contains(status.getId())) {
                this.statusList.add(gapPagerListDataIndex, new StatusListData(status));
                lastInsertedItemIndexInNewList = index;
                int currentIndex = gapPagerListDataIndex;
                gapPagerListDataIndex = currentIndex + 1;
                insertedIndex = currentIndex;
            } else if (insertedIndex != -1) {
                lastDuplicatedIndex = index;
                break;
            } else {
                lastDuplicatedIndex = index;
            }
            index++;
        }
        if (!newList.isEmpty()) {
            this.logger.dd("GAPページャ生成判定: lastDuplicatedIndex[" + lastDuplicatedIndex + "], lastInsertedItemIndexInNewList[" + lastInsertedItemIndexInNewList + "]");
            // a duplicate found after the inserted tweets means the gap has been filled
            boolean isApiLoadCompleted = !(lastDuplicatedIndex == -1 || (lastDuplicatedIndex != -1 && lastDuplicatedIndex < lastInsertedItemIndexInNewList));
            // Example: rows [100, 50] with the pager removed from between them and newList [90,
            // 80]: both go in at 1 and 2, no duplicate is seen, so a pager keyed on 80 goes to 3
            // and the result is (1, 3). With newList [90, 80, 50] the loop stops at 50 and no
            // pager is added. A non-empty list with no duplicate always inserts, so insertedIndex
            // is at least 0 here.
            if (!isApiLoadCompleted && this.statusList.size() > insertedIndex) {
                ListData pagerListData = pagerWrapper.makePager(this.statusList.get(insertedIndex).getId());
                if (pagerListData != null) {
                    insertedIndex++;
                    this.statusList.add(insertedIndex, pagerListData);
                }
            }
        }
        return new MergeResult(insertedIndex == -1 ? 0 : RangesKt.coerceAtLeast(requestPagerIndex, 0), RangesKt.coerceAtLeast(insertedIndex, 0), usedPagerType, newList.size());
    }

    /**
     * Inserts unique tweets at the top in newList's order; addedCount starts at -1, so it ends as
     * the index of the last row written. A pager keyed on the last fetched tweet's id is added
     * only when no fetched tweet was already present. Example: three new tweets with no overlap
     * give rows 0 to 2, a pager at 3 and result (0, 3).
     */
    private final MergeResult mergeForInitialOrFollowing(List<? extends Status> newList, PagerWrapper pagerWrapper, UsedPagerType usedPagerType) {
        int addedCount = -1;
        boolean hasDuplicate = false;
        int insertedIndex = 0;
        for (Status status : newList) {
            if (this.originalSet.contains(status.getId())) {
                hasDuplicate = true;
            } else {
                this.statusList.add(insertedIndex, new StatusListData(status));
                addedCount++;
                insertedIndex++;
            }
        }
        if (!hasDuplicate && !newList.isEmpty()) {
            ListData pagerListData = pagerWrapper.makePager(CollectionsKt.last(newList).getId());
            if (pagerListData != null) {
                this.statusList.add(insertedIndex, pagerListData);
                addedCount++;
            }
        }
        return new MergeResult(0, RangesKt.coerceAtLeast(addedCount, 0), usedPagerType, newList.size());
    }

    /**
     * Removes at most one spacer, and only from the end.
     */
    private final void removeLastDummyPager() {
        if ((!this.statusList.isEmpty()) && CollectionsKt.last(this.statusList).getType() == ListData.Type.DUMMY_SPACER) {
            this.logger.dd("removed last dummy spacer[" + CollectionsKt.last(this.statusList).getId() + "]");
            this.statusList.removeLast();
        }
    }

    /**
     * Unknown is merged like an initial load; PreviousOrGap becomes Gap only when isGapRequest
     * holds, otherwise Previous, which includes a pager row that was not found.
     */
    public final UsedPagerType toUsedPagerType(PagerType pagerType, int requestPagerIndex) {
        Intrinsics.checkNotNullParameter(pagerType, "pagerType");
        switch (pagerType) {
            case InitialOrFollowing:
                return UsedPagerType.InitialOrFollowing;
            case PreviousOrGap:
                if (isGapRequest(pagerType, requestPagerIndex)) {
                    return UsedPagerType.Gap;
                }
                return UsedPagerType.Previous;
            case Unknown:
                return UsedPagerType.InitialOrFollowing;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Reads the list as it stands, so it must run before mergeTweets removes the pager row: a gap
     * is a pager row followed directly by a tweet row.
     */
    private final boolean isGapRequest(PagerType pagerType, int requestPagerIndex) {
        return pagerType == PagerType.PreviousOrGap && requestPagerIndex >= 0 && this.statusList.size() > requestPagerIndex + 1 && this.statusList.get(requestPagerIndex + 1).getType() == ListData.Type.STATUS;
    }
}
