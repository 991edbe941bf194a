/*
 * Resets a timeline fragment's loading indicators after a job ends: it clears the job info,
 * refreshes the main toolbar, stops the swipe-refresh spinner and marks the PAGER list objects as
 * not loading. The private constructor makes INSTANCE the only instance.
 */
package com.fennoria.rx;

import com.fennoria.core.data.ListData;
import com.fennoria.core.rx.TPRxUtil;
import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.Logger;

public final class TPRxTimelineUtil {

    public static final TPRxTimelineUtil INSTANCE = new TPRxTimelineUtil();

    private TPRxTimelineUtil() {
    }

    public final void clearLoadingState(TimelineFragment f) {
        f.clearCurrentJobInfo();

        Logger.trace("updateMainToolbar(clear)");
        TPRxUtil.updateMainToolbar((MyFragment) f);

        f.setSwipeRefreshLayoutRefreshing(false);
        f.setAllPagerObjectsNotLoading(ListData.Type.PAGER);
    }
}
