/*
 * A post can nest one quoted post of the same type and name a reposting user, while the three
 * flags mark posts that are mine, reply to me or mention me. The companion builds a fixed sample
 * post for use without a real source.
 */
package com.fennoria.shared_core.universal_post

import com.fennoria.shared_api.RenderMediaEntity
import java.util.Date

/**
 * 各プラットフォーム(Twitter / Mastodon / まとめサイトなど)に依存しない共通の Post 型
 */
data class UniversalPost(
    val id: String,
    val user: UniversalUser,
    val text: String,
    val date: Date,
    val mediaEntities: List<RenderMediaEntity> = emptyList(),
    val card: UniversalCard? = null,
    val quotedPost: UniversalPost? = null,
    val isMyPost: Boolean, // つぶやきが自分のもの(リツイート分も）
    val isReplyToMe: Boolean, // 自分のつぶやきへのリプ
    val isMentionToMe: Boolean, // 自分宛のメンションを含むかどうか
    val repostedByPrefix: String = "Reposted by ",
    val repostedBy: UniversalUser? = null,
    val repostCount: Int = 0,
) {
    companion object {
        /**
         * Only the names and text come from arguments; the id is "1", the date is now, the user
         * has no icon or color, every flag is false and repostedByPrefix keeps its default.
         */
        fun mock(
            userName: String = "ユーザー名",
            screenName: String = "screenName",
            text: String = "テキスト"
        ): UniversalPost {
            return UniversalPost(
                id = "1",
                user = UniversalUser(userName, screenName, null),
                text = text,
                date = Date(),
                mediaEntities = emptyList(),
                card = null,
                quotedPost = null,
                isMyPost = false,
                isReplyToMe = false,
                isMentionToMe = false,
                repostedBy = null,
                repostCount = 0,
            )
        }
    }
}
