// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Conversation
import mastodon4j.api.entity.Status
import mastodon4j.get
import mastodon4j.pageRequest

class TimelinesMethod(private val client: MastodonClient) {

    fun getHome(range: Range = Range()): MastodonRequest<Pageable<Status>> =
        client.pageRequest(client.get("v1/timelines/home", range.toParameters()))

    /**
     * The statuses with personal visibility (Fedibird).
     */
    fun getPersonalTimelines(range: Range = Range()): MastodonRequest<Pageable<Status>> =
        client.pageRequest(client.get("v1/timelines/personal", range.toParameters()))

    fun getConversations(range: Range = Range()): MastodonRequest<Pageable<Conversation>> =
        client.pageRequest(client.get("v1/conversations", range.toParameters()))
}
