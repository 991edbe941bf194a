/*
 * Answers feature questions about one Mastodon-compatible server from its optional Instance
 * record. Version checks turn the server's version into a Long and compare it with the Long for a
 * fixed minimum version string, with a missing record counting as version 0. Capability checks
 * read Fedibird capability flags or configuration limits. When any link in that chain is null,
 * they fall back to false or a fixed default.
 */
package com.fennoria.core_fediverse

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
    fun canEditToot(): Boolean {
        // The same pattern repeats below with other minimums; here a server whose version encodes
        // lower than the Long for 3.5.0, or no instance info at all, gives false.
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0L
        val requiredVersionLong = Mastodon4jUtil.getInstanceVersionLong("3.5.0")
        return instanceVersionLong >= requiredVersionLong
    }

    fun canDeleteAndRedraft(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0L
        val requiredVersionLong = Mastodon4jUtil.getInstanceVersionLong("2.9.0")
        return instanceVersionLong >= requiredVersionLong
    }

    fun canBookmark(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0L
        val requiredVersionLong = Mastodon4jUtil.getInstanceVersionLong("3.1.0")
        return instanceVersionLong >= requiredVersionLong
    }

    fun isAnnouncementSupported(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0L
        val requiredVersionLong = Mastodon4jUtil.getInstanceVersionLong("3.1.0")
        return instanceVersionLong >= requiredVersionLong
    }

    fun isSuggestedUsersAvailable(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0L
        logger.dd { "[${instanceInfo?.title}], instanceVersionLong=$instanceVersionLong" }
        val requiredVersionLong = Mastodon4jUtil.getInstanceVersionLong("3.4.0")
        return instanceVersionLong >= requiredVersionLong
    }

    fun isFollowingHashtagAvailable(): Boolean {
        val instanceVersionLong = instanceInfo?.getVersionLong() ?: 0L
        val requiredVersionLong = Mastodon4jUtil.getInstanceVersionLong("4.0.0")
        return instanceVersionLong >= requiredVersionLong
    }

    fun hasLocalTimeline(): Boolean {
        // Missing info or a null flag counts as having a local timeline; only an explicit
        // timelineNoLocal of true hides it.
        return instanceInfo?.fedibirdCapabilities?.timelineNoLocal != true
    }

    fun isCalckeyInstance(): Boolean {
        // Without instance info this answers false instead of delegating to the extension.
        val info = instanceInfo ?: return false
        return info.isCalckeyInstance()
    }

    val canEmojiReaction: Boolean
        get() = instanceInfo?.fedibirdCapabilities?.emojiReaction == true

    fun isAbleToAddMoreEmojiReactions(status: Status): Boolean {
        // A status the user has not reacted to can always take a reaction, whatever the limit.
        if (!status.emojiReactioned) {
            return true
        }

        // the number of reactions the current user has already added is limited per account
        val maxReactions = instanceInfo?.configuration?.emojiReactions?.maxReactionsPerAccount ?: 1
        // Only reactions flagged as the user's own count; with the default limit of 1 and one own
        // reaction, 1 < 1 gives false.
        val myReactions = status.emojiReactions.count { it.me == true }

        return myReactions < maxReactions
    }

    fun getAccountMaxProfileFields(): Int {
        // 4 is used both when instance info is missing and when the configuration omits the field.
        val instance = instanceInfo ?: return 4
        return instance.configuration?.accounts?.maxProfileFields ?: 4
    }

    fun isVisibilityPersonalAvailable(): Boolean {
        return instanceInfo?.fedibirdCapabilities?.visibilityPersonal == true
    }

    fun isVisibilityKmybluePublicUnlistedAvailable(): Boolean {
        return instanceInfo?.fedibirdCapabilities?.kmyblueVisibilityPublicUnlisted == true
    }

    val quoteTootSupported: Boolean
        get() = instanceInfo?.featureQuote == true || instanceInfo?.fedibirdCapabilitiesList?.contains("kmyblue_quote") == true

    fun getStatusMaxCharacters(): Int {
        // 500 is the fallback both for missing instance info and for a configuration without the
        // statuses limit.
        val instance = instanceInfo ?: return 500
        return instance.configuration?.statuses?.maxCharacters ?: 500
    }

    companion object
}
