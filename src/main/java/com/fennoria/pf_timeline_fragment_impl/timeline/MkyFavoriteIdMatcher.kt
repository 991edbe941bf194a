/*
 * Predicate for entries of the favorite type whose own id equals did or, after the cast, whose
 * favorite's id does; a null favorite fails that second test.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyFavoriteListData

private class MkyFavoriteIdMatcher(val did: String) : (ListData) -> Boolean {
    override fun invoke(it: ListData): Boolean {
        return it.type == ListData.Type.MKY_FAVORITE &&
                (it.id == did || (it.castAs(MkyFavoriteListData::class.java).favorite?.id == did))
    }
}
