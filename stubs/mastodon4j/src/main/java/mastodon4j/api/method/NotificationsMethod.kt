// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Notification
import mastodon4j.get
import mastodon4j.objectRequest
import mastodon4j.pageRequest

class NotificationsMethod(private val client: MastodonClient) {

    fun getNotifications(
        range: Range = Range(),
        types: List<Notification.Type>? = null,
        excludeTypes: List<Notification.Type>? = null,
    ): MastodonRequest<Pageable<Notification>> {
        val parameters = range.toParameters() +
            types.orEmpty().map { "types[]" to it.value } +
            excludeTypes.orEmpty().map { "exclude_types[]" to it.value }
        return client.pageRequest(client.get("v1/notifications", parameters))
    }

    fun getNotification(id: Long): MastodonRequest<Notification> =
        client.objectRequest(client.get("v1/notifications/$id"))
}
