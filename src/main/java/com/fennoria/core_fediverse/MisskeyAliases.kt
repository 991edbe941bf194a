/*
 * Kotlin extensions that adapt misskey4j entities to the app's domain types and their Mastodon
 * equivalents. Colors become packed ARGB ints, and visibility and notification type strings become
 * enums with an Unknown fallback. Emojis and users become TPEmoji and UserWrap, and server Meta
 * becomes a sortable version number. The two load functions create a new MkyServerInfoRepository
 * for the receiving InstanceName on each call.
 */
package com.fennoria.core_fediverse

import com.fennoria.core_fediverse.repository.MkyServerInfoRepository
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.UserWrap
import com.fennoria.domain_fediverse.actualUrl
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.shared_api.RenderMediaEntity

import java.util.Locale

import jp.quasatro.util.MyLogger

import mastodon4j.api.entity.Status.Visibility

import misskey4j.entity.Emoji
import misskey4j.entity.File
import misskey4j.entity.Meta
import misskey4j.entity.Note
import misskey4j.entity.Notification
import misskey4j.entity.User

/**
 * Accepts only "#RRGGBB" in hex; any other length, a missing "#" or a non-hex pair gives null.
 * "#1E90FF" packs to the bits 0xFF1E90FF. The Int multiply wraps, so the result is negative, as is
 * usual for opaque ARGB values.
 */
val misskey4j.entity.Channel.colorAsARGB: Int?
    get() {
        color?.also { colorText ->
            if (7 != colorText.length) return null
            if (colorText[0] != '#') return null

            colorText.substring(1, 3).toIntOrNull(16)?.also { red ->
                colorText.substring(3, 5).toIntOrNull(16)?.also { green ->
                    colorText.substring(5, 7).toIntOrNull(16)?.also { blue ->
                        val a = 0xFF
                        return (a * 0x01_00_00_00) + (red * 0x01_00_00) + (green * 0x01_00) + blue
                    }
                }
            }
        }
        return null
    }

val User.emojisOrEmpty: List<Emoji> get() = emojis ?: emptyList()

fun Notification.getNotificationType(): MkyNotificationType {
    return MkyNotificationType.fromValueOrNull(type) ?: MkyNotificationType.Unknown
}

/**
 * Packs the channels with full alpha, like colorAsARGB. Each channel must be in 0..255, or it
 * carries into the next byte.
 */
fun misskey4j.entity.Color.getToARGBInt(): Int {
    val red = r
    val green = g
    val blue = b

    val a = 0xFF
    return (a * 0x01_00_00_00) + (red * 0x01_00_00) + (green * 0x01_00) + blue
}

fun MkyVisibilityType.getToMstVisibility(): Visibility {
    return when(this) {
        MkyVisibilityType.Public -> Visibility.Public
        MkyVisibilityType.Home -> Visibility.Unlisted
        MkyVisibilityType.Followers -> Visibility.Private
        MkyVisibilityType.Specified -> Visibility.Direct
        // Unknown falls back to Public.
        MkyVisibilityType.Unknown -> Visibility.Public
    }
}

fun Emoji.getToTPEmoji(): TPEmoji {
    // The one converted URL is used as both the static and the animated URL.
    val emojiUrl = MkyUtil.convertNijimissEmojiUrl(url)
    return TPEmoji(
        shortcode = name,
        domain = host,
        staticUrl = emojiUrl,
        url = emojiUrl,
        width = width?.toInt(),
        height = height?.toInt(),
        category = category,
        _aliases = aliases,
    )
}

fun User.getToUserWrap(): UserWrap {
    // The same avatarUrl fills both avatar fields, and urlGetter defers the call to actualUrl
    // until an InstanceName is supplied.
    return UserWrap(
        id = id.toString(),
        name = getDisplayName(),
        screenName = getScreenName(),
        acct = getScreenNameWithHost(),
        emojis = emojisOrEmpty.map { it.getToTPEmoji() },
        avatarUrl = avatarUrl,
        avatarUrlOriginal = avatarUrl,
        bannerUrl = bannerUrl,
        urlGetter = { instanceName -> actualUrl(instanceName) },
        serviceType = ServiceType.Misskey,
    )
}

fun Meta.getVersionAsLong(): Long {
    // バージョンから数値を作成
    //   2021.6.1 => 2021_06_01_99
    //   2021.12.2 => 2021_12_02_99
    //   2021.6.1-beta.4 => 2021_06_01_04
    val (mainVersion, gitVersion) = version!!.split("-").let {
        if (it.size == 1) Pair(it[0], null) else Pair(it[0], it[1])
    }

    // A missing or non-numeric year becomes 0, but a month or day that is present and non-numeric
    // makes toLong throw.
    val (year, month, day) = mainVersion.split(".").let { s ->
        Triple(
            s.getOrNull(0)?.toLongOrNull() ?: 0L,
            if (s.size >= 2) s[1].toLong() else 0L,
            if (s.size >= 3) s[2].toLong() else 0L,
        )
    }

    val beta = if (gitVersion?.contains("beta.") == true) {
        gitVersion.substringAfter("beta.").substringBefore("-").toLong()
    } else {
        // Releases get 99 so they sort after betas of the same base version. For example,
        // "12.5.3-beta.7" gives 12_000_000 + 50_000 + 300 + 7 = 12_050_307, while "12.5.3" gives
        // 12_050_399.
        99L
    }

    val version = year * 10_000 * 100 + month * 100 * 100 + day * 100
    // When every part is zero the result is 0, and the beta value is not added.
    if (version == 0L) return 0
    return version + beta
}

fun Note.getVisibilityType(): MkyVisibilityType {
    return MkyVisibilityType.fromValueOrNull(visibility) ?: MkyVisibilityType.Unknown
}

fun File.guessRenderMediaType(): RenderMediaEntity.Type {
    val type = type?.lowercase(Locale.ROOT).orEmpty()
    // GIF and APNG must be checked before the generic image/ match, which would otherwise catch
    // them. A null type becomes empty and falls through to Web.
    return when {
        type.contains("image/gif") -> RenderMediaEntity.Type.AnimatedGif
        type.contains("image/apng") -> RenderMediaEntity.Type.APNG
        type.contains("image/") -> RenderMediaEntity.Type.Photo
        type.contains("video/") -> RenderMediaEntity.Type.Video
        else -> RenderMediaEntity.Type.Web
    }
}

suspend fun InstanceName.loadMkyServerInfoAsyncOrNull(logger: MyLogger, force: Boolean): Meta? {
    return MkyServerInfoRepository(logger, this).loadAsyncOrNull(force)
}

suspend fun InstanceName.loadMkyServerInfoFromFileOrNull(logger: MyLogger): Meta? {
    return MkyServerInfoRepository(logger, this).loadFromFileOrNull()
}
