/*
 * Extension getters and one function that turn misskey4j entities into values the rest of the app
 * uses: ARGB colour ints, a never-null emoji list, a notification enum, Mastodon visibility, the
 * domain emoji type and a media render type. Each is computed afresh on every access and shares no
 * state.
 */
package com.fennoria.mst_core

import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.domain.TPEmoji
import com.fennoria.shared_api.RenderMediaEntity
import mastodon4j.api.entity.Status
import misskey4j.entity.Channel
import misskey4j.entity.Color
import misskey4j.entity.Emoji
import misskey4j.entity.File
import misskey4j.entity.Notification
import misskey4j.entity.User

///////////////////////////////////////////////////////////////////////////////////////////////////
// Conversion

val Channel.colorAsARGB: Int?
    get() {
        val str = this.color
        // Only the exact "#RRGGBB" form is accepted, so a missing colour, a short form like "#fff"
        // or an alpha form returns null. For example, "#ff8000" gives r=255, g=128 and b=0, so the
        // result is 0xFFFF8000.
        if (str == null || str.length != 7) {
            return null
        }
        if (str[0] != '#') {
            return null
        }
        // Each two-character pair is parsed as hex, and any pair that does not parse makes the
        // whole colour null.
        val r = str.substring(1, 3).toIntOrNull(16) ?: return null
        val g = str.substring(3, 5).toIntOrNull(16) ?: return null
        val b = str.substring(5, 7).toIntOrNull(16) ?: return null

        val alpha = 0xff
        // 0xff shl 24 is negative as an Int, but adding the channels still gives the intended bit
        // pattern because the fields do not overlap.
        return (alpha shl 24) + (r shl 16) + (g shl 8) + b
    }

val User.emojisOrEmpty: List<Emoji>
    get() = this.emojis ?: emptyList()

val Notification.notificationType: MkyNotificationType
    get() {
        // A type string with no matching constant becomes Unknown rather than null, so callers can
        // switch on the enum without a null branch.
        return MkyNotificationType.fromValueOrNull(this.type) ?: MkyNotificationType.Unknown
    }

val Color.toARGBInt: Int
    get() {
        val alpha = 0xff
        return (alpha shl 24) + (r shl 16) + (g shl 8) + b
    }

val MkyVisibilityType.toMstVisibility: Status.Visibility
    get() {
        // Misskey's four scopes map one-to-one onto Mastodon's, and Unknown falls back to Public.
        return when (this) {
            MkyVisibilityType.Public -> Status.Visibility.Public
            MkyVisibilityType.Home -> Status.Visibility.Unlisted
            MkyVisibilityType.Followers -> Status.Visibility.Private
            MkyVisibilityType.Specified -> Status.Visibility.Direct
            MkyVisibilityType.Unknown -> Status.Visibility.Public
        }
    }


val Emoji.toTPEmoji: TPEmoji
    get() {
        val emojiImageUrl = MkyUtil.convertNijimissEmojiUrl(url)
        // The converted URL fills both image slots, so static and animated images point to the
        // same file.
        return TPEmoji(
                name,
                host,
                emojiImageUrl,
                emojiImageUrl,
                false,
                width?.toInt(),
                height?.toInt(),
                category,
                aliases
        )
    }

fun File.guessRenderMediaType(): RenderMediaEntity.Type {
    // A null MIME type becomes "", which matches no prefix and falls through to Web.
    val mimeType = (type ?: "").lowercase()
    return when {
        // The GIF check must come before the generic image check, or GIFs would be classed as
        // Photo.
        mimeType.startsWith("image/gif") -> RenderMediaEntity.Type.AnimatedGif
        mimeType.startsWith("image/") -> RenderMediaEntity.Type.Photo
        mimeType.startsWith("video/") -> RenderMediaEntity.Type.Video
        else -> RenderMediaEntity.Type.Web
    }
}
