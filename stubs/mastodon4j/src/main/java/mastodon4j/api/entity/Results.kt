// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Results(
    @field:SerializedName("accounts") val accounts: List<Account> = emptyList(),
    @field:SerializedName("statuses") val statuses: List<Status> = emptyList(),
    @field:SerializedName("hashtags") val hashtags: List<Tag> = emptyList(),
)
