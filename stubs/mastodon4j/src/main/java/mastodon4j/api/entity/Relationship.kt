// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

/**
 * Unlike mastodon4j, muting and requested flags are not read.
 */
class Relationship(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("following") val isFollowing: Boolean = false,
    @field:SerializedName("followed_by") val isFollowedBy: Boolean = false,
    @field:SerializedName("blocking") val isBlocking: Boolean = false,
    @field:SerializedName("blocked_by") val isBlockedBy: Boolean = false,
    @field:SerializedName("showing_reblogs") val isShowingReblogs: Boolean = false,
)
