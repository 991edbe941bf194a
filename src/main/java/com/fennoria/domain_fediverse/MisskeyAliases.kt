/*
 * Extension properties over misskey4j Note and User that build web links, parse creation dates,
 * pick names and split pure renotes from quotes, plus JvmName-tagged function forms of the same
 * values. A user with a null host is paired with the caller's tab instance.
 */
package com.fennoria.domain_fediverse

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import java.util.Date
import mastodon4j.api.entity.util.CalckeyCompatUtil
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import misskey4j.entity.User

fun Note.actualUri(instanceName: InstanceName): String {
    return if (uri != null) {
        uri
    } else {
        "https://$instanceName/notes/$id"
    }
}

fun User.actualUrl(instanceName: InstanceName): String {
    return when {
        url != null -> url
        host != null -> "https://$host/@$screenName"
        else -> "https://$instanceName/@$screenName"
    }
}

val Note.createdAtAsDate: Date?
    get() {
        return CalckeyCompatUtil.parseDate(createdAt)
    }

val User.displayName: String
    get() {
        return name ?: username
    }

/**
 * A renote with text or files is a quote, and one with neither is a pure renote (isRenote), so any
 * note with a renote is exactly one of the two; an empty but non-null text still counts as a
 * quote.
 */
val Note.hasQuote: Boolean
    get() {
        return renote != null && (text != null || files.isNotEmpty())
    }

val Note.humanReadableContent: String
    get() {
        return if (text != null) {
            text
        } else {
            ""
        }
    }

val User.instanceName: InstanceName?
    get() {
        val host = host
        return if (host != null) {
            InstanceName(host)
        } else {
            null
        }
    }

/**
 * Returns the renoted note only for a pure renote, so a quote is kept as itself.
 */
val Note.renotedNoteOrNote: Note
    get() {
        return if (isRenote) {
            renote
        } else {
            this
        }
    }

val User.screenName: String
    get() {
        return username
    }

val User.screenNameWithHost: String
    get() {
        return if (host != null) {
            "$username@$host"
        } else {
            username
        }
    }

val Note.isRenote: Boolean
    get() {
        return renote != null && text == null && files.isEmpty()
    }

/**
 * True only for pure renotes whose author id equals the raw account id, so the user's own quotes
 * do not count.
 */
fun Note.isRenoteByMe(accountIdWIN: AccountIdWIN): Boolean {
    return isRenote && userId == accountIdWIN.accountId.rawValue
}

fun User.toScreenNameWIN(tabInstanceName: InstanceName): ScreenNameWIN {
    val instanceName = instanceName ?: tabInstanceName
    return ScreenNameWIN(ScreenName(screenName), instanceName)
}


val IFavoritesResponse.createdAtAsDate: Date?
    get() {
        return CalckeyCompatUtil.parseDate(createdAt)
    }

val UsersReactionsResponse.createdAtAsDate: Date?
    get() {
        return CalckeyCompatUtil.parseDate(createdAt)
    }

// The same values in the call forms other callers use: as member-style functions and as
// top-level functions taking the receiver.

@JvmName("screenNameWithHostOf")
fun User.getScreenNameWithHost(): String = screenNameWithHost

@JvmName("screenNameWithHostOfUser")
fun getScreenNameWithHost(user: User): String = user.screenNameWithHost

@JvmName("renotedNoteOrNoteOf")
fun Note.getRenotedNoteOrNote(): Note = renotedNoteOrNote

@JvmName("renotedNoteOrNoteOfNote")
fun getRenotedNoteOrNote(note: Note): Note = note.renotedNoteOrNote

@JvmName("screenNameOf")
fun User.getScreenName(): String = screenName

@JvmName("screenNameOfUser")
fun getScreenName(user: User): String = user.screenName

@JvmName("displayNameOf")
fun User.getDisplayName(): String = displayName

@JvmName("displayNameOfUser")
fun getDisplayName(user: User): String = user.displayName

@JvmName("humanReadableContentOf")
fun Note.getHumanReadableContent(): String = humanReadableContent

@JvmName("humanReadableContentOfNote")
fun getHumanReadableContent(note: Note): String = note.humanReadableContent

@JvmName("createdAtAsDateOf")
fun Note.getCreatedAtAsDate(): Date? = createdAtAsDate

@JvmName("createdAtAsDateOfNote")
fun getCreatedAtAsDate(note: Note): Date? = note.createdAtAsDate

@JvmName("instanceNameOf")
fun User.getInstanceName(): InstanceName? = instanceName

/**
 * Needs its own JVM name because the isRenote getter already compiles to a static isRenote(Note).
 */
@JvmName("isRenoteOf")
fun Note.isRenote(): Boolean = isRenote

@JvmName("isRenoteOfNote")
fun isRenote(note: Note): Boolean = note.isRenote

/**
 * Visibility strings that match no enum entry map to Public.
 */
fun Note.getVisibilityType(): MkyVisibilityType = MkyVisibilityType.fromValue(visibility)
