package com.fennoria.core_tw.usecase

import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.usecase.MuteCheckerDelegate
import com.fennoria.shared_core.util.Twitter4JUtil
import java.util.Locale
import jp.quasatro.util.MyLogger
import twitter4j.Status

/**
 * Mute rules for tweets: the muted users, the apps (clients) a tweet was sent from, and the mute
 * words in its text with the URLs expanded.
 */
class TwMuteChecker(
    private val logger: MyLogger
) {
    private val delegate by lazy { MuteCheckerDelegate(logger) }

    fun isMuteUser(screenName: ScreenName): Boolean {
        return delegate.isMuteUser(screenName)
    }

    private fun isMuteApp(status: Status): Boolean {
        val sourceName = Twitter4JUtil.getSourceName(status.source ?: return false)
        return MuteConfig.apps.any { sourceName.contains(it) }
    }

    private fun isMuteWord(status: Status): Boolean {
        val text = Twitter4JUtil.getStatusTextWithExpandedURLs(status).uppercase(Locale.US)
        return delegate.isMuteWordOfUpperCase(text)
    }

    /**
     * The result is cached per tweet id (None too); the account's own tweets are never muted.
     */
    fun isMuteTweet(status: Status, myUserId: AccountId): MuteCheckResult {
        val statusId = status.id.toString()

        SharedAppCache.sMuteStatusIdCache.get(statusId)?.let {
            logger.dd { "mute by cache[STATUS][$statusId][$it]" }
            return it
        }

        val user = status.user
        if (user != null && user.id.toString() == myUserId.rawValue) {
            logger.dd { "do not mute cause it's my tweet" }
            return MuteCheckResult.None
        }

        val result = when {
            user != null && isMuteUser(ScreenName(user.screenName)) -> MuteCheckResult.User
            isMuteApp(status) -> MuteCheckResult.App
            isMuteWord(status) -> MuteCheckResult.Word
            else -> MuteCheckResult.None
        }
        SharedAppCache.sMuteStatusIdCache.put(statusId, result)
        logger.dd { "put mute cache[STATUS] [$statusId][$result]" }
        return result
    }
}
