/*
 * Merges a page of tweets fetched with a pagination token into the timeline list in place. A null
 * token marks an initial or following load; otherwise it finds the pager row whose next token
 * equals the token used and lets MergerDelegate decide between a previous-page and a gap merge.
 * The PagerWrapper it supplies carries the response's next token, so no pager row is added once
 * that token is null.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger;

import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.TokenPagingListData;
import com.fennoria.shared_core.util.PagerType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.MyLogger;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.PaginationToken;
import twitter4j.Status;

public final class TokenPagingTweetsMerger {
    private final MyLogger logger;

    public TokenPagingTweetsMerger(MyLogger logger) {
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.logger = logger;
    }

    public final MergeResult merge_aif_tnM(final LinkedList<ListData> statusList, final String token, List<? extends Status> newList, final String nextToken) {
        Intrinsics.checkNotNullParameter(statusList, "statusList");
        Intrinsics.checkNotNullParameter(newList, "newList");
        // Built before any change to the list, so its duplicate set reflects the rows shown before
        // this load.
        final MergerDelegate mergerDelegate = new MergerDelegate(this.logger, statusList);
        Iterator<ListData> it = statusList.iterator();
        int index = 0;
        while (true) {
            if (it.hasNext()) {
                ListData listData = it.next();
                // With a null token no row can match, so the loop runs off the end and index is
                // always -1.
                if (token == null) {
                    index++;
                } else {
                    TokenPagingListData tokenPagingListData = listData instanceof TokenPagingListData ? (TokenPagingListData) listData : null;
                    String nextToken_MerCAmk = tokenPagingListData != null ? tokenPagingListData.getNextToken_MerCAmk() : null;
                    // Rows that are not token pagers, or carry no token, never match.
                    if (!(nextToken_MerCAmk == null ? false : PaginationToken.equals_impl0(nextToken_MerCAmk, token))) {
                        index++;
                    } else {
                        break;
                    }
                }
            } else {
                index = -1;
                break;
            }
        }
        // The pager type comes from whether a token was sent, not from a guess on the request.
        return mergerDelegate.mergeTweets(mergerDelegate.toUsedPagerType(token == null ? PagerType.InitialOrFollowing : PagerType.PreviousOrGap, index), newList, index, new PagerWrapper() {
            @Override
            public ListData makePager(long maxId) {
                String str = nextToken;
                // A null next token means no further page, and the delegate adds no pager row for
                // null.
                if (str != null) {
                    return new TokenPagingListData(str, maxId, null);
                }
                return null;
            }

            @Override
            public String makePagerIdForLog(ListData pagerListData) {
                Intrinsics.checkNotNullParameter(pagerListData, "pagerListData");
                return "nextToken[" + PaginationToken.toString_impl(((TokenPagingListData) pagerListData).getNextToken_MerCAmk()) + "]";
            }
        });
    }
}
