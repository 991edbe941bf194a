// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

/**
 * An account the server suggests to follow.
 */
class Suggestion(
    @field:SerializedName("account") val account: Account = Account(),
)
