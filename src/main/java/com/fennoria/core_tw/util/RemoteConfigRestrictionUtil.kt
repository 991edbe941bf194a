/*
 * Throttles mention and user timeline requests by remote-configured percentages. Each permission
 * is a random draw from 1 to 100 compared with a percent from FirebaseRemoteConfigRepository, and
 * the draw is kept in a TimeoutValueContainer. The throwIf methods read that decision, log it, and
 * throw a TwitterException with STATUS_CODE_API_RESTRICTED_BY_REMOTE_CONFIG when it is false. In
 * debug mode, accounts that pass the special-account check skip both.
 */
package com.fennoria.core_tw.util

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.repository.FirebaseRemoteConfigRepository
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import twitter4j.TwitterException

object RemoteConfigRestrictionUtil {
    /**
     * Firebase Remote Configによる制御中に発生するエラーのステータスコード
     *
     * Too many requests
     */
    const val STATUS_CODE_API_RESTRICTED_BY_REMOTE_CONFIG = 1429

    private fun createAPIRestrictedByRemoteControlException(
        percent: String
    ) = TwitterException(
        "Temporarily restricted by remote control system of fennoria(${percent})",
        null,
        STATUS_CODE_API_RESTRICTED_BY_REMOTE_CONFIG
    )

    /**
     * With a percent of 30, draws 1 to 30 permit and 31 to 100 deny; 100 always permits and 0 or
     * below never does.
     */
    private val mentionPermittedContainer = TimeoutValueContainer {
        val percent = FirebaseRemoteConfigRepository.mentionRatePercent
        (1..100).random() <= percent
    }

    private val mentionPermitted: Boolean
        get() {
            return mentionPermittedContainer.value
        }

    private val userTimelinePermittedContainer: TimeoutValueContainer<Boolean> = TimeoutValueContainer {
        val percent = FirebaseRemoteConfigRepository.userTimelineRatePercent
        (1..100).random() <= percent
    }

    private val userTimelinePermittedRaw: Boolean
        get() {
            return userTimelinePermittedContainer.value
        }

    /**
     * In debug mode, accounts that pass the special-account check get true without reading the
     * cached draw.
     */
    fun isUserTimelinePermittedOrSpecialAccountId(logger: MyLogger, accountId: AccountId): Boolean {
        // Debug のみ、管理対象アカウントであれば常に有効
        if (TkConfig.debugMode && accountId.isQuasatroOrFennoRiaAccount()) {
            logger.dd { "特別に許可されている" }
            return true
        }

        return userTimelinePermittedRaw
    }

    @Throws(TwitterException::class)
    fun throwIfMentionTimelineRestricted(logger: MyLogger, accountId: AccountId) {
        // Debug のみ、管理対象アカウントであれば制限しない
        if (TkConfig.debugMode && accountId.isQuasatroOrFennoRiaAccount()) {
            logger.dd { "特別に許可されているので throw しない" }
            return
        }

        // Read once, so the logged value and the decision come from the same draw.
        val mentionPermitted = mentionPermitted
        logger.dd {
            "RemoteConfig: mentionPermitted[$mentionPermitted] (${FirebaseRemoteConfigRepository.mentionRatePercent}%)"
        }
        if (!mentionPermitted) {
            throw createAPIRestrictedByRemoteControlException("${FirebaseRemoteConfigRepository.mentionRatePercent}%")
        }
    }

    fun throwIfUserTimelineRestricted(logger: MyLogger, accountId: AccountId) {
        // The debug bypass is applied inside this call, so it also prevents the throw below.
        val userTimelinePermitted = isUserTimelinePermittedOrSpecialAccountId(logger, accountId)
        logger.dd {
            "RemoteConfig: userTimelinePermitted[$userTimelinePermitted] (${FirebaseRemoteConfigRepository.userTimelineRatePercent}%)"
        }
        if (!userTimelinePermitted) {
            throw createAPIRestrictedByRemoteControlException("${FirebaseRemoteConfigRepository.userTimelineRatePercent}%")
        }
    }
}
