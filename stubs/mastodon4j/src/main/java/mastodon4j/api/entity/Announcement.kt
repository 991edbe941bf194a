// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Announcement(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("reactions") val reactions: List<EmojiReaction> = emptyList(),
)
