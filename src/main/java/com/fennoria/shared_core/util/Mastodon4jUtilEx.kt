/*
 * Extension helpers over mastodon4j entities and requests. They guess media types, decide boost
 * permission per visibility, and give text shortcuts that delegate to Mastodon4jUtil. Two
 * collectors hook doOnJson so each parsed entity's raw JSON body is captured together with its id
 * while the request runs.
 */
package com.fennoria.shared_core.util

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

fun MediaAttachment.getGuessType(): MediaAttachment.Type {
    // The raw type string is compared with each enum value. No match gives Unknown.
    return MediaAttachment.Type.values().firstOrNull { it.value == type } ?: MediaAttachment.Type.Unknown
}

fun Status.Visibility.getBoostable(): Boolean {
    // This when has no else, so a new Visibility constant fails compilation until a case is added
    // here. Public, Unlisted and PublicUnlisted are boostable; Private, Direct and Personal are
    // not.
    return when (this) {
        Status.Visibility.Public -> true
        Status.Visibility.Unlisted -> true
        Status.Visibility.Private -> false
        Status.Visibility.Direct -> false

        Status.Visibility.PublicUnlisted -> true
        Status.Visibility.Personal -> false
    }
}

fun Status.getHumanReadableContent(): String = Mastodon4jUtil.getHumanReadableContent(this)

fun Status.headingText(length: Int = 15): String = Mastodon4jUtil.getHeadingText(this, length)

/**
 * The list version is for pageable results. It keeps arrival order and duplicates and accepts only
 * Status, Notification and Conversation. Any other type throws IllegalStateException from inside
 * the callback.
 */
fun <T> MastodonRequest<Pageable<T>>.collectJsonToByString(jsonDumpList: ArrayList<JsonDumpDataByString>): MastodonRequest<Pageable<T>> {
    return this.doOnJson { body: String, value: Any ->

        when (value) {
            is Status -> jsonDumpList.add(JsonDumpDataByString(value.id, body))
            is Notification -> jsonDumpList.add(JsonDumpDataByString(value.id, body))
            is Conversation -> jsonDumpList.add(JsonDumpDataByString(value.id, body))
            else -> error("cannot collect this type of value[${value::class.java}]")
        }
    }
}

/**
 * The map version keys bodies by id, so a later body with the same id overwrites an earlier one.
 * MstList ids are converted to strings. Context is rejected because it has no single id.
 */
fun <T> MastodonRequest<T>.collectJsonToByString(jsonMap: HashMap<String, String>): MastodonRequest<T> {
    return this.doOnJson { body: String, value: Any ->

        // 取得する対象のIDを取得
        val id = when (value) {
            is Status -> value.id
            is Account -> value.id
            is Relationship -> value.id
            is Notification -> value.id
            is Conversation -> value.id
            is MstList -> value.id.toString()
            is Context -> error("cannot collect this type of value[${value::class.java}], use doOnJson() instead")
            else -> error("cannot collect this type of value[${value::class.java}]")
        }
        jsonMap[id] = body
    }
}

fun Status.getHasQuote() = this.quote != null

/**
 * Instanceバージョンを数値化して返却する
 */
fun Instance.getVersionLong(): Long {
    return Mastodon4jUtil.getInstanceVersionLong(this.version)
}

/**
 * Instanceがcalckeyかどうかを返却する
 */
fun Instance.isCalckeyInstance(): Boolean {
    // This is a case-sensitive substring test on the version string.
    return this.version.contains("Calckey")
}
