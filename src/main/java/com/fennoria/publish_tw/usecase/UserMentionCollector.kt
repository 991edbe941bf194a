/*
 * Parses mentions for a reply. It lists the screen names written in a post and the author plus the
 * mentioned users of the status being replied to. It also strips the leading run of those users'
 * mentions from the post and picks which of them to exclude. Screen names are compared upper-cased
 * with Locale.US, so letter case never matters. The tokenizers split text with regexes into pieces
 * that join back into the exact text. removeBeginningMentionUsers walks the space-split pieces
 * with a three-state machine. The class holds no fields, so any instance can be reused.
 */
package com.fennoria.publish_tw.usecase

import com.fennoria.publish_common.MentionUser
import com.fennoria.publish_tw.toMentionUser
import twitter4j.Status
import java.util.Locale

class UserMentionCollector {
    // 公式RT の場合は targetTweetStatus を、対象ツイートそのものの場合には tweetStatus を渡すこと
    fun collectMentionTargetUsersFromTweet(status: Status): Array<MentionUser> {
        // The author comes first, then each mentioned user in entity order; nothing here removes
        // duplicates.
        val list = mutableListOf<MentionUser>()

        // ツイート主
        status.user?.let {
            list.add(it.toMentionUser())
        }

        println("mention")
        println(status.userMentionEntities?.joinToString(",") { it.screenName })
        // mention
        status.userMentionEntities?.map {
            MentionUser(it.id, it.screenName, it.name)
        }?.let {
            list.addAll(it)
        }

        return list.toTypedArray()
    }

    fun collectMentionUserScreenNamesFromTweetText(text: String): Array<String> {
        // Only an @ plus 1 to 15 name characters counts, so "hi @bob_1!" yields ["bob_1"], while a
        // bare "@" or a longer name is skipped.
        val list = mutableListOf<String>()
        tokenizeByMention(text).mapNotNull { token ->
            if (Regex("^@$TWITTER_SCREENNAME_REGEX$").matches(token)) {
                token.substring(1) // strip "@"
            } else {
                null
            }
        }.let {
            list.addAll(it)
        }
        return list.toTypedArray()
    }

    fun makeExcludeUsers(
        mentionTargetUsers: Array<MentionUser>,
        screenNames: Array<String>,
        replyToSelf: MentionUser?
    ): Array<MentionUser> {
        // 大文字小文字を無視して削除する
        val uppercaseMentionUserScreenNamesInPost = screenNames.map { it.uppercase(Locale.US) }.toSet()
        val replyToSelfScreenName = replyToSelf?.screenName
        // The reply target's name is added so the user being replied to is never excluded, even
        // when the post does not name them.
        val mentionUserScreenNamesInPostOrReplyToSelf = if (replyToSelfScreenName != null) {
            uppercaseMentionUserScreenNamesInPost + replyToSelfScreenName.uppercase(Locale.US)
        } else {
            uppercaseMentionUserScreenNamesInPost
        }

        val list = mutableListOf<MentionUser>()
        mentionTargetUsers.filter { user ->
            user.screenName.uppercase(Locale.US) !in mentionUserScreenNamesInPostOrReplyToSelf
        }.let {
            list.addAll(it)
        }
        return list.toTypedArray()
    }

    fun removeBeginningMentionUsers(text: String, users: Array<MentionUser>): String {
        val sb = StringBuilder()

        // まず空白文字とそれ以外の文字列のトークンに分解する
        // そして先頭から連続する users の @ を削除
        // それ以外の文字列は全て残す
        val tokenList = tokenizeBySpace(text)

        val autoMentionTargetTokenList: HashSet<String> =
            users.map { u -> "@" + u.screenName.uppercase(Locale.US) }.toHashSet()

        // Leading tokens whose first match is a listed mention are dropped, and NEXT_OF_MENTION
        // then drops the one token after it, normally the following space run.
        var state = State.HEADING_SPACE_OR_MENTION_SEARCHING
        tokenList.forEach { token ->
            when (state) {
                State.HEADING_SPACE_OR_MENTION_SEARCHING -> {
                    if (Regex(UNICODE_SPACES).matches(token)) {
                        // 空白
                        sb.append(token)
                    } else if (token.contains("@")) {
                        // 自動メンションを削除する
                        Regex("@$TWITTER_SCREENNAME_REGEX|(.+)").findAll(token).forEachIndexed { index, matchResult ->
                            if (index == 0 && matchResult.value.contains("@")) {
                                // Only a token's first match is tested: in "@alice," the "@alice"
                                // is removed and the "," is kept, which also ends NEXT_OF_MENTION
                                // so the next space is not dropped.
                                if (matchResult.value.uppercase(Locale.US) in autoMentionTargetTokenList) {
                                    // 削除対象ユーザ
                                    state = State.NEXT_OF_MENTION
                                } else {
                                    // 対象外ユーザ
                                    sb.append(matchResult.value)
                                }
                            } else {
                                sb.append(matchResult.value)
                                if (state == State.NEXT_OF_MENTION) {
                                    state = State.HEADING_SPACE_OR_MENTION_SEARCHING
                                }
                            }
                        }
                    } else {
                        // A token with no @ that is not a single whitespace character ends the
                        // leading part; later tokens, even listed mentions, are copied unchanged.
                        sb.append(token)
                        state = State.AFTER_MENTIONS
                    }
                }

                State.NEXT_OF_MENTION -> {
                    // 削除したメンション直後のトークンは捨てる
                    state = State.HEADING_SPACE_OR_MENTION_SEARCHING
                }

                State.AFTER_MENTIONS -> {
                    sb.append(token)
                }
            }
        }

        return sb.toString()
    }

    fun tokenizeByMention(text: String): List<String> {
        // "a@b c" gives "a", "@b", " c"; every character lands in exactly one token.
        return Regex("@[a-zA-Z0-9_]*|[^@]+").findAll(text).map { it.value }.toList()
    }

    fun tokenizeBySpace(text: String): List<String> {
        // Whitespace runs and other runs alternate, so "@a  hi" gives "@a", "  ", "hi".
        return Regex("[$UNICODE_SPACES]+|[^$UNICODE_SPACES]+").findAll(text).map { it.value }.toList()
    }

    /**
     * Each scan starts in HEADING_SPACE_OR_MENTION_SEARCHING, and once in AFTER_MENTIONS it stays
     * there.
     */
    enum class State {
        HEADING_SPACE_OR_MENTION_SEARCHING,
        NEXT_OF_MENTION,
        AFTER_MENTIONS,
    }

    companion object {
        /**
         * A single-character class, used bare to test one token and inside [...]+ to split runs.
         */
        private const val UNICODE_SPACES = """[\u0009-\u000d\u0020\u0085\u00a0\u1680\u180E\u2000-\u200a\u2028\u2029\u202F\u205F\u3000]"""
        /**
         * 1 to 15 letters, digits or underscores, used both to collect names and to match a
         * mention at a token's start.
         */
        private const val TWITTER_SCREENNAME_REGEX = """[a-zA-Z0-9_]{1,15}"""
    }
}
