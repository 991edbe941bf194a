/*
 * Loads the reactions on a Misskey note and turns each one that has a user into a mastodon4j
 * EmojiReactionedAccount, so the reactors can be shown with the Mastodon entity types. The work
 * runs on the IO dispatcher because the request blocks. Each reaction type is split into an emoji
 * name and a host. The user's display-name emojis are resolved against the emojiMap the caller
 * supplies. Reactions without a user are logged and dropped.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.mst_core.MkyUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.EmojiReactionedAccount
import misskey4j.api.request.notes.NotesReactionsRequest
import misskey4j.entity.Emoji
import misskey4j.entity.Note

class GetMkyEmojiReactionedByUsersUseCase {
    /**
     * The same logger is passed to the instance lookup and also reports reactions that have no
     * user.
     */
    val logger = MyLogger("")

    suspend fun getEmojiReactionedByUsers(win: AccountIdWIN, note: Note, emojiMap: Map<String, Emoji>): List<EmojiReactionedAccount> {
        return withContext(Dispatchers.IO) {
            val instance = Misskey4jUtil.getMisskeyInstance(win, logger)
            // Only the first 100 reactions are requested, and no further pages are fetched, so a
            // note with more reactions returns a partial list.
            val response = instance.notes().reactions(
                NotesReactionsRequest.builder().noteId(note.id).limit(100).build()
            ).get()
            when {
                // 0件
                response.isEmpty() -> emptyList()
                // 1件以上
                else -> {
                    val result = mutableListOf<EmojiReactionedAccount>()
                    // The result can be shorter than the response, because a reaction whose user
                    // is null adds nothing.
                    response.forEach { reaction ->
                        reaction.user?.let { user ->

                            // typeに由来するEmojiを抽出
                            val emojiStr = StringUtil.extractBetweenStringNotNull(reaction.type, ":", "@", "")
                                .ifEmpty { reaction.type ?: "" }
                            // The name is the text between ":" and "@". If that comes out empty,
                            // the raw type is used, and an empty string stands in for a null type.
                            // A host that is empty or "." is left null in the built result.
                            val emojiHostStr = StringUtil.extractBetweenStringNotNull(reaction.type, "@", ":", "")

                            // Emojiを設定
                            val emojis = MkyUtil.convertToTPEmojis(getDisplayName(user), user.emojis, emojiMap)
                                .map { it.toMstEmoji }

                            // 返す
                            result.add(
                                EmojiReactionedAccount(
                                    emojiStr,
                                    null,
                                    null,
                                    if (emojiHostStr.isNotEmpty() && emojiHostStr != ".") emojiHostStr else null,
                                    null,
                                    null,
                                    Account(
                                        user.id,
                                        getScreenName(user),
                                        getScreenNameWithHost(user),
                                        getDisplayName(user),
                                        "",
                                        user.url ?: "",
                                        user.avatarUrl ?: "",
                                        user.bannerUrl,
                                        false,
                                        null,
                                        0,
                                        0,
                                        0,
                                        emojis,
                                        null
                                    )
                                )
                            )
                        } ?: run {
                            logger.e("account is null")
                        }
                    }
                    // Entries keep the order of the response.
                    result
                }
            }
        }
    }
}
