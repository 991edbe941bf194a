package com.fennoria.db_api

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.TabKey

/**
 * The tab tables of the Twitter account screens, by plain Long tab ids (-1 when there is none).
 */
interface TabRepository {

    fun getTabIdOrCreate(accountId: AccountId, tabKey: TabKey): Long

    fun getUnreadDataId(tabId: Long): Long

    /**
     * Highest did first.
     */
    fun getTabRecordList(tabId: Long, limit: Int): List<TabRecord>

    fun getTabRecordListOrderByDidDesc(tabId: Long, limit: Int): List<TabRecord>

    fun getTabRecordListOrderByInsertedOrder(tabId: Long, limit: Int): List<TabRecord>

    /**
     * The number of records of the tab below lastId.
     */
    fun getNotLoadedRecordCount(tabId: Long, lastId: Long): Int

    /**
     * The newest direct message id of the DM tab, -1 when it holds none.
     */
    fun getLastDMId(tabId: Long): Long

    /**
     * The pager record of the DM tab, null when it has none.
     */
    fun getDMPagerTabRecord(tabId: Long): TabRecord?

    fun deleteDMRecord(accountId: AccountId, dmId: Long)

    fun deleteStatusRecord(accountId: AccountId, tabKey: TabKey, statusId: Long)

    /**
     * Replaces the records of the tab with listDataList and removes the raw data no tab uses any
     * more.
     */
    suspend fun replaceTabRecords(accountId: AccountId, tabKey: TabKey, listDataList: List<ListData>)

    fun deleteAccount(accountId: AccountId)
}
