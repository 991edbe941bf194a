/*
 * Declares the storage operations a tab database must offer: resetting and trimming tab records,
 * counting and sizing raw data, debug dumps, a vacuum confirmation dialog, and replacing a tab's
 * list records. Operations marked suspend must be called from a coroutine, while the rest are
 * plain blocking calls.
 */
package com.fennoria.db_api

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import jp.quasatro.util.MyLogger

interface DatabaseRepository {
    val logger: MyLogger

    suspend fun resetTabDataAsync(context: Context): Boolean

    /**
     * The limits come from tabRecordsLimitInfo, and the callback receives a String and returns
     * nothing.
     */
    suspend fun deleteOldTabRecords(tabId: TabId, tabRecordsLimitInfo: TabRecordsLimitInfo?, queryWhereExpired: (String) -> Unit)
    fun deleteOldUserPinnedTweetRecords(screenName: ScreenName?)

    fun getSQLiteRawDataCount(): Int
    fun getSQLiteCompressedRawDataCount(): Int
    /**
     * Unlike the two counts above, the size is returned as a String rather than a number.
     */
    fun getSQLiteRawDataSize(): String

    val tabRecordCount: Int

    fun showVacuumDBTaskConfirmDialog(context: Context, lifecycleScope: LifecycleCoroutineScope, showNoChange: Boolean)

    fun getTabInfoForDebug(paneInfo: PaneInfo, accountId: AccountIdWIN): String
    fun gatherDatabaseInfoForDebug(paneInfo: PaneInfo?, accountId: AccountIdWIN): String

    /**
     * removeUnreferenced decides whether unused records are also deleted while the tab's records
     * are replaced by listDataList.
     */
    suspend fun replaceTabRecordsAndDeleteUnusedRecords(
        accountId: AccountIdWIN,
        tabKey: TabKey,
        listDataList: List<ListData>,
        removeUnreferenced: Boolean
    )
}
