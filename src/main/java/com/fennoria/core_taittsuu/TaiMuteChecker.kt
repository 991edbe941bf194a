/*
 * Decides whether a Taittsuu status is muted and why, and caches the verdict per status id in
 * SharedAppCache. isMuteTaiitsu checks the cache first, then exempts the user's own posts, then
 * checks user mutes before word mutes. Word matching is delegated to MuteCheckerDelegate on
 * uppercased text.
 */
package com.fennoria.core_taittsuu

import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.usecase.MuteCheckerDelegate

import java.util.Locale

import jp.quasatro.util.MyLogger

import brisatro.entity.TaiStatus

class TaiMuteChecker(
    private val logger: MyLogger
) {
    private val delegate by lazy { MuteCheckerDelegate(logger) }

    fun isMuteTaiitsu(status: TaiStatus?, myUserId: AccountId): MuteCheckResult {
        // A null status gives None and is not cached.
        status ?: return MuteCheckResult.None

        val statusId = status.id.toString()

        SharedAppCache.sMuteStatusIdCache.get(statusId)?.let { muteFlags ->
            logger.dd { "mute by cache[STATUS][${statusId}][$muteFlags]" }
            return muteFlags
        }

        //   自分の投稿はミュートしない
        if (status.userId.toString() == myUserId.rawValue) {
            logger.dd { "do not mute cause it's my post" }
            return MuteCheckResult.None
        }

        // User takes priority, so a status that is both ignored and contains a mute word reports
        // User.
        val result: MuteCheckResult = when {
            isMuteUser(status) -> MuteCheckResult.User
            isMuteWord(status) -> MuteCheckResult.Word
            else -> MuteCheckResult.None
        }
        // None is cached as well, so later calls for this id skip every check.
        SharedAppCache.sMuteStatusIdCache.put(statusId, result)
        logger.dd { "put mute cache[STATUS] [$statusId][$result]" }
        return result
    }

    fun isMuteUser(status: TaiStatus?): Boolean {
        // Only an explicit true counts; a null status gives false.
        return status?.isIgnored == true
    }

    // return: mute
    fun isMuteWord(status: TaiStatus?): Boolean {
        status ?: return false

        // WARNING: CW(contents warning) を検索対象に含める
        status.sensitiveWarning?.uppercase(Locale.US)?.let {
            if (delegate.isMuteWordOfUpperCase(it)) return true
        }

        return delegate.isMuteWordOfUpperCase(status.content.uppercase(Locale.US))
    }
}
