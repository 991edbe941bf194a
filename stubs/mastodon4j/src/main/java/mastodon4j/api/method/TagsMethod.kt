// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.api.entity.Tag
import mastodon4j.get
import mastodon4j.objectRequest
import mastodon4j.post

class TagsMethod(private val client: MastodonClient) {

    fun getTag(name: String): MastodonRequest<Tag> =
        client.objectRequest(client.get("v1/tags/$name"))

    fun followTag(name: String): MastodonRequest<Tag> =
        client.objectRequest(client.post("v1/tags/$name/follow"))

    fun unfollowTag(name: String): MastodonRequest<Tag> =
        client.objectRequest(client.post("v1/tags/$name/unfollow"))
}
