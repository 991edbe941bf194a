// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Tag(
    @field:SerializedName("name") val name: String = "",
    @field:SerializedName("url") val url: String = "",
    @field:SerializedName("following") val following: Boolean = false,
)
