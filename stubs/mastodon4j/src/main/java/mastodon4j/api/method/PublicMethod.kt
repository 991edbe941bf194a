// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.DomainBlock
import mastodon4j.api.entity.Emoji
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Status
import mastodon4j.get
import mastodon4j.listRequest
import mastodon4j.objectRequest
import mastodon4j.pageRequest

class PublicMethod(private val client: MastodonClient) {

    fun getInstance(): MastodonRequest<Instance> =
        client.objectRequest(client.get("v1/instance"))

    // Read as a property by the callers (getPublic().instanceDomainBlocks).
    val instanceDomainBlocks: MastodonRequest<List<DomainBlock>>
        get() = client.listRequest(client.get("v1/instance/domain_blocks"))

    // The instance's custom emojis (GET /api/v1/custom_emojis).
    fun getCustomEmojis(): MastodonRequest<List<Emoji>> =
        client.listRequest(client.get("v1/custom_emojis"))

    fun getLocalPublic(range: Range = Range()): MastodonRequest<Pageable<Status>> =
        client.pageRequest(client.get("v1/timelines/public", range.toParameters() + ("local" to "true")))

    fun getFederatedPublic(range: Range = Range()): MastodonRequest<Pageable<Status>> =
        client.pageRequest(client.get("v1/timelines/public", range.toParameters()))

    fun getFederatedTagTimeline(tag: String, range: Range = Range()): MastodonRequest<Pageable<Status>> =
        client.pageRequest(client.get("v1/timelines/tag/$tag", range.toParameters()))
}
