// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Notification(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("type") val typeValue: String = "",
    @field:SerializedName("created_at") val createdAt: String = "",
    @field:SerializedName("account") val account: Account? = null,
    @field:SerializedName("status") val status: Status? = null,
    @field:SerializedName("emoji_reaction") val emojiReaction: EmojiReaction? = null,
) {
    /**
     * The kind of notification, Unknown for a type this client does not know.
     */
    val type: Type
        get() = Type.fromString(typeValue)

    enum class Type(val value: String) {
        Mention("mention"),
        Reblog("reblog"),
        Favourite("favourite"),
        Follow("follow"),
        FollowRequest("follow_request"),
        Poll("poll"),
        Status("status"),
        Update("update"),
        AdminSignup("admin.sign_up"),
        AdminReport("admin.report"),
        EmojiReaction("emoji_reaction"),
        StatusReference("status_reference"),
        Unknown("unknown");

        companion object {
            /**
             * Accepts the API value ("follow_request") or the entry name ("FollowRequest").
             */
            fun fromString(value: String): Type = entries.firstOrNull { it.value == value || it.name == value } ?: Unknown
        }
    }
}
