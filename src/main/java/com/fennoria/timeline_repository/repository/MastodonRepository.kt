/*
 * Saves a merged timeline page for one tab, with one suspend method each for conversations,
 * statuses and notifications. Each method waits 300 ms, then replaces the tab's stored rows with
 * the whole merged list, then saves the raw JSON dumps tagged with that entity's row type, and
 * last logs the elapsed time. All three methods share the two stores that Koin supplies.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import mastodon4j.api.entity.Conversation
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList

class MastodonRepository(
    private val tabKey: TabKey?,
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) : KoinComponent {

    /**
     * Koin resolves this lazily on first use and passes this repository's logger as the
     * construction parameter; tabDataStore below works the same way.
     */
    private val rawDataRepository by inject<RawDataRepository> { parametersOf(logger) }
    private val tabDataStore by inject<TabDataStore> { parametersOf(logger) }

    suspend fun saveMergedConversationData(
        newStatusList: List<Conversation>,
        allStatusList: LinkedList<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        // wait briefly before saving
        delay(300)

        // This is taken after the delay, so the logged elapsed time covers only the two saves and
        // not the 300 ms pause.
        val startMs = System.currentTimeMillis()
        logger.dd("newStatusList[${newStatusList.size}] allStatusList[${allStatusList.size}], jsonDumpList[${jsonDumpList.size}]")

        // save status data
        tabKey?.let {
            // When tabKey is null the row replacement is skipped entirely, but the JSON dumps
            // below are still saved.
            tabDataStore.replaceTabRecords(accountIdWIN, it, allStatusList)
        }

        // save json dump data
        rawDataRepository.saveJsonDumpDataListByString(jsonDumpList, RowType.MST_CONVERSATION)

        // The {elapsed} placeholder is not Kotlin interpolation; it is passed literally to
        // ddWithElapsedTime together with startMs.
        logger.ddWithElapsedTime("saved status data [$tabKey] elapsed[{elapsed}ms]", startMs)
    }

    /**
     * This runs the same sequence as the conversation variant, but it accepts any List of rows and
     * tags the dumps as MST_STATUS.
     */
    suspend fun saveMergedData(
        newStatusList: List<Status>,
        allStatusList: List<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        // wait briefly before saving
        delay(300)

        val startMs = System.currentTimeMillis()

        // save status data
        tabKey?.let {
            tabDataStore.replaceTabRecords(accountIdWIN, it, allStatusList)
        }

        // save json dump data
        rawDataRepository.saveJsonDumpDataListByString(jsonDumpList, RowType.MST_STATUS)

        logger.ddWithElapsedTime("saved status data [$tabKey] allStatusList[${allStatusList.size}], jsonDumpList[${jsonDumpList.size}] elapsed[{elapsed}ms]", startMs)
    }

    /**
     * This runs the same sequence and tags the dumps as MST_NOTIFICATION.
     */
    suspend fun saveMergedNotificationData(
        newStatusList: List<Notification>,
        allStatusList: LinkedList<ListData>,
        jsonDumpList: List<JsonDumpDataByString>
    ) {
        // wait briefly before saving
        delay(300)

        val startMs = System.currentTimeMillis()

        // save status data
        tabKey?.let {
            tabDataStore.replaceTabRecords(accountIdWIN, it, allStatusList)
        }

        // save json dump data
        rawDataRepository.saveJsonDumpDataListByString(jsonDumpList, RowType.MST_NOTIFICATION)

        logger.ddWithElapsedTime("saved status data [$tabKey] elapsed[{elapsed}ms]", startMs)
    }

    companion object
}
