// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Poll(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("expires_at") val expiresAt: String? = null,
    @field:SerializedName("expired") val expired: Boolean = false,
    @field:SerializedName("multiple") val multiple: Boolean = false,
    @field:SerializedName("voted") val voted: Boolean = false,
    @field:SerializedName("own_votes") val ownVotes: List<Int> = emptyList(),
    @field:SerializedName("options") val options: List<Option> = emptyList(),
    @field:SerializedName("emojis") val emojis: List<Emoji> = emptyList(),
) {
    class Option(
        @field:SerializedName("title") val title: String = "",
        @field:SerializedName("votes_count") val votesCount: Long? = null,
    )
}
