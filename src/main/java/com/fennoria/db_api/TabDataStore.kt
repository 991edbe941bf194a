package com.fennoria.db_api

import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import kotlinx.coroutines.CoroutineScope

/**
 * The tab tables: account_tab_info (one tab id per account and tab key, with the tab's unread did)
 * and tab_record (the rows listed in each tab).
 */
interface TabDataStore {

    fun deckToTabIdMap(accountIdWIN: AccountIdWIN, deck: Deck): Map<PaneInfo, Long>

    fun deleteAccount(accountId: AccountId)

    fun deleteStatusRecord(accountIdWIN: AccountIdWIN, tabKey: TabKey, didOrMisskeyId: String, rowType: RowType)

    fun deleteTabRecord(recordId: Long): Int

    fun deleteTabRecordsAsync(coroutineScope: CoroutineScope, vararg targetRecordIds: Long)

    /**
     * The keys of tabIdToTitleMap are the tabs to keep; the values are only used in logs.
     */
    fun deleteUnusedOldTabRecords(tabIdToTitleMap: Map<Long, String>)

    fun getAllAccountTabInfo(): Array<AccountTabInfo>

    fun getNotLoadedRecordCount(tabId: TabId, limitInfo: TabRecordsLimitInfo): Int

    fun getRecordData(tabId: TabId, longDataId: Long): String

    fun getTabId(accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId?

    fun getTabIdOrCreate(accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId

    /**
     * -1 when the tab does not exist.
     */
    fun getTabRecordCount(accountIdWIN: AccountIdWIN, tabKey: TabKey): Int

    fun getTabRecordCount(tabId: TabId): Int

    fun getTabRecordListOrderByDidDesc(tabId: TabId, limit: Int): ArrayList<TabRecord>

    fun getTabRecordListOrderByInsertedOrder(tabId: TabId, limit: Int): ArrayList<TabRecord>

    fun getUnreadCount(accountIdWIN: AccountIdWIN, tabKey: TabKey, rowTypeMstNotification: Boolean): Int

    fun getUnreadDataId(tabId: TabId): Long

    fun getUnreadDataIdAsString(tabId: TabId): String

    fun hasTabRecord(accountIdWIN: AccountIdWIN, tabKey: TabKey, searchTargetStatusId: String, rowType: RowType): Boolean

    fun setAccountTabUnreadDataId(tabId: TabId, dataId: Long): Boolean

    fun setAccountTabUnreadDataIdAsString(tabId: TabId, unreadDid: String): Boolean
}
