/*
 * Adapts TabRepository's Long ids to the TabId values and Twitter-instance account ids that
 * TabDataStoreImpl takes, so most methods only wrap an argument and delegate. The two DM reads
 * query tab_record directly on the readable database: the newest DM_EVENT did of a tab and its
 * DM_PAGER row. Replacing a tab's records is handed to DatabaseRepositoryImpl with false as the
 * last argument.
 */
package com.fennoria.db_impl

import android.content.Context
import com.fennoria.db_api.TabRecordOrderType
import com.fennoria.db_api.TabRecordsLimitInfo
import com.fennoria.db_api.TabRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.domain.TabKeyValues
import jp.quasatro.util.MyLogger

/**
 * TabRepository over the tab tables of TabDataStoreImpl. The accounts here are Twitter accounts,
 * so every account id is taken on the Twitter instance.
 */
class TabRepositoryImpl(private val context: Context, private val logger: MyLogger) : TabRepository {

    constructor(context: Context) : this(context, MyLogger(""))

    /**
     * One TabDataStoreImpl per repository, built with the same context and logger.
     */
    private val tabDataStore = TabDataStoreImpl(context, logger)

    override fun getTabIdOrCreate(accountId: AccountId, tabKey: TabKey): Long {
        return tabDataStore.getTabIdOrCreate(accountId.withTwitterInstance, tabKey).value
    }

    override fun getUnreadDataId(tabId: Long): Long {
        return tabDataStore.getUnreadDataId(TabId(tabId))
    }

    /**
     * Gives the same list as getTabRecordListOrderByDidDesc.
     */
    override fun getTabRecordList(tabId: Long, limit: Int): List<TabRecord> {
        return tabDataStore.getTabRecordListOrderByDidDesc(TabId(tabId), limit)
    }

    override fun getTabRecordListOrderByDidDesc(tabId: Long, limit: Int): List<TabRecord> {
        return tabDataStore.getTabRecordListOrderByDidDesc(TabId(tabId), limit)
    }

    override fun getTabRecordListOrderByInsertedOrder(tabId: Long, limit: Int): List<TabRecord> {
        return tabDataStore.getTabRecordListOrderByInsertedOrder(TabId(tabId), limit)
    }

    override fun getNotLoadedRecordCount(tabId: Long, lastId: Long): Int {
        // lastId is passed as text inside a limit with DID_DESC order.
        return tabDataStore.getNotLoadedRecordCount(TabId(tabId), TabRecordsLimitInfo(lastId.toString(), TabRecordOrderType.DID_DESC))
    }

    override fun getLastDMId(tabId: Long): Long {
        // -1 is the default handed to getLongVal for when the query yields no value, as with a tab
        // that has no DM_EVENT rows.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            SQLiteUtil.getLongVal(
                db,
                "SELECT max(did) FROM tab_record WHERE tabid=? AND row_type=?",
                arrayOf(tabId.toString(), RowType.DM_EVENT.rawValue.toString()),
                -1L
            )
        }
    }

    override fun getDMPagerTabRecord(tabId: Long): TabRecord? {
        // Only the first DM_PAGER row of the tab is read, and no row gives null; unlike
        // getMessageThread, record_data is read into data.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.rawQuery(
                "SELECT rid, row_type, did, record_data, updated_at FROM tab_record WHERE tabid=? AND row_type=?",
                arrayOf(tabId.toString(), RowType.DM_PAGER.rawValue.toString())
            ).use { c ->
                if (c.moveToFirst()) {
                    TabRecord().apply {
                        rid = c.getLong(0)
                        rowType = RowType.fromInt(c.getInt(1))
                        did = DataId(c.getString(2))
                        data = c.getString(3)
                        updatedAt = c.getLong(4)
                    }
                } else {
                    null
                }
            }
        }
    }

    override fun deleteDMRecord(accountId: AccountId, dmId: Long) {
        // DM records are deleted under the EVENT_DM tab key and DM_EVENT row type, with dmId as
        // text.
        tabDataStore.deleteStatusRecord(accountId.withTwitterInstance, TabKeyValues.EVENT_DM.rawValue, dmId.toString(), RowType.DM_EVENT)
    }

    override fun deleteStatusRecord(accountId: AccountId, tabKey: TabKey, statusId: Long) {
        tabDataStore.deleteStatusRecord(accountId.withTwitterInstance, tabKey, statusId.toString(), RowType.STATUS)
    }

    override suspend fun replaceTabRecords(accountId: AccountId, tabKey: TabKey, listDataList: List<ListData>) {
        DatabaseRepositoryImpl(context, logger).replaceTabRecordsAndDeleteUnusedRecords(accountId.withTwitterInstance, tabKey, listDataList, false)
    }

    override fun deleteAccount(accountId: AccountId) {
        // The account id is passed unchanged here, while the other methods take it on the Twitter
        // instance.
        tabDataStore.deleteAccount(accountId)
    }
}
