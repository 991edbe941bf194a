/*
 * Orders saved searches by id, largest first: for ids 5 and 9, 9 − 5 = 4 is positive, so 9 sorts
 * before 5.
 */
package com.fennoria.timeline_fragment_impl.search.usecase

import java.util.Comparator

import twitter4j.SavedSearch

internal class SavedSearchIdComparator : Comparator<SavedSearch> {
    override fun compare(lhs: SavedSearch, rhs: SavedSearch): Int {
        val s = rhs.id - lhs.id // 降順
        when {
            s < Int.MIN_VALUE -> return Int.MIN_VALUE
            s > Int.MAX_VALUE -> return Int.MAX_VALUE
            else -> return s.toInt()
        }
    }
}
