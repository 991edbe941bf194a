package com.fennoria.core_fediverse

import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_core.util.PagerType

/**
 * A pager with a max id loads older toots or fills a gap; without one it is the first page or a
 * newer load (as BsPager's cursor and Misskey's untilId).
 */
val MstPager.guessPagerType: PagerType
    get() = if (range.maxId == null) {
        PagerType.InitialOrFollowing
    } else {
        PagerType.PreviousOrGap
    }
