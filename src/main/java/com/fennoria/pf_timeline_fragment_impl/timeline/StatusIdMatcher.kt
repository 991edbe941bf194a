/*
 * Predicate matching status entries whose numeric id equals did; entries of any other type never
 * match.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import com.fennoria.db_api.listdata.ListData

private class StatusIdMatcher(val did: Long) : (ListData) -> Boolean{
    override fun invoke(it: ListData): Boolean {
        return it.type == ListData.Type.STATUS && it.idAsLong == did
    }
}
