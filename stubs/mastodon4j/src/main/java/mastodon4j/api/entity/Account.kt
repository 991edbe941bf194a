// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName
import mastodon4j.api.entity.util.CalckeyCompatUtil

open class Account(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("username") val userName: String = "",
    @field:SerializedName("acct") val acct: String = "",
    @field:SerializedName("display_name") val displayName: String = "",
    @field:SerializedName("note") val note: String = "",
    @field:SerializedName("url") val url: String = "",
    @field:SerializedName("avatar") val avatar: String = "",
    @field:SerializedName("header") val header: String? = null,
    @field:SerializedName("locked") val isLocked: Boolean = false,
    @field:SerializedName("created_at") val createdAt: String? = null,
    @field:SerializedName("followers_count") val followersCount: Long = 0L,
    @field:SerializedName("following_count") val followingCount: Long = 0L,
    @field:SerializedName("statuses_count") val statusesCount: Long = 0L,
    @field:SerializedName("emojis") val emojis: List<Emoji> = emptyList(),
    @field:SerializedName("other_settings") val otherSettings: OtherSettings? = null,
    @field:SerializedName("fields") val fields: List<Field> = emptyList(),
) {
    /**
     * The id as a number (see CalckeyCompatUtil.toLongOrCalckeyIdOrFakeTimeId).
     */
    val idAsLong: Long
        get() = CalckeyCompatUtil.toLongOrCalckeyIdOrFakeTimeId(id, createdAt ?: "")

    class Field(
        @field:SerializedName("name") val name: String = "",
        @field:SerializedName("value") val value: String = "",
    )

    /**
     * Which counts the account hides (Fedibird).
     */
    class OtherSettings(
        @field:SerializedName("hide_followers_count") val hideFollowersCount: Boolean? = null,
        @field:SerializedName("hide_following_count") val hideFollowingCount: Boolean? = null,
        @field:SerializedName("hide_statuses_count") val hideStatusesCount: Boolean? = null,
    )
}
