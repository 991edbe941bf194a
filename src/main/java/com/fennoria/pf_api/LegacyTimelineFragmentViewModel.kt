package com.fennoria.pf_api

import com.fennoria.pf_timeline_fragment_api.TimelineFragmentViewModel

/**
 * View model of a timeline page of the current pager. Besides the timeline view model it can
 * redraw the rows of given users.
 */
interface LegacyTimelineFragmentViewModel : TimelineFragmentViewModel {
    /**
     * Redraws the rows posted or boosted by the given users.
     */
    fun notifyListDataChangedOfUserIds(userIds: List<String>)
}
