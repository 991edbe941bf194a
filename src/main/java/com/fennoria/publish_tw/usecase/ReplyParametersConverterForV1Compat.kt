/*
 * Builds the reply parameters from the typed text and the id of the status being replied to. These
 * are the in_reply_to_status_id, the user ids for exclude_reply_user_ids and the text with its
 * leading auto-mentions removed. The target is read from TwitterDBCache.sStatusCache, and a
 * retweet is resolved to its retweeted status. UserMentionCollector does all the parsing, and a
 * new one is created for each step. Nothing is kept between calls.
 */
package com.fennoria.publish_tw.usecase

import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.domain.AccountId
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.publish_common.usecase.ReplyParams
import com.fennoria.publish_tw.toMentionUser
import jp.quasatro.util.MyLogger

class ReplyParametersConverterForV1Compat(private val logger: MyLogger) {

    fun convertParameters(
        accountId: AccountId,
        replyingStatusId: Long,
        originalText: String
    ): ReplyParams {
        // On a cache miss the post goes out unchanged, with no reply id and no exclusions, and an
        // info line is logged.
        val original = TwitterDBCache.sStatusCache.get(replyingStatusId)
            ?: return ReplyParams(null, arrayOf(), originalText).apply {
                logger.ii("replyingStatus is null")
            }

        // 公式RTの場合は対象ツイートに対するリプライにする
        val targetTweet = original.getRetweetedStatusOrStatus()

        // ツイート本文からスクリーンネームを抜き出して配列へ格納
        val mentionUserScreenNamesInPost = UserMentionCollector().collectMentionUserScreenNamesFromTweetText(originalText)

        // リプライ先ユーザー
        val replyToSelf = if (targetTweet.user != null) {
            targetTweet.user!!.toMentionUser()
        } else {
            null
        }
        // A reply to one's own tweet always keeps the reply id. For any other author, the post
        // must mention that author's screen name (in any letter case), or it is sent as a plain post.
        if (replyToSelf != null) {
            // 自分がリプライ対象なら in_reply_to_status_id は送る
            if (replyToSelf.id != accountId.valueAsLong) {
                // 本文中にリプライ先ユーザーへのmentionがなければリプライにしない
                if (mentionUserScreenNamesInPost.none { it.equals(replyToSelf.screenName, ignoreCase = true) }) {
                    // The leading mentions are not stripped on this path either, so the text is
                    // sent exactly as typed.
                    return ReplyParams(null, arrayOf(), originalText)
                }
            }
        }

        // ツイートに含まれるmentionを抜き出して配列へ格納
        val autoMentionTargetUsers =
            UserMentionCollector().collectMentionTargetUsersFromTweet(targetTweet)

        logger.dd {
            "autoMentionTargetUsers: " + autoMentionTargetUsers.joinToString(",") { "@" + it.screenName }
        }

        // 先頭から連続する自動メンションを除去
        val replacedText = UserMentionCollector().removeBeginningMentionUsers(originalText, autoMentionTargetUsers)

        logger.dd { "メンション削除 [$originalText] -> [$replacedText]" }

        // 自動メンションとツイートに含まれるメンションから exclude_reply_user_ids を作る
        val excludeUsers = UserMentionCollector().makeExcludeUsers(
            autoMentionTargetUsers,
            mentionUserScreenNamesInPost,
            replyToSelf
        )
        // The posting account is dropped from the exclusions, so its own id is never sent even
        // when it wrote or is mentioned in the target.
        val excludeUsersWithoutMe = excludeUsers.filter { it.id != accountId.valueAsLong }
        val excludeReplyUserIds =
            excludeUsersWithoutMe.map { it.id }.toTypedArray()

        logger.dd {
            "excludeUsers[" + excludeUsersWithoutMe.joinToString(",") { "@" + it.screenName } + "], " +
                "excludeReplyUserIds[" + excludeReplyUserIds.joinToString(",") + "]"
        }

        // パラメータ作成
        // in_reply_to_status_id
        val inReplyToStatusId = if (replyingStatusId != -1L) {
            replyingStatusId
        } else {
            null
        }
        // Example: the target by @alice mentions @bob and @carol, and the text is "@alice @bob
        // hello". Both mentions and the spaces after them go, leaving "hello". Only carol's id is
        // excluded, since alice and bob are named in the post.
        return ReplyParams(inReplyToStatusId, excludeReplyUserIds, replacedText)
    }
}
