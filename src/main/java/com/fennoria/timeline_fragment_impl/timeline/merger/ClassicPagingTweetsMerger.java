/*
 * Merges a page of tweets fetched with a twitter4j Paging into the timeline list, changing the
 * list in place. It finds the row holding the same Paging that was requested, lets MergerDelegate
 * pick the merge mode from the guessed pager type and that row's position, and hands it a
 * PagerWrapper that builds the next max-id pager row. The returned MergeResult comes straight from
 * the delegate.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger;

import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.PagingListData;
import com.fennoria.shared_core.util.Twitter4JUtilExKt;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.MyLogger;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.Paging;
import twitter4j.Status;

public final class ClassicPagingTweetsMerger {
    private final MyLogger logger;

    public ClassicPagingTweetsMerger(MyLogger logger) {
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.logger = logger;
    }

    public final MergeResult merge(final LinkedList<ListData> statusList, final Paging pager, List<? extends Status> newList) {
        Intrinsics.checkNotNullParameter(statusList, "statusList");
        Intrinsics.checkNotNullParameter(pager, "pager");
        Intrinsics.checkNotNullParameter(newList, "newList");
        // The delegate must be built before the list changes, because it snapshots the ids of the
        // tweet rows to find duplicates.
        final MergerDelegate mergerDelegate = new MergerDelegate(this.logger, statusList);
        // Finds the index of the row whose Paging equals the requested one; rows of other types
        // compare as null and never match, and index ends as -1 when no row matches.
        Iterator<ListData> it = statusList.iterator();
        int index = 0;
        while (true) {
            if (it.hasNext()) {
                ListData listData = it.next();
                PagingListData pagingListData = listData instanceof PagingListData ? (PagingListData) listData : null;
                if (Intrinsics.areEqual(pagingListData != null ? pagingListData.getPaging() : null, pager)) {
                    break;
                }
                index++;
            } else {
                index = -1;
                break;
            }
        }
        return mergerDelegate.mergeTweets(mergerDelegate.toUsedPagerType(Twitter4JUtilExKt.getGuessPagerType(pager), index), newList, index, new PagerWrapper() {
            @Override
            public ListData makePager(long maxId) {
                // Asks for one row more than the request, or the server default when no count was
                // set. The tweet at maxId comes back again and is dropped as a duplicate, since it
                // is already in the list by then.
                Paging nextPager = pager.getCount() > 0 ? new Paging(1, pager.getCount() + 1) : new Paging(1);
                nextPager.setMaxId(maxId);
                return new PagingListData(nextPager);
            }

            @Override
            public String makePagerIdForLog(ListData pagerListData) {
                Intrinsics.checkNotNullParameter(pagerListData, "pagerListData");
                // The delegate passes here only rows it got back from makePager, so the cast holds
                // for them.
                return "maxId[" + ((PagingListData) pagerListData).getPaging().getMaxId() + "]";
            }
        });
    }
}
