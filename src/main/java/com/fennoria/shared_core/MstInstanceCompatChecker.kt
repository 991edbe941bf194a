/*
 * Answers feature questions about a Mastodon-compatible instance from its optional Instance
 * metadata. Version checks convert the instance's version and a fixed minimum version string to
 * Longs and compare them, with a missing instance counted as version 0. Capability flags count
 * only when explicitly true, except the local timeline, which is assumed unless the metadata says
 * there is none. Numeric limits fall back to fixed defaults when absent.
 */
package com.fennoria.shared_core

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.getVersionLong
import com.fennoria.shared_core.util.isCalckeyInstance
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Status

class MstInstanceCompatChecker(
    private val logger: MyLogger,
    val instanceInfo: Instance? = null
) {

    fun canBookmark(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0
        val apiNeededVersionLong = Mastodon4jUtil.getInstanceVersionLong("3.1.0")
        return instanceVersionLong >= apiNeededVersionLong
    }

    fun isAnnouncementSupported(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0
        val apiNeededVersionLong = Mastodon4jUtil.getInstanceVersionLong("3.1.0")
        return instanceVersionLong >= apiNeededVersionLong
    }

    fun isVisibilityPersonalAvailable(): Boolean {
        return instanceInfo?.fedibirdCapabilities?.visibilityPersonal == true
    }

    fun isSuggestedUsersAvailable(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0
        val apiNeededVersionLong = Mastodon4jUtil.getInstanceVersionLong("3.4.0")
        // Logs the instance title and parsed version, which helps explain why the feature is
        // hidden.
        logger.dd("[${instanceInfo?.title}], instanceVersionLong=$instanceVersionLong")
        return instanceVersionLong >= apiNeededVersionLong
    }

    fun hasLocalTimeline(): Boolean {
        // available unless the capabilities explicitly say there is no local timeline
        val hasLocalTimeline = instanceInfo?.fedibirdCapabilities?.timelineNoLocal != true
        return hasLocalTimeline
    }

    val statusMaxCharacters: Int
        get() {
            // Defaults to 500 characters when the instance reports no status limit.
            return instanceInfo?.configuration?.statuses?.maxCharacters ?: 500
        }

    val quoteTootSupported: Boolean
        get() {
            return instanceInfo?.featureQuote == true
        }

    val canEmojiReaction: Boolean
        get() {
            return instanceInfo?.fedibirdCapabilities?.emojiReaction == true
        }

    val accountMaxProfileFields: Int
        get() {
            // Defaults to 4 profile fields when the instance reports no limit.
            return instanceInfo?.configuration?.accounts?.maxProfileFields ?: 4
        }

    fun isAbleToAddMoreEmojiReactions(status: Status): Boolean {
        // A status this account hasn't reacted to can always take a reaction, whatever the limit.
        if (!status.emojiReactioned) {
            return true
        }
        val maxEmojiReactions = instanceInfo?.configuration?.emojiReactions?.maxReactionsPerAccount ?: 1
        // Counts only reactions marked as the account's own. Example: with the default limit of 1
        // and one own reaction, 1 < 1 is false.
        return status.emojiReactions.count { it.me == true } < maxEmojiReactions
    }

    fun canEditToot(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0
        val apiNeededVersionLong = Mastodon4jUtil.getInstanceVersionLong("3.5.0")
        return instanceVersionLong >= apiNeededVersionLong
    }

    fun isCalckeyInstance(): Boolean {
        // A missing instance is never treated as Calckey.
        return instanceInfo?.let { it.isCalckeyInstance() } ?: false
    }

    companion object
}
