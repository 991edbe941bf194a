// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

/**
 * An account that reacted to a status with an emoji (Fedibird), with that emoji.
 */
class EmojiReactionedAccount(
    @field:SerializedName("name") val name: String = "",
    @field:SerializedName("count") val count: Int? = null,
    @field:SerializedName("me") val me: Boolean? = null,
    @field:SerializedName("domain") val domain: String? = null,
    @field:SerializedName("url") val url: String? = null,
    @field:SerializedName("static_url") val staticUrl: String? = null,
    @field:SerializedName("account") val account: Account? = null,
)
