/*
 * Turns JSON text back into kbsky feed, notification, profile and response objects through one
 * generic helper that decodes with kbsky's own JSON settings. Each public method only fixes the
 * target type through its return type. A decode failure is logged and then rethrown to the caller.
 */
package com.fennoria.core_bsky

import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetFeedGeneratorsResponse
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostThreadResponse
import work.socialhub.kbsky.api.entity.app.bsky.notification.NotificationListNotificationsResponse
import work.socialhub.kbsky.internal.share._InternalUtility
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

/**
 * Parses stored or cached Bluesky JSON (as kbsky wrote or received it) back into kbsky objects,
 * with kbsky's own Json settings. A parse failure is logged and rethrown.
 */
class BlueskyObjectFactory(private val logger: MyLogger) {

    /**
     * Inline and reified, so each caller's T reaches fromJson as a real type. A plain generic
     * would lose it at run time.
     */
    private inline fun <reified T> parse(json: String): T {
        return try {
            _InternalUtility.fromJson<T>(json)
        } catch (e: Exception) {
            // Only Exception is caught, so an Error passes through without being logged. The
            // caught exception is still rethrown and never becomes a null result.
            logger.ee(e)
            throw e
        }
    }

    fun createStatus(json: String): FeedDefsFeedViewPost = parse(json)

    fun createNotification(json: String): NotificationListNotificationsNotification = parse(json)

    fun createUserDetailed(json: String): ActorDefsProfileViewDetailed = parse(json)

    fun createFeedGetFeedGeneratorsResponse(json: String): FeedGetFeedGeneratorsResponse = parse(json)

    fun createFeedGetPostThreadResponse(json: String): FeedGetPostThreadResponse = parse(json)

    fun createNotificationListNotificationsResponse(json: String): NotificationListNotificationsResponse = parse(json)
}
