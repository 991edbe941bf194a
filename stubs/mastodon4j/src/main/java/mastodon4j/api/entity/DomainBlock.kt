// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

/**
 * A domain the server blocks, as it publishes it.
 */
class DomainBlock(
    @field:SerializedName("domain") val domain: String = "",
)
