/*
 * Saves one fetched Mastodon page to the local database and records how long each save took. Each
 * of the three public entry points forwards only its ListData and JSON dump lists to one shared
 * private routine, along with the RowType for its kind of data. That routine first replaces the
 * tab's records when a tab key exists, then stores the raw JSON dumps. It writes both durations
 * onto the shared LastRequestDelegate and then logs them.
 */
package com.fennoria.timeline_repository.repository_fediverse

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.shared_api.LastRequestDelegate

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import mastodon4j.api.entity.Conversation
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status

class MastodonRepository(
    private val tabKey: TabKey?,
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate
) : KoinComponent {

    /**
     * Koin resolves both repositories lazily on first access, passing this instance's logger as
     * the injection parameter.
     */
    private val rawDataRepository: RawDataRepository  by inject { parametersOf(logger) }
    private val databaseRepository: DatabaseRepository  by inject { parametersOf(logger) }

    suspend fun saveMergedConversationData(
        allConversationList: List<Conversation>,
        listData: LinkedList<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        // The RowType passed here is what tells the raw-data store that these dumps are
        // conversations rather than statuses or notifications.
        saveMergedDataIn(listData, jsonDumpList, RowType.MST_CONVERSATION)
    }

    suspend fun saveMergedData(
        allStatusList: List<Status>,
        listData: List<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        saveMergedDataIn(listData, jsonDumpList, RowType.MST_STATUS)
    }

    suspend fun saveMergedNotificationData(
        allNotificationList: List<Notification>,
        listData: List<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        saveMergedDataIn(listData, jsonDumpList, RowType.MST_NOTIFICATION)
    }

    private suspend fun saveMergedDataIn(
        listData: List<ListData>,
        jsonDumpList: List<JsonDumpDataByString>,
        rowType: RowType
    ) {
        // DB に追加するタブ毎にツイートを保存
        var start = System.currentTimeMillis()
        // Only a non-null tabKey triggers the tab replacement. With a null key the step is
        // skipped, but the elapsed time below is still written and will be close to zero.
        tabKey?.let {
            databaseRepository.replaceTabRecordsAndDeleteUnusedRecords(
                accountIdWIN,
                tabKey,
                listData,
                lastRequestDelegate.autoUpdateMode
            )
        }
        // Both timings are kept on the shared delegate, so whatever holds that delegate can read
        // them after this call returns.
        lastRequestDelegate.elapsedTimeOfSaveTabRecords = System.currentTimeMillis() - start

        // DBに取得データを保存（ツイート丸ごと）
        start = System.currentTimeMillis()
        // Raw dumps are stored whether or not a tab key was given.
        rawDataRepository.saveJsonDumpDataListByString(jsonDumpList, rowType)
        lastRequestDelegate.elapsedTimeOfSaveRawData = System.currentTimeMillis() - start

        // The message counts listData entries under the label allStatusList, and it reports the
        // two timings as "tab+raw" milliseconds.
        logger.dd {
            "saved status data [$tabKey] allStatusList[" + listData.size + "], " +
                    "jsonDumpList[" + jsonDumpList.size + "] " +
                    "elapsed[" + lastRequestDelegate.elapsedTimeOfSaveTabRecords + "+" +
                    lastRequestDelegate.elapsedTimeOfSaveRawData + "ms]"
        }
    }
}
