// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Conversation(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("accounts") val accounts: List<Account> = emptyList(),
    @field:SerializedName("last_status") val lastStatus: Status? = null,
    @field:SerializedName("unread") val unread: Boolean = false,
)
