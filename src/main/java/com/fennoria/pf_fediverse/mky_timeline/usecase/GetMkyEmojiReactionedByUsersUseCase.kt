/*
 * Fetches up to 100 reactions on a Misskey note on the IO dispatcher and turns each into a
 * Mastodon-style EmojiReactionedAccount, so Misskey reactions can be shown with mastodon4j types.
 * For each reaction, the type string is split into an emoji code and an optional server host. The
 * reacting user becomes a mastodon4j Account whose custom emojis are resolved through the caller's
 * emojiMap. Reactions with no user are logged and left out.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.displayName
import com.fennoria.domain_fediverse.screenName
import com.fennoria.domain_fediverse.screenNameWithHost
import com.fennoria.domain_fediverse.toMstEmoji
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.EmojiReactionedAccount
import misskey4j.api.request.notes.NotesReactionsRequest
import misskey4j.entity.Emoji
import misskey4j.entity.Note

internal class GetMkyEmojiReactionedByUsersUseCase {
    /**
     * Used both for the instance lookup and for reporting reactions that have no user.
     */
    val logger = MyLogger("")

    suspend fun getEmojiReactionedByUsers(
        accountIdWIN: AccountIdWIN,
        note: Note,
        emojiMap: Map<String, Emoji>
    ): List<EmojiReactionedAccount> {
        return withContext(Dispatchers.IO) {
            val misskeyInstance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)

            val result = misskeyInstance.notes().reactions(
                NotesReactionsRequest.builder()
                    .noteId(note.id)
                    .limit(100L)
                    .build()
            ).get()

            // An empty response returns at once, before any list is built.
            if (result.isEmpty()) {
                return@withContext emptyList()
            }

            val dst = ArrayList<EmojiReactionedAccount>()
            for (r in result) {
                val account = r.user
                if (account == null) {
                    logger.e("account is null")
                } else {
                    // :xxx@., とか余計な部分をそぎ落とす
                    val emojiCode = StringUtil.extractBetweenStringNotNull(r.type, ":", "@", "")
                        .ifEmpty { r.type ?: "" }
                    // The host is the text between "@" and ":". An empty result or "." becomes
                    // null, so only a named remote host is kept.
                    val emojiServerHost = StringUtil.extractBetweenStringNotNull(r.type, "@", ":", "")
                        .let { if (it.isNotEmpty() && it!=".") it else null }
                    // A null url or avatar becomes "", while bannerUrl is passed through as it is.
                    // Emojis are matched from displayName against emojiMap, then converted to
                    // Mastodon emoji form.
                    val u = Account(
                        account.id,
                        account.screenName,
                        account.screenNameWithHost,
                        account.displayName,
                        "",
                        account.url ?: "",
                        account.avatarUrl ?: "",
                        account.bannerUrl,
                        emojis = MkyUtil.convertToTPEmojis(account.displayName, account.emojis, emojiMap)
                            .map { it.toMstEmoji }
                    )
                    // Only the emoji code, host and account are filled in; the other fields stay
                    // null.
                    dst.add(
                        EmojiReactionedAccount(
                            emojiCode,
                            null,
                            null,
                            emojiServerHost,
                            null,
                            null,
                            u
                        )
                    )
                }
            }

            dst
        }
    }
}
