// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName
import mastodon4j.api.entity.util.CalckeyCompatUtil
import java.util.Date

class Status(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("uri") val uri: String = "",
    @field:SerializedName("url") val url: String = "",
    @field:SerializedName("account") val account: Account? = null,
    @field:SerializedName("in_reply_to_id") val inReplyToId: String? = null,
    @field:SerializedName("in_reply_to_account_id") val inReplyToAccountId: String? = null,
    @field:SerializedName("reblog") val reblog: Status? = null,
    @field:SerializedName("content") val content: String = "",
    @field:SerializedName("created_at") val createdAt: String = "",
    @field:SerializedName("edited_at") private val editedAt: String? = null,
    @field:SerializedName("emojis") val emojis: List<Emoji> = emptyList(),
    @field:SerializedName("replies_count") val repliesCount: Long = 0L,
    @field:SerializedName("reblogs_count") val reblogsCount: Long = 0L,
    @field:SerializedName("favourites_count") val favouritesCount: Long = 0L,
    @field:SerializedName("reblogged") val isReblogged: Boolean = false,
    @field:SerializedName("favourited") val isFavourited: Boolean = false,
    @field:SerializedName("bookmarked") val isBookmarked: Boolean = false,
    @field:SerializedName("sensitive") val isSensitive: Boolean = false,
    @field:SerializedName("spoiler_text") val spoilerText: String = "",
    @field:SerializedName("visibility") val visibilityValue: String = Visibility.Public.value,
    @field:SerializedName("media_attachments") val mediaAttachments: List<MediaAttachment> = emptyList(),
    @field:SerializedName("mentions") val mentions: List<Mention> = emptyList(),
    @field:SerializedName("tags") val tags: List<Tag> = emptyList(),
    @field:SerializedName("application") val application: Application? = null,
    @field:SerializedName("pinned") val pinned: Boolean? = null,
    @field:SerializedName("poll") val poll: Poll? = null,
    @field:SerializedName("card") val card: PreviewCard? = null,
    @field:SerializedName("quote") val quote: Status? = null,
    @field:SerializedName("emoji_reactions") val emojiReactions: List<EmojiReaction> = emptyList(),
    // The source text, which the server sends back when a status is deleted (for redrafting).
    @field:SerializedName("text") val text: String? = null,
) {
    /**
     * The visibility named by the status, Public for a name this client does not know.
     */
    val visibility: Visibility
        get() = Visibility.fromString(visibilityValue)

    val visibilityEx: Visibility
        get() = Visibility.fromString(visibilityValue)

    /**
     * The id as a number (see CalckeyCompatUtil.toLongOrCalckeyIdOrFakeTimeId), for ordering.
     */
    val idAsLong: Long
        get() = CalckeyCompatUtil.toLongOrCalckeyIdOrFakeTimeId(id, createdAt)

    val isEdited: Boolean
        get() = editedAt != null

    /**
     * Whether the user has reacted to this status with an emoji.
     */
    val emojiReactioned: Boolean
        get() = emojiReactions.any { it.me == true }

    val createdAtAsDate: Date?
        get() = CalckeyCompatUtil.parseDate(createdAt)

    enum class Visibility(val value: String) {
        Public("public"),
        Unlisted("unlisted"),
        Private("private"),
        Direct("direct"),
        PublicUnlisted("public_unlisted"),
        Personal("personal");

        companion object {
            fun fromString(value: String): Visibility = entries.firstOrNull { it.value == value } ?: Public
        }
    }
}

/**
 * The app a status was posted from.
 */
class Application(
    @field:SerializedName("name") val name: String = "",
    @field:SerializedName("website") val website: String? = null,
)
