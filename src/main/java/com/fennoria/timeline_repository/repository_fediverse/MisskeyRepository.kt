/*
 * Writes merged Misskey timeline data for one account and tab to local storage. Each public save
 * method passes its lists to one private routine, together with the RowType for its kind of data:
 * favorites, notes, notifications or user reactions. That routine waits briefly, replaces the
 * tab's stored records with the merged status list, and then stores the raw JSON dumps under the
 * row type. Both storage repositories are resolved through Koin and given the logger as a
 * parameter.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import misskey4j.entity.Notification
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList

class MisskeyRepository(
    private val tabKey: TabKey?,
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
) : KoinComponent {

    /**
     * Koin's inject is lazy, so the lookup happens on first use rather than when the object is
     * constructed.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }

    // [MERGE_3] データ保存
    private suspend fun <T> saveMergedDataIn(
        list: List<T>,
        allStatusList: List<ListData>,
        jsonDumpList: List<JsonDumpDataByString>,
        rowType: RowType
    ) {
        // The delay suspends the coroutine rather than blocking the thread, so the caller's
        // dispatcher stays free during the pause.
        delay(300L) // 保存前に少し間隔を開ける

        val start = System.currentTimeMillis()
        // With a null tabKey the tab records are left untouched, but the JSON dumps below are
        // still saved.
        tabKey?.let {
            // The full merged list replaces the tab's records, and the current autoUpdateMode from
            // lastRequestDelegate is passed along with it.
            databaseRepository.replaceTabRecordsAndDeleteUnusedRecords(accountIdWIN, it, allStatusList, lastRequestDelegate.autoUpdateMode)
        }
        rawDataRepository.saveJsonDumpDataListByString(jsonDumpList, rowType)
        logger.ddWithElapsedTime("saved status data [$tabKey] allStatusList[${allStatusList.size}], jsonDumpList[${jsonDumpList.size}] elapsed[{elapsed}ms]", start)
    }

    suspend fun saveMergedFavoriteData(
        list: List<IFavoritesResponse>,
        allStatusList: List<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        saveMergedDataIn(list, allStatusList, jsonDumpList, RowType.MKY_FAVORITE)
    }

    suspend fun saveMergedNoteData(
        list: List<Note>,
        allStatusList: List<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        saveMergedDataIn(list, allStatusList, jsonDumpList, RowType.MKY_NOTE)
    }

    suspend fun saveMergedNotificationData(
        list: List<Notification>,
        allStatusList: LinkedList<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        saveMergedDataIn(list, allStatusList, jsonDumpList, RowType.MKY_NOTIFICATION)
    }

    suspend fun saveMergedUserReactionData(
        list: List<UsersReactionsResponse>,
        allStatusList: List<ListData>,
        jsonDumpList: List<JsonDumpDataByString>?
    ) {
        // A null jsonDumpList is treated as empty, so the tab records are still replaced and the
        // raw-data save receives an empty list.
        saveMergedDataIn(list, allStatusList, jsonDumpList ?: emptyList(), RowType.MKY_USER_REACTION)
    }
}
