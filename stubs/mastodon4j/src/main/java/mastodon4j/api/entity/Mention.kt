// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Mention(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("username") val username: String = "",
    @field:SerializedName("acct") val acct: String = "",
    @field:SerializedName("url") val url: String = "",
)
