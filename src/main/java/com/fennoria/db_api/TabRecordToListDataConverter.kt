package com.fennoria.db_api

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.TabRecord
import java.util.HashSet
import java.util.LinkedList

/**
 * Turns a tab's stored records back into list rows.
 */
interface TabRecordToListDataConverter {
    /**
     * Appends one row per record to statusList, in record order, skipping ids already in
     * loadedIdSet (which is updated); the loaded objects come from anyStatusMap.
     */
    fun convert(
        tabRecords: List<TabRecord>,
        statusList: LinkedList<ListData>,
        loadedIdSet: HashSet<String>,
        anyStatusMap: AnyStatusMap
    )
}
