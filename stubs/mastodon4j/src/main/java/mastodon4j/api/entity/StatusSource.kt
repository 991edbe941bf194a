// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

/**
 * The plain text of a status, for editing.
 */
class StatusSource(
    @field:SerializedName("text") val text: String = "",
    @field:SerializedName("spoiler_text") val spoilerText: String = "",
)
