/*
 * Fetches Misskey notifications for a notifications pane and merges them into the pane's existing
 * list. fetchAsync creates a new MisskeyPagerNotificationRepositoryDelegate on each call and
 * passes it a lambda. Given a Misskey client, the lambda sends the notifications request and
 * returns the parsed notifications paired with their JSON dumps, so the delegate receives both.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.util.setPager
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import misskey4j.api.request.i.INotificationsRequest
import misskey4j.entity.Notification
import java.util.LinkedList

internal class MisskeyNotificationRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        accountIdWIN: AccountIdWIN,
        beforeListData: LinkedList<ListData>
    ): MergeResult<Notification> {
        // The logger goes to the constructor, while the coroutine scope and lastRequestDelegate
        // are passed per call together with the fetch lambda.
        return MisskeyPagerNotificationRepositoryDelegate(
            logger
        ).fetchAsync(paneInfo, pager, accountIdWIN, beforeListData, coroutineScope, lastRequestDelegate) { misskey ->
            when (paneInfo.type) {
                PaneType.MKY_NOTIFICATIONS -> {
                    // The request runs inside the profile rate-limit wrapper under these two keys,
                    // and the wrapper's value is the pair the lambda returns.
                    lastRequestDelegate.withProfileRateLimit("/mk/notifications", "getNotifications") {
                        val resource = misskey.accounts()
                        val builder = INotificationsRequest.builder()
                        // The paging position comes from pager, so each call fetches the page it
                        // describes.
                        builder.setPager(pager)
                        val iNotificationsResponse =
                            resource.iNotifications(builder.build())

                        val jsonString = iNotificationsResponse.json
                        // The raw response JSON is turned into a dump list alongside the parsed
                        // entities, so both come from the same response.
                        val jsonDumpList = MisskeyRepositoryUtil.convertToJsonDumpList(jsonString)

                        val notificationList = iNotificationsResponse.get()
                        Pair(notificationList.toList(), jsonDumpList)
                    }
                }
                else -> {
                    // Only MKY_NOTIFICATIONS is handled here, and any other pane type throws from
                    // inside the fetch lambda.
                    throw IllegalArgumentException("illegal paneType[${paneInfo.type}]")
                }
            }
        }
    }
}
