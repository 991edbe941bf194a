/*
 * Merges search results into the timeline list in place. It finds the row holding the query that
 * was run, lets MergerDelegate merge from the guessed pager type and that row's position, and
 * offers the next query, when there is one, as the pager row to add. After the merge it appends a
 * button row of type OPEN_OFFICIAL_APP when there is no next query: after an initial or following
 * load only if the list is still empty, and after a previous-page load always.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger;

import com.fennoria.db_api.listdata.FunctionButtonListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.QueryListData;
import com.fennoria.shared_core.util.Twitter4JUtilExKt;
import com.fennoria.shared_core.util.UsedPagerType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.MyLogger;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.Query;
import twitter4j.Status;

public final class SearchDataMerger {
    private final MyLogger logger;

    public SearchDataMerger(MyLogger logger) {
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.logger = logger;
    }

    public final MergeResult merge(LinkedList<ListData> statusList, Query query, List<? extends Status> newList, final Query nextQuery) {
        Intrinsics.checkNotNullParameter(statusList, "statusList");
        Intrinsics.checkNotNullParameter(query, "query");
        Intrinsics.checkNotNullParameter(newList, "newList");
        MergerDelegate mergerDelegate = new MergerDelegate(this.logger, statusList);
        // index becomes -1 when no query row equals the requested query.
        Iterator<ListData> it = statusList.iterator();
        int index = 0;
        while (true) {
            if (it.hasNext()) {
                ListData listData = it.next();
                QueryListData queryListData = listData instanceof QueryListData ? (QueryListData) listData : null;
                if (Intrinsics.areEqual(queryListData != null ? queryListData.getQuery() : null, query)) {
                    break;
                }
                index++;
            } else {
                index = -1;
                break;
            }
        }
        UsedPagerType usedPagerType = mergerDelegate.toUsedPagerType(Twitter4JUtilExKt.getGuessPagerType(query), index);
        MergeResult mergeResult = mergerDelegate.mergeTweets(usedPagerType, newList, index, new PagerWrapper() {
            @Override
            public ListData makePager(long maxId) {
                // maxId is ignored; with no next query this returns null, and the delegate then
                // adds no pager row.
                Query query2 = nextQuery;
                if (query2 != null) {
                    return new QueryListData(query2);
                }
                return null;
            }

            @Override
            public String makePagerIdForLog(ListData pagerListData) {
                Intrinsics.checkNotNullParameter(pagerListData, "pagerListData");
                return "query[" + ((QueryListData) pagerListData).getQuery() + "]";
            }
        });
        // The button is added after the MergeResult is built, so the positions it reports do not
        // cover the button row.
        switch (usedPagerType) {
            case InitialOrFollowing:
                if (nextQuery == null && statusList.isEmpty()) {
                    statusList.add(new FunctionButtonListData(FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP));
                }
                return mergeResult;
            case Previous:
                if (nextQuery == null) {
                    statusList.add(new FunctionButtonListData(FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP));
                    return mergeResult;
                }
                return mergeResult;
            case Gap:
                return mergeResult;
            default:
                return mergeResult;
        }
    }
}
