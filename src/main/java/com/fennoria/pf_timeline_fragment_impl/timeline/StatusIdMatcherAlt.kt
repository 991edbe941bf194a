/*
 * Same test as the other status matcher: status entries whose idAsLong equals did; any other type
 * fails.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import com.fennoria.db_api.listdata.ListData

private class StatusIdMatcherAlt(val did: Long) : (ListData) -> Boolean {
    override fun invoke(it: ListData): Boolean {
        return it.type == ListData.Type.STATUS && it.idAsLong == did
    }
}
