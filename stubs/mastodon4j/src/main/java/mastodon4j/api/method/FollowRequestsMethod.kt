// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account
import mastodon4j.api.exception.MastodonException
import mastodon4j.get
import mastodon4j.pageRequest
import mastodon4j.post
import mastodon4j.send

class FollowRequestsMethod(private val client: MastodonClient) {

    fun getFollowRequests(range: Range = Range()): MastodonRequest<Pageable<Account>> =
        client.pageRequest(client.get("v1/follow_requests", range.toParameters()))

    /**
     * Accepts the follow request of the account at once.
     */
    @Throws(MastodonException::class)
    fun postAuthorize(accountId: String) {
        client.send(client.post("v1/follow_requests/$accountId/authorize"))
    }

    /**
     * Rejects the follow request of the account at once.
     */
    @Throws(MastodonException::class)
    fun postReject(accountId: String) {
        client.send(client.post("v1/follow_requests/$accountId/reject"))
    }
}
