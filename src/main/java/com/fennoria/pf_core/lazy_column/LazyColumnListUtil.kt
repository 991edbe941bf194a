package com.fennoria.pf_core.lazy_column

import com.fennoria.db_api.listdata.ListData

/**
 * The list with the row at index replaced by what replacer makes of it; an index out of range
 * gives the list unchanged.
 */
fun replaceItemAt(items: List<ListData>, index: Int, replacer: (ListData) -> ListData): List<ListData> {
    if (index !in items.indices) {
        return items
    }
    return items.toMutableList().also { it[index] = replacer(it[index]) }
}
