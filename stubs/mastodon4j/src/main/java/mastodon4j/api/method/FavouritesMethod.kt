// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Status
import mastodon4j.get
import mastodon4j.pageRequest

class FavouritesMethod(private val client: MastodonClient) {

    fun getFavourites(range: Range = Range()): MastodonRequest<Pageable<Status>> =
        client.pageRequest(client.get("v1/favourites", range.toParameters()))
}
