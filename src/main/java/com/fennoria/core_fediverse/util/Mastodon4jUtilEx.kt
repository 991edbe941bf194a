/*
 * Extension helpers for mastodon4j types. The two collectJsonToByString overloads hook doOnJson to
 * capture each entity's raw JSON while the request runs: the single-result form stores it in a map
 * keyed by id, and the paged form appends id and JSON pairs to a list. The rest map visibility and
 * media types, or delegate to Mastodon4jUtil.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.db_api.JsonDumpDataByString
import mastodon4j.MastodonRequest
import mastodon4j.api.Pageable
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Context
import mastodon4j.api.entity.Conversation
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Relationship
import mastodon4j.api.entity.Status

// JSONデータを取得しつつAPIを実行するための独自実装
fun <T> MastodonRequest<T>.collectJsonToByString(jsonMap: HashMap<String, String>) : MastodonRequest<T> {
    // Because the map is keyed by entity id, a later JSON with the same id overwrites the earlier
    // one. MstList ids are converted to strings. A Context, or any unlisted type, makes the
    // callback throw IllegalStateException.
    return this.doOnJson { json, data ->
        when (data) {
            is Status -> jsonMap[data.id] = json
            is Account -> jsonMap[data.id] = json
            is Relationship -> jsonMap[data.id] = json
            is Notification -> jsonMap[data.id] = json
            is Conversation -> jsonMap[data.id] = json
            is MstList -> jsonMap[data.id.toString()] = json
            is Context -> throw IllegalStateException("cannot collect this type of value[${data.javaClass}], use doOnJson() instead")
            else -> throw IllegalStateException("cannot collect this type of value[${data.javaClass}]")
        }
    }
}

// JSONデータを取得しつつAPIを実行するための独自実装
fun <T> MastodonRequest<Pageable<T>>.collectJsonToByString(jsonDumpList: ArrayList<JsonDumpDataByString>) : MastodonRequest<Pageable<T>> {
    // Only Status, Notification and Conversation are accepted. The list keeps callback order and
    // any repeated ids.
    return this.doOnJson { json, data ->
        when (data) {
            is Status -> jsonDumpList.add(JsonDumpDataByString(data.id, json))
            is Notification -> jsonDumpList.add(JsonDumpDataByString(data.id, json))
            is Conversation -> jsonDumpList.add(JsonDumpDataByString(data.id, json))
            else -> throw IllegalStateException("cannot collect this type of value[${data.javaClass}]")
        }
    }
}


/**
 * This when has no else branch, so adding a Visibility constant causes a compile error until it is
 * classified here.
 */
val Status.Visibility.boostable: Boolean
    get() = when (this) {
        Status.Visibility.Public,
        Status.Visibility.Unlisted,
        Status.Visibility.PublicUnlisted
        -> true
        Status.Visibility.Private,
        Status.Visibility.Direct,
        Status.Visibility.Personal
        -> false
    }

/**
 * Scans the Type values for one whose value equals the raw type string. If none matches, for
 * example with an unrecognised string, the result is Unknown.
 */
val MediaAttachment.guessType: MediaAttachment.Type
    get() {
        // type文字列に一致するTypeを返す
        MediaAttachment.Type.values().forEach {
            if (it.value == type) {
                return it
            }
        }

        // 未定義の時の既定値
        return MediaAttachment.Type.Unknown
    }
    val Status.hasQuote: Boolean
        get() {
            return quote != null
        }

val Status.humanReadableContent: String
    get() = Mastodon4jUtil.getHumanReadableContent(this)

/**
 * The version string is parsed by Mastodon4jUtil into a comparable number.
 */
val Instance.versionLong: Long
    get() = Mastodon4jUtil.getInstanceVersionLong(version)

fun Status.headingText(maxLength: Int = 15): String {
    return Mastodon4jUtil.getHeadingText(this, maxLength)
}

/**
 * A case-sensitive substring test, so a version string containing only "calckey" in lowercase
 * gives false.
 */
val Instance.isCalckeyInstance: Boolean
    get() = this.version.contains("Calckey")
