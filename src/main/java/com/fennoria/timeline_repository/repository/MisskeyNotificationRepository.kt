/*
 * Fetches Misskey notifications for one pane in the same way the favorites fetch works: a pager
 * delegate runs a lambda, the lambda calls `iNotifications` under a rate-limit wrapper, and the
 * result is the typed list paired with per-item JSON dumps. Here the JSON split comes from the
 * shared `MisskeyRepositoryUtil.convertToJsonDumpList` rather than a local method.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.LastMisskeyRequestDelegate
import com.fennoria.shared_core.util.setPager
import com.fennoria.timeline_repository.merger.MergeResult
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import misskey4j.api.request.i.INotificationsRequest
import misskey4j.entity.Notification

class MisskeyNotificationRepository(
    private val logger: MyLogger,
    internal val lastMastodonRequestDelegate: LastMisskeyRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        accountIdWIN: AccountIdWIN,
        outNewestList: LinkedList<ListData>
    ): MergeResult<Notification> {
        // A new delegate is created for each fetch; the repository keeps no state of its own
        // between calls.
        val delegate = MisskeyPagerNotificationRepositoryDelegate(logger)

        return delegate.fetchAsync(
            paneInfo,
            pager,
            accountIdWIN,
            outNewestList,
            coroutineScope
        ) { misskey ->
            when (paneInfo.type) {
                // Only MKY_NOTIFICATIONS is accepted; any other pane type throws
                // IllegalArgumentException inside the lambda.
                PaneType.MKY_NOTIFICATIONS -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/mk/notifications", "getNotifications") {
                        val accounts = misskey.accounts()
                        val request = INotificationsRequest.builder().apply { setPager(pager) }.build()
                        val async = accounts.iNotifications(request)
                        // The JSON dumps come from the same response as `get()`, so the typed
                        // items and their raw records stay matched.
                        val jsonList = MisskeyRepositoryUtil.convertToJsonDumpList(async.json)
                        Pair(async.get().toList(), jsonList)
                    }
                }
                else -> throw IllegalArgumentException("illegal paneType[${paneInfo.type}]")
            }
        }
    }
}
