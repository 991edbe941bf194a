/*
 * Parses @-mentions for replies, both from a status's author and mention entities and from typed
 * text. It uses them to build exclusion lists and to strip leading mentions. Text is split into
 * tokens with regexes, and screen names are compared upper-cased with Locale.US, so matching
 * ignores case. removeBeginningMentionUsers runs a small state machine over space and non-space
 * runs: it drops known mentions at the start and copies everything from the first non-mention word
 * on unchanged.
 */
package com.fennoria.compose_tw.usecase

import com.fennoria.compose.MentionUser
import com.fennoria.compose_tw.toMentionUser

import twitter4j.Status

import java.util.Locale

class UserMentionCollector {
    /**
     * These are the states of removeBeginningMentionUsers: still scanning the head, just removed a
     * mention so the next space run is skipped, or past the head so every token is copied.
     */
    enum class State {
        HEADING_SPACE_OR_MENTION_SEARCHING,
        NEXT_OF_MENTION,
        AFTER_MENTIONS
    }

    // Statusからメンション対象ユーザー(screenname, id等)を取得
    fun collectMentionTargetUsersFromTweet(
        status: Status
    ): Array<MentionUser> {
        // The author comes first, then each mention entity, with no de-duplication, so one user
        // can appear twice.
        val mentionUsers = arrayListOf<MentionUser>()
        val statusUser = status.user
        if (statusUser != null) {
            mentionUsers.add(statusUser.toMentionUser())
        }
        println("mention")
        println(status.userMentionEntities?.joinToString(",") { it.screenName })
        status.userMentionEntities?.map {
            MentionUser(it.id, it.screenName, it.name)
        }?.let { mentionUsers.addAll(it) }
        return mentionUsers.toTypedArray()
    }

    // 本文中のメンションからスクリーンネームだけ取得する
    // "@aiueo @kaki text @asdf example text" -> ["aiueo", "kaki", "asdf"]
    fun collectMentionUserScreenNamesFromTweetText(text: String): Array<String> {
        val userScreenNames = arrayListOf<String>()
        for (sectionText in tokenizeByMention(text)) {
            // A token counts only if it is a whole @name of 1 to 15 allowed characters. A lone "@"
            // or a longer run is skipped, and "a@b" yields "b".
            if (Regex("^@$TWITTER_SCREENNAME_REGEX\$").containsMatchIn(sectionText)) {
                val screenName = sectionText.substring(1)
                userScreenNames.add(screenName)
            }
        }
        return userScreenNames.toTypedArray()
    }

    // 本文中で言及されているユーザから除外リストを取得する。
    fun makeExcludeUsers(
        mentionTargetUsers: Array<MentionUser>,
        screenNames: Array<String>,
        replyTargetUser: MentionUser?
    ): Array<MentionUser> {
        val excludeReplyUsers = arrayListOf<MentionUser>()
        // The result keeps target users that are neither typed in the text nor the reply author.
        // For targets [bob, carol], typed ["BOB"] and author bob, only carol remains.
        val ignoreSet = screenNames.map { it.uppercase(Locale.US) }.toHashSet()
        if (replyTargetUser != null) {
            ignoreSet.add(replyTargetUser.screenName.uppercase(Locale.US))
        }
        for (mentionTargetUser in mentionTargetUsers) {
            if (mentionTargetUser.screenName.uppercase(Locale.US) !in ignoreSet) {
                excludeReplyUsers.add(mentionTargetUser)
            }
        }
        return excludeReplyUsers.toTypedArray()
    }

    // インプットから連続する先頭のメンションを削除する
    fun removeBeginningMentionUsers(
        text: String,
        users: Array<MentionUser>
    ): String {
        val outputText = StringBuilder()
        val regexSeparationForSpaces = tokenizeBySpace(text)

        var state = State.HEADING_SPACE_OR_MENTION_SEARCHING
        val userScreenNames = users.map { "@" + it.screenName.uppercase(Locale.US) }.toHashSet()
        for (textSection in regexSeparationForSpaces) {
            when (state) {
                State.HEADING_SPACE_OR_MENTION_SEARCHING -> {
                    // Each token from tokenizeBySpace is either all spaces or all non-spaces, so a
                    // single match marks a space run, which is kept in the head.
                    if (Regex(UNICODE_SPACES).containsMatchIn(textSection)) {
                        // スペースを検出
                        outputText.append(textSection)
                    } else if (textSection.startsWith("@")) {
                        // 本文取得対象ユーザー一覧に見つかればそのユーザーはリプライ先から除外
                        val regex = "@[a-zA-Z0-9_]{1,15}|(.+)"
                        // Splits a token such as "@bob," into "@bob" and ",". Only the first piece
                        // can be a removable mention and any rest is kept, so "@bob, hi" with bob
                        // known becomes ", hi".
                        val regexFindAll = Regex(regex).findAll(textSection)
                        for ((index, sectionUser) in regexFindAll.withIndex()) {
                            if (index == 0 && sectionUser.value.startsWith("@")) {
                                val key = sectionUser.value.uppercase(Locale.US)
                                if (key in userScreenNames) {
                                    state = State.NEXT_OF_MENTION
                                } else {
                                    // ユーザ一覧に無いユーザーなので残す
                                    outputText.append(sectionUser.value)
                                }
                            } else {
                                // @not.started.text のように空白前にメンション文字列が無いパターン
                                outputText.append(sectionUser.value) // テキスト全体は残す
                                // A trailing piece after a removed mention already fills the gap,
                                // so the following space run is kept rather than skipped.
                                if (state == State.NEXT_OF_MENTION) {
                                    state = State.HEADING_SPACE_OR_MENTION_SEARCHING
                                }
                            }
                        }
                    } else {
                        // mention search終了
                        outputText.append(textSection)
                        state = State.AFTER_MENTIONS
                    }
                }
                // Drops exactly one space run after a removed mention, so "@bob hello" becomes
                // "hello" rather than " hello".
                State.NEXT_OF_MENTION -> {
                    // ここへは現ツイートのリプライ対象ユーザが見つかった場合しか来ない
                    // メンション直後の区切りは読み飛ばす
                    state = State.HEADING_SPACE_OR_MENTION_SEARCHING
                }
                State.AFTER_MENTIONS -> {
                    // 以降はそのまま残す
                    outputText.append(textSection)
                }
            }
        }
        return outputText.toString()
    }

    /**
     * Splits the text into @-runs and non-@ runs. The "@" pattern accepts zero name characters, so
     * a bare "@" becomes its own token.
     */
    fun tokenizeByMention(text: String): List<String> {
        return Regex("@[a-zA-Z0-9_]*|[^@]+")
            .findAll(text)
            .map { it.value }
            .toList()
    }

    /**
     * Produces alternating space and non-space runs whose concatenation equals the input.
     */
    fun tokenizeBySpace(text: String): List<String> {
        val regex = "[$UNICODE_SPACES]+|[^$UNICODE_SPACES]+"
        val regexSeparationForSpaces = Regex(regex).findAll(text)
        return regexSeparationForSpaces.map { it.value }.toList()
    }

    companion object {
        // スペース文字まとめ(Unicodeの空白文字を含む)
        private const val UNICODE_SPACES =
            "[\\u0009-\\u000d\\u0020\\u0085\\u00a0\\u1680\\u180E\\u2000-\\u200a\\u2028\\u2029\\u202F\\u205F\\u3000]"

        private const val TWITTER_SCREENNAME_REGEX = "[a-zA-Z0-9_]{1,15}"
    }
}
