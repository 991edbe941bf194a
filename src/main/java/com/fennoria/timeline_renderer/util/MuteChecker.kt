/*
 * Decides whether a tweet should be hidden by matching it against the shared Mute lists for users,
 * client names and words. isMuteTweet is the entry point: it checks a status-ID cache in AppCache
 * first, exempts the account's own tweets, and then asks isMuteUser and isMuteClientWord. Only
 * positive results are cached, so a cached status stays muted while its entry remains, even if the
 * mute lists change.
 */
package com.fennoria.timeline_renderer.util

import com.fennoria.core.AppCache
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.Mute

import jp.quasatro.util.MyLog

import twitter4j.Status
import twitter4j.User

object MuteChecker {

    /**
     * クライアント・ワードミュートチェック
     */
    @JvmStatic
    fun isMuteClientWord(status: Status): Boolean {
        // Client matching is by substring, so a muted entry matches any client name that contains
        // it.
        val clientName = TPCoreUtil.getSourceName(status.source)
        for (mc in Mute.clients) {
            if (clientName.contains(mc)) {
                return true
            }
        }

        // ワードミュートチェック
        val retStatusText = Twitter4JUtil.getStatusTextWithExpandedURLs(status)
        // Both sides are upper-cased, so word matches ignore case.
        val upperText = retStatusText.toUpperCase()
        for (amw in Mute.words) {
            val upperWord = amw.toUpperCase()
            if (upperText.contains(upperWord)) {
                return true
            }
            // #があるときは全角にも対応
            if (upperWord.startsWith("#")) {
                // For example, a muted "#tag" becomes "#TAG" and is also matched as the full-width
                // form "＃TAG".
                val a = "\uff03" + upperWord.substring(1, upperWord.length)
                if (upperText.contains(a)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * ユーザーミュートチェック
     */
    @JvmStatic
    fun isMuteUser(user: User?): Boolean {
        // Mute entries are stored with a leading "@". A null user is never muted here.
        return user != null && Mute.usersSet.contains("@" + user.screenName)
    }

    /**
     * ミュートチェックする。
     *
     * @return true ミュート対象
     * @return false 表示OK
     */
    fun isMuteTweet(status: Status, myUserId: AccountId): Boolean {
        val user: User? = status.user
        val statusId = status.id

        val cachedMuteResult: Boolean? = AppCache.sMuteStatusIdCache.get(statusId)
        // A cache hit is always treated as muted, because only true is ever put into the cache.
        if (cachedMuteResult == null) {
            // 自分自身の発言はミュートしない
            if (user != null && user.id == myUserId.value) {
                MyLog.d("do not mute cause it's my tweet")
                return false
            }

            // ユーザーミュート、クライアントミュートとワードミュートチェック
            if (!isMuteUser(user) && !isMuteClientWord(status)) {
                return false
            }

            // ミュート対象のみキャッシュ
            AppCache.sMuteStatusIdCache.put(statusId, true)
            MyLog.d("put mute cache[STATUS] [$statusId]")
            return true
        } else {
            MyLog.d("mute by cache[STATUS][$statusId]")
            return true
        }
    }
}
