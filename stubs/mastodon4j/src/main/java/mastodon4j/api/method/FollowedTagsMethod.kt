// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.entity.Tag
import mastodon4j.get
import mastodon4j.listRequest

class FollowedTagsMethod(private val client: MastodonClient) {

    fun getFollowedTags(): MastodonRequest<List<Tag>> =
        client.listRequest(client.get("v1/followed_tags"))
}
