/*
 * Decides whether a timeline item should be hidden and returns a MuteCheckResult of User, App,
 * Word or None. The items covered are Twitter statuses, retweets and direct messages, Mastodon
 * statuses and boosts, and Misskey notes and renotes. Each public check runs in the same order: it
 * looks up the item id in the shared AppCache.sMuteStatusIdCache, skips items by the given own
 * account, then tests muted users, muted apps (Twitter only) and muted words from MuteConfig, and
 * the first match wins. Only non-None results are written to the cache, so an unmuted item is
 * re-evaluated on every call. Word matching uppercases both text and words with Locale.US and
 * tests substring containment.
 */
package com.fennoria.core.usecase

import com.fennoria.core.AppCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.shared_core.util.Twitter4JUtil

import java.util.Locale

import jp.quasatro.util.MyLogger

import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

import misskey4j.entity.Note
import misskey4j.entity.User

import twitter4j.DirectMessage
import twitter4j.Status as Twitter4JStatus
import twitter4j.User as Twitter4JUser

object MuteChecker {

    /**
     * Checks a plain tweet, not a retweet. Because the when below stops at the first true branch,
     * a tweet whose author is muted and whose text also contains a muted word reports User, not
     * Word.
     */
    fun isMuteTweet(
        status: Twitter4JStatus,
        myUserId: AccountId,
        logger: MyLogger
    ): MuteCheckResult {
        val user = status.user
        val id = status.id.toString()

        // キャッシュにあればそれを利用する
        val cache = AppCache.sMuteStatusIdCache.get(id)
        // A cached verdict is returned before the own-tweet test and before MuteConfig is
        // consulted again, so a verdict stored once is reused for the same id without re-reading
        // the settings.
        if (cache != null) {
            logger.d("mute by cache[STATUS][$id][$cache]")
            return cache
        }

        // 自分のTweetならミュートしない
        if (user?.id?.toString() == myUserId.value) {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }

        // ミュート設定による判定
        var muted = MuteCheckResult.None
        // The when has no else, so muted stays None when no branch matches; branch order sets the
        // priority User, then App, then Word.
        when {
            isMuteUser(user) -> {
                muted = MuteCheckResult.User
            }
            isMuteApp(status) -> {
                muted = MuteCheckResult.App
            }
            isMuteWord(status) -> {
                muted = MuteCheckResult.Word
            }
        }
        // None is never cached, so only positive verdicts skip the checks on later calls.
        if (muted != MuteCheckResult.None) {
            AppCache.sMuteStatusIdCache.put(id, muted)
            logger.d("put mute cache[STATUS] [$id][$muted]")
        }

        return muted
    }

    private fun isMuteWord(status: Twitter4JStatus): Boolean {
        // The text comes from Twitter4JUtil.getStatusTextWithExpandedURLs and is uppercased here
        // because isMuteWordOfUpperCase expects uppercase input.
        val statusText = Twitter4JUtil.getStatusTextWithExpandedURLs(status).uppercase(Locale.US)
        return isMuteWordOfUpperCase(statusText)
    }

    private fun isMuteApp(status: Twitter4JStatus): Boolean {
        val sourceName = Twitter4JUtil.getSourceName(status.source)
        // This is a case-sensitive substring test, unlike the word check: a muted app "Foo"
        // matches the source name "Foo Client" but not "foo client".
        for (mutedApp in MuteConfig.apps) {
            if (sourceName.contains(mutedApp)) {
                return true
            }
        }
        return false
    }

    /**
     * A null user is never muted by user.
     */
    fun isMuteUser(user: Twitter4JUser?): Boolean {
        return if (user != null) {
            val screenName = user.screenName
            isMuteUser(ScreenName(screenName))
        } else {
            false
        }
    }

    fun isMuteUser(screenName: ScreenName): Boolean {
        val words: Set<String?> = MuteConfig.usersSet
        // Entries in usersSet are compared with "@" prepended to the string form of screenName,
        // and the match is exact and case-sensitive because Set.contains is used.
        return words.contains("@$screenName")
    }

    /**
     * Precondition: statusTextUpper must already be uppercased with Locale.US; each configured
     * word is uppercased per call so that the match ignores case.
     */
    private fun isMuteWordOfUpperCase(statusTextUpper: String): Boolean {
        for (wordOrg in MuteConfig.words) {
            val word = wordOrg.uppercase(Locale.US)
            if (statusTextUpper.contains(word)) {
                return true
            }

            // 全角の"＃"で書かれたハッシュタグも判定する
            if (word.startsWith("#")) {
                // "#" なしの部分で判定
                val textWithoutHash = word.substring(1, word.length)
                // Example: the muted word "#kotlin" becomes "#KOTLIN"; text containing the
                // full-width "＃KOTLIN" fails the plain test above but matches here as "＃" +
                // "KOTLIN".
                if (statusTextUpper.contains("＃" + textWithoutHash)) {
                    return true
                }
            }
        }
        return false
    }

    private fun isMuteWord(message: DirectMessage): Boolean {
        // Only the message text is checked; there is no app check for direct messages.
        val messageText = message.text.uppercase(Locale.US)
        return isMuteWordOfUpperCase(messageText)
    }

    /**
     * Checks a Mastodon status that may be a boost. Both the booster and the boosted author are
     * tested, and the result is cached under the outer status id, not the boosted one. There is no
     * app check.
     */
    fun isMuteBT(
        status: Status,
        myAccountId: AccountId,
        logger: MyLogger,
        tabInstanceName: InstanceName
    ): MuteCheckResult {
        // キャッシュにあればそれを利用する
        val cache = AppCache.sMuteStatusIdCache.get(status.id)
        if (cache != null) {
            logger.d("mute by cache[RT] [" + status.id + "]")
            return cache
        }
        val user = status.account
        // targetRetweet from getBoostedStatusOrStatus supplies both the second author for the user
        // test and the text for the word test.
        val targetRetweet = getBoostedStatusOrStatus(status)
        val targetUser = targetRetweet.account

        // 自分または自分のツイートのリツイートならミュートしない
        if (user?.id == myAccountId.value || targetUser?.id == myAccountId.value) {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }

        // ミュート設定による判定
        var muted = MuteCheckResult.None
        // A muted booster or a muted original author both yield User, which takes priority over a
        // muted word in the boosted text.
        when {
            // リツイートしたユーザーまたはもとのツイートユーザーがミュート指定か
            isMuteUser(user, tabInstanceName) || isMuteUser(
                targetUser,
                tabInstanceName
            ) -> {
                muted = MuteCheckResult.User
            }

            // 本文にミュート指定単語が含まれるか
            isMuteWord(targetRetweet) -> {
                muted = MuteCheckResult.Word
            }
        }
        if (muted != MuteCheckResult.None) {
            AppCache.sMuteStatusIdCache.put(status.id, muted)
            logger.d("put mute cache[RT] [" + status.id + "]")
        }
        return muted
    }

    /**
     * A null note, or a note without a user, returns None without reading or writing the cache.
     */
    fun isMuteNote(
        note: Note?,
        myUserId: AccountId,
        logger: MyLogger,
        tabInstanceName: InstanceName,
    ): MuteCheckResult {
        if (note == null) return MuteCheckResult.None
        val user = note.user ?: return MuteCheckResult.None
        return isMuteNote(note, user, myUserId, logger, tabInstanceName)
    }

    /**
     * The author is passed separately so that callers can supply it. When note is null, only the
     * user test runs and nothing is cached, since there is no id to key on.
     */
    fun isMuteNote(
        note: Note?,
        noteUser: User,
        myUserId: AccountId,
        logger: MyLogger,
        tabInstanceName: InstanceName,
    ): MuteCheckResult {
        // キャッシュにあればそれを利用する
        if (note != null) {
            val id = note.id
            val cache = AppCache.sMuteStatusIdCache.get(id)
            if (cache != null) {
                logger.d("mute by cache[STATUS][$id][$cache]")
                return cache
            }
        }

        // 自分のNoteならミュートしない
        if (noteUser.id == myUserId.value) {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }

        // ミュート設定による判定
        val muted = when {
            isMuteUser(noteUser, tabInstanceName) -> {
                MuteCheckResult.User
            }
            // The word test is skipped for a null note, so a null note can only yield User or
            // None.
            note != null && isMuteWord(note) -> {
                MuteCheckResult.Word
            }
            else -> {
                MuteCheckResult.None
            }
        }
        if (muted != MuteCheckResult.None) {
            // Caching needs the note id, so a non-None verdict for a null note is returned but not
            // stored.
            if (note != null) {
                val id = note.id
                AppCache.sMuteStatusIdCache.put(id, muted)
                logger.d("put mute cache[STATUS] [$id][$muted]")
            }
        }

        return muted
    }

    /**
     * Mastodon counterpart of isMuteNote: a null status, or a status without an account, returns
     * None immediately.
     */
    fun isMuteToot(
        status: Status?,
        myUserId: AccountId,
        logger: MyLogger,
        tabInstanceName: InstanceName,
    ): MuteCheckResult {
        if (status == null) return MuteCheckResult.None
        val statusUser = status.account ?: return MuteCheckResult.None
        return isMuteToot(status, statusUser, myUserId, logger, tabInstanceName)
    }

    /**
     * The same flow as the Note overload: the cache lookup and store happen only when status is
     * non-null, and the account supplies the own-account and user tests.
     */
    fun isMuteToot(
        status: Status?,
        statusUser: Account,
        myUserId: AccountId,
        logger: MyLogger,
        tabInstanceName: InstanceName,
    ): MuteCheckResult {
        // キャッシュにあればそれを利用する
        if (status != null) {
            val id = status.id
            val cache = AppCache.sMuteStatusIdCache.get(id)
            if (cache != null) {
                logger.d("mute by cache[STATUS][$id][$cache]")
                return cache
            }
        }

        // 自分のTootならミュートしない
        if (statusUser.id == myUserId.value) {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }

        // ミュート設定による判定
        val muted = when {
            isMuteUser(statusUser, tabInstanceName) -> {
                MuteCheckResult.User
            }
            // With a null status only the user test can match.
            status != null && isMuteWord(status) -> {
                MuteCheckResult.Word
            }
            else -> {
                MuteCheckResult.None
            }
        }
        if (muted != MuteCheckResult.None) {
            if (status != null) {
                val id = status.id
                AppCache.sMuteStatusIdCache.put(id, muted)
                logger.d("put mute cache[STATUS] [$id][$muted]")
            }
        }
        return muted
    }

    /**
     * Checks a Misskey note that may be a renote. The renoting user and the renoted author are
     * both tested, and the result is cached under the outer note id.
     */
    fun isMuteRN(
        note: Note,
        myAccountId: AccountId,
        logger: MyLogger,
        tabInstanceName: InstanceName,
    ): MuteCheckResult {
        // キャッシュにあればそれを利用する
        val cache = AppCache.sMuteStatusIdCache.get(note.id)
        if (cache != null) {
            logger.d("mute by cache[RT] [" + note.id + "]")
            return cache
        }
        val user = note.user
        // targetRenote from getRenotedNoteOrNote provides the second author and the text used for
        // the word test.
        val targetRenote = getRenotedNoteOrNote(note)
        val targetUser = targetRenote.user

        // 自分または自分のツイートのリノートならミュートしない
        if (user?.id == myAccountId.value || targetUser?.id == myAccountId.value) {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }

        // ミュート設定による判定
        val muted = when {
            // リツイートしたユーザーまたはもとのツイートユーザーがミュート指定か
            isMuteUser(user, tabInstanceName) ||
                isMuteUser(targetUser, tabInstanceName) -> {
                MuteCheckResult.User
            }

            // 本文にミュート指定単語が含まれるか
            isMuteWord(targetRenote) -> {
                MuteCheckResult.Word
            }
            else -> {
                MuteCheckResult.None
            }
        }
        if (muted != MuteCheckResult.None) {
            AppCache.sMuteStatusIdCache.put(note.id, muted)
            logger.d("put mute cache[RT] [" + note.id + "]")
        }
        return muted
    }

    private fun isMuteWord(status: Status): Boolean {
        // Words are matched against the getHumanReadableContent text, uppercased to meet the
        // precondition of isMuteWordOfUpperCase.
        val statusText = status.getHumanReadableContent().uppercase(Locale.US)
        return isMuteWordOfUpperCase(statusText)
    }

    private fun isMuteWord(note: Note): Boolean {
        val statusText = note.getHumanReadableContent().uppercase(Locale.US)
        return isMuteWordOfUpperCase(statusText)
    }

    fun isMuteUser(account: Account?, tabInstanceName: InstanceName): Boolean {
        // The account is turned into a ScreenNameWIN using the tab's instance name, so the set
        // entry must match "@" plus its toAcct form.
        return account != null && isMuteUser(account.toScreenNameWIN(tabInstanceName))
    }

    fun isMuteUser(screenName: ScreenNameWIN): Boolean {
        val words: Set<String?> = MuteConfig.usersSet
        // The same exact-membership rule as the ScreenName overload, but keyed on toAcct, so the
        // instance part of the name takes part in the match.
        return words.contains("@" + screenName.toAcct)
    }

    fun isMuteUser(user: User?, tabInstanceName: InstanceName): Boolean {
        return user != null && isMuteUser(user.toScreenNameWIN(tabInstanceName))
    }

    /**
     * Precondition: status must be a retweet. If retweetedStatus is null, the !! below throws a
     * NullPointerException. The app and word tests look at the retweeted tweet, not the wrapper,
     * while both users are tested.
     */
    fun isMuteRT(status: Twitter4JStatus, myAccountId: AccountId, logger: MyLogger): MuteCheckResult {
        // キャッシュにあればそれを利用する
        val cache = AppCache.sMuteStatusIdCache.get(status.id.toString())
        if (cache != null) {
            logger.d("mute by cache[RT] [" + status.id + "]")
            return cache
        }
        val user = status.user
        val targetRetweet = status.retweetedStatus!!
        val targetUser = targetRetweet.user

        // 自分または自分のツイートのリツイートならミュートしない
        if (user?.id?.toString() == myAccountId.value || targetUser?.id?.toString() == myAccountId.value) {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }

        // ミュート設定による判定
        var muted = MuteCheckResult.None
        // Priority is User (either the retweeter or the original author), then App of the original
        // tweet, then Word in the original text.
        when {
            // リツイートしたユーザーまたはもとのツイートユーザーがミュート指定か
            isMuteUser(user) || isMuteUser(
                targetUser
            ) -> {
                muted = MuteCheckResult.User
            }

            // アプリがミュート指定か
            isMuteApp(targetRetweet) -> {
                muted = MuteCheckResult.App
            }

            // 本文にミュート指定単語が含まれるか
            isMuteWord(targetRetweet) -> {
                muted = MuteCheckResult.Word
            }
        }
        if (muted != MuteCheckResult.None) {
            AppCache.sMuteStatusIdCache.put(status.id.toString(), muted)
            logger.d("put mute cache[RT] [" + status.id + "]")
        }
        return muted
    }

    /**
     * Checks a direct message. The sender is passed separately and may be null, in which case the
     * user test is false and only the text can mute it. The cache key is the message id as a
     * string.
     */
    fun isMuteMessage(
        dm: DirectMessage,
        user: Twitter4JUser?,
        myUserId: AccountId,
        logger: MyLogger
    ): MuteCheckResult {
        val id = dm.id

        // キャッシュにあればそれを利用する
        val cache = AppCache.sMuteStatusIdCache.get(id.toString())
        if (cache != null) {
            logger.d("mute by cache[DM][$id][$cache]")
            return cache
        }

        // 自分のTweetならミュートしない
        if (user?.id?.toString() == myUserId.value) {
            logger.d("do not mute cause it's my tweet")
            return MuteCheckResult.None
        }

        // ミュート設定による判定
        val muted: MuteCheckResult = when {
            isMuteUser(user) -> {
                MuteCheckResult.User
            }
            isMuteWord(dm) -> {
                MuteCheckResult.Word
            }
            else -> {
                MuteCheckResult.None
            }
        }
        if (muted != MuteCheckResult.None) {
            AppCache.sMuteStatusIdCache.put(id.toString(), muted)
            logger.d("put mute cache[STATUS] [$id][$muted]")
        }

        return muted
    }

}
