/*
 * Gates user-timeline and mention requests by percentages from FirebaseRemoteConfigRepository,
 * throwing a TwitterException with status 1429 when a request is denied. Each gate rolls a random
 * number and caches the result in a TimeoutValueContainer, so calls within the cache window get
 * the same answer. In debug mode, accounts for which isQuasatroOrFennoRiaAccount is true skip both
 * gates. The mention check decides and throws in one method, while the timeline check has a
 * Boolean query and a throwing wrapper around it.
 */
package com.fennoria.shared_core.util

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.repository.FirebaseRemoteConfigRepository
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import twitter4j.TwitterException

object RemoteConfigRestrictionUtil {
    const val STATUS_CODE_API_RESTRICTED_BY_REMOTE_CONFIG = 1429

    /**
     * Permitted when a roll of 1..100 is at most the rate: at 30, rolls 1 to 30 pass, 0 never
     * passes and 100 always does. The rate is read only when the cached value is generated again.
     */
    private val userTimelinePermittedContainer =
        TimeoutValueContainer {
            (1..100).random() <= FirebaseRemoteConfigRepository.userTimelineRatePercent
        }

    private val mentionPermittedContainer =
        TimeoutValueContainer {
            (1..100).random() <= FirebaseRemoteConfigRepository.mentionRatePercent
        }

    private fun createAPIRestrictedByRemoteControlException(percent: String): TwitterException {
        // The status code lets callers tell this exception apart by comparing against
        // STATUS_CODE_API_RESTRICTED_BY_REMOTE_CONFIG.
        return TwitterException("Temporarily restricted by remote control system of fennoria($percent)", null, STATUS_CODE_API_RESTRICTED_BY_REMOTE_CONFIG)
    }

    private val mentionPermitted: Boolean
        get() = mentionPermittedContainer.value

    private val userTimelinePermittedRaw: Boolean
        get() = userTimelinePermittedContainer.value

    /**
     * ユーザの Timeline(または Feed) 取得を許可をするか？
     *
     * [RemoteConfig のレートに従って] または [開発者の アカウントの場合はテスト用に特別許可]
     *
     * @param accountId アカウント
     * @return 許可するなら true
     */
    fun isUserTimelinePermittedOrSpecialAccountId(logger: MyLogger, accountId: AccountId): Boolean {
        // テストモードの故開発者アカウントの場合は特別に許可
        if (TkConfig.debugMode && accountId.isQuasatroOrFennoRiaAccount()) {
            logger.dd("特別に許可されている")
            return true
        }

        // RemoteConfig を参照する
        return userTimelinePermittedRaw
    }

    @Throws(TwitterException::class)
    fun throwIfMentionTimelineRestricted(logger: MyLogger, accountId: AccountId) {
        // テストモードの故開発者アカウントの場合は特別に許可
        if (TkConfig.debugMode && accountId.isQuasatroOrFennoRiaAccount()) {
            logger.dd("特別に許可されているので throw しない")
            return
        }

        // RemoteConfig を参照する
        val mentionPermitted = mentionPermitted
        logger.dd("RemoteConfig: mentionPermitted[$mentionPermitted] (${FirebaseRemoteConfigRepository.mentionRatePercent}%)")
        if (mentionPermitted.not()) {
            throw createAPIRestrictedByRemoteControlException("${FirebaseRemoteConfigRepository.mentionRatePercent}%")
        }
    }

    fun throwIfUserTimelineRestricted(logger: MyLogger, accountId: AccountId) {
        // Reuses the debug bypass and the cached roll from the Boolean query, so both agree within
        // one cache window.
        val userTimelinePermitted = isUserTimelinePermittedOrSpecialAccountId(logger, accountId)
        logger.dd("RemoteConfig: userTimelinePermitted[$userTimelinePermitted] (${FirebaseRemoteConfigRepository.userTimelineRatePercent}%)")
        if (userTimelinePermitted.not()) {
            throw createAPIRestrictedByRemoteControlException("${FirebaseRemoteConfigRepository.userTimelineRatePercent}%")
        }
    }
}
