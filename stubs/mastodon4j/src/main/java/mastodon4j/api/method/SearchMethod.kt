// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Range
import mastodon4j.api.entity.Results
import mastodon4j.get
import mastodon4j.objectRequest

class SearchMethod(private val client: MastodonClient) {

    /**
     * The v2 search. type limits the results to "accounts", "hashtags" or "statuses".
     */
    fun getSearch2(query: String, resolve: Boolean, range: Range? = null, type: String? = null): MastodonRequest<Results> {
        val parameters = listOf("q" to query, "resolve" to resolve.toString()) +
            range?.toParameters().orEmpty() +
            listOfNotNull(type?.let { "type" to it })
        return client.objectRequest(client.get("v2/search", parameters))
    }
}
