/*
 * Extension properties over mastodon4j Status, Account and Mention that unwrap boosts, choose
 * display names and take the instance from the "@host" part of acct, with JvmName-tagged function
 * forms of the same values.
 */
package com.fennoria.domain_fediverse

import android.text.Html
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Mention
import mastodon4j.api.entity.Status

val Status.boostedStatusOrStatus: Status
    get() {
        return reblog ?: this
    }

val Account.displayNameOrAcct: String
    get() {
        return if (displayName.isEmpty()) {
            acct
        } else {
            displayName
        }
    }

val Account.displayNameOrUserName: String
    get() {
        return if (displayName.isEmpty()) {
            userName
        } else {
            displayName
        }
    }

val Account.instanceName: InstanceName?
    get() {
        return getInstanceNameFromAcct(acct)
    }

private fun getInstanceNameFromAcct(acct: String): InstanceName? {
    val instanceName = acct.substringAfter("@", "")
    if (instanceName.isEmpty()) {
        // インスタンス名が含まれていない == 自鯖アカウント
        return null
    }
    return InstanceName(instanceName)
}

val Account.screenName: String
    get() {
        return userName
    }

fun Status.isBoost(): Boolean {
    return reblog != null
}

/**
 * The getter needs another JVM name because it and the isBoost() function would both compile to a
 * static isBoost(Status).
 */
@get:JvmName("isBoostValue")
val Status.isBoost: Boolean
    get() = isBoost()

fun Account.toFullAcct(tabInstanceName: InstanceName): String {
    // @を含むacctの場合はtabInstanceNameを利用しない
    return if (acct.contains("@")) {
        acct
    } else {
        "$acct@${tabInstanceName.rawValue}"
    }
}

/**
 * Takes the instance from acct when it has one and only otherwise the tab's, so a remote account
 * keeps its own server.
 */
fun Account.toScreenNameWIN(tabInstanceName: InstanceName): ScreenNameWIN {
    val instanceName = instanceName ?: tabInstanceName
    return ScreenNameWIN(ScreenName(screenName), instanceName)
}

val Mention.instanceName: InstanceName?
    get() {
        return getInstanceNameFromAcct(acct)
    }

// The same values in the call forms other callers use: as member-style functions and as
// top-level functions taking the receiver.

@JvmName("boostedStatusOrStatusOf")
fun Status.getBoostedStatusOrStatus(): Status = boostedStatusOrStatus

/**
 * Each getter above already compiles to a static getX(receiver), and the member-style and
 * top-level forms would compile to that same signature, so every form carries its own JvmName.
 */
@JvmName("boostedStatusOrStatusOfStatus")
fun getBoostedStatusOrStatus(status: Status): Status = status.boostedStatusOrStatus

@JvmName("displayNameOrAcctOf")
fun Account.getDisplayNameOrAcct(): String = displayNameOrAcct

@JvmName("displayNameOrUserNameOf")
fun Account.getDisplayNameOrUserName(): String = displayNameOrUserName

@JvmName("displayNameOrUserNameOfAccount")
fun getDisplayNameOrUserName(account: Account): String = account.displayNameOrUserName

@JvmName("instanceNameOf")
fun Account.getInstanceName(): InstanceName? = instanceName

/**
 * Shares a JvmName with the Account version; the differing parameter type keeps the two JVM
 * signatures apart.
 */
@JvmName("instanceNameOf")
fun Mention.getInstanceName(): InstanceName? = instanceName

@JvmName("screenNameOf")
fun Account.getScreenName(): String = screenName

@JvmName("screenNameOfAccount")
fun getScreenName(account: Account): String = account.screenName

/**
 * The status text without its HTML markup.
 */
val Status.humanReadableContent: String
    get() = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString()

@JvmName("humanReadableContentOf")
fun Status.getHumanReadableContent(): String = humanReadableContent

@JvmName("humanReadableContentOfStatus")
fun getHumanReadableContent(status: Status): String = status.humanReadableContent
