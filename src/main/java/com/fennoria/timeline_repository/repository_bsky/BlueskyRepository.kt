/*
 * Saves merged Bluesky timeline or notification data. The two public methods differ only in the
 * row type they pass to one shared private routine. That routine first replaces the tab's database
 * records, then stores the raw JSON dumps, and records how long each step took in the
 * LastRequestDelegate.
 */
package com.fennoria.timeline_repository.repository_bsky

import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BlueskyRepository(
    private val tabKey: TabKey?,
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
) : KoinComponent {
    /**
     * Both repositories are resolved lazily from Koin with this instance's logger as the
     * parameter, so the first save triggers the injection.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }

    private suspend fun saveMergedDataIn(
        allListDataList: List<ListData>,
        jsonDataList: List<JsonDumpDataByString>,
        rowType: RowType,
    ) {
        // DBに保存したり
        var startTime = System.currentTimeMillis()
        // With a null tab key the record replacement is skipped, but the elapsed time below is
        // still written, so it then measures only the skipped branch.
        if (tabKey != null) {
            // This call receives the full merged list plus the delegate's current auto-update
            // mode.
            databaseRepository.replaceTabRecordsAndDeleteUnusedRecords(
                accountIdWIN,
                tabKey,
                allListDataList,
                lastRequestDelegate.autoUpdateMode
            )
        }
        lastRequestDelegate.elapsedTimeOfSaveTabRecords = System.currentTimeMillis() - startTime

        // RawData に追加したり
        startTime = System.currentTimeMillis()
        // Raw dumps are stored even when there is no tab key, tagged with the row type the caller
        // chose.
        rawDataRepository.saveJsonDumpDataListByString(jsonDataList, rowType)
        lastRequestDelegate.elapsedTimeOfSaveRawData = System.currentTimeMillis() - startTime

        // The elapsed part of the log prints the two timings as "db+rawms", for example "12+3ms".
        logger.dd {
            "saved status data [$tabKey] allStatusList[${allListDataList.size}]," +
                    " jsonDumpList[${jsonDataList.size}] elapsed[${
                        lastRequestDelegate.elapsedTimeOfSaveTabRecords
                    }+${lastRequestDelegate.elapsedTimeOfSaveRawData}ms]"
        }
    }

    @Suppress("UnusedParameter")
    suspend fun saveMergedData(
        apiResponse: List<FeedDefsFeedViewPost>,
        allListDataList: List<ListData>,
        jsonDataList: List<JsonDumpDataByString>,
    ) {
        // Feed posts are stored as BS_STATUS rows.
        saveMergedDataIn(allListDataList, jsonDataList, RowType.BS_STATUS)
    }

    @Suppress("UnusedParameter")
    suspend fun saveMergedNotificationData(
        apiResponse: List<NotificationListNotificationsNotification>,
        allListDataList: List<ListData>,
        jsonDataList: List<JsonDumpDataByString>,
    ) {
        // Notifications take the same path, but as BS_NOTIFICATION rows.
        saveMergedDataIn(allListDataList, jsonDataList, RowType.BS_NOTIFICATION)
    }
}
