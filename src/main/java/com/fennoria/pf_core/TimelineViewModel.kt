package com.fennoria.pf_core

import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl

/**
 * The view model of a RecyclerView timeline, under the name the post actions (boost, favorite,
 * pin, reload, ...) take it by.
 */
typealias TimelineViewModel = LegacyTimelineFragmentViewModelImpl
