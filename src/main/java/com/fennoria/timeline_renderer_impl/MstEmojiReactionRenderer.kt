/*
 * Appends a post's emoji reactions to a SpannableStringBuilder as tappable spans, followed by
 * optional add-reaction and show-more buttons. renderEmojiReactions limits the list and pairs each
 * reaction with the custom emoji whose colon-wrapped shortcode equals its name. It then passes
 * each reaction to appendEmojiReaction, which shows an image, a Twitter-style emoji image or plain
 * text. Every item carries a URLSpan built from the caller's directActionUrlHead plus a query
 * parameter. Each item is followed by a smaller space.
 */
package com.fennoria.timeline_renderer_impl

import android.text.SpannableStringBuilder
import android.text.style.URLSpan

import com.fennoria.domain.TPIcons
import com.fennoria.emoji_api.EmojiCache
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.DrawableUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionDecorationType
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionImageSpan
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionMoreButtonTextSpan
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionTextSpan

import mastodon4j.api.entity.Emoji
import mastodon4j.api.entity.EmojiReaction

/**
 * misskeyMode selects the Misskey decoration styles and lets reactions from the local server show
 * as selectable.
 */
class MstEmojiReactionRenderer(
    private val parentRenderer: TimelineRenderer,
    private val misskeyMode: Boolean,
) {
    private val logger = parentRenderer.logger
    private val emojiHelper: EmojiHelper = parentRenderer.emojiHelper

    /**
     * Appends a "+" placeholder drawn as the add-reaction icon; if the icon fails to load, nothing
     * is appended, not even the separator.
     */
    private fun appendAddEmojiReactionButton(
        ssb: SpannableStringBuilder,
        directActionUrlHead: String
    ) {
        val resources = parentRenderer.mActivity.resources
        // Placeholder reaction with count 0 and a 20x10 size; only its url, which is null here, is
        // read below.
        val e = EmojiReaction(
            "➕",
            0,
            null,
            null,
            null,
            20,
            10,
            null
        )
        // For example, head H gives H&addReaction=true as the tap target.
        val reactionActionUrl = "${directActionUrlHead}&addReaction=true"
        val drawable =
            DrawableUtil.loadDrawable(resources, TPIcons.addEmojiReactionDrawableRes, 20f)
                ?: return

        // リアクション
        val range = appendWith(ssb, "+").relativeSize(1.8f)
        range.apply(
            EmojiReactionImageSpan(
                resources,
                drawable,
                "",
                EmojiReactionDecorationType.NewButton,
                e.url
            )
        )
            .apply(URLSpan(reactionActionUrl))

        // 区切りのスペース
        appendWith(ssb, " ").relativeSize(0.8f)
    }

    /**
     * Appends the localized "more" label plus "..." with two spaces on each side, scaled by 0.8
     * and by the reaction size setting, linking to head&showMoreReactions=true.
     */
    private fun appendShowMoreReactionsButton(
        ssb: SpannableStringBuilder,
        directActionUrlHead: String
    ) {
        val resources = parentRenderer.mActivity.resources

        // リアクション「さらに表示」
        val urlSuffix = resources.getString(R.string.spoiler_more) + "..."
        val openActionUrl = "${directActionUrlHead}&showMoreReactions=true"
        appendWith(ssb, "  ${urlSuffix}  ").relativeSize(0.8f)
            .relativeSize(TPConfig.customEmojiSizeForReaction.value / 100f)
            .apply(EmojiReactionMoreButtonTextSpan(resources)).apply(URLSpan(openActionUrl))

        // 区切りのスペース
        appendWith(ssb, " ").relativeSize(0.8f)
    }

    fun appendEmojiReaction(
        ssb: SpannableStringBuilder,
        directActionUrlHead: String,
        e: EmojiReaction,
        imageGetterForEmojiReactions: EmojiImageGetter,
        emoji: Emoji?
    ) {
        val resources = parentRenderer.mActivity.resources

        // Prefer the URL carried by the reaction, then the matched custom emoji's URL; null means
        // no image source is known.
        var emojiUrl = e.url
            ?: emoji?.url
            ?: null

        // A zero count is shown as no number at all: 0 gives an empty string, 3 gives "3".
        val count = e.count.let {
            if (it == 0)
                ""
            else
                "$it"
        }

        // リアクション中の自分の有無
        val hasOnlySelfReaction = e.me == true

        // For example, head H, name :blob: and domain a.b give H&emojiName=:blob:&host=a.b; a null
        // domain adds no host parameter.
        var reactionActionUrl = "${directActionUrlHead}&emojiName=${e.name}"
        if (e.domain != null) {
            reactionActionUrl = "${reactionActionUrl}&host=${e.domain}"
        }
        // Own reactions get the selected style of the current mode; otherwise Misskey shows local
        // reactions (blank domain) as selectable and remote ones as normal, and Mastodon shows all
        // as normal.
        val isResourceReaction = if (hasOnlySelfReaction) {
            if (misskeyMode) {
                EmojiReactionDecorationType.SelectedMisskey
            } else {
                EmojiReactionDecorationType.SelectedMastodon
            }
        } else {
            if (misskeyMode) {
                if (e.domain.isNullOrEmpty()) {
                    EmojiReactionDecorationType.Selectable // [あなたの絵文字]
                } else {
                    EmojiReactionDecorationType.Normal // [他サーバの絵文字]
                }
            } else {
                EmojiReactionDecorationType.Normal // [draw][count]
            }
        }

        var added = false
        if (emojiUrl != null) {
            // リアクションの絵文字をEmojiCacheに登録
            val emojiText = ":${e.name}:"
            EmojiCache.putMastodonEmojiUrlToSizeMap(emojiUrl, e.width, e.height)

            val emojiReaction =
                imageGetterForEmojiReactions.getDrawable(emojiUrl, EmojiSizeType.Reaction, 1f, 1f)

            // リアクション
            appendWith(ssb, emojiText).relativeSize(1.8f)
                .apply(
                    EmojiReactionImageSpan(
                        resources,
                        emojiReaction!!,
                        count,
                        isResourceReaction,
                        e.url
                    )
                )
                .apply(URLSpan(reactionActionUrl))

            added = true
        } else {
            // [Twitter絵文字] リアクション

            if (TPConfig.showTwitterEmoji) {
                val emojiName = SpannableStringBuilder()
                emojiName.append(e.name)
                // The lambda turns each emoji URL found in the name into an image span carrying
                // this reaction's count and decoration.
                val h = emojiHelper.replaceEmojiToEmojiImageSpan(
                    emojiName,
                    { emojiUrl2 ->
                        val emojiReaction2 = imageGetterForEmojiReactions.getDrawable(
                            emojiUrl2,
                            EmojiSizeType.Reaction,
                            1f,
                            1f
                        )
                        EmojiReactionImageSpan(
                            resources,
                            emojiReaction2!!,
                            count,
                            isResourceReaction,
                            null
                        )
                    }
                )
                // Only a result of 1 or more appends the rewritten name; otherwise the text
                // fallback below runs.
                if (h >= 1) {
                    appendWith(ssb, emojiName).relativeSize(1.8f)
                        .apply(URLSpan(reactionActionUrl))
                    added = true
                }
            }

            // Text fallback, sized by 1.8 and again by the setting divided by 100; for example, a
            // setting of 50 applies a second factor of 0.5.
            if (!added) {
                // [テキスト] リアクション
                appendWith(ssb, e.name)
                    .relativeSize(1.8f)
                    .relativeSize(TPConfig.customEmojiSizeForReaction.value / 100f)
                    .apply(EmojiReactionTextSpan(resources, count, isResourceReaction))
                    .apply(URLSpan(reactionActionUrl))
                added = true
            }
        }

        // 区切りのスペース
        if (added) {
            appendWith(ssb, " ").relativeSize(0.8f)
        }
    }

    fun renderEmojiReactions(
        ssb: SpannableStringBuilder,
        directActionUrlHead: String,
        emojiReactions: List<EmojiReaction>,
        maxReactionCount: Int?,
        emojis: List<Emoji>,
        addNewReactionButton: Boolean,
        showMoreButton: Boolean,
    ) {

        // [リアクション:Misskey]
        val imageGetterForEmojiReactions = parentRenderer.config.mImageGetterForEmojiReactions
        // When the list is empty or no image getter is set, nothing is written: no buttons and no
        // trailing newline.
        if (emojiReactions.isNotEmpty() && imageGetterForEmojiReactions != null) {
            // null means no limit; 0 hides every reaction but still lets the buttons below be
            // added; any other value keeps the first maxReactionCount reactions.
            val reactions = if (maxReactionCount == null) {
                emojiReactions
            } else if (maxReactionCount == 0) {
                emptyList()
            } else {
                emojiReactions.subList(0, maxReactionCount)
            }
            reactions.forEach { e ->
                logger.dd("emojiReaction:[$e]")
                // A custom emoji matches when its shortcode wrapped in colons equals the reaction
                // name (shortcode blob matches :blob:); the first match wins.
                val emoji = emojis.firstOrNull { in_emoji: Emoji ->
                    ":${in_emoji.shortcode}:" == e.name
                }
                appendEmojiReaction(
                    ssb = ssb,
                    directActionUrlHead = directActionUrlHead,
                    e = e,
                    imageGetterForEmojiReactions = imageGetterForEmojiReactions,
                    emoji = emoji,
                )
            }

            // + button
            if (addNewReactionButton) {
                appendAddEmojiReactionButton(ssb, directActionUrlHead)
            }

            // 「さらに表示...」ボタン
            if (showMoreButton) {
                appendShowMoreReactionsButton(ssb, directActionUrlHead)
            }

            // Closes the reaction block so that whatever follows starts on a new line.
            ssb.append("\n")
        }
    }
}
