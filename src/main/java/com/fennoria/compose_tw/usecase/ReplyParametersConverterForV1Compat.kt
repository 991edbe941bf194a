/*
 * Turns compose text and a reply target tweet id into ReplyParams: the reply-to id, the user ids
 * to leave out of the reply, and the text with leading mentions stripped. It reads the target from
 * the status cache, unwraps a retweet, and leaves mention parsing, stripping and exclusion to
 * UserMentionCollector. If the target is not cached, or the text does not mention a target author
 * other than the account itself, the text comes back unchanged with no reply id.
 */
package com.fennoria.compose_tw.usecase

import com.fennoria.compose.MentionUser
import com.fennoria.compose.usecase.ReplyParams
import com.fennoria.compose_tw.toMentionUser
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.domain.AccountId
import com.fennoria.domain_tw.TwitterDBCache

import jp.quasatro.util.MyLogger

class ReplyParametersConverterForV1Compat(
    private val logger: MyLogger,
) {
    // リプライ先ツイートのオリジナルテキストから「inReplyToStatusId」、「除外ユーザID」を変換する
    fun convertParameters(
        accountId: AccountId,
        replyOriginalTweetId: Long,
        originalText: String
    ): ReplyParams {
        // リプライの作成方法
        //  - リプライ先ツイートをステータスDBから取得してリプライ元にして良いか判定する
        //  - それを元に元ツイートにつけるメンションと除外するメンションを決定する
        //
        // なお、本文の先頭に連続するメンションは取り除く。

        // リプライ先ツイートを取得
        val replyingStatus = TwitterDBCache.sStatusCache.get(replyOriginalTweetId)
        if (replyingStatus == null) {
            logger.ii("replyingStatus is null")
            return ReplyParams(null, emptyArray(), originalText)
        }
        val originalStatus = replyingStatus.getRetweetedStatusOrStatus()

        val userMentionCollector = UserMentionCollector()

        val excludeReplyUsers = ArrayList<MentionUser>()
        // Example: replying to @bob's "@carol hi" with "@bob hello" gives mentionUsers ["bob"] and
        // target users [bob, carol]. The stripped text is "hello" and the excluded ids are
        // [carol's id], since carol is neither typed nor the author.
        val mentionUsers = originalText
            .let(userMentionCollector::collectMentionUserScreenNamesFromTweetText)
        // ・リプライ先がRTなら元ツイ、RTでなければ取得したツイを判定対象とする。
        val replyTargetUser = originalStatus.user?.toMentionUser()

        // 自分以外へのリプライで、本文にリプライ相手へのメンションが無ければリプライにしない
        if (replyTargetUser != null &&
            replyTargetUser.id != accountId.valueAsLong &&
            mentionUsers.none { it.equals(replyTargetUser.screenName, ignoreCase = true) }) {
            return ReplyParams(null, emptyArray(), originalText)
        }

        // リプライ相手のツイート本文中でのメンションを取得
        val mentionTargetUsers = originalStatus
            .let(userMentionCollector::collectMentionTargetUsersFromTweet)
        logger.dd("autoMentionTargetUsers: " + mentionTargetUsers.joinToString(",") { "@" + it.screenName })

        // 本文から先頭の連続したメンションを削除
        val strippedText =
            userMentionCollector.removeBeginningMentionUsers(originalText, mentionTargetUsers)
        logger.dd("メンション削除 [$originalText] -> [$strippedText]")

        // リプライ時に除外するユーザを取得
        userMentionCollector
            .makeExcludeUsers(mentionTargetUsers, mentionUsers, replyTargetUser)
            .let { excludeReplyUsers.addAll(it) }
        // The account's own id is never excluded, even when it appears among the tweet's mentions.
        val excludeReplyUsersWithoutMe = excludeReplyUsers.filter { it.id != accountId.valueAsLong }
        val excludeUserIds = excludeReplyUsersWithoutMe.map { it.id }.toTypedArray()
        logger.dd("excludeUsers[${excludeReplyUsersWithoutMe.joinToString(","){"@"+it.screenName}}], excludeReplyUserIds[${excludeUserIds.joinToString(",")}]")

        // A reply id of -1 maps to a null inReplyToStatusId.
        val inReplyToStatusId = if (replyOriginalTweetId == -1L) null else replyOriginalTweetId
        return ReplyParams(
            inReplyToStatusId,
            excludeUserIds,
            strippedText,
        )
    }
}
