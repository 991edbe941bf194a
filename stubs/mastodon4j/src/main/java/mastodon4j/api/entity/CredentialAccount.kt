// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

/**
 * The signed-in account, with the plain-text source of its profile.
 */
class CredentialAccount(
    @field:SerializedName("source") val source: Source? = null,
) : Account() {
    class Source(
        @field:SerializedName("note") val note: String? = null,
        @field:SerializedName("fields") val fields: List<Account.Field>? = null,
    )
}
