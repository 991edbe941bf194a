/*
 * Fetches Mastodon notifications for a notification pane or a reply pane and returns them merged
 * into the pane's list. fetchAsync gives MastodonPagerNotificationRepositoryDelegate a fetcher
 * lambda, and the delegate calls it with a client. The lambda picks the request by PaneType, runs
 * it inside withProfileRateLimit under a per-pane key, and returns the page with the raw JSON
 * strings collected for it. The logger, rate-limit delegate and scope are held by the repository
 * and shared by every call.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.collectJsonToByString
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.MstPageableResultWithJsonDumpList
import com.fennoria.shared_api.LastRequestDelegate
import kotlinx.coroutines.CoroutineScope
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Notification
import java.util.LinkedList

/**
 * Mastodon通知取得のRepository
 *
 */
class MastodonNotificationRepository(
    private val logger: MyLogger,
    private val lastMastodonRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {

    suspend fun fetchAsync(
        info: PaneInfo,
        pager: MstPager,
        win: AccountIdWIN,
        list: LinkedList<ListData>
    ): MergeResult<Notification> {
        return MastodonPagerNotificationRepositoryDelegate(logger).fetchAsync(info, pager, win, list, coroutineScope, lastMastodonRequestDelegate) { client ->
            when (info.type) {
                PaneType.MST_NOTIFICATIONS -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/notifications", "getNotifications") {
                        val jsonStrings = arrayListOf<JsonDumpDataByString>()
                        // collectJsonToByString is attached before execute, so jsonStrings is
                        // returned alongside the page in MstPageableResultWithJsonDumpList.
                        val pageable = client.notifications.getNotifications(pager.range).collectJsonToByString(jsonStrings).execute()
                        MstPageableResultWithJsonDumpList(pageable, jsonStrings)
                    }
                }
                PaneType.MST_REPLY -> {
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/replies", "getMentions") {
                        val jsonStrings = arrayListOf<JsonDumpDataByString>()
                        // Reply panes request only Mention notifications. They also pass an
                        // exclude list of every type except Mention and StatusReference, so a
                        // Favourite is excluded but StatusReference is not.
                        val pageable = client.notifications.getNotifications(
                            pager.range,
                            listOf(Notification.Type.Mention),
                            Notification.Type.values().filter {
                                it !in listOf(
                                    Notification.Type.Mention,
                                    Notification.Type.StatusReference
                                )
                            }
                        ).collectJsonToByString(jsonStrings).execute()
                        MstPageableResultWithJsonDumpList(pageable, jsonStrings)
                    }
                }
                else -> {
                    // Any other pane type throws inside the fetcher, so the delegate gets an
                    // IllegalArgumentException instead of a page.
                    throw IllegalArgumentException("illegal paneType[${info.type}]")
                }
            }
        }
    }
}
