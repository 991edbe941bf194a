/*
 * Maps a list data item to a tab record for saving. Only BS_PAGER items produce a record, carrying
 * the item's DID table key and record data; every other type yields null.
 */
package com.fennoria.core_bsky

import com.fennoria.db_api.TabRecordToSave
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId

object BlueskyListDataToRecordDataConverter {
    fun convert(
        listData: ListData,
        tabid: TabId,
        createdAt: Long,
    ): TabRecordToSave? {
        val didForTableKey = listData.didForTableKey
        when (listData.type) {
            ListData.Type.BS_PAGER -> {
                val recordData = listData.castAs(BsPagerListData::class.java).recordData
                return TabRecordToSave(tabid, RowType.BS_PAGER, didForTableKey, recordData, createdAt)
            }
            else -> {
            }
        }
        return null
    }
}
