// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.entity.Tag
import mastodon4j.get
import mastodon4j.listRequest

class TrendsMethod(private val client: MastodonClient) {

    /**
     * The trending tags of servers before 3.5.0.
     */
    fun getTrends(): MastodonRequest<List<Tag>> =
        client.listRequest(client.get("v1/trends"))

    fun getTrendsTags(): MastodonRequest<List<Tag>> =
        client.listRequest(client.get("v1/trends/tags"))
}
