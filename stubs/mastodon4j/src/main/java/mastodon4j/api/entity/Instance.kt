// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Instance(
    @field:SerializedName("uri") val uri: String = "",
    @field:SerializedName("title") val title: String = "",
    @field:SerializedName("short_description") val shortDescription: String = "",
    @field:SerializedName("description") val description: String = "",
    @field:SerializedName("version") val version: String = "",
    @field:SerializedName("thumbnail") val thumbnail: String? = null,
    @field:SerializedName("stats") val stats: Stats? = null,
    @field:SerializedName("configuration") val configuration: Configuration? = null,
    @field:SerializedName("feature_quote") val featureQuote: Boolean? = null,
    @field:SerializedName("fedibird_capabilities") val fedibirdCapabilitiesList: List<String> = emptyList(),
) {
    /**
     * The Fedibird capabilities the server lists, as flags.
     */
    val fedibirdCapabilities: FedibirdCapabilities
        get() = FedibirdCapabilities(fedibirdCapabilitiesList)

    class Stats(
        @field:SerializedName("user_count") val userCount: Int? = null,
        @field:SerializedName("status_count") val statusCount: Int? = null,
    )

    class Configuration(
        @field:SerializedName("statuses") val statuses: Statuses? = null,
        @field:SerializedName("accounts") val accounts: Accounts? = null,
        @field:SerializedName("emoji_reactions") val emojiReactions: EmojiReactions? = null,
    ) {
        class Statuses(
            @field:SerializedName("max_characters") val maxCharacters: Int? = null,
        )

        class Accounts(
            @field:SerializedName("max_profile_fields") val maxProfileFields: Int? = null,
        )

        class EmojiReactions(
            @field:SerializedName("max_reactions_per_account") val maxReactionsPerAccount: Int? = null,
        )
    }

    class FedibirdCapabilities(capabilities: List<String>) {
        val timelineNoLocal: Boolean = "timeline_no_local" in capabilities
        val emojiReaction: Boolean = "emoji_reaction" in capabilities
        val visibilityPersonal: Boolean = "visibility_personal" in capabilities
        val kmyblueVisibilityPublicUnlisted: Boolean = "kmyblue_visibility_public_unlisted" in capabilities
        val followHashtag: Boolean = "follow_hashtag" in capabilities
        val subscribeAccount: Boolean = "subscribe_account" in capabilities
        val subscribeDomain: Boolean = "subscribe_domain" in capabilities
        val subscribeKeyword: Boolean = "subscribe_keyword" in capabilities
    }
}
