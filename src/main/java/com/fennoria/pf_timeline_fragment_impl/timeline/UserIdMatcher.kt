/*
 * Predicate matching user entries whose string id equals the target id exactly.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import com.fennoria.db_api.listdata.ListData

private class UserIdMatcher(val targetUserId: String) : (ListData) -> Boolean {
    override fun invoke(it: ListData): Boolean {
        return it.type == ListData.Type.USER && it.id == targetUserId
    }
}
