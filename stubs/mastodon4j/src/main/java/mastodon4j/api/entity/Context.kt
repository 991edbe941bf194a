// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Context(
    @field:SerializedName("ancestors") val ancestors: List<Status> = emptyList(),
    @field:SerializedName("descendants") val descendants: List<Status> = emptyList(),
)
