/*
 * Turns the pager-style rows of a tab list into TabRecordToSave entries, choosing the RowType and
 * serialized data from each row's ListData type; every other type yields null.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.TabRecordToSave
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId

object TwitterListDataToRecordDataConverter {
    /**
     * For example, a TokenPagingListData whose token value is abc becomes a TOKEN_PAGER record
     * with data {"next_token":"abc"}, keeping the given tabid and rownum.
     */
    fun convert(listData: ListData, tabid: TabId, rownum: Long): TabRecordToSave? {
        // The record key comes from didForTableKey, computed once and shared by every branch.
        val did = listData.didForTableKey
        return when (listData.type) {
            ListData.Type.TW_TOKEN_PAGER -> {
                val pagingListData = listData.castAs(TokenPagingListData::class.java)
                val recordData = pagingListData.recordData
                TabRecordToSave(tabid, RowType.TOKEN_PAGER, did, recordData, rownum)
            }
            ListData.Type.TW_PAGER -> {
                val pagingListData = listData.castAs(PagingListData::class.java)
                TabRecordToSave(tabid, RowType.PAGER, did, pagingListData.getRecordData(), rownum)
            }
            ListData.Type.TW_MODERN_PAGER -> {
                val pagingListData = listData.castAs(ModernPagingListData::class.java)
                TabRecordToSave(tabid, RowType.MODERN_PAGER, did, pagingListData.getRecordData(), rownum)
            }
            ListData.Type.TW_SEARCH_NEXT_QUERY -> {
                val queryListData = listData.castAs(QueryListData::class.java)
                TabRecordToSave(tabid, RowType.QUERY_PAGER, did, queryListData.getRecordData(), rownum)
            }
            else -> null
        }
    }
}
