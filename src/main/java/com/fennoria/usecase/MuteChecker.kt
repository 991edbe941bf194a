/*
 * Decides whether a user or tweet is muted by checking the lists in Mute, and stores muted tweet
 * ids in AppCache so repeat checks skip the list scans.
 */
package com.fennoria.usecase

import com.fennoria.core.AppCache
import com.fennoria.core.util.Twitter4AUtil
import com.fennoria.domain.Mute
import com.fennoria.util.TPUtil

import jp.quasatro.a.h

import twitter4a.ah
import twitter4a.az

object MuteChecker {

    @JvmStatic
    fun isMuteUser(user: az?): Boolean {
        // Exact, case-sensitive match: screen name abc is looked up as @abc, and a null user is
        // never muted.
        return user != null && Mute.usersSet.contains("@" + user.screenName)
    }

    @JvmStatic
    fun isMuteClientWord(status: ah): Boolean {
        // clients
        val sourceName = TPUtil.getSourceName(status.source)
        for (client in Mute.clients) {
            // Substring match, so a client entry matches any source name that contains it.
            if (sourceName.contains(client)) {
                return true
            }
        }

        // words
        val text = Twitter4AUtil.getStatusTextWithExpandedURLs(status).toUpperCase()
        for (wordOriginal in Mute.words) {
            val word = wordOriginal.toUpperCase()
            if (text.contains(word)) {
                return true
            }
            // Both sides are upper-cased, so a muted #Foo matches #FOO and also the full-width
            // form ＃FOO in the text.
            if (word.startsWith("#")) {
                val fullWidthHash = "＃"
                if (text.contains(fullWidthHash + word.substring(1, word.length))) {
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun isMuteTweet(status: ah, myUserId: Long): Boolean {
        val user = status.user
        val statusId = status.id
        val mutedCache = AppCache.sMuteStatusIdCache.get(statusId)
        // A cached id is muted even for the user's own tweet, since this check comes first; only
        // muted results are cached, so unmuted tweets are rechecked every call.
        if (mutedCache != null) {
            // キャッシュからミュートチェック
            h.a("mute by cache[STATUS][$statusId]")
            return true
        } else if (user != null && user.id == myUserId) {
            h.a("do not mute cause it's my tweet")
        } else if (MuteChecker.isMuteUser(user) || MuteChecker.isMuteClientWord(status)) {
            // キャッシュにミュート状態を記録
            AppCache.sMuteStatusIdCache.put(statusId, true)
            h.a("put mute cache[STATUS] [$statusId]")
            return true
        }
        return false
    }
}
