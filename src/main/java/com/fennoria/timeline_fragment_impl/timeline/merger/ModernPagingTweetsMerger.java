/*
 * Merges a page of tweets fetched with a ModernPager into the timeline list in place. It locates
 * the row holding a pager equal to the requested one, lets MergerDelegate choose how to merge from
 * the guessed pager type and that row's position, and supplies a PagerWrapper that builds the next
 * ModernPager row from the id it is given. The returned MergeResult comes straight from the
 * delegate.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger;

import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.ModernPagingListData;
import com.fennoria.domain.ModernPager;
import com.fennoria.shared_core.util.Twitter4JUtilExKt;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.MyLogger;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.Status;

public final class ModernPagingTweetsMerger {
    private final MyLogger logger;

    public ModernPagingTweetsMerger(MyLogger logger) {
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.logger = logger;
    }

    public final MergeResult merge(final LinkedList<ListData> statusList, final ModernPager pager, List<? extends Status> newList) {
        Intrinsics.checkNotNullParameter(statusList, "statusList");
        Intrinsics.checkNotNullParameter(pager, "pager");
        Intrinsics.checkNotNullParameter(newList, "newList");
        // Built before any change to the list, so its duplicate set reflects the rows shown before
        // this load.
        final MergerDelegate mergerDelegate = new MergerDelegate(this.logger, statusList);
        // Rows that are not ModernPagingListData compare as null and never match; index ends as -1
        // when no row holds an equal pager.
        Iterator<ListData> it = statusList.iterator();
        int index = 0;
        while (true) {
            if (it.hasNext()) {
                ListData listData = it.next();
                ModernPagingListData modernPagingListData = listData instanceof ModernPagingListData ? (ModernPagingListData) listData : null;
                if (Intrinsics.areEqual(modernPagingListData != null ? modernPagingListData.getPager() : null, pager)) {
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
                // Requests as many results as the current pager. The maxId passed in is the id
                // of the tweet this pager will follow.
                ModernPager nextPager = new ModernPager(pager.getMaxResults(), 0L, maxId, 2, null);
                return new ModernPagingListData(nextPager);
            }

            @Override
            public String makePagerIdForLog(ListData pagerListData) {
                Intrinsics.checkNotNullParameter(pagerListData, "pagerListData");
                // The delegate passes here only rows it got back from makePager, so the cast holds
                // for them.
                return "untilId[" + ((ModernPagingListData) pagerListData).getPager().getUntilId() + "]";
            }
        });
    }
}
