/*
 * Converts Misskey emoji data into the forms the rest of the app uses. Note reactions become
 * Mastodon EmojiReaction objects, and emoji found in note text become TPEmoji.
 * convertToMastodonEmojiReactions walks a note's reaction counts and calls
 * convertToMastodonEmojiReaction on each key. Custom-emoji icon URLs come from either the local
 * emoji map or the note's reactionEmojis. Every URL found there is passed through
 * convertNijimissEmojiUrl. Results that cannot be resolved are dropped.
 */
package com.fennoria.core_fediverse

import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import mastodon4j.api.entity.EmojiReaction
import misskey4j.Misskey
import misskey4j.entity.Emoji
import misskey4j.entity.Note

object MkyUtil {
    /**
     * nijimiss.app -> nijimiss.moeの絵文字URL変換
     */
    fun convertNijimissEmojiUrl(url: String): String {
        // Only URLs with this exact prefix are rewritten; the whole original URL is URL-encoded
        // into the proxy's url parameter, and all other URLs are returned unchanged.
        return if (url.startsWith("https://media.nijimiss.app/")) {
            "https://nijimiss.moe/proxy/image.webp?url=${
                StringUtil.urlEncodeNN(url)
            }&emoji=1"
        } else {
            url
        }
    }

    /**
     * [Misskeyの絵文字コード]を[Mastodonのemoji]へ変換
     */
    fun convertToMastodonEmojiReaction(
        emojiName: String,
        reactionEmojisMap: Map<String, Emoji>?,
        reactionEmojis: List<Emoji>?,
        count: Long,
        isMine: Boolean,
    ): EmojiReaction? {

        // Keys wrapped in colons are custom emoji. For ":blob@.:", rawName is "blob@.", name is
        // "blob" and host is ".". For ":blob@h:", name is "blob" and host is "h".
        val reaction = if (emojiName.startsWith(":")) {
            // ":name@host:" などの形式

            // name部分を抜き出す
            val rawName = emojiName.substring(1, emojiName.length - 1)

            val name = rawName.substringBefore("@")
            val host = emojiName.substringAfter("@").substringBefore(":")

            // ico URLを取得する
            val icoUrl = when {
                // A host of "." marks an emoji of the local server, looked up by bare name in
                // reactionEmojisMap. Otherwise reactionEmojis is searched for the full
                // "name@host".
                emojiName.endsWith("@.:") -> reactionEmojisMap?.get(name)?.url
                else -> reactionEmojis?.firstOrNull { it.name == "$name@$host" }?.url
            }?.let { convertNijimissEmojiUrl(it) }

            // A custom emoji with no known URL gives null, so the caller leaves that reaction out.
            if (icoUrl != null) {
                EmojiReaction(
                    // name: Name of emoji
                    name,
                    // count: The total number of accounts.
                    count.toInt(),
                    // currentUser: Does the requesting user has reacted to this
                    isMine,
                    // url: Link to custom emoji
                    icoUrl,
                    // staticUrl: Link to custom emoji with still representation
                    icoUrl,
                    // domain
                    domain = if (host != ".") host else null,
                )
            } else {
                null
            }
        } else {
            // 例: 👍 として扱う
            val name = when (emojiName) {
                "like" -> "👍" // (いいね!)
                "love" -> "❤️" // (大好き)
                "laugh" -> "😆" // (笑)
                "hmm" -> "🤔" // (うーん)
                "surprise" -> "😮" // (びっくり)
                "congrats" -> "🎉" // (おめでとう)
                "angry" -> "💢" // (怒り)
                "confused" -> "😥" // (こまこま)
                "rip" -> "😇" // (安らかに…)
                "pudding" -> "🍮" // (プリン)
                "star" -> "⭐" // (⭐)
                else -> emojiName
            }
            // Unicode reactions carry no image, so url and staticUrl are null. Legacy names such
            // as "like" are first mapped to their emoji; any other key passes through unchanged.
            EmojiReaction(
                // name: Name of emoji
                name,
                // count: The total number of accounts.
                count.toInt(),
                // currentUser: Does the requesting user has reacted to this
                isMine,
                null,
                null,
                domain = null,
            )
        }
        return reaction
    }

    /**
     * [Misskeyの絵文字コード]を[Mastodonのemoji]へ変換
     */
    fun convertToMastodonEmojiReactions(
        note: Note,
        reactionEmojisMap: Map<String, Emoji>?,
        logger: MyLogger,
    ): List<EmojiReaction> {
        val emojiReactions = mutableListOf<EmojiReaction>()
        val reactions = note.reactions
        val reactionEmojis = note.reactionEmojis

        logger.dd { "reactions[${reactions?.size}], remoteReactionEmojis[${reactionEmojis?.size}]" }

        val myReaction = note.myReaction

        // Entries with a count of zero or less are skipped. isMine compares the raw reaction key
        // with note.myReaction, so it needs the same ":name@host:" form. The output follows the
        // map's iteration order.
        reactions?.forEach { (emojiName, count) ->
            val isMine = emojiName == myReaction
            if (count > 0) {
                convertToMastodonEmojiReaction(
                    emojiName,
                    reactionEmojisMap,
                    reactionEmojis,
                    count,
                    isMine,
                )?.let {
                    emojiReactions.add(it)
                }
            }
        }
        return emojiReactions
    }

    fun convertToTPEmojis(text: String, noteEmojis: List<Emoji>?, serverEmojisMap: Map<String, Emoji>?): MutableList<TPEmoji> {
        val emojis = mutableListOf<TPEmoji>()
        // Note emojis come first and are added unconditionally. Then each shortcode found in the
        // text is added from serverEmojisMap, unless a TPEmoji with that shortcode is already
        // present. This also stops repeated shortcodes from being added twice. When
        // serverEmojisMap is null, only the note's own emojis are returned.
        noteEmojis?.forEach {
            emojis.add(it.getToTPEmoji())
        }
        // 上記に含まれていない分を追加する
        val shortCodes = MstUtil.extractEmojiShortCodeList(text, ServiceType.Misskey)
        serverEmojisMap?.let { emojisMap ->
            shortCodes.forEach { shortCode ->
                if (emojis.any { it.shortcode == shortCode }) {
                    // すでに追加済み
                } else {
                    emojisMap[shortCode]?.let {
                        emojis.add(it.getToTPEmoji())
                    }
                }
            }
        }
        return emojis
    }

    fun dumpHttp2Info(logger: MyLogger, misskey: Misskey) {
    }
}
