package com.fennoria.shared_core.util

/**
 * Which pager a fetch was made with, as the mergers tell it from the PagerType and the row after
 * the pager: the first page or the following section, a gap between loaded rows, or the rows
 * before the oldest one.
 */
enum class UsedPagerType {
    InitialOrFollowing,
    Gap,
    Previous,
}
