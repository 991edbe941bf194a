// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account
import mastodon4j.get
import mastodon4j.pageRequest

class BlocksMethod(private val client: MastodonClient) {

    fun getBlocks(range: Range = Range()): MastodonRequest<Pageable<Account>> =
        client.pageRequest(client.get("v1/blocks", range.toParameters()))
}
