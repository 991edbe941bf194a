/*
 * Fetches the account's Bluesky notification list as raw JSON text and gives the cache-file
 * repository base both that text and a way to parse it. loadJsonFromAPI returns the JSON body of
 * one listNotifications call, and createObject turns JSON text into a
 * NotificationListNotificationsResponse.
 */
package com.fennoria.pf_bsky.timeline.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.api.entity.app.bsky.notification.NotificationListNotificationsRequest
import work.socialhub.kbsky.api.entity.app.bsky.notification.NotificationListNotificationsResponse
import work.socialhub.kbsky.api.entity.share.Response

class BsFileNotificationsRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger
) : AbstractCacheFileRepository<NotificationListNotificationsResponse>(logger) {

    /**
     * The cache file is tied to this account's id, so each account keeps its own notifications
     * file.
     */
    override val store = AccountCacheFileDataStore(
        accountIdWIN.accountId,
        "bs_notifications.json",
        86400L
    )

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // Stays at its initial value unless the innermost callback runs and assigns the response
        // body.
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/listNotifications", "listNotifications") {
                // With auto-retry the callback may run more than once, so the last run that
                // completes sets jsonText.
                Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    val resource = client.bluesky.notification()
                    val request = NotificationListNotificationsRequest(client.authProvider)
                    request.limit = 50 // 50件まで
                    val response: Response<NotificationListNotificationsResponse> = resource.listNotifications(request)
                    val data = response.data
                    // Keeps the raw JSON instead of the parsed data, since this method's contract
                    // is to return text for createObject to parse.
                    jsonText = response.json
                }
            }
        }
        return jsonText
    }

    override fun createObject(jsonText: String) =
        BlueskyObjectFactory(logger).createNotificationListNotificationsResponse(jsonText)
}
