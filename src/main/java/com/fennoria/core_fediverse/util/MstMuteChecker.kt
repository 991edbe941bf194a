/*
 * Decides whether a Mastodon status or boost is hidden, and why, by asking MuteCheckerDelegate
 * about the authors' screen names and the uppercased text. Both isMuteToot and isMuteBT read and
 * write SharedAppCache.sMuteStatusIdCache under the status id. So the first result stored for an
 * id, None included, is what either method returns for that id afterwards.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.boostedStatusOrStatus
import com.fennoria.domain_fediverse.humanReadableContent
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.usecase.MuteCheckerDelegate
import java.util.Locale
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * Mute checks of Mastodon statuses, as MkyMuteChecker does for Misskey notes: muted users first,
 * then muted words (CW and body); the result is cached per status id. The account's own posts are
 * never muted.
 */
class MstMuteChecker(
    private val logger: MyLogger
) {
    private val delegate by lazy { MuteCheckerDelegate(logger) }

    /**
     * The CW and the body are each uppercased with Locale.US before the check, since the
     * delegate's method takes uppercase text and a fixed locale keeps case mapping the same on
     * every device.
     */
    private fun isMuteWord(status: Status): Boolean {
        // CW
        status.spoilerText.uppercase(Locale.US).let {
            // A CW hit returns at once, so the body is neither converted nor checked.
            if (delegate.isMuteWordOfUpperCase(it)) return true
        }

        // body
        return delegate.isMuteWordOfUpperCase(status.humanReadableContent.uppercase(Locale.US))
    }

    /**
     * Returns None when the status or its account is null.
     */
    fun isMuteToot(status: Status?, myUserId: AccountId, tabInstanceName: InstanceName): MuteCheckResult {
        val account = status?.account ?: return MuteCheckResult.None // 補完されていない場合はミュート判定しない

        // ミュートキャッシュ
        SharedAppCache.sMuteStatusIdCache.get(status.id)?.let {
            logger.d("mute by cache[STATUS][${status.id}][$it]")
            // A cached result is returned before the own-post test below.
            return it
        }

        // 自分のトゥートではない場合のみミュート判定をする
        if (account.id == myUserId.rawValue) {
            logger.d("do not mute cause it's my toot")
            // This None is not cached, so an own post is recognised again on every call.
            return MuteCheckResult.None
        }

        // Users are checked before words, so a muted author whose text also has a muted word
        // yields User.
        val muteCheckResult = if (isMuteUser(account, tabInstanceName)) {
            MuteCheckResult.User
        } else if (isMuteWord(status)) {
            MuteCheckResult.Word
        } else {
            MuteCheckResult.None
        }
        SharedAppCache.sMuteStatusIdCache.put(status.id, muteCheckResult)
        logger.d("put mute cache[STATUS] [${status.id}][$muteCheckResult]")
        return muteCheckResult
    }

    /**
     * A boost: the booster, the boosted status's author, then the words of the boosted status.
     */
    fun isMuteBT(status: Status, myAccountId: AccountId, tabInstanceName: InstanceName): MuteCheckResult {
        // ミュートキャッシュ
        SharedAppCache.sMuteStatusIdCache.get(status.id)?.let {
            logger.d("mute by cache[BT] [${status.id}]")
            return it
        }

        val booster: Account? = status.account
        val boostedStatus = status.boostedStatusOrStatus
        val boostedUser: Account? = boostedStatus.account

        // Skips every check when either the booster or the boosted author is the account, as in a
        // boost of the account's own toot. A null account gives a null id, which does not match
        // the account's id.
        if (booster?.id != myAccountId.rawValue && boostedUser?.id != myAccountId.rawValue) {
            val muteCheckResult = if (isMuteUser(booster, tabInstanceName)) {
                MuteCheckResult.User
            } else if (isMuteUser(boostedUser, tabInstanceName)) {
                MuteCheckResult.User
            } else if (isMuteWord(boostedStatus)) {
                MuteCheckResult.Word
            } else {
                MuteCheckResult.None
            }
            SharedAppCache.sMuteStatusIdCache.put(status.id, muteCheckResult)
            logger.d("put mute cache[BT] [${status.id}]")
            return muteCheckResult
        } else {
            logger.d("do not mute cause it's my toot")
            return MuteCheckResult.None
        }
    }

    /**
     * ミュートユーザ判定 (a null account is never muted)
     */
    fun isMuteUser(account: Account?, tabInstanceName: InstanceName): Boolean {
        account ?: return false
        return delegate.isMuteUser(account.toScreenNameWIN(tabInstanceName))
    }

    /**
     * Checks a screen name that is already built, without needing an Account or a tab instance.
     */
    fun isMuteUser(screenNameWIN: ScreenNameWIN): Boolean {
        return delegate.isMuteUser(screenNameWIN)
    }
}
