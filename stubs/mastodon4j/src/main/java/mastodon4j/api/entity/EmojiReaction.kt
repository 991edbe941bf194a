// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

/**
 * One emoji reaction on a status (Fedibird): how many accounts used it and whether the user did.
 * domain is the server of a remote custom emoji.
 */
class EmojiReaction(
    @field:SerializedName("name") val name: String = "",
    @field:SerializedName("count") val count: Int = 0,
    @field:SerializedName("me") val me: Boolean? = null,
    @field:SerializedName("url") val url: String? = null,
    @field:SerializedName("static_url") val staticUrl: String? = null,
    @field:SerializedName("width") val width: Int? = null,
    @field:SerializedName("height") val height: Int? = null,
    @field:SerializedName("domain") val domain: String? = null,
)
