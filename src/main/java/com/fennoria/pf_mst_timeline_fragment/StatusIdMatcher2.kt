/*
 * Predicate matching a list item only when its type is MST_STATUS and its id equals the id given
 * at construction.
 */
package com.fennoria.pf_mst_timeline_fragment

import com.fennoria.db_api.listdata.ListData
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class StatusIdMatcher2(private val did: String) : Lambda<Boolean>(1), Function1<ListData, Boolean> {

    override fun invoke(it: ListData): Boolean {
        return (it.type == ListData.Type.MST_STATUS && it.id == did)
    }
}
