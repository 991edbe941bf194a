// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.entity.Announcement
import mastodon4j.api.exception.MastodonException
import mastodon4j.delete
import mastodon4j.get
import mastodon4j.listRequest
import mastodon4j.put
import mastodon4j.send

class AnnouncementsMethod(private val client: MastodonClient) {

    fun getAnnouncements(): MastodonRequest<List<Announcement>> =
        client.listRequest(client.get("v1/announcements"))

    /**
     * Adds the reaction to the announcement at once.
     */
    @Throws(MastodonException::class)
    fun putAnnouncementReaction(id: String, name: String) {
        client.send(client.put("v1/announcements/$id/reactions/$name"))
    }

    /**
     * Removes the reaction from the announcement at once.
     */
    @Throws(MastodonException::class)
    fun deleteAnnouncementReaction(id: String, name: String) {
        client.send(client.delete("v1/announcements/$id/reactions/$name"))
    }
}
