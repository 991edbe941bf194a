/*
 * Combines results that have not yet been notified with a fresh batch of auto-update fetch
 * results, keyed by tab id. The new batch is the base list. An older result for the same tab is
 * folded into it by summing counts. An older result for a tab the new batch lacks is carried over
 * only if that tab still has records in TabDataStore. TabDataStore is resolved lazily through
 * Koin, with this merger's logger as the parameter.
 */
package com.fennoria.shared_core.usecase

import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.shared_core.shortTitle
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class NotificationMerger(private val logger: MyLogger) : KoinComponent {
    /**
     * Injected on first use; the logger is handed to the store's Koin definition.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    fun mergeFetchResults(
        existingResults: List<AutoUpdaterFetchResult>,
        newResults: List<AutoUpdaterFetchResult>
    ): List<AutoUpdaterFetchResult> {
        // 全部に新通知を追加する
        @Suppress("UnnecessaryVariable")
        val mergedList = newResults.toMutableList()

        // 新通知を走査しやすいようにマップ変換
        val notifiableResultMap = newResults.associateBy { it.tabId }

        // 未通知を走査する
        existingResults.forEach { unnotified ->
            val tabId = unnotified.tabId

            // The lookup goes through the map, so each older entry costs one map lookup instead of
            // a scan over the new list.
            val notifiable = notifiableResultMap[tabId]
            if (notifiable != null) {
                logger.dd {
                    "新通知に存在するのでマージする: tabId=$tabId, ${unnotified.shortTitle} : ${unnotified.insertedCount} + ${notifiable.insertedCount}"
                }
                // 新通知に存在するのでマージする
                @Suppress("LocalVariableName", "RedundantSuppression")
                val index = mergedList.indexOfFirst { it.tabId == tabId }
                // Only the two counts are summed, so 3 new inserts plus 5 older ones gives 8; the
                // rate limit, the timings and fetchStartedAt all come from the newer result.
                mergedList[index] = AutoUpdaterFetchResult(
                    notifiable.accountIdWIN,
                    notifiable.title,
                    tabId,
                    notifiable.insertedCount + unnotified.insertedCount,
                    notifiable.notifiableTweetsCount + unnotified.notifiableTweetsCount,
                    notifiable.rateLimit,
                    notifiable.preloadTime,
                    notifiable.fetchTime,
                    notifiable.mergeTime,
                    notifiable.waitTime,
                    notifiable.saveTabRecordsTime,
                    notifiable.saveRawDataTime,
                    notifiable.elapsedTime,
                    notifiable.fetchStartedAt,
                )
            } else {
                // 新通知に存在しないが、レコード数がゼロなら追加しない
                val numInserted = tabDataStore.getTabRecordCount(tabId)
                // The older entry is dropped when its tab has no stored records, so no
                // notification is kept for an empty tab.
                if (numInserted == 0) {
                    // 追加しない
                    logger.dd { "新通知に存在しないがレコード数がゼロなので追加しない: tabId=$tabId, ${unnotified.shortTitle} : ${unnotified.insertedCount}" }
                } else {
                    logger.dd { "新通知に存在しないので追加する: tabId=$tabId, ${unnotified.shortTitle} : ${unnotified.insertedCount}" }
                    // Carried-over entries are appended after all new results, in the order of the
                    // existing list.
                    mergedList.add(unnotified)
                }
            }
        }
        // The output holds every new result, some possibly replaced by merged copies, followed by
        // the older entries that were kept.
        return mergedList
    }
}
