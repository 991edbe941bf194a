/*
 * Loads one page of Bluesky notifications and hands it to BlueskyNotificationRepositoryDelegate
 * for merging. fetchAsync passes the delegate a lambda that takes a client and calls
 * listNotifications under a rate-limit profile. The lambda wraps the result with its cursor and
 * the per-item raw JSON from collectJson. Only the BS_NOTIFICATIONS pane type is served. The
 * delegate also receives the coroutine scope and last-request delegate held by this class.
 */
package com.fennoria.timeline_repository.repository_bsky

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_bsky.BlueskyResultWithJsonDumpList
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain_bsky.BsPager
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import work.socialhub.kbsky.api.entity.app.bsky.notification.NotificationListNotificationsRequest
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

/**
 * Fetches one page of the account's Bluesky notifications (listNotifications) and merges it into
 * the pane's list through BlueskyNotificationRepositoryDelegate, keeping each notification's own
 * JSON (by cid) for the raw data store.
 */
class BlueskyNotificationRepository(
    private val logger: MyLogger,
    private val lastBlueskyRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
) {
    /**
     * The JSON text of each item of the response's "notifications" array, under its cid.
     */
    private fun collectJson(json: String): List<JsonDumpDataByString> {
        // getJSONArray throws JSONException if the response has no notifications array.
        val array = JSONObject(json).getJSONArray("notifications")
        // Walks the array by index. An empty array gives an empty list.
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            // getString throws when an item lacks a cid. item.toString() gives that item's JSON
            // text alone.
            JsonDumpDataByString(item.getString("cid"), item.toString())
        }
    }

    /**
     * beforeFirstResultOrNull is the pane's current row list, passed on to the delegate unchanged.
     */
    suspend fun fetchAsync(
        mPaneInfo: PaneInfo,
        bsPager: BsPager,
        tabAccountIdWIN: AccountIdWIN,
        beforeFirstResultOrNull: MutableList<ListData>,
    ): MergeResult<NotificationListNotificationsNotification> {
        // A new delegate is built on every call, so no delegate state carries over between
        // fetches.
        return BlueskyNotificationRepositoryDelegate(logger, context).fetchAsync(
            mPaneInfo,
            bsPager,
            tabAccountIdWIN,
            beforeFirstResultOrNull,
            coroutineScope,
            lastBlueskyRequestDelegate
        ) { client ->
            when (mPaneInfo.type) {
                // Any other pane type reaches the else branch and throws IllegalArgumentException
                // when the delegate runs this lambda.
                PaneType.BS_NOTIFICATIONS ->
                    lastBlueskyRequestDelegate.withProfileRateLimit("/b/listNotifications", "listNotifications") {
                        val response = client.bluesky.notification().listNotifications(
                            NotificationListNotificationsRequest(client.authProvider).apply {
                                // Caps the page size at 100, and smaller limits pass through
                                // unchanged. For example, a limit of 150 sends 100 and a limit of
                                // 40 sends 40.
                                limit = bsPager.limit.coerceAtMost(100)
                                cursor = bsPager.cursor
                            })
                        // isOriginatedFromJson is set because the dump list was built from the raw
                        // response JSON.
                        BlueskyResultWithJsonDumpList(
                            response.data.notifications,
                            response.data.cursor,
                            collectJson(response.json),
                            isOriginatedFromJson = true
                        )
                    }

                else -> throw IllegalArgumentException("illegal paneType[${mPaneInfo.type}]")
            }
        }
    }
}
