/*
 * Builds a caller-specific pager row for the delegate, and labels it for logs.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger;

import com.fennoria.db_api.listdata.ListData;

public interface PagerWrapper {
    ListData makePager(long maxId);

    String makePagerIdForLog(ListData pagerListData);
}
